package de.norlalin.htd.android.lib.wswabo;

import de.norlalin.htd.android.lib.util.SelectableItem;

import java.util.Date;

/**
 * Item with a title and a date that is displayed in the recycler view
 */
public class AboItem extends SelectableItem {

    private String title;
    private Date date;

    /**
     * The Date is kept by reference, so later changes by the caller show here.
     */
    public AboItem(String title, Date dateTime) {
        this.title = title;
        this.date = dateTime;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }
}

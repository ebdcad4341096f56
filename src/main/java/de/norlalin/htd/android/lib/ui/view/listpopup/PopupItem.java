package de.norlalin.htd.android.lib.ui.view.listpopup;

/**
 * One row of a list popup. Without an id the title serves as id.
 */
public class PopupItem {
    private final String id;
    private final String title;

    public PopupItem(String title) {
        this(title, title);
    }

    public PopupItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}

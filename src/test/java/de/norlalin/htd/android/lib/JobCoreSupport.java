package de.norlalin.htd.android.lib;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.util.Map;

/**
 * What the core job tests add to JobTestSupport: the list of the screen, rows found by title, long presses and
 * the positive button of the dialog on top.
 */
public abstract class JobCoreSupport extends JobTestSupport {

    protected ListView list() throws InterruptedException {
        return (ListView) shown().getView().findViewById(R.id.main_listview);
    }

    /** The position of the list row whose "title" (or text) is this one. */
    protected int row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (title.equals(item instanceof Map ? ((Map<?, ?>) item).get("title") : String.valueOf(item))) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    protected void longClick(ListView list, int position) throws InterruptedException {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        settle();
    }

    protected void ok() throws InterruptedException {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }
}

/*
 * Gets the id and title of a chosen list popup item.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

public interface PopupItemListener {
    void onItemSelected(String id, String title);
}

/*
 * Callback for a header click, identified by an integer id.
 */
package de.norlalin.htd.android.lib.ui.view.header;

public interface HeaderClickListener {
    void onHeaderClick(int id);
}

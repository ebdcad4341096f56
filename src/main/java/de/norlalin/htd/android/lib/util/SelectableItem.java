package de.norlalin.htd.android.lib.util;

/**
 * A row of a selection list.
 */
public abstract class SelectableItem {

    public abstract String getTitle();
}

package de.norlalin.htd.android.lib.pauswahl.adapter;

/**
 * A row of the product lists: title, icon (drawable name) and colour.
 */
public interface ListItem
{
	String getTitle();

	String getIcon();

	String getColor();
}

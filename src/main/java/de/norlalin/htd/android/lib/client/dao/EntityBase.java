package de.norlalin.htd.android.lib.client.dao;

/**
 * An entry with an id and a title.
 */
public class EntityBase {

	protected int id;
	protected String title;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}

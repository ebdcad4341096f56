/*
 * Receives the stop candidates a SearchTask found, empty when none came back.
 */
package de.norlalin.htd.android.lib.task;

import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.Vector;

public interface SearchResultCallback {

	void onSearchResults(Vector<Point> results);
}

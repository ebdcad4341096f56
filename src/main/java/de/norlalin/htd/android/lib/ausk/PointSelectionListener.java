package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.dbobj.Point;

/**
 * Tap (chosen) and long press (ready) on a row of the PointAdapter.
 */
public interface PointSelectionListener {

	void onPointChosen(Point point);

	void onPointReady(Point point);
}

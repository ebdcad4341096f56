package de.norlalin.htd.android.lib.update;

/**
 * Receives the end of each job started on a DataUpdater or RegionUpdater.
 */
public interface UpdateCallback {

	void onDataUpdateDone();

	void onError(String message);
}

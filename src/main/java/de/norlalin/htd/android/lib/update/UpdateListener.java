package de.norlalin.htd.android.lib.update;

/**
 * Told by a RegionUpdater when a region download ends; the outcome is AppState's error state.
 */
public interface UpdateListener {

	void onUpdateFinished(RegionUpdater.UpdateEvent event);
}

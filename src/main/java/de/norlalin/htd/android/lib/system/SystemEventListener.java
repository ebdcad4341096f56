package de.norlalin.htd.android.lib.system;

/**
 * Told by a fragment when it stops, so the host can release what it holds for it.
 */
public interface SystemEventListener {
    void onFragmentStopped();
}

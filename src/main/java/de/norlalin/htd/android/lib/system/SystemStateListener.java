package de.norlalin.htd.android.lib.system;

/**
 * Marks the host activity that fragments report their state to.
 */
public interface SystemStateListener {
}

package de.norlalin.htd.android.lib.util;

/**
 * What the host does once the launcher has switched to its configured region.
 */
public interface NavigationOptions extends Callback {
}

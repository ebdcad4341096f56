package de.norlalin.htd.android.lib.idling;

/**
 * The host activity's idling resource, busy while a request runs.
 */
public interface IdlingHost {
    BooleanIdlingResource getIdle();
}

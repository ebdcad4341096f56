/*
 * Analytics logging contract: initialize once, then log events and errors, each with optional
 * navigation parameters.
 */
package de.norlalin.htd.android.lib.analytics;

import android.content.Context;
import android.support.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.params.NavigationParams;

public interface Tracker {

    void initialize(Context context);

    void logEvent(String event);

    /**
     * parameters may be null, meaning the event carries none.
     */
    void logEvent(String event, @Nullable NavigationParams parameters);

    void logError(String message);

    void logError(String message, @Nullable NavigationParams parameters);
}

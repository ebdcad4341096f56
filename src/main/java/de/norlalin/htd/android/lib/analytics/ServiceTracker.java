/*
 * Writes analytics events and errors to the app log, each tagged with the current screen. push
 * sets the screen name, and pop and clear reset it to empty. report therefore adds only the most
 * recently pushed name, not a path of screens.
 */
package de.norlalin.htd.android.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.navigation.NavigationTracker;
import de.norlalin.htd.android.lib.analytics.params.NavigationParams;
import de.norlalin.htd.android.lib.util.AppLog;

/**
 * The reporting side of analytics. No analytics service is reachable here, so every event and
 * error is reported to the log together with the screen it happened on.
 */
class ServiceTracker implements Tracker, NavigationTracker {

    /**
     * Only the last pushed name is kept; "" means no screen, for example after pop.
     */
    private String screen = "";

    @Override
    public void initialize(Context context) {
        AppLog.info(Analytics.TAG, "initServiceTracker: " + context.getPackageName());
    }

    @Override
    public void logEvent(String event) {
        logEvent(event, null);
    }

    @Override
    public void logEvent(String event, @Nullable NavigationParams parameters) {
        report("event", event, parameters);
    }

    @Override
    public void logError(String message) {
        logError(message, null);
    }

    @Override
    public void logError(String message, @Nullable NavigationParams parameters) {
        report("error", message, parameters);
    }

    @Override
    public void push(Activity activity, String screenName) {
        screen = screenName;
    }

    @Override
    public void pop(Activity activity) {
        screen = "";
    }

    @Override
    public void clear() {
        screen = "";
    }

    private void report(String kind, String name, @Nullable NavigationParams parameters) {
        // Example: logEvent("buy") while the screen is "Abo" logs "event [buy] screen [Abo]"; any
        // parameters follow on a new line.
        AppLog.info(Analytics.TAG, kind + " [" + name + "] screen [" + screen + "]"
                + (parameters == null ? "" : "\n" + parameters));
    }
}

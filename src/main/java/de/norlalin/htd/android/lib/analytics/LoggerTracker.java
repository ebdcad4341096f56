/*
 * Writes each analytics call to the app debug log instead of sending it anywhere; parameters print
 * through NavigationParams.toString as key = value lines.
 */
package de.norlalin.htd.android.lib.analytics;

import android.content.Context;
import android.support.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.params.NavigationParams;
import de.norlalin.htd.android.lib.util.AppLog;

class LoggerTracker implements Tracker {
    @Override
    public void initialize(Context context) {
        AppLog.info(Analytics.TAG, "initLoggerTracker: ");
    }

    @Override
    public void logEvent(String event) {
        // The one-argument event is logged without any parameters text.
        AppLog.debug("LoggerTracker", "logEvent() called with: event = [" + event + "]");
    }

    @Override
    public void logEvent(String event, @Nullable final NavigationParams parameters) {
        AppLog.debug("LoggerTracker", "logEvent() called with: event = [" + event + "],\nparameters = [" + parameters + "]");
    }

    @Override
    public void logError(String message) {
        // Delegates with null, so the log shows parameters = [null].
        logError(message, null);
    }

    @Override
    public void logError(String message, @Nullable final NavigationParams parameters) {
        AppLog.debug("LoggerTracker", "onError() called with: message = [" + message + "],\nparameters = [" + parameters + "]");
    }

}

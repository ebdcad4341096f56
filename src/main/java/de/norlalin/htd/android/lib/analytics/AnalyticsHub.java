/*
 * Fans analytics calls out to a fixed set of trackers behind one process-wide instance. Event and
 * error calls first append the current screen path from the NavigationStack to the parameters.
 * They then forward to the logger and service trackers. Screen calls go to the navigation stack
 * and the service tracker. init must run before getInstance returns anything but null.
 */
package de.norlalin.htd.android.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import de.norlalin.htd.android.lib.analytics.navigation.NavigationStack;
import de.norlalin.htd.android.lib.analytics.navigation.NavigationTracker;
import de.norlalin.htd.android.lib.analytics.params.NavigationParams;

import java.util.Arrays;
import java.util.List;

public class AnalyticsHub implements Analytics {

    private static volatile Analytics instance;
    /**
     * One shared object sits in both lists, so it receives log calls as well as screen pushes and
     * pops.
     */
    private ServiceTracker serviceTracker = new ServiceTracker();
    private final List<NavigationTracker> navigationTrackers =
            Arrays.<NavigationTracker>asList(
                    new NavigationStack(),
                    serviceTracker);
    private List<Tracker> trackers = Arrays.asList(
            new LoggerTracker(),
            serviceTracker
    );

    /**
     * Returns null until init has finished.
     */
    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Double-checked locking: instance is volatile and is set only after initialize returns, so no
     * thread sees a hub whose trackers are not yet initialized. Later calls, even with another
     * context, do nothing.
     */
    public static void init(Context context) {
        if (AnalyticsHub.instance == null) {
            synchronized (AnalyticsHub.class) {
                if (AnalyticsHub.instance == null) {
                    AnalyticsHub hub = new AnalyticsHub();
                    hub.initialize(context);
                    AnalyticsHub.instance = hub;
                }
            }
        }
    }

    private AnalyticsHub() {
    }

    @Override
    public void initialize(Context context) {
        // Only the trackers list is initialized; the NavigationStack is never given a context.
        for (Tracker tracker : trackers) {
            tracker.initialize(context);
        }
    }

    @Override
    public void logEvent(String event) {
        logEvent(event, null);
    }

    @Override
    public void logEvent(String event, @Nullable final NavigationParams parameters) {
        // Must run before the trackers loop so that each tracker sees the navigation_stack param.
        // A null parameters object gets no stack, which is always the case for the one-argument
        // overloads.
        addNavigationStack(parameters);
        for (Tracker tracker : trackers) {
            tracker.logEvent(event, parameters);
        }
    }

    @Override
    public void logError(String message) {
        logError(message, null);
    }

    @Override
    public void logError(String message, @Nullable final NavigationParams parameters) {
        addNavigationStack(parameters);
        for (Tracker tracker : trackers) {
            tracker.logError(message, parameters);
        }
    }

    @Override
    public void trackScreen(Activity activity, String screenName) {
        for (NavigationTracker tracker : navigationTrackers) {
            tracker.push(activity, screenName);
        }
    }

    @Override
    public void onScreenExited(Activity activity) {
        for (NavigationTracker tracker : navigationTrackers) {
            tracker.pop(activity);
        }
    }

    @Override
    public void clearScreens() {
        for (NavigationTracker tracker : navigationTrackers) {
            tracker.clear();
        }
    }

    /**
     * Only the NavigationStack contributes, e.g. after trackScreen of "a" then "b" its path
     * "/a/b/" is added.
     */
    private void addNavigationStack(@Nullable NavigationParams parameters) {
        for (NavigationTracker tracker : navigationTrackers) {
            if (tracker instanceof NavigationStack && parameters != null) {
                parameters.addNavigationStack(tracker.toString());
            }
        }
    }
}

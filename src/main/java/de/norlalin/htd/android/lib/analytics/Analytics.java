package de.norlalin.htd.android.lib.analytics;

import android.app.Activity;

/**
 * Events, errors and the screen path of the app.
 */
public interface Analytics extends Tracker {

    String TAG = "Analytics";

    void trackScreen(Activity activity, String screenName);

    void onScreenExited(Activity activity);

    void clearScreens();
}

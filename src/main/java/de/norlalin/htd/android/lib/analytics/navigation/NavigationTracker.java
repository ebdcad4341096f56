/*
 * Follows the shown screen: push on entry, pop on exit, clear resets.
 */
package de.norlalin.htd.android.lib.analytics.navigation;

import android.app.Activity;

public interface NavigationTracker {

    void push(Activity activity, String screenName);

    void pop(Activity activity);

    void clear();
}

/*
 * Groups what a navigation component needs into one immutable value assembled with Builder: the
 * hosting FragmentActivity, a NavigationHandler, NavigationOptions and a container id. Nothing
 * here checks the values. build copies whatever the Builder holds, so unset references arrive as
 * null and the container id as 0. Each build call produces a new instance, so one Builder can be
 * reused or adjusted.
 */
package de.norlalin.htd.android.lib.navigation.model;

import android.support.v4.app.FragmentActivity;

import de.norlalin.htd.android.lib.ui.view.navigation.NavigationHandler;
import de.norlalin.htd.android.lib.util.NavigationOptions;

public final class NavigationConfig {
    private final FragmentActivity activity;
    private final NavigationHandler navigationView;
    private final NavigationOptions navigationOptions;
    private final int containerId;

    private NavigationConfig(Builder builder) {
        activity = builder.activity;
        navigationView = builder.navigationView;
        navigationOptions = builder.navigationOptions;
        containerId = builder.containerId;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public NavigationHandler getNavigationView() {
        return navigationView;
    }

    public NavigationOptions getNavigationOptions() {
        return navigationOptions;
    }

    public int getContainerId() {
        return containerId;
    }

    public static final class Builder {
        private FragmentActivity activity;
        private NavigationHandler navigationView;
        private NavigationOptions navigationOptions;
        private int containerId;

        public Builder() {
        }

        public Builder setActivity(FragmentActivity val) {
            activity = val;
            return this;
        }

        public Builder setNavigationView(NavigationHandler val) {
            navigationView = val;
            return this;
        }

        public Builder setNavigationOptions(NavigationOptions val) {
            navigationOptions = val;
            return this;
        }

        public Builder setContainerId(int val) {
            containerId = val;
            return this;
        }

        /**
         * Reads the Builder fields at call time, so setters called after build do not affect
         * instances already built.
         */
        public NavigationConfig build() {
            return new NavigationConfig(this);
        }
    }
}

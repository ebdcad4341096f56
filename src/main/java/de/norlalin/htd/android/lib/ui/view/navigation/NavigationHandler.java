package de.norlalin.htd.android.lib.ui.view.navigation;

import android.support.annotation.IdRes;

/**
 * Callers pass a destination by resource id and go back with popBackStack. The host marks the
 * menu button or drawer item of the shown page and redraws the navigation after a region change.
 */
public interface NavigationHandler {

    void navigateTo(@IdRes final int destinationId);

    void popBackStack();

    void setActiveButton(@IdRes int buttonId);

    void refreshNavigation();

    void clearBackStack();

}

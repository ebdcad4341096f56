package de.norlalin.htd.android.lib.ui.view.navigation;

import android.support.annotation.IdRes;

/**
 * Callers pass a destination by resource id and go back with popBackStack.
 */
public interface NavigationHandler {

    void navigateTo(@IdRes final int destinationId);

    void popBackStack();

}

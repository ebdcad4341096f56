package de.norlalin.htd.android.lib.system;

import de.norlalin.htd.android.lib.BaseFragment;

/**
 * The host activity as fragments see it: a fragment registers to get the back key
 * (BaseFragment.handleBackPressed) until it removes itself again.
 */
public interface ActivityCallback {

    void addBackListener(BaseFragment fragment);

    void removeBackListener();

    void onBackPressed();
}

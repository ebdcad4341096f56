/*
 * Espresso idling resource whose state is set by hand: isIdleNow reads an atomic flag that starts
 * idle, and setIdleState updates it and notifies the registered callback on each switch to idle.
 */
package de.norlalin.htd.android.lib.idling;

import android.support.annotation.Nullable;
import android.support.test.espresso.IdlingResource;

import java.util.concurrent.atomic.AtomicBoolean;

public class BooleanIdlingResource implements IdlingResource {

    @Nullable
    private volatile ResourceCallback callback;
    private AtomicBoolean idleFlag = new AtomicBoolean(true);

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public boolean isIdleNow() {
        return idleFlag.get();
    }

    @Override
    public void registerIdleTransitionCallback(IdlingResource.ResourceCallback callback) {
        this.callback = callback;
    }

    public void setIdleState(boolean isIdle) {
        idleFlag.set(isIdle); //volatile write
        // The callback fires on every call with true, even when already idle; before a callback is
        // registered, the change is only stored.
        if (isIdle && callback != null) {
            callback.onTransitionToIdle();
        }
    }
}

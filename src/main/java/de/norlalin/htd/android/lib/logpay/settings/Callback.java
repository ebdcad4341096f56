/*
 * Abstract result handler: subclasses must implement onResult, while onComplete does nothing
 * unless overridden.
 */
package de.norlalin.htd.android.lib.logpay.settings;

public abstract class Callback<T> {
    public abstract void onResult(T result);

    public void onComplete() {
    }
}

/*
 * A single-method callback that delivers one value of type T.
 */
package de.norlalin.htd.android.lib.logpay.settings;

public interface ValueCallback2<T> {
    void onResult(T value);
}

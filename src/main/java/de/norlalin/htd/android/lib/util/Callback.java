/*
 * Single-method listener that is notified when some operation completes.
 */
package de.norlalin.htd.android.lib.util;

public interface Callback {

    void onFinished();

}

package de.norlalin.htd.android.lib.callback;

/**
 * Reports whether the terms were ticked when the AGB dialog was confirmed.
 */
public interface AgbCallback {
    void onConfirmed(boolean confirmed);
}

package de.norlalin.htd.android.lib.callback;

/**
 * Result of a PIN or fingerprint dialog: the PIN to use.
 */
public interface PinResultCallback {
    void onResult(String pin);
}

package de.norlalin.htd.android.lib.callback;

/**
 * Result of the change-PIN dialog.
 */
public interface PinDialogCallback {
    void onPinChanged(String oldPin, String newPin);
}

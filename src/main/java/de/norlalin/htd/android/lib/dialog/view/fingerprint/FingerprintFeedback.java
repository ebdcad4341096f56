package de.norlalin.htd.android.lib.dialog.view.fingerprint;

/**
 * Shows the progress of a fingerprint scan.
 */
public interface FingerprintFeedback {
    void showSuccess();

    void showError(CharSequence error);
}

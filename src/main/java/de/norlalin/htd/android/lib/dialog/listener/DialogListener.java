package de.norlalin.htd.android.lib.dialog.listener;

/**
 * Result of a dialog: confirmed (OK, yes) or dismissed.
 */
public interface DialogListener {

    void onConfirm();

    void onDismiss();
}

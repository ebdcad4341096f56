/*
 * Both callbacks do nothing; subclasses override only the ones they handle.
 */
package de.norlalin.htd.android.lib.dialog.listener;

public class EmptyDialogListener implements DialogListener {

    @Override public void onConfirm() {

    }

    public void onDismiss() {

    }
}

/*
 * Shows a progress message, then hides it when the work ends.
 */
package de.norlalin.htd.android.lib.callback;

public interface ProgressCallback {
    void onProgress(String message);

    void hideProgress();
}

package de.norlalin.htd.android.lib.callback;

/**
 * Decides whether an info dialog is skipped and records a "don't show again" for its key.
 */
public interface InfoActionCallback {
    boolean shouldSkip(String key);

    void onAcknowledged(String key);
}

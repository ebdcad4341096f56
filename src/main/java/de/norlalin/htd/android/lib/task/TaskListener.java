package de.norlalin.htd.android.lib.task;

/**
 * Outcome of a RegisterTask, on the UI thread.
 */
public interface TaskListener {

    /** The number may register: a PIN is requested next. */
    void onTaskSuccess();

    /** The server answered with another state (the number already has an account). */
    void onTaskResult(String response);

    void onTaskError(String errorText);
}

/*
 * Receives progress callbacks, plus onResult with the process name once a request ends.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.callback.ProgressCallback;

public interface NetworkCallback extends ProgressCallback {
	public void onResult(String processName);

}

/*
 * Turns a RequestParams object into a running RequestTask: it first reports progress to the
 * listener and hides global progress if asked, then starts the task with the arguments that
 * sendRequest expects.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;

public class HttpRequestStarter {

	public static void start(RequestParams params) {

        NetworkCallback callback = params.getListener();
        
        boolean showProgress = params.isShowProgress() && callback!=null;

        if(showProgress) {
            callback.onProgress(params.getProcessName());
        }
        
		if(params.shouldHideProgress()) {
			AppState.hideProgress();
		}
		
		RequestTask task = new RequestTask(callback, params.getProcessName(), params.isSimpleMode(), params.getIdlingHost());

		// Three arguments mean no user id; four put the user id third, and sendRequest tells the
		// two apart by length.
		if(params.getUserId()==null) {
			task.execute(params.getPayload(), params.getSecret(), params.getPin());
		} else {
			task.execute(params.getPayload(), params.getSecret(), params.getUserId(), params.getPin());
		}
	}
	
}

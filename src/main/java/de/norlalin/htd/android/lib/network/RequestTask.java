/*
 * Runs one server request on an AsyncTask. The background step builds an MserviceRequest from
 * string arguments, sends it with HttpSender and lets AppState handle the reply. The main thread
 * then hides progress, publishes the captured status and calls the listener. An optional idling
 * host is marked busy before the request and idle again after onResult or cancellation.
 */
package de.norlalin.htd.android.lib.network;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;

import org.w3c.dom.Element;

public class RequestTask extends AsyncTask<String, Integer, Void> {

	protected final String processName;
	protected MserviceRequest request;
	protected NetworkCallback listener = null;
    protected boolean simpleMode = false;

    private IdlingHost idlingTracker;
    /**
     * Status read from AppState in the background and set back on the main thread just before
     * onResult.
     */
    private StatusMessage status;

    /**
     * constructor
     */
	public RequestTask(NetworkCallback l, String aProcessName) {
		listener = l;
		processName = aProcessName;
		request = null;
        simpleMode = false;
	}
	
	public RequestTask(NetworkCallback l, String aProcessName, boolean aSimpleMode, IdlingHost idlingTracker) {
		listener = l;
		processName = aProcessName;
		request = null;
        this.simpleMode = aSimpleMode;
        this.idlingTracker = idlingTracker;
	}

	@Override
	protected void onPreExecute() {
        if(idlingTracker!=null && idlingTracker.getIdle()!=null) {
            idlingTracker.getIdle().setIdleState(false);
        }
	}

	@Override
	protected Void doInBackground(String... params) {
		final Void res = sendRequest(params);
		return res;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		reportProgress(values);
	}

	protected Void sendRequest(String... params) {
		// Four arguments are payload, secret, user id and pin; three are payload, secret and pin,
		// as HttpRequestStarter passes them.
		if(params.length > 3) {
			request = new MserviceRequest(processName, params[0], params[1], params[2], params[3], simpleMode);
		} else {
			request = new MserviceRequest(processName, params[0], params[1], null, params[2], simpleMode);
		}
		
		Element responseXml = HttpSender.sendXml(request);
		// A null response leaves status null, and that null is then set in AppState.
		if (responseXml != null) {
			AppState.handleResponse(responseXml, request);
			status = AppState.getStatusMessage();
		}

		return null;
	}

	/**
	 * Progress updates are not reported.
	 */
	protected void reportProgress(Integer... values) {
		return;
	}
	
	private void hideProgress() {
		if (listener != null) {
			listener.hideProgress();
		}
	}

	/**
	 * Hides the progress indicator and informs the listener about the
	 * finished process.
	 */
	protected void deliverResult(Void result) {
		// this part of the code must be robust to avoid device crashes
		try {
			hideProgress();
		}catch (Exception e) {
		}

		// Without a listener the idling host is never set back to idle.
		if (listener != null) {
			try {
				AppState.setStatusMessage(status);
				listener.onResult(processName);
				// Idle is restored only after onResult returns normally; an exception skips it.
				if(idlingTracker!=null && idlingTracker.getIdle()!=null) {
					idlingTracker.getIdle().setIdleState(true);
				}
				// set idle if ONRESULT returned (assumed, no problems encountered)
			} catch (IllegalStateException e) {
				AppLog.error("DOWNLOAD TASK", "Exception caught!");
				e.printStackTrace();
			} catch (Exception e) {
				AppLog.error("DOWNLOAD TASK", "Exception caught!");
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		hideProgress();
	}

	/**
	 * Hides the progress indicator when the task is cancelled.
	 */
	protected void deliverCancel(Void result) {
		// The default onCancelled(Result) of AsyncTask calls the no-argument onCancelled, so
		// progress is hidden there as well.
		super.onCancelled(result);

		hideProgress();
		if(idlingTracker!=null && idlingTracker.getIdle()!=null) {
			idlingTracker.getIdle().setIdleState(true);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected void onCancelled(Void result) {
		deliverCancel(result);
	}
}

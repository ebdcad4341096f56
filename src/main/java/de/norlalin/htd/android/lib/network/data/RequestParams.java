/*
 * Holds the settings of one server request: the callback, process name, payload, credentials and
 * progress flags. RequestBuilder writes straight into a single RequestParams instance, and the
 * getters only read those fields back, so the object carries no logic of its own.
 */
package de.norlalin.htd.android.lib.network.data;

import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.network.NetworkCallback;

/**
 * What HttpRequestStarter needs to start one server request; built with {@link RequestBuilder}.
 */
public class RequestParams {

	private NetworkCallback listener;
	private String processName;
	private String payload;
	private String secret;
	private String pin;
	private String userId;
	private IdlingHost idlingHost;
	/**
	 * Progress is shown unless showProgress(false) is called, and hideProgress starts false and
	 * can only be switched on.
	 */
	private boolean showProgress = true;
	private boolean hideProgress = false;
	/**
	 * Set only by setAnonymous in the builder.
	 */
	private boolean simpleMode = false;

	public NetworkCallback getListener() {
		return listener;
	}

	public String getProcessName() {
		return processName;
	}

	public String getPayload() {
		return payload;
	}

	/**
	 * Holds the value passed to setMethod.
	 */
	public String getSecret() {
		return secret;
	}

	public String getPin() {
		return pin;
	}

	public String getUserId() {
		return userId;
	}

	public IdlingHost getIdlingHost() {
		return idlingHost;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public boolean shouldHideProgress() {
		return hideProgress;
	}

	public boolean isSimpleMode() {
		return simpleMode;
	}

	public static class RequestBuilder {

		/**
		 * Each builder creates one instance, and build() returns that same object, so setters
		 * called after build() still change it and a second build() gives the same instance.
		 */
		private final RequestParams params = new RequestParams();

		public RequestBuilder setCallback(NetworkCallback callback) {
			params.listener = callback;
			return this;
		}

		public RequestBuilder setProcess(String processName) {
			params.processName = processName;
			return this;
		}

		public RequestBuilder setData(String payload) {
			params.payload = payload;
			return this;
		}

		/** The method sent in place of the plain payload (e.g. getUserData). */
		public RequestBuilder setMethod(String secret) {
			params.secret = secret;
			return this;
		}

		public RequestBuilder setPin(String pin) {
			params.pin = pin;
			return this;
		}

		/** The alias sent instead of the stored uid. */
		public RequestBuilder setDeviceId(String userId) {
			params.userId = userId;
			return this;
		}

		public RequestBuilder setIdlingHost(IdlingHost idlingHost) {
			params.idlingHost = idlingHost;
			return this;
		}

		/**
		 * Takes an explicit value, unlike hideProgress, which can only turn its flag on.
		 */
		public RequestBuilder showProgress(boolean showProgress) {
			params.showProgress = showProgress;
			return this;
		}

		public RequestBuilder hideProgress() {
			params.hideProgress = true;
			return this;
		}

		/** Sends the request without alias and PIN. */
		public RequestBuilder setAnonymous() {
			params.simpleMode = true;
			return this;
		}

		public RequestParams build() {
			return params;
		}
	}
}

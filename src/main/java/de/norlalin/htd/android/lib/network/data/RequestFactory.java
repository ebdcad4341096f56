/*
 * Builds request builders already set up for server processes used by several screens, each with
 * the given callback and idling host. The builders come back unbuilt, so a caller can add more
 * settings before calling build().
 */
package de.norlalin.htd.android.lib.network.data;

import android.text.TextUtils;

import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.network.NetworkCallback;

/**
 * The requests that several screens send.
 */
public class RequestFactory {

	public static RequestParams.RequestBuilder createOrgListRequest(NetworkCallback callback, IdlingHost host) {
		return new RequestParams.RequestBuilder()
				.setCallback(callback)
				.setProcess("generic.ListOrganisationProzess")
				.setAnonymous()
				.setIdlingHost(host);
	}

	public static RequestParams.RequestBuilder createQuestionsRequest(NetworkCallback callback, IdlingHost host) {
		return new RequestParams.RequestBuilder()
				.setCallback(callback)
				.setProcess("generic.FetchControlQuestionProcess")
				.setAnonymous()
				.setIdlingHost(host);
	}

	/**
	 * Unlike the two requests above, this one is not marked anonymous.
	 */
	public static RequestParams.RequestBuilder fetchPaymentMethods(NetworkCallback callback, IdlingHost host) {
		return new RequestParams.RequestBuilder()
				.setCallback(callback)
				.setProcess("web.FetchPaymentMethodsProcess")
				.setIdlingHost(host);
	}

	/**
	 * The id is HTML-escaped before it is wrapped in the kundeId element, so a value such as a&b
	 * goes out as a&amp;b and cannot break the XML payload.
	 */
	public static RequestParams.RequestBuilder createCancelCustomerRequest(NetworkCallback callback, IdlingHost host, String id) {
		return new RequestParams.RequestBuilder()
				.setCallback(callback)
				.setProcess("logpay.CancelCustomerProcess")
				.setData("<kundeId>" + TextUtils.htmlEncode(id) + "</kundeId>")
				.setIdlingHost(host);
	}
}

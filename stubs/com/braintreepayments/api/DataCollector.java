// Stand-in for com.braintreepayments.api.DataCollector (Braintree SDK 2.x): the device data is made on the
// device (a new session id), as the real collector does; it pays nothing.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import java.util.UUID;

public class DataCollector {

	public static void collectDeviceData(BraintreeFragment fragment, BraintreeResponseListener<String> listener) {
		listener.onResponse("{\"device_session_id\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}");
	}
}

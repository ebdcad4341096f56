// Stand-in for com.braintreepayments.api.BraintreeFragment (Braintree SDK 2.x): the billing service's SDK
// doesn't resolve here and its gateway can't be reached. Holds the listeners; PayPal cancels every request.
package com.braintreepayments.api;

import android.app.Activity;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeListener;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment {

	private final List<BraintreeListener> listeners = new ArrayList<>();

	public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
		if (TextUtils.isEmpty(authorization)) {
			throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
		}
		return new BraintreeFragment();
	}

	public <T extends BraintreeListener> void addListener(T listener) {
		listeners.add(listener);
	}

	/** A PayPal request reaches no gateway: it ends as cancelled by the user. */
	void postCancel(int requestCode) {
		for (BraintreeListener listener : new ArrayList<>(listeners)) {
			if (listener instanceof BraintreeCancelListener) {
				((BraintreeCancelListener) listener).onCancel(requestCode);
			}
		}
	}
}

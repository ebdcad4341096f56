/*
 * Both public methods send the same client-token request through executeRequest and do their work
 * in the callback's onResult, which runs on the org id request result: when AppState holds no last
 * error, a BraintreeFragment is built from the client token AppState stores. startPayPal then
 * shows a working dialog, registers listeners that close it on whichever Braintree event comes
 * first, and starts a one-time payment or billing agreement chosen by the payment type string,
 * handing the nonce to its PayPalNonceListener. collectDeviceData instead gives Braintree's device
 * data to its DeviceDataListener. Callers get results only through these two listener interfaces.
 */
package de.norlalin.htd.android.lib.logpay.payment.paypal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;

/**
 * Wrapper class for PayPal related functions
 */
public class PayPalHelper {
	/**
	 * Receives the nonce from startPayPal, already cast to PayPalAccountNonce, after the working
	 * dialog has been cancelled.
	 */
	public interface PayPalNonceListener {
		void onNonceCreated(PayPalAccountNonce nonce);
	}

	public interface DeviceDataListener {
		/**
		 * Receives the device data string from collectDeviceData; it is never called when the
		 * token request reports an error.
		 */
		void onDeviceData(String deviceData);
	}

	/**
	 * Requests a client token and then starts the PayPal flow for the given payment type.
	 *
	 * @param activity    The activity from where this was called. It is registered as idling host if it
	 *                    implements {@link IdlingHost}
	 * @param paypal      The PayPal request to be started
	 * @param listener    Receives the nonce created by PayPal
	 * @param paymentType The type of Payment request
	 */
	@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void startPayPal(final Activity activity, final PayPalRequest paypal,
	                               final PayPalNonceListener listener, final String paymentType) {
		NetworkCallback handler = new NetworkCallback() {
			// Holds only the dialog from the latest onProgress call, so hideProgress can dismiss
			// just that one; it stays null, and hideProgress does nothing, if onProgress never
			// ran.
			private Dialog progressDialog;

			@Override
			public void onProgress(String message) {
				progressDialog = DialogFactory.ProgressDialogs.showWorkingDialog(activity);
			}

			@Override
			public void hideProgress() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onResult(final String threadName) {
				// An empty or null last error is taken as a successful token request; any text
				// goes to the error dialog in the else branch instead.
				String error = AppState.getLastError();
				if (TextUtils.isEmpty(error)) {
					String token = AppState.getClientToken();

					try {
						// newInstance can throw InvalidArgumentException, for example for an
						// unusable token; the catch below then only prints the stack trace, so no
						// dialog opens and the listener is never called.
						BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(activity, token);

						// This second working dialog covers the PayPal flow; all five listeners
						// cancel it, so it closes on the first of nonce, configuration fetched,
						// error, cancel or payment result.
						final Dialog dialog = DialogFactory.ProgressDialogs.showWorkingDialog(activity);
						braintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
							@Override
							public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
								dismissDialog(dialog);
								// The cast holds because only PayPal flows are started on this
								// fragment; any other nonce type would throw ClassCastException.
								listener.onNonceCreated((PayPalAccountNonce) paymentMethodNonce);
							}
						});
						braintreeFragment.addListener(new ConfigurationListener() {
							@Override
							public void onConfigurationFetched(Configuration configuration) {
								dismissDialog(dialog);
							}
						});
						braintreeFragment.addListener(new BraintreeErrorListener() {
							@Override
							public void onError(Exception e) {
								dismissDialog(dialog);
							}
						});
						braintreeFragment.addListener(new BraintreeCancelListener() {
							@Override
							public void onCancel(int requestCode) {
								dismissDialog(dialog);
							}
						});
						braintreeFragment.addListener(new BraintreePaymentResultListener() {
							@Override
							public void onBraintreePaymentResult(BraintreePaymentResult paymentResult) {
								dismissDialog(dialog);
							}
						});

						// "CHECKOUT" and "NOT_VAULTED" start a one-time payment and "VAULTED" a
						// billing agreement; any other string starts no flow, and the dialog waits
						// for another listener to close it.
						if (paymentType.equals("CHECKOUT")
								|| paymentType.equals("NOT_VAULTED")) {
							PayPal.requestOneTimePayment(braintreeFragment, paypal);
						} else if (paymentType.equals("VAULTED")) {
							PayPal.requestBillingAgreement(braintreeFragment, paypal);
						}
					} catch (InvalidArgumentException e) {
						e.printStackTrace();
					}
				} else {
					// The error dialog uses the request's thread name as its title and the stored
					// error text as its message.
					DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
							                                           .setContext(activity)
							                                           .setTitle(threadName)
							                                           .setMessage(error)
							                                           .build());
				}
			}

			// Checking isShowing keeps later listener calls from cancelling a dialog that an
			// earlier event already closed.
			private void dismissDialog(Dialog dialog) {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
			}
		};
		executeRequest(activity, handler);
	}

	/**
	 * Requests a client token and then collects device data.
	 *
	 * @param listener Listener for device data collection events
	 */
	public static void collectDeviceData(final HTDActivity activity, final DeviceDataListener listener) {
		NetworkCallback handler = new NetworkCallback() {
			private Dialog progressDialog;

			@Override
			public void onProgress(String message) {
				progressDialog = DialogFactory.ProgressDialogs.showWorkingDialog(activity);
			}

			@Override
			public void hideProgress() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onResult(final String threadName) {
				String error = AppState.getLastError();
				// On a token error this returns without a dialog or a listener call, unlike
				// startPayPal.
				if (!TextUtils.isEmpty(error)) {
					return;
				}
				String token = AppState.getClientToken();

				try {
					BraintreeFragment fragment = BraintreeFragment.newInstance(activity, token);
					// The device data arrives asynchronously in onResponse and is passed unchanged
					// to the caller's listener.
					DataCollector.collectDeviceData(fragment, new BraintreeResponseListener<String>() {
						@Override
						public void onResponse(String deviceData) {
							sendDeviceData(deviceData);
						}

						public void sendDeviceData(String deviceData) {
							listener.onDeviceData(deviceData);
						}
					});
				} catch (InvalidArgumentException e) {
					e.printStackTrace();
				}

			}
		};
		executeRequest(activity, handler);
	}

	/**
	 * Sends paypal.GenerateClientTokenProcess with a body holding just the org id, for example
	 * "<orgId>42</orgId>" for org id 42; the activity becomes the idling host only when it
	 * implements IdlingHost, otherwise null is passed.
	 */
	private static void executeRequest(Activity activity, NetworkCallback handler) {
		// If available register as IdlingHost
		IdlingHost host = (activity instanceof IdlingHost) ? (IdlingHost) activity : null;
		String xml = "<orgId>" + AppVersion.getOrgId() + "</orgId>";
		HttpRequestStarter.start(new RequestParams.RequestBuilder()
				                         .setCallback(handler)
				                         .setProcess("paypal.GenerateClientTokenProcess")
				                         .setData(xml)
				                         .setDeviceId(DeviceIdentifier.getDeviceId())
				                         .setIdlingHost(host)
				                         .build());
	}
}

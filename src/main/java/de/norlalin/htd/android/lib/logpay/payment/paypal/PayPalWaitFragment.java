/*
 * Runs the PayPal checkout for a ticket purchase. onCreate takes price and currency from the
 * arguments, and onViewCreated builds an authorize/commit PayPalRequest from them and starts
 * PayPalHelper's "CHECKOUT" flow. The nonce PayPal returns goes to sendPurchase, which posts it
 * together with the current ticket selection to PaypalTicketPurchaseProcess with this fragment as
 * callback. onResult then shows an error dialog that goes back when dismissed, or after a
 * successful purchase sends the clip ticket broadcast if needed and switches the back stack to
 * bought tickets. statusText tells the user which stage is running.
 */
package de.norlalin.htd.android.lib.logpay.payment.paypal;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;

/**
 * Confirmation fragment.
 */
public class PayPalWaitFragment extends BaseFragment implements NetworkCallback {
	// Members
	private String price;
	/**
	 * Stays null when the fragment has no arguments, and is then passed to the PayPal request as
	 * is, like price.
	 */
	private String currency;
	/**
	 * Set in onViewCreated and updated again by sendPurchase, so sendPurchase needs the view to
	 * exist.
	 */
	private TextView statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//fetch the price from arguments
		Bundle arguments = getArguments();
		if (arguments != null) {
			price = arguments.getString("price");
			currency = arguments.getString("currency");
		}
	}

	@Override
	public String getScreenName() {
		return "PayPalVaultConfirm";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Clears the header title while the checkout runs.
		setHeaderTitle("");
		View view = inflater.inflate(R.layout.frag_paypal_wait_buy, container, false /* attachToRoot */);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		statusText = view.findViewById(R.id.status_text);
		statusText.setText(R.string.msg_paypal_init);
		try {
			// The price string is the amount; intent "authorize" and user action "commit" go to
			// PayPal with the currency code from the arguments.
			PayPalRequest paypal =
					new PayPalRequest(price).intent("authorize").userAction("commit").currencyCode(currency);

			PayPalHelper.PayPalNonceListener nonceListener = new PayPalHelper.PayPalNonceListener() {
				@Override
				public void onNonceCreated(PayPalAccountNonce nonce) {
					// The fragment itself handles the purchase response, and the device id is read
					// at the moment the nonce arrives.
					sendPurchase(PayPalWaitFragment.this, nonce.getNonce(), DeviceIdentifier.getDeviceId());
				}
			};
			PayPalHelper.startPayPal(getActivity(), paypal, nonceListener, "CHECKOUT");
		} catch (NoClassDefFoundError e) {
			// Shown when the PayPal library classes cannot be loaded; no purchase is attempted.
			DialogFactory.ErrorDialogs.showPaypalMissingDialog(getContext());
		}
	}

	@Override
	public void onResult(String threadName) {

		String error = AppState.getLastError();
		if (!TextUtils.isEmpty(error)) {
			DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
					                                           .setContext(getActivity())
					                                           .setTitle(threadName)
					                                           .setMessage(error)
					                                           .setListener(new EmptyDialogListener() {
						                                           @Override
						                                           public void onDismiss() {
							                                           // The system host is checked for null because the
							                                           // dialog may be dismissed after the fragment is
							                                           // detached.
							                                           ActivityCallback host = getSystemHost();
							                                           if (host != null) {
								                                           host.onBackPressed();
							                                           }
						                                           }
					                                           })
					                                           .build());
		} else {
			// Only the purchase process result triggers navigation; results with any other thread
			// name are ignored.
			if (threadName.equals("paypal.PaypalTicketPurchaseProcess")) {
				if (FragmentNavigator.getSelection().isClipTicket()) {
					// Clip tickets need an extra broadcast after a successful purchase.
					sendClipTicketBroadcast();
				}
				Navigator host = getNavigationHost();
				if (host != null) {
					// Sets the back stack mode to the bought tickets button so later navigation
					// goes there.
					host.setBackStackMode(R.id.btn_GekaufteTickets);
				}

			}
		}
	}

	/**
	 * Sends the Ticket Purchase request with the nonce (session token)
	 *
	 * @param handler  Callback for the request
	 * @param nonce    Paypal session token generated by the braintree SDK
	 * @param deviceId Device id sent with the request
	 */
	public void sendPurchase(NetworkCallback handler, String nonce, String deviceId) {
		// The status text changes before the request starts, so the user sees the purchase stage
		// while the response is pending.
		statusText.setText(R.string.msg_purchase_in_progress);

		// The selection's request data (the second value of the pair) sits between the portal
		// element and the nonce, giving "<fbe><ausgabePortal><handyTicketPortal
		// /></ausgabePortal>DATA<nonce>N</nonce></fbe>".
		String xml = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
				             + FragmentNavigator.getSelection().getRequestData().second
				             + "<nonce>" + nonce + "</nonce>"
				             + "</fbe>";

		HttpRequestStarter.start(new RequestParams.RequestBuilder()
				                         .setCallback(handler)
				                         .setProcess("paypal.PaypalTicketPurchaseProcess")
				                         .setData(xml)
				                         .setDeviceId(deviceId)
				                         .setIdlingHost(getIdlingHost())
				                         .build());
	}
}

/*
 * Shows the PayPal confirmation screen, whose switch chooses between a billing agreement and an
 * express PayPal method. A click first checks AppState's payment methods for that type and only
 * shows a message if it already exists. Otherwise a billing agreement runs PayPalHelper's vaulted
 * flow to get a nonce and e-mail before sending mode 2, while express sends mode 1 at once. Both
 * send an AddPaymentMethodProcess request with this fragment as the callback, and onResult leaves
 * the screen once that request succeeds.
 */
package de.norlalin.htd.android.lib.logpay.payment.paypal;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;

/**
 * Confirmation fragment.
 */
public class PayPalVaultFragment extends BaseFragment implements NetworkCallback {

	// Members
	private SwitchCompat vaultSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getScreenName() {
		return "PayPalVaultConfirm";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_paypal_vault_confirm, container, false /* attachToRoot */);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The switch is read on each click, so the choice made just before pressing the button
		// decides the type.
		vaultSwitch = view.findViewById(R.id.switch_vault);

		Button btnBuy = (Button) view.findViewById(R.id.btn_add);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean doVault = vaultSwitch.isChecked();
				String request;
				PaymentMethodsResponse pmr = AppState.getPaymentMethodsResponse();
				// Checked switch maps to PAYPAL_BILLING_AGREEMENT, unchecked to
				// PAYPAL_USER_EXPRESS; the same string is used for the duplicate check and the
				// analytics event.
				final String selectedType = doVault ? "PAYPAL_BILLING_AGREEMENT"
						: "PAYPAL_USER_EXPRESS";

				// Stops duplicates: when the user already has a PayPal method of the selected type
				// nothing is sent and only a message dialog is shown.
				if (pmr.hasPayPalMethodOfType(selectedType)) {
					DialogFactory.MessageDialogs.showMessageDialog(
							getContext(),
							getString(R.string.msg_paypal_you_already_have_pm), null);
				} else if (doVault) {
					// NoClassDefFoundError appears when the PayPal library classes cannot be
					// loaded at runtime; the user then gets the PayPal missing dialog instead of a
					// crash.
					try {
						// we also need a paypal-email and nonce (vaulted)
						PayPalRequest payPalRequest = new PayPalRequest();
						PayPalHelper.PayPalNonceListener nonceListener = new PayPalHelper.PayPalNonceListener() {
							@Override
							public void onNonceCreated(PayPalAccountNonce nonce) {
								// Mode 2 carries the nonce and uses the nonce's description as
								// paypal_email; nonce N and description D give
								// "<mode>2</mode><nonce>N</nonce><paypal_email>D</paypal_email><selectedOrgId>…</selectedOrgId>".
								String request = String.format("<mode>%1$s</mode><nonce>%2$s</nonce><paypal_email>%3$s</paypal_email><selectedOrgId>%4$s</selectedOrgId>",
										2, nonce.getNonce(), nonce.getDescription(),
										AppVersion.getOrgId());
								submitPaymentMethod(request);
								// The analytics event is logged when the request is sent, before
								// its result is known.
								AnalyticsEvents.logAddPaymentInfo(selectedType);
							}
						};
						PayPalHelper.startPayPal(getActivity(), payPalRequest, nonceListener, "VAULTED");
					} catch (NoClassDefFoundError e) {
						DialogFactory.ErrorDialogs.showPaypalMissingDialog(getContext());
					}
				} else {
					// We only have a mode, no nonce, e-mail
					request = String.format("<mode>%1$s</mode><nonce>%2$s</nonce><paypal_email>%3$s</paypal_email><selectedOrgId>%4$s</selectedOrgId>",
							1, "", "", AppVersion.getOrgId());
					submitPaymentMethod(request);
					AnalyticsEvents.logAddPaymentInfo(selectedType);
				}
			}
		});
	}

	/**
	 * This fragment is the callback, so the response comes back to onResult below.
	 */
	private void submitPaymentMethod(String request) {
		HttpRequestStarter.start(new RequestParams.RequestBuilder()
				                         .setCallback(this)
				                         .setProcess("web.AddPaymentMethodProcess")
				                         .setData(request)
				                         .setDeviceId(DeviceIdentifier.getDeviceId())
				                         .setIdlingHost(getIdlingHost())
				                         .build());
	}

	@Override
	public void onResult(String threadName) {

		String error = AppState.getLastError();

		// Only a successful request navigates back; on an error this method does nothing further.
		if (TextUtils.isEmpty(error)) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.onBackPressed();
			}
		}
	}
}

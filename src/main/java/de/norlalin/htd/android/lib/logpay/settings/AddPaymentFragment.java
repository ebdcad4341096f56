/*
 * Lists the payment methods the user can still add, turns the tapped label into a method code, and
 * then runs a chain of server processes whose replies all arrive in onResult. A tap first asks
 * LogPayManager for the registration state and then starts web.CheckUserCompletedProcess. When
 * personal data and address are both complete, onResult starts
 * logpay.CheckoutCustomerMethodProcess for an unregistered user or web.AddPaymentMethodProcess for
 * a registered one, and the reply to either opens a payment web view. The fields paymentMethod and
 * registered are set at tap time and read later in onResult, so they carry state across these
 * asynchronous calls. An ID that a checkout stored under "ID_TO_SEND" triggers a cancel request
 * when the view is next created, and a logpay.CancelCustomerProcess reply removes the key whether
 * or not it reports an error.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalVaultFragment;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;

import java.util.ArrayList;

public class AddPaymentFragment extends BaseFragment implements NetworkCallback {
    /**
     * Method code from the last tap. onResult reads it both as request data and for the web view,
     * so a new tap before the chain finishes changes what the chain sends.
     */
    private String paymentMethod;
    /**
     * Saved PIN captured when the view is created. It is used for the second-stage request and is
     * passed on to ChangeUserDataFragment.
     */
    private String sessionId;
    /**
     * Set by the registration check. When it is false, the second stage sends the checkout process
     * with a device ID.
     */
    private boolean registered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View frag = inflater.inflate(R.layout.frag_choose_payment, container, false);
        ListView paymentList = frag.findViewById(R.id.payment_list);
        sessionId = PrefsHelper.getSavedPin();

        ArrayList<String> optionsList = new ArrayList<>();
        addPaymentOptions(optionsList);

        paymentList.setAdapter(new PaymentOptionAdapter(optionsList));
        paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // getItem returns the label String, so the cast holds. Labels are matched against
                // localized resources, so the mapping follows whatever text the current locale
                // gives.
                String title = (String) adapter.getItemAtPosition(position);

                // Direct debit maps to POSTDD and prepaid to PREPAY. PayPal gets its own screen,
                // and any other label, which in practice is credit card, maps to POSTCC.
                if (title.equals(getString(R.string.lbl_bez_lev))) {
                    paymentMethod = "POSTDD";
                } else if (title.equals(getString(R.string.lbl_bez_prepaid))) {
                    paymentMethod = "PREPAY";
                } else {
                    if (title.equals(getString(R.string.lbl_paypal))) {
                        paymentMethod = "DIRECT_PAYMENT_PAYPAL_EXPRESS";
                        // This return skips the registration check and the completeness request,
                        // so onResult is not reached for PayPal.
                        showFragment(new PayPalVaultFragment(), true);
                        return;
                    }

                    paymentMethod = "POSTCC";
                }

                // The state arrives asynchronously. Only REGISTERED counts as registered, and
                // every other state leads to the checkout path later.
                LogPayManager.getInstance().checkRegistered(getContext(), new ValueCallback2<AppState.RegistrationState>() {
                    @Override
                    public void onResult(AppState.RegistrationState result) {
                        registered = result == AppState.RegistrationState.REGISTERED;

                        // The reply comes back in onResult as "web.CheckUserCompletedProcess", and
                        // that branch reads the completion states from AppState.
                        HttpRequestStarter.start(
                                new RequestParams.RequestBuilder()
                                        .setCallback(AddPaymentFragment.this)
                                        .setProcess("web.CheckUserCompletedProcess")
                                        .setIdlingHost(getIdlingHost())
                                        .setPin(PrefsHelper.getSavedPin())
                                        .build()
                        );
                    }
                });
            }
        });

        SharedPreferences prefs = PrefsHelper.getPreferences();
        // A stored ID from an earlier checkout is cancelled each time the view is created. A
        // stored empty string is ignored and stays in the preferences.
        if (prefs.contains("ID_TO_SEND")) {
            String id = prefs.getString("ID_TO_SEND", "");
            if (StringUtils.isNotEmpty(id)) {
                checkStoredId(id);
            }
        }

        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.item_payment_methods));
    }

    /**
     * Offers what the account may still add: direct debit and credit card until it holds five of
     * each, prepaid while it has none, PayPal while either of its two methods is missing. Without
     * payment method data, every option is offered, and PayPal only when the feature is enabled.
     */
    private void addPaymentOptions(ArrayList<String> optionsList) {
        PaymentMethodsResponse paymentMethods = AppState.getPaymentMethodsResponse();

        if (paymentMethods != null) {
            if (!paymentMethods.hasEnoughPostDirectDebit()) {
                optionsList.add(getString(R.string.lbl_bez_lev));
            }

            if (!paymentMethods.hasEnoughPostCreditCard()) {
                optionsList.add(getString(R.string.lbl_bez_kk));
            }

            if (!paymentMethods.hasPrepaid()) {
                optionsList.add(getString(R.string.lbl_bez_prepaid));
            }

            if (AppState.getFeatureConfig().isPayPalEnabled()) {
                if (!paymentMethods.hasPayPalMethodOfType("PAYPAL_USER_EXPRESS") || !paymentMethods.hasPayPalMethodOfType("PAYPAL_BILLING_AGREEMENT")) {
                    optionsList.add(getString(R.string.lbl_paypal));
                }
            }
        } else {
            optionsList.add(getString(R.string.lbl_bez_lev));
            optionsList.add(getString(R.string.lbl_bez_kk));
            optionsList.add(getString(R.string.lbl_bez_prepaid));

            if (AppState.getFeatureConfig().isPayPalEnabled()) {
                optionsList.add(getString(R.string.lbl_paypal));
            }
        }
    }

    @Override
    public String getScreenName() {
        return "AddPaymentFragment";
    }

    @Override
    public void onResult(String processName) {
        // The error comes from AppState rather than from the callback. Any non-empty error shows a
        // dialog titled with the process name and ends the chain for this reply.
        String errorMessage = AppState.getLastError();
        if (!TextUtils.isEmpty(errorMessage)) {
            // A failed cancel still drops the stored ID, so it is not sent again when the view is
            // next created.
            if (processName.equals("logpay.CancelCustomerProcess")) {
                PrefsHelper.getPreferences().edit().remove("ID_TO_SEND").apply();
            }

            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(processName)
                    .setMessage(errorMessage).build());
        } else if (processName.equals("web.CheckUserCompletedProcess")) {
            // Both states must be OK to go on. For example, registered with POSTCC sends
            // "<logpayPaymentMethod>POSTCC</logpayPaymentMethod>" to web.AddPaymentMethodProcess.
            // Unregistered adds a deviceId element and uses logpay.CheckoutCustomerMethodProcess
            // instead.
            if (AppState.getPersonalDataState() == AppState.CompletionState.OK && AppState.getAddressState() == AppState.CompletionState.OK) {
                String params = "<logpayPaymentMethod>" + paymentMethod + "</logpayPaymentMethod>";
                String process;

                if (!registered) {
                    params += "<deviceId>" + VersionInfo.getInstance(getContext()).getDeviceId() + "</deviceId>";
                    process = "logpay.CheckoutCustomerMethodProcess";
                } else {
                    process = "web.AddPaymentMethodProcess";
                }

                HttpRequestStarter.start(new RequestParams.RequestBuilder()
                        .setCallback(this)
                        .setProcess(process).setData(params)
                        .setPin(sessionId)
                        .setIdlingHost(getIdlingHost())
                        .build()
                );
            } else {
                // Screen 2 asks for the address, screen 1 for personal data and screen 3 for both.
                // Any other combination of states opens nothing.
                if (AppState.getAddressState() == AppState.CompletionState.NOT_COMPLETED && AppState.getPersonalDataState() == AppState.CompletionState.OK) {
                    showFragment(ChangeUserDataFragment.newInstanceForScreen(2, sessionId));
                } else if (AppState.getPersonalDataState() == AppState.CompletionState.NOT_COMPLETED && AppState.getAddressState() == AppState.CompletionState.OK) {
                    showFragment(ChangeUserDataFragment.newInstanceForScreen(1, sessionId));
                } else if (AppState.getPersonalDataState() == AppState.CompletionState.NOT_COMPLETED && AppState.getAddressState() == AppState.CompletionState.NOT_COMPLETED) {
                    showFragment(ChangeUserDataFragment.newInstanceForScreen(3, sessionId));
                }
            }
        } else if (processName.equals("web.AddPaymentMethodProcess") || processName.equals("logpay.CheckoutCustomerMethodProcess")) {
            if (processName.equals("logpay.CheckoutCustomerMethodProcess")) {
                // The ID returned by the checkout is persisted so that checkStoredId can cancel it
                // when the view is next created.
                PrefsHelper.getPreferences().edit().putString("ID_TO_SEND", AppState.getIdToSend()).apply();
            }

            // Both add paths open the web view with the payment URL that the reply left in
            // AppState and the method code chosen on tap.
            showFragment(PaymentWebViewFragment.newInstance(AppState.getPaymentUrl(), paymentMethod));
        } else if (processName.equals("logpay.CancelCustomerProcess")) {
            PrefsHelper.getPreferences().edit().remove("ID_TO_SEND").apply();
        }
    }

    /**
     * Starts the cancel request for an ID stored by a previous checkout; its reply is handled in
     * onResult like the other processes.
     */
    private void checkStoredId(String id) {
        HttpRequestStarter.start(RequestFactory.createCancelCustomerRequest(this, getIdlingHost(), id).build());
    }

    /**
     * Serves the option labels in list order; the click listener relies on getItem returning the
     * label String itself.
     */
    class PaymentOptionAdapter extends BaseAdapter {
        private ArrayList<String> options;

        PaymentOptionAdapter(ArrayList<String> options) {
            this.options = options;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return getOption(i);
        }

        public String getOption(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Every row gets ID 0, so the click listener works by position and never by ID.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view passed in is not reused.
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_payment_option, null);
            AppCompatImageView image = view.findViewById(R.id.image_powered);

            TextView title = view.findViewById(R.id.txt_title);
            String paymentOption = getOption(position);

            title.setText(paymentOption);
            // The logo is chosen by label text: the PayPal row shows the PayPal logo and every
            // other row shows the LogPay logo.
            image.setImageResource(paymentOption.equals(getString(R.string.lbl_paypal)) ? R.drawable.ic_paypal_logo : R.drawable.ic_logpay_logo);

            return view;
        }
    }
}

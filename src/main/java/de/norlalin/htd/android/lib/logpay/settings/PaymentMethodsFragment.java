/*
 * Shows the user's payment methods in two modes, chosen by whether a "payment" argument is
 * present. Add mode fetches the full list from the server and lets the user open an entry or start
 * adding a new method. Edit mode shows only the passed method with a remove button and, for
 * prepaid accounts, a refill button. Every request names this fragment as its callback, and
 * onResult routes each reply by its process name after checking AppState for a last error.
 * onCreate must set mode before onCreateView reads it, and the paymentMethod field is shared by
 * the view setup and the click handlers.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;

import java.util.ArrayList;

/**
 * Acts as its own NetworkCallback, so the fetch, delete and refill replies all arrive in onResult
 * and are told apart only by process name.
 */
public class PaymentMethodsFragment extends BaseFragment implements NetworkCallback {

    /**
     * Either "add" or "edit"; set once in onCreate and compared as a string in onCreateView and in
     * the action button handler.
     */
    private String mode;
    /**
     * The method being edited; set only in edit mode and null in add mode, where no handler that
     * dereferences it is reached.
     */
    private PaymentMethod paymentMethod;
    /**
     * Kept as a field so showPaymentMethods can swap its adapter when fetched data arrives in
     * onResult, after onCreateView has returned.
     */
    private ListView paymentList;

    /**
     * Passing a method puts the new fragment into edit mode; the no-argument constructor, as used
     * from the settings menu, gives add mode.
     */
    public static PaymentMethodsFragment newInstance(final PaymentMethod paymentMethod) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("payment", paymentMethod);

        final PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mode depends only on the key being present, so a bundle holding the key with a null
        // value still selects edit mode.
        if (getArguments() != null && getArguments().containsKey("payment")) {
            mode = "edit";
            paymentMethod = (PaymentMethod) getArguments().getSerializable("payment");
        } else {
            mode = "add";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.item_payment_methods));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.frag_payment_methods, container, false);
        final Button actionButton = (Button) rootView.findViewById(R.id.button_action);
        final Button refillButton = (Button) rootView.findViewById(R.id.button_refill);

        paymentList = (ListView) rootView.findViewById(R.id.payment_list);

        if (mode.equals("add")) {
            actionButton.setText(R.string.lbl_add_payment_method);

            // Click on specific payment method
            paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    PaymentMethod paymentMethod = (PaymentMethod) adapterView.getItemAtPosition(pos);

                    // Valid options
                    if (paymentMethod.getType().equals("MNO") == false) {
                        showFragment(newInstance(paymentMethod));
                    }
                }
            });

            // Add mode starts a fresh fetch every time the view is created, so coming back from an
            // edit screen reloads the list; the list stays empty until onResult receives the
            // reply.
            onFinished();
        } else {
            actionButton.setEnabled(true);

            // Only prepaid entries show the refill button, and a prepaid entry that reports a
            // price also gets a disabled remove button.
            if (paymentMethod.getType().equals("PREPAY")) {
                refillButton.setVisibility(View.VISIBLE);

                if (paymentMethod.hasPrice() == true) {
                    actionButton.setEnabled(false);
                }
            }

            actionButton.setText(R.string.lbl_remove_payment_method);

            // Edit mode reuses the list adapter with a one-element list instead of a separate
            // detail layout.
            final ArrayList<PaymentMethod> payments = new ArrayList<>();
            payments.add(paymentMethod);

            showPaymentMethods(payments);
        }

        // Add or delete payment method
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode.equals("add") == true) {

                    // User has reached the limit of payment methods
                    boolean isOutLimit = false;

                    // The limit check uses the last cached response rather than a new request;
                    // with no cached response the limit is never reached and the add screen opens.
                    final PaymentMethodsResponse paymentMethodsResponse = AppState.getPaymentMethodsResponse();

                    // Check payment methods
                    if (paymentMethodsResponse != null) {
                        // The user is out of limit only when direct debit, PayPal and credit card
                        // are all exhausted, and then only if subscriptions are inactive or a
                        // billing agreement and express both exist; with subscriptions active and
                        // no billing agreement, adding stays possible.
                        if (paymentMethodsResponse.hasEnoughPostDirectDebit() == true
                                && paymentMethodsResponse.containsPayPal() == true
                                && paymentMethodsResponse.hasEnoughPostCreditCard() == true) {
                            if (AppState.getFeatureConfig().isAboActive() == false || paymentMethodsResponse.hasBillingAgreementAndExpress() == true) {
                                isOutLimit = true;
                            }
                        }
                    }

                    // Check if no further payment method can be added
                    if (isOutLimit == true) {
                        ErrorDialogs.showOutLimitPaymentDialog(getActivity());
                    } else {
                        showFragment(new AddPaymentFragment());
                    }
                } else {
                    // Confirm payment method deletion
                    MessageDialogs.showDeletePaymentDialog(getContext(), new EmptyDialogListener() {
                        @Override
                        public void onDismiss() {
                            final String deviceId = DeviceIdentifier.getDeviceId();

                            String body = "<paymentMethodId>" +
                                            paymentMethod.getPaymentId() +
                                          "</paymentMethodId>";

                            // PayPal entries also need a mode element, "1" for type
                            // PAYPAL_USER_EXPRESS and "2" for any other PayPal type, so an id of
                            // 42 gives <paymentMethodId>42</paymentMethodId><mode>1</mode>.
                            if (paymentMethod instanceof PayPalPaymentMethod) {
                                body += "<mode>";
                                body += (paymentMethod.getType().equals("PAYPAL_USER_EXPRESS") ? "1" : "2");
                                body += "</mode>";
                            }

                            final RequestParams params = new RequestParams.RequestBuilder()
                                    .setCallback(PaymentMethodsFragment.this)
                                    .setProcess("web.DeletePaymentMethodProcess")
                                    .setData(body)
                                    .setDeviceId(deviceId)
                                    .setIdlingHost(getIdlingHost())
                                    .build();

                            // Deletes the selected payment method
                            HttpRequestStarter.start(params);
                        }
                    });
                }
            }
        });

        // Add or refill prepaid account
        refillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String deviceId = DeviceIdentifier.getDeviceId();

                // Refill is sent as an add request for a PREPAY method; onResult handles the reply
                // by opening the payment URL that AppState then holds.
                final RequestParams params = new RequestParams.RequestBuilder()
                        .setCallback(PaymentMethodsFragment.this)
                        .setProcess("web.AddPaymentMethodProcess")
                        .setData("<logpayPaymentMethod>PREPAY</logpayPaymentMethod>")
                        .setDeviceId(deviceId)
                        .setIdlingHost(getIdlingHost())
                        .build();

                // Add prepay as payment method
                HttpRequestStarter.start(params);
            }
        });

        return rootView;
    }

    /**
     * Each call installs a new adapter rather than updating the old one, so the list shows exactly
     * the given entries.
     */
    private void showPaymentMethods(final ArrayList<PaymentMethod> paymentMethods) {
        final PaymentAdapter paymentAdapter = new PaymentAdapter(getContext(), paymentMethods);
        paymentList.setAdapter(paymentAdapter);
    }

    private void onFinished() {
        // The reply to this fetch arrives in onResult as web.FetchPaymentMethodsProcess and fills
        // the list.
        final RequestParams params = RequestFactory.fetchPaymentMethods(this, getIdlingHost()).build();
        HttpRequestStarter.start(params);
    }

    @Override
    public String getScreenName() {
        return "PaymentMethodsFragment";
    }

    @Override
    public void onResult(final String data) {
        // An empty last error means the request named by data succeeded; only then is response
        // data from AppState read.
        final String lastError = AppState.getLastError();

        if (TextUtils.isEmpty(lastError) == true) {
            // Load payment methods
            if (data.equals("web.FetchPaymentMethodsProcess")) {
                final PaymentMethodsResponse paymentMethod = AppState.getPaymentMethodsResponse();

                if (paymentMethod != null && paymentMethod.getPaymentMethods() != null) {

                    // Prepay is special
                    for (PaymentMethod method : paymentMethod.getPaymentMethods()) {
                        if (method.getType().equals("PREPAY") == true) {
                            // Prepaid entries get the account balance with a euro sign appended as
                            // their display price, so a balance of 12.50 becomes "12.50€".
                            final String value = paymentMethod.getAccountBalanceValue() + "\u20ac";
                            method.setPrice(value);
                        }
                    }

                    // Add paypal methods
                    final ArrayList<PaymentMethod> payments = new ArrayList<>(paymentMethod.getPaymentMethods());
                    // PayPal methods come as a separate list in the response and are shown after
                    // all other methods.
                    payments.addAll(paymentMethod.getPaypalPaymentMethods());

                    showPaymentMethods(payments);
                }
            }
            // Delete payment method
            else if (data.equals("web.DeletePaymentMethodProcess")) {
                // Once the deletion message is dismissed, the fragment leaves through the host's
                // back handling and returns to the previous screen.
                MessageDialogs.showPaymentDeletedDialog(getContext(), new EmptyDialogListener() {
                    @Override
                    public void onDismiss() {
                        final ActivityCallback host = getSystemHost();

                        if (host != null) {
                            // Navigate back to the previous screen
                            host.onBackPressed();
                        }
                    }
                });
            }
            // Set favorite payment
            else if (data.equals("logpay.SelectFavoritePaymentMethodProcess")) {
                // Refresh payment methods
                onFinished();
            }
            // Prepay
            else if (data.equals("web.AddPaymentMethodProcess")) {
                // Opens the prepay top-up page in a web view, using the URL that the add request
                // left in AppState.
                showFragment(PaymentWebViewFragment.newInstanceForUrl(AppState.getPaymentUrl()), true);
            }
        } else {
            // A failed list fetch gets only a short toast, while a failure of any other process
            // shows a dialog titled with its process name.
            if (data.equals("web.FetchPaymentMethodsProcess")) {
                Toast.makeText(getContext(), lastError, Toast.LENGTH_SHORT).show();
            } else {
                ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setTitle(data)
                        .setMessage(lastError)
                        .build());
            }
        }
    }
}

/*
 * Runs the screen where the user confirms and buys a selected ticket. Once the views exist, it
 * shows the ticket taken from FragmentNavigator, sends a price request and asks LogPayManager
 * whether LogPay is on. Server replies then arrive in onResult keyed by process tag, and each one
 * updates the price, filter list, payment methods or buy button. A price reply can ask for one
 * more filter choice, which onItemClick writes into the ticket before requesting the price again.
 * Buying runs through onBuyClicked and performPurchase, guided by the flags in readyState;
 * savedState keeps the PIN across recreation.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.util.ParamUtils;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.AgbCallback;
import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dialog.DialogFactory.AgbDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthenticator;
import de.norlalin.htd.android.lib.kvp.KvpInfo;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.payment.PaymentResult;
import de.norlalin.htd.android.lib.logpay.payment.PaymentResultListener;
import de.norlalin.htd.android.lib.logpay.payment.PaymentSelectFragment;
import de.norlalin.htd.android.lib.logpay.payment.ThreeDsWebViewFragment;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalHelper;
import de.norlalin.htd.android.lib.logpay.settings.AddPaymentFragment;
import de.norlalin.htd.android.lib.logpay.settings.RegisterUserFragment;
import de.norlalin.htd.android.lib.logpay.settings.Callback;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationArguments;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.StatusMessage;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.FilterAttributes;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceDetail;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInquiry;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketFilter;
import de.norlalin.htd.android.lib.pauswahl.produktready.LogPayPurchaseStarter;
import de.norlalin.htd.android.lib.pauswahl.produktready.ProduktReadyState;
import de.norlalin.htd.android.lib.pauswahl.produktready.PurchaseState;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.task.PaymentTaskCallback;
import de.norlalin.htd.android.lib.task.RegisterPaymentTask;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentMethodListener;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProduktReadyAdapter;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProduktReadyListener;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProduktReadyView;
import de.norlalin.htd.android.lib.util.AgbInfo;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.wswabo.AboNewContractResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Auswahl und Kauf des Produkts.
 */
public class ProduktReadyFragment extends BaseFragment implements AdapterView.OnItemClickListener, NetworkCallback,
        PaymentMethodSelectionListener, PaymentTaskCallback, PaymentMethodListener, ProduktReadyListener,
        ProduktReadyAdapter.ProduktReadyClickListener, PaymentResultListener {

    private ProduktReadyView produktReadyView;
    /**
     * List of filter options. While a price reply asks for a filter choice, it is shown in place
     * of produktReadyView, and updatePriceDisplay swaps the two visibilities.
     */
    private ListView selectListView;
    /**
     * Sliding chooser for payment methods. It starts hidden, slides in only through
     * openPaymentView, and slides out on a touch, a back press or a chosen method; each exit also
     * removes the back listener.
     */
    private PaymentView paymentView;

    /**
     * Filter taken from the last price reply, or null. onItemClick reads its id, so a price reply
     * must have set it before any row of the list is clicked.
     */
    private TicketFilter ticketFilter;
    /**
     * Last price reply taken from AppState. It stays null until the first reply arrives, and
     * several purchase paths dereference it without checking.
     */
    private PriceInquiry priceInfo;

    private NetworkInfo networkInfo;
    /**
     * Method shown on the buy button and used by performPurchase. It is set from the first fetched
     * method or by the user's choice, and onDestroyView clears it.
     */
    private PaymentMethod selectedPaymentMethod;

    /**
     * Last type given to onPaymentTypeChanged. showPrice compares it with BEZ_MNO_BILLING to
     * decide whether the fee marker is added.
     */
    private String paymentType;
    /**
     * Flag holder built in onViewCreated. Later Builder.applyTo calls change single flags on this
     * same object instead of replacing it.
     */
    private ProduktReadyState readyState;

    /**
     * Holds the PIN and uid for a purchase. It is restored in onCreate and written in
     * onSaveInstanceState, so a PIN waiting behind the AGB dialog survives recreation.
     */
    private PurchaseState savedState = new PurchaseState();
    /**
     * Ticket description returned by showTicketParams. It is passed on to the LogPay starter, the
     * payment fragment and the analytics parameters.
     */
    private String ticketData;

    /**
     * Rows for the filter SimpleAdapter, each holding the keys icon, filterpos and title.
     * buildFilterItems replaces the list with a new one rather than clearing it.
     */
    private ArrayList<HashMap<String, Object>> filterItems = new ArrayList<>();

    /** code vom letzen error */
    private String errorCode = "";
    /**
     * Extra working dialog used only while payment methods are fetched. hideProgress dismisses it
     * together with the base progress.
     */
    private Dialog progressDialog2;
    /**
     * Passes the PIN returned by the authentication dialog straight to performPurchase, which
     * resumes the buy flow.
     */
    private PinResultCallback fingerprintCallback = new PinResultCallback() {
        @Override
        public void onResult(String pin) {
            performPurchase(pin);
        }
    };
    /**
     * Makes sure the validity info appears at most once per fragment instance; it is set only when
     * the dialog is actually shown.
     */
    private boolean validityInfoShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment gets a bundle here; on a first start the empty PurchaseState
        // from the field initializer is kept.
        if (savedInstanceState != null) {
            savedState = PurchaseState.fromBundle(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_produkt_ready_new, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built first, because the favourite button and every later check read readyState.
        readyState = new ProduktReadyState.Builder().kvp(getActiveKvp()).build();
        produktReadyView = (ProduktReadyView) findViewByIdSafe(R.id.produkt_ready_view);
        produktReadyView.setVisibilityFavoritBtn(getActivity(), readyState);
        produktReadyView.setClickListener(this);
        // A touch-down on the product view closes an open payment chooser and drops the back
        // listener that openPaymentView added. Returning false lets the view still handle the same
        // touch.
        produktReadyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (paymentView.getVisibility() == View.VISIBLE) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        paymentView.slideOut();
                        ActivityCallback systemHost = getSystemHost();
                        if (systemHost != null) {
                            systemHost.removeBackListener();
                        }
                    }
                }
                return false;
            }
        });

        selectListView = view.findViewById(R.id.select_listview);
        paymentView = view.findViewById(R.id.payments_view);
        // This fragment is the chooser's adapter listener, so a chosen method arrives in
        // onPaymentMethodSelected.
        paymentView.setPaymentMethodsAdapters(this);
        paymentView.setVisibility(View.GONE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ticket chosen on the previous screen; the price, favourite and purchase requests all
        // read this shared selection.
        Ticket ticket = FragmentNavigator.getSelection();

        ticketData = produktReadyView.showTicketParams(ticket);
        networkInfo = new NetworkInfo(getResources());

        // Without AGB text to confirm, the ticket's AGB type counts as accepted before the price request.
        storeAcceptedAgb();
        updateFavoritState(ticket);
        fetchPriceInfo();

        // Read before the asynchronous callback. It is empty for anonymous users, so the
        // payment-method branch below runs only for registered users.
        final String activeAdapterId = getAdapterId();

        // The callback parameter, named error, carries the LogPay-enabled flag. It is stored in
        // readyState, sets up the buy and add buttons, and picks how a registered user's methods
        // are loaded.
        LogPayManager.getInstance().isLogPayEnabled(getContext(), new Callback<Boolean>() {
            @Override
            public void onResult(Boolean error) {
                new ProduktReadyState.Builder()
                        .logPayEnabled(error)
                        .applyTo(readyState);
                updateBuyButton(error, selectedPaymentMethod);

                paymentView.setAddButtonVisible(error, readyState.isUserRegistered(), ProduktReadyFragment.this);

                // With LogPay on, a registered user's methods come from the web request answered
                // by onPaymentMethodsFetched; with LogPay off, RegisterPaymentTask runs with the
                // device id instead.
                if (StringUtils.isNotEmpty(activeAdapterId)) {
                    if (error) {
                        sendPaymentRequest();
                    } else {
                        runPaymentTask(activeAdapterId);
                    }
                }
                // Direct payment methods are fetched whenever LogPay is on, for registered and
                // anonymous users alike.
                if (error) {
                    fetchDirectPayment();
                }
            }
        }, this);
        // Runs after the price request has started, so the info dialog does not delay it.
        showValidityInfoOnce();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title again on every resume, because showFilterList overwrites it with the
        // filter title.
        setHeaderTitle(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the PIN and uid so that onCreate can restore them after the fragment is
        // recreated.
        savedState.writeTo(savedInstanceState);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the back listener once the fragment stops, so the host no longer sends back
        // presses here.
        ActivityCallback systemHost = getSystemHost();
        if (systemHost != null) {
            systemHost.removeBackListener();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A rebuilt view therefore starts with no method until one is fetched or chosen again.
        selectedPaymentMethod = null;
    }

    @Override
    public void handleBackPressed() {

        // Acts only while the chooser is visible; any other back press is not handled here.
        if (paymentView.getVisibility() == View.VISIBLE) {
            paymentView.slideOut();
            ActivityCallback systemHost = getSystemHost();
            if (systemHost != null) {
                systemHost.removeBackListener();
            }
        }
    }

    /**
     * Dispatches the view's numeric action codes. Codes 3 and 6 both open login, and a code
     * without a case here, such as 5, is ignored.
     */
    @Override
    public void onAction(int action) {
        AppLog.debug("ProduktReady", "onProduktReadyClick()");
        switch (action) {
            case 0:
                onBuyClicked();
                break;

            case 1:
                // When addFavorite returns false, the existing entry is looked up by id and
                // deleted and the star reset, so this action toggles the favourite.
                KvpRecord2 ticketRecord = FragmentNavigator.getSelection().toTicketRecord();

                DatabaseHelper dbEintrag = DatabaseHelper.getInstance(getActivity());

                if (dbEintrag.addFavorite(ticketRecord)) {
                    produktReadyView.setFavoritState(1);
                    Toast.makeText(getActivity(), getString(R.string.msg_TicketFavoritGespeichert), Toast.LENGTH_SHORT).show();
                } else {
                    produktReadyView.setFavoritState(0);
                    dbEintrag.deleteFavorite(dbEintrag.getFavoriteId(ticketRecord));
                }
                break;

            case 2:
                openPaymentView();
                break;

            case 3:
                navigateToLogin();

                break;
            case 4:
                showFragment(new AddPaymentFragment());

                break;

            case 6:
                navigateToLogin();
                break;

            case 7:
                // Passes this class as the start point to the registration screen.
                showFragment(RegisterUserFragment.newInstance(new RegistrationArguments.Builder()
                        .setStartPointClass(ProduktReadyFragment.class)
                        .build()));
                break;
            case 8:
                MessageDialogs.showWebViewDialog(getContext());
                break;

        }

    }

    @Override
    public void onSelected(int position) {
        // Only position 0 is handled; every other position does nothing.
        switch (position) {
            case 0:
                PaymentMethodsResponse logpayResponse = AppState.getPaymentMethodsResponse();
                if (logpayResponse != null) {
                    // The payment-methods-complete message is shown only when the user already has
                    // all credit cards and both PayPal methods, and SEPA is either disabled or full.
                    // The break then leaves the switch; in every other case the add-payment-method
                    // screen opens.
                    if (logpayResponse.hasEnoughPostCreditCard())
                            if (logpayResponse.hasBillingAgreementAndExpress())
                                if (!AppState.getFeatureConfig().isSepaEnabled() || logpayResponse.hasEnoughPostDirectDebit()) {
                                    ErrorDialogs.showOutLimitPaymentDialog(getActivity());
                                    break;
                                }

                }
                // Reached when no payment-methods response is stored yet or any of the limit
                // checks fails.
                showFragment(new AddPaymentFragment());

                break;

        }
    }

    @Override
    public void onPaymentMethodSelected(PaymentMethod method) {
        applyPaymentMethod(method);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // filterpos holds the mask index stored by buildFilterItems, which can differ from the row
        // index pos. Example: for mask 0101 the rows are indexes 1 and 3, so row 1 gives filterPos
        // 3 and the filter value 1L << 3 = 8.
        final int filterPos = Integer.parseInt((String) filterItems.get(pos).get("filterpos"));

        // Eintrag in Filterobjekt
        final Ticket ticket = FragmentNavigator.getSelection();
        ticket.setSingleFilter(ticketFilter.getId(), 1L << filterPos);
        // Written back so that fetchPriceInfo builds its request from the updated filter.
        FragmentNavigator.setSelection(ticket);

        // The new reply may ask for the next filter, and then the list is shown again.
        fetchPriceInfo();
    }

    @Override
    public void onProgress(String tag) {
        // Closes any earlier dialog first. A payment-method fetch gets its own working dialog and
        // buy button state 3, an organisation-features fetch only state 3, and any other tag the
        // base progress.
        hideProgress();
        if ("web.FetchPaymentMethodsProcess".equals(tag)) {
            progressDialog2 = ProgressDialogs.showWorkingDialog(getContext());
            produktReadyView.setBuyButtonState(3);
        } else if ("web.FetchOrganisationFeaturesProcess".equals(tag)) {
            produktReadyView.setBuyButtonState(3);
        } else {
            super.onProgress(tag);
        }
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        // The field is not reset after dismiss, so a later call dismisses the same dialog again.
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }
    }

    @Override
    public void onResult(String tag) {
        AppLog.info("ProduktReady", "onDataAvailable(" + tag + ")");
        // The status is read once for the reply. errorMessage stays empty when there is no status,
        // and the branches below test it by emptiness or length.
        StatusMessage errorState = AppState.getStatusMessage();
        String errorMessage = "";
        if (errorState != null) {
            errorMessage = errorState.getMessage();
        }
        switch (tag) {
            case "generic.PreisAuskunftProzess":
            case "generic.AboPreisAuskunftProzess":
                // A price brings back the product view and hides the filter list, unless it asks
                // for another filter (a payment reply arriving meanwhile leaves the list open).
                produktReadyView.setVisibility(View.VISIBLE);
                selectListView.setVisibility(View.GONE);
                // A reply without a price leaves both priceInfo and ticketFilter null, and
                // updatePriceDisplay is still called with them.
                priceInfo = AppState.getPriceInfo();
                ticketFilter = priceInfo != null ? priceInfo.getSelection() : null;

                updatePriceDisplay(ticketFilter, priceInfo, errorMessage);

                if (priceInfo != null) {
                    // Stores the total price on the shared selection so that later screens reading
                    // the ticket see it.
                    FragmentNavigator.getSelection().setPrice(priceInfo.getTotalPrice());
                }
                break;

            case "logpay.LogpayTicketPurchaseProcess":
                final String payID = AppState.getPayId();
                // With no payId, control falls through into the purchase cases below, and the
                // reply is handled like a finished purchase.
                if (StringUtils.isNotEmpty(payID)) {
                    // show 3ds payment view with payId
                    new ThreeDsWebViewFragment(payID, this).show(getFragmentManager(), "3ds");
                    break;
                }
            case "generic.TicketErwerbsProzess":
            case "paypal.PaypalTicketPurchaseProcess":
            case "logpay.LogpayPspDataConfirmProcess":

                // Shows an error or, on success, moves to the bought tickets. Analytics run only
                // when the purchase result holds at least one entitlement, and the first one is
                // cast to the database ticket type.
                onErrorResponse(tag, errorState);
                PriceDetail details = AppState.getPurchaseResult();
                if (details != null && details.getEntitlements() != null && !details.getEntitlements().isEmpty()) {
                    de.norlalin.htd.android.lib.dbobj.Ticket ticket = (de.norlalin.htd.android.lib.dbobj.Ticket) details.getEntitlements().iterator().next();
                    trackAnalytics(ticket, tag, errorMessage);
                }
                break;

            case "generic.FreischaltenProzess":
                // Unlock replies either clear the stored uid or continue straight into
                // purchaseTicket.
                onUnlockResult(errorMessage);
                break;

            case "web.FetchPaymentMethodsProcess":
                onPaymentMethodsFetched(errorState);
                break;

            case "web.FetchOrgDirectPaymentProcess":
            case "web.FetchUserDirectPaymentProcess":
                showDirectPaymentMethods();
                break;

            case "abo.NewAboContractProcess":
                // On error the server message is shown, with the generic processing text as
                // fallback. On success the contract message, if there is one, is shown, and
                // dismissing it switches the back stack to home; with no message nothing happens.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setTitle("web.RegisterProzess").setMessage(errorMessage)
                            .setFallbackMessage(getString(R.string.msg_FehlerVerarb)).build());
                } else {
                    String responseMessage = "";
                    AboNewContractResponse aboAnswer = AppState.getAboResponse();
                    if (aboAnswer != null) {
                        responseMessage = aboAnswer.getMessage();
                    }
                    if (StringUtils.isNotEmpty(responseMessage)) {
                        MessageDialogs.showMessageDialog(getContext(), responseMessage, new EmptyDialogListener() {
                            @Override
                            public void onDismiss() {
                                Navigator navigator = getNavigationHost();
                                if (navigator != null) {
                                    navigator.setBackStackMode(R.id.btn_Home);
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onFinished() {
        // Clears both payment-type flags once the payment task has ended.
        new ProduktReadyState.Builder()
                .paymentTypeSet(false)
                .mnoBilling(false)
                .applyTo(readyState);
    }

    @Override
    public void onPaymentTypeChanged(String paymentType) {
        this.paymentType = paymentType;
        // mnoBilling ends up true only for exactly BEZ_MNO_BILLING; for example, BEZ_PREPAID or an
        // unknown type gives false.
        new ProduktReadyState.Builder()
                .paymentTypeSet(true)
                .mnoBilling(!"BEZ_PREPAID".equals(paymentType)
                        && !"BEZ_CREDITCARD".equals(paymentType)
                        && !"PAY_PROCESS_NEW_LOGPAY".equals(paymentType)
                        && !"BEZ_LEV".equals(paymentType)
                        && "BEZ_MNO_BILLING".equals(paymentType))
                .applyTo(readyState);

        // Redraws the price so that showPrice adds the fee marker for carrier billing.
        if (readyState.isMnoBilling() && paymentType.equals("BEZ_MNO_BILLING")) {
            showPrice(priceInfo);
        }
    }

    @Override
    public void onRegistrationError(String errorCode) {
        // remember error code to prevent show of error several times after again reception of price auskunft
        // data
        this.errorCode = errorCode;
        // The stored code lets updatePriceDisplay skip the same message when a later price reply
        // repeats it.
        ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setTitle("web.RegisterProzess")
                .setMessage(errorCode).build());
        // The payment type counts as unset again, while MNO billing stays flagged.
        new ProduktReadyState.Builder()
                .paymentTypeSet(false)
                .mnoBilling(true)
                .applyTo(readyState);
    }

    /**
     * Registered users query their own methods, with the device id sent as PIN; anonymous users
     * query the organisation's methods with an anonymous request and no PIN. Either reply is shown
     * through showDirectPaymentMethods.
     */
    public void fetchDirectPayment() {
        String userId = null;
        if (readyState.isUserRegistered()) {
            userId = DeviceIdentifier.getDeviceId();
        }
        // The request body only carries the organisation id, wrapped in an orgId element.
        String data = "<orgId>" + AppVersion.getOrgId() + "</orgId>";
        String process = readyState.isUserRegistered() ? "web.FetchUserDirectPaymentProcess" :
                "web.FetchOrgDirectPaymentProcess";
        RequestParams.RequestBuilder builder = new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess(process)
                .setData(data)
                .setPin(userId)
                .setIdlingHost(getIdlingHost());

        if (!readyState.isUserRegistered()) {
            builder.setAnonymous();
        }

        HttpRequestStarter.start(builder.build());
    }

    @Override
    public void applyPaymentMethod(PaymentMethod method) {
        // Closes the chooser first, mirroring the other exits that also remove the back listener.
        paymentView.slideOut();
        ActivityCallback systemHost = getSystemHost();
        if (systemHost != null) {
            systemHost.removeBackListener();
        }
        selectedPaymentMethod = method;
        // Redraws the price so that the fee marker follows the new method, then updates the button
        // label.
        showPrice(priceInfo);
        updateBuyButton(readyState.isLogPayEnabled(), selectedPaymentMethod);
        // Credit card, and carrier payment for anonymous users, start the purchase at once. PayPal
        // Express goes to checkout. Any other type only updates the button and waits for the buy
        // action.
        if (selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_CREDIT_CARD") || (!readyState.isUserRegistered() && selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_MNO"))) {
            onBuyClicked();
        } else if (selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
            startPayPalCheckout();
        }
    }

    @Override
    public String getScreenName() {
        return "ProduktReady";
    }

    /**
     * The task gets the working dialog and reports back through this fragment's
     * PaymentTaskCallback methods.
     */
    private void runPaymentTask(String adapterId) {
        Dialog dialog = ProgressDialogs.showWorkingDialog(getContext());
        RegisterPaymentTask task = new RegisterPaymentTask(this, adapterId, dialog);
        task.execute();
    }

    /**
     * Returns the device id for registered users and an empty string otherwise; onActivityCreated
     * treats empty as "no adapter".
     */
    private String getAdapterId() {
        if (readyState.isUserRegistered()) {
            return DeviceIdentifier.getDeviceId();
        }
        return "";
    }

    private void onUnlockResult(String errorMessage) {
        // A non-empty message means the unlock failed, so the stored uid is cleared before the
        // dialog appears.
        if (errorMessage.length() != 0) {
            DatabaseHelper.getInstance(getActivity()).setValue("uid", "");

            ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
                    .setTitle("generic.FreischaltenProzess").setMessage(errorMessage).build());

        } else {
            // Keeps the credentials from savedState, then buys with the PIN that is still held
            // there.
            DeviceIdentifier.storeCredentials(savedState.getUid(), savedState.getPin());
            purchaseTicket();
        }
    }

    /**
     * Chooses how a buy starts. Registered users with a stored PIN buy at once; with LogPay on and
     * no method they buy without a PIN; otherwise the PIN dialog opens. Anonymous users buy
     * without a PIN when LogPay is on, otherwise go to the payment fragment or to login.
     */
    private void onBuyClicked() {
        if (readyState.isUserRegistered()) {
            // The stored PIN is copied into savedState, because purchaseTicket sends savedState's
            // PIN rather than its own argument.
            String storedPin = getStoredPin();
            if (StringUtils.isNotEmpty(getStoredPin())) {
                // PIN gespeichert
                savedState.setPin(storedPin);
                performPurchase(storedPin);
            } else {
                if (readyState.isLogPayEnabled() && selectedPaymentMethod == null) {
                    proceedWithoutPin();
                } else {
                    // PIN nicht gespeichert, PIN-Dialog zeigen
                    FingerprintAuthenticator.showAuthenticationDialog(getActivity(), fingerprintCallback);
                }

            }
        } else {
            if (readyState.isLogPayEnabled()) {
                proceedWithoutPin();
            } else if (priceInfo == null) {
                // Without a loaded price there is nothing to pay for yet.
                return;
            } else if (readyState.isMnoAllowed(getActivity(), priceInfo.getPrice()) || readyState.isCcdAllowed(getActivity(), priceInfo.getPrice())) {
                // Opened when the price allows carrier or card payment for anonymous users; if
                // neither is allowed, login is required.
                openPaymentFragment();
            } else {
                navigateToLogin();
            }
        }
    }

    private void openPaymentView() {
        // The chooser opens only for registered users with LogPay. Its back listener routes back
        // presses to handleBackPressed until the chooser closes.
        if (readyState.isUserRegistered() && readyState.isLogPayEnabled()) {
            paymentView.slideIn();
            ActivityCallback systemHost = getSystemHost();
            if (systemHost != null) {
                systemHost.addBackListener(this);
            }

        }
    }

    private void proceedWithoutPin() {
        // The empty string becomes the PIN of whatever request performPurchase sends.
        performPurchase("");
    }

    private void performPurchase(final String pinCode) {
        Ticket ticket = FragmentNavigator.getSelection();
        // The LogPay paths run only when a method has been picked; otherwise the classic purchase
        // below runs with the given PIN.
        if (readyState.isLogPayEnabled() && selectedPaymentMethod != null) {
            // Subscription tickets always start a contract with the method's payment id and type,
            // whatever the method class.
            if (ticket.getType() == Ticket.TicketType.WSW_ABO) {
                startAboContract(this, networkInfo, selectedPaymentMethod.getPaymentId(), pinCode, selectedPaymentMethod.getType());
                savedState.setPin("");
            } else if (selectedPaymentMethod instanceof DirectPaymentMethod) {
                if (selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_MNO") && readyState.isUserRegistered()) {
                    // this is a direct mno payment, just register ticket
                    purchaseTicket();
                } else {
                    // we have a payment method selected, proceeding with logPay !
                    new LogPayPurchaseStarter(pinCode, readyState.isUserRegistered()).start(getActivity(), priceInfo, ticketData, selectedPaymentMethod.getType());
                }
            } else if (selectedPaymentMethod instanceof PayPalPaymentMethod) {
                // Dereferences priceInfo, so this path needs a loaded price. A single payment
                // sends an empty nonce, empty device data and an empty PIN.
                if (priceInfo.isPayPalSinglePayment()) {
                    // start paypal single payment
                    startPayPalPurchase(this, "", "", "");
                } else if (selectedPaymentMethod.getType().equals("PAYPAL_BILLING_AGREEMENT")) {
                    // Device data is collected asynchronously, and the purchase request goes out
                    // only when the listener fires.
                    try {
                        PayPalHelper.collectDeviceData((HTDActivity) getActivity(), new PayPalHelper.DeviceDataListener() {
                            @Override
                            public void onDeviceData(String deviceData) {
                                startPayPalPurchase(ProduktReadyFragment.this, null, deviceData, pinCode);
                            }
                        });
                    } catch (NoClassDefFoundError ignored) {
                        // Catches the case where the PayPal library classes are missing at
                        // runtime, and shows a dialog instead of crashing.
                        ErrorDialogs.showPaypalMissingDialog(getContext());
                    }
                } else {
                    startPayPalCheckout();
                }
            } else {
                // fallback, create LogPay payment anyway
                startLogpayPurchase(this, networkInfo, selectedPaymentMethod.getPaymentId(), pinCode, selectedPaymentMethod.getType());
                // Clears the PIN once the request is out, just as after the contract request.
                savedState.setPin("");
            }
        } else {
            // Kept in savedState, because purchaseTicket reads it from there and may first wait
            // for the AGB dialog.
            savedState.setPin(pinCode);
            if (ticket.getType() == Ticket.TicketType.WSW_ABO) {
                startAboContract(this, networkInfo, "", pinCode, "");
            } else {
                purchaseTicket();
            }
        }
    }

    /**
     * Opens the payment fragment with the price and payment options of the current product.
     */
    private void openPaymentFragment() {
        // Called only after onBuyClicked has checked priceInfo for null, which matters because it
        // reads several price fields. The allowed flags are worked out again here from the same
        // price.
        Bundle bundle = new Bundle();
        bundle.putSerializable("networkInfo", networkInfo);
        bundle.putBoolean("isMnoAllowed", readyState.isMnoAllowed(getActivity(), priceInfo.getPrice()));
        bundle.putBoolean("isCcdAllowed", readyState.isCcdAllowed(getActivity(), priceInfo.getPrice()));
        bundle.putBoolean("isNewLogPayEnabled", readyState.isLogPayEnabled());
        bundle.putBoolean("isNumberRegistered", readyState.isNumberRegistered());
        bundle.putString("servicefee_mno", priceInfo.getServiceFee());
        bundle.putString("currency", priceInfo.getCurrency());
        bundle.putString("price", priceInfo.getPrice());
        bundle.putString("ticket", ticketData);
        PaymentSelectFragment paymentFragment = new PaymentSelectFragment();
        paymentFragment.setArguments(bundle);
        showFragment(paymentFragment);
    }

    private void showDirectPaymentMethods() {
        // Hands the methods stored by the direct-payment reply to the view, with this fragment as
        // listener.
        produktReadyView.setDirectPaymentMethodsList(AppState.getDirectPaymentMethods(), this);
    }

    private void sendPaymentRequest() {
        // The reply arrives in onResult under web.FetchPaymentMethodsProcess and is passed to
        // onPaymentMethodsFetched.
        HttpRequestStarter.start(RequestFactory.fetchPaymentMethods(this, getIdlingHost()).build());
    }

    private void onPaymentMethodsFetched(final StatusMessage errorState) {
        final PaymentMethodsResponse response = AppState.getPaymentMethodsResponse();
        // If there is no error but also no response, nothing changes: the button keeps its loading
        // state and the chooser stays empty.
        if (errorState == null && response != null) {
            ArrayList<PaymentMethod> paymentMethods = response.getPaymentMethods();
            paymentView.setPaymentMethods(paymentMethods);
            if (paymentMethods.isEmpty()) {
                // no payment methods found for user
                produktReadyView.setBuyButtonState(2);
            } else {
                // show first payment method on the buy button
                selectedPaymentMethod = paymentMethods.get(0);
                produktReadyView.setBuyButtonState(1, formatPaymentLabel(selectedPaymentMethod));
            }
        } else if (errorState != null) {
            ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle("web.FetchPaymentMethodsProcess")
                    .setMessage(errorState.getMessage()).setListener(new EmptyDialogListener() {
                        @Override
                        public void onDismiss() {
                            ActivityCallback systemHost = getSystemHost();
                            if (systemHost != null) {
                                // Only status code 10 also leaves the screen after the error
                                // dialog is dismissed.
                                if (errorState.getCode() == 10) {
                                    systemHost.onBackPressed();
                                }
                            }
                        }
                    }).build());
        }
    }

    /**
     * Registered users go through PayPal checkout and then buy with the nonce and the device id as
     * PIN. Anonymous users go to LogPayPurchaseStarter with a null PIN, which needs
     * selectedPaymentMethod to be set.
     */
    private void startPayPalCheckout() {
        if (readyState.isUserRegistered()) {
            // start paypal single payment
            try {
                // The amount is the dotted total in the price's currency, with an authorize intent
                // and a commit user action.
                PayPalRequest request = new PayPalRequest(priceInfo.getTotalPriceDotted())
                        .intent("authorize")
                        .userAction("commit")
                        .currencyCode(priceInfo.getCurrency());

                PayPalHelper.PayPalNonceListener listener = new PayPalHelper.PayPalNonceListener() {
                    @Override
                    public void onNonceCreated(PayPalAccountNonce nonce) {
                        startPayPalPurchase(ProduktReadyFragment.this, nonce.getNonce(), null, DeviceIdentifier.getDeviceId());
                    }
                };
                PayPalHelper.startPayPal(getActivity(), request, listener, "CHECKOUT");
            } catch (NoClassDefFoundError ignored) {
                ErrorDialogs.showPaypalMissingDialog(getContext());
            }
        } else {
            new LogPayPurchaseStarter(null, false).start(getActivity(),
                    priceInfo, ticketData, selectedPaymentMethod.getType());
        }
    }

    @Override
    public void onPaymentResult(String payId, PaymentResult result) {
        sendPspData(payId, result);
    }

    private void sendPspData(String payId, PaymentResult result) {
        // Sends the status as the result's toString together with the payId. The reply comes back
        // to onResult as a purchase reply, so success or error is handled by onErrorResponse.
        String data = "<pspData><status>" + result.toString() + "</status><payId>" + payId + "</payId></pspData>";

        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("logpay.LogpayPspDataConfirmProcess")
                .setData(data)
                .setPin(DeviceIdentifier.getDeviceId())
                .setIdlingHost(getIdlingHost()).build());
    }

    /**
     * Preis-Auskunft an den Web-Service senden, asynchronen Aufruf.
     */
    private void fetchPriceInfo() {
        // Subscription tickets use the subscription price process. The body wraps the second
        // element of the ticket's request-data pair in an fbe element, and the reply goes to the
        // price case of onResult.
        Ticket ticket = FragmentNavigator.getSelection();

        String tag = ticket.getType() == Ticket.TicketType.WSW_ABO ?
                "generic.AboPreisAuskunftProzess" : "generic.PreisAuskunftProzess";

        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess(tag)
                .setData("<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" +
                        (String) ticket.getRequestData().second + "</fbe>")
                .setIdlingHost(getIdlingHost()).build());
    }

    /**
     * Requires priceInfo whenever errorMessage is empty, because availability is read without a
     * null check. With a filter, the list replaces the product view; without one, the screen set
     * is applied and the price and validity are shown.
     */
    private void updatePriceDisplay(TicketFilter ticketFilter, PriceInquiry priceInfo, String errorMessage) {

        if (errorMessage.length() == 0) {
            // Kein Fehler
            if (priceInfo.isAvailable()) {
                if (ticketFilter != null) {
                    produktReadyView.setVisibility(View.GONE);
                    selectListView.setVisibility(View.VISIBLE);
                    showFilterList(selectListView, ticketFilter);
                } else {
                    // The screen set holds filter values decided by the server. They are written
                    // into the ticket and the ticket text is rebuilt before the price is shown.
                    if (priceInfo.getScreenSet() != null) {
                        FilterAttributes tsp = priceInfo.getScreenSet();
                        Ticket ticket = applyFilterSelection(tsp);
                        ticketData = produktReadyView.showTicketParams(ticket);
                    }
                    showPrice(priceInfo);
                    produktReadyView.setValidity(formatValidFrom(priceInfo.getVfdText()), priceInfo.getTariffInfo());
                }
            } else {
                ErrorDialogs.showTicketUnavailableDialog(getActivity());
                produktReadyView.clearTariffNote();
            }
        } else {

            // A message equal to the code stored by onRegistrationError is not shown again, but
            // the tariff note is still cleared.
            if (!errorCode.equals(errorMessage)) {
                ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
                        .setTitle("web.RegisterProzess")
                        .setMessage(errorMessage).setFallbackMessage(getString(R.string.msg_FehlerVerarb)).build());
            }
            produktReadyView.clearTariffNote();
        }

    }

    private void showPrice(PriceInquiry priceInfo) {
        if (priceInfo != null) {
            // The text is label, total, currency and multitrack text, separated by spaces; it ends
            // with a space when the multitrack text is empty.
            String price = getString(R.string.lbl_Preis) + " " + priceInfo.getTotalPrice() + " " + priceInfo.getCurrency() + " " + getMultitrackLabel();
            // Since && binds tighter than ||, the marker and fee hint appear when paymentType is
            // BEZ_MNO_BILLING, or when the method is DIRECT_PAYMENT_MNO and the price has a
            // service fee.
            if (StringUtils.isNotEmpty(paymentType) && paymentType.equals("BEZ_MNO_BILLING")
                    || selectedPaymentMethod != null && selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_MNO")
                    && priceInfo.hasServiceFee()) {
                // add a star symbol to warn you about additional fees
                price += " *";
                final String hint = getString(R.string.hint_fee,priceInfo.getServiceFee()+ " " + priceInfo.getCurrency());
                produktReadyView.setPriceStatus(1, price,hint );
            } else {
                produktReadyView.setPriceStatus(0, price);
            }
        }
    }

    /**
     * Wird verwendet, um Filter anzuwenden und gesetzte $Ticket Filter$ anzeigen.
     *
     * @return ticket object
     */
    private Ticket applyFilterSelection(FilterAttributes tsp) {
        // hier einfach in das existierende Ticket und die Filter eintragen
        Ticket ticket = FragmentNavigator.getSelection();
        // A value of -1 means the attribute is not set. Each set attribute is written under the
        // filter id looked up by its name.
        if (tsp.area != -1) {
            ticket.setSingleFilter(TicketFilter.idForName("area"), tsp.area);
        }
        if (tsp.time != -1) {
            ticket.setSingleFilter(TicketFilter.idForName("time"), tsp.time);
        }
        if (tsp.user != -1) {
            ticket.setSingleFilter(TicketFilter.idForName("user"), tsp.user);
        }
        if (tsp.quality != -1) {
            ticket.setSingleFilter(TicketFilter.idForName("qual"), tsp.quality);

        }
        if (tsp.comfort != -1) {
            ticket.setSingleFilter(TicketFilter.idForName("comf"), tsp.comfort);
        }

        FragmentNavigator.setSelection(ticket);

        return ticket;
    }

    private String getMultitrackLabel() {
        // Needs at least one permission map, because iterator().next() throws on an empty
        // collection. Only the first map is read.
        HashMap<String, String> extras = (HashMap) priceInfo.getPermissionMaps().iterator().next();
        String code = extras.get("21");
        String count = extras.get("22");

        // The label needs a registered user and non-empty values under both keys "21" and "22";
        // otherwise it is empty.
        if (readyState.isUserRegistered() && !StringUtils.isEmpty(code) && !StringUtils.isEmpty(count)) {
            return getString(R.string.lbl_multitrack_ticket_left, code, count);
        } else {
            return "";
        }
    }

    /**
     * An empty input gives the msg_Sofort text. Anything else is parsed and shown as date and time
     * or as date only, as readyState decides.
     */
    @NonNull
    private String formatValidFrom(String validFromString) {
        String validFrom = getText(R.string.msg_GueltigAb) + " ";

        if (validFromString.length() != 0) {
            Calendar validFromCal = DateFormatter.parse(validFromString);

            if (readyState.useDateTimeFormat()) {
                validFrom += DateFormatter.formatDateTime(validFromCal);
            } else {
                validFrom += DateFormatter.formatDate(validFromCal);
            }
        } else {

            validFrom += getText(R.string.msg_Sofort);
        }

        return validFrom;
    }

    /**
     * Marks the ticket's AGB type as accepted ("agbs" bit mask) when there is nothing to confirm.
     */
    private void storeAcceptedAgb() {
        // Sets the terms flag only when readyState says there is no AGB text to confirm; otherwise
        // purchaseTicket asks later.
        if (readyState.shouldStoreAgb(getActivity())) {
            setTermsFlag();
        }
    }

    /**
     * Updates the buy button for the current payment state.
     */
    private void updateBuyButton(boolean error, PaymentMethod selectedPaymentMethod) {
        // The flag named error is the LogPay-enabled flag. An anonymous user with LogPay gets
        // state 4 when anonymous tickets are enabled, otherwise 0, with configured text and brand
        // colour. Otherwise LogPay without a method gives state 2, and everything else gives state
        // 1 with the method label.
        if (!readyState.isUserRegistered() && error) {
            AppConfig config = AppConfig.getInstance(getContext());
            int state = config.isAnonymousTicketsEnabled() ? 4 : 0;
            produktReadyView.setBuyButtonState(state, LibraryConfig.getInstance(getContext()).getBuyButtonText(),
                    AppConfig2.getBrandColor(getContext()));
        } else {
            if (error && selectedPaymentMethod == null) {
                produktReadyView.setBuyButtonState(2);
            } else {
                produktReadyView.setBuyButtonState(1, formatPaymentLabel(selectedPaymentMethod));
            }
        }
    }

    private String formatPaymentLabel(PaymentMethod selectedPaymentMethod) {
        // Formats as "title: method title display name"; returns null when no method is set, which
        // state 1 then receives in updateBuyButton.
        return selectedPaymentMethod == null ? null : String.format("%s: %s %s", getString(R.string.title_payment), getString(selectedPaymentMethod.getTitleRes()), selectedPaymentMethod.getDisplayName());
    }

    /**
     * Show if the product matches favorite ticket or not.
     */
    private void updateFavoritState(Ticket ticket) {
        // Only NORMAL tickets can be favourites. A normal ticket that is not a favourite leaves
        // the view's state unchanged, and any other type sets -1.
        if (ticket.getType() == Ticket.TicketType.NORMAL) {
            KvpRecord2 ticketRecord = FragmentNavigator.getSelection().toTicketRecord();
            if (DatabaseHelper.getInstance(getActivity()).isFavorite(ticketRecord)) {
                produktReadyView.setFavoritState(1);
            }
        } else {
            produktReadyView.setFavoritState(-1);
        }
    }

    /**
     * Filter-Dialog anzeigen.
     *
     * @param listview - ListView-Object der Auswahlliste
     * @param ticketFilter    - FilterObjekt mit Auswahlkriterien
     */
    private void showFilterList(ListView listview, TicketFilter ticketFilter) {
        // Rebuilds the rows, maps their title and icon keys onto the row views, and makes this
        // fragment the click listener. It then sets the filter title as header and shows the
        // filter hint in an info dialog.
        buildFilterItems(ticketFilter);
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), filterItems, // HashMap-Auswahl
                R.layout.menu_row, new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user});

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        setHeaderTitle(ticketFilter.getTitle());
        InfoDialogs.showInfoDialog(getActivity(), "", ticketFilter.getHint());
    }

    /**
     * @param filter - FilterObjekt mit Auswahlkriterien
     */
    private void buildFilterItems(TicketFilter filter) {
        // Adds one row for each '1' in the selection mask, so for mask 0110 it builds rows for
        // positions 1 and 2. Each row title comes from the AppConfig entry for the filter id and
        // that position.
        filterItems = new ArrayList<>();

        for (int i = 0; i < filter.getSelectionMask().length(); i++) {
            if (filter.getSelectionMask().charAt(i) == '1') {
                HashMap<String, Object> map = new HashMap<>();

                // Bild einfuegen
                map.put("icon", R.drawable.ic_eintrag);

                // Postition einfuegen
                map.put("filterpos", String.valueOf(i));

                // Zeile einfuegen

                map.put(
                        "title",
                        AppConfig.getInstance(getActivity()).getEntry(filter.getId(), i)
                                .getTitle());

                filterItems.add(map);
            }
        }
    }

    /**
     * Checks the feature switch, the once-only flag and a non-empty text. If the text is empty,
     * the flag stays false and a later call can still show the dialog.
     */
    private void showValidityInfoOnce() {
        if (KvpInfo.isValidityInfoEnabled()) {
            if (!validityInfoShown) {
                String text = AppConfig.getInstance(getContext()).getValidityInfoText();
                if (StringUtils.isNotEmpty(text)) {
                    validityInfoShown = true;
                    InfoDialogs.showInfoDialog(getActivity(), getString(R.string.title_Informations), text,
                            "DO_NOT_SHOW_VRR_ADAPT_TICKET_VALIDITY");
                }
            }
        }
    }

    private void onErrorResponse(String tag, final StatusMessage errorState) {
        // A non-empty status message counts as failure. Anything else, including no status at all,
        // counts as a created ticket.
        if (errorState != null && StringUtils.isNotEmpty(errorState.getMessage())) {

            ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder().setContext(
                    getActivity()).setTitle(tag).setMessage(errorState.getMessage())
                    .setFallbackMessage(getString(R.string.msg_FehlerVerarb)).setListener(
                            new EmptyDialogListener() {
                                @Override
                                public void onDismiss() {
                                    if (getSystemHost() != null) {
                                        if (errorState.getCode() == 10) {
                                            getSystemHost().onBackPressed();
                                        }
                                    }
                                }
                            }).build());
            // Restores the buy button after the failure, using the current LogPay flag and method.
            updateBuyButton(readyState.isLogPayEnabled(), selectedPaymentMethod);
        } else {
            // ticket was created
            if (FragmentNavigator.getSelection().isClipTicket()) {
                sendClipTicketBroadcast();
            }
            // On success the back stack switches to the bought tickets; clip tickets are also
            // broadcast first.
            Navigator navigator = getNavigationHost();
            if (navigator != null) {
                navigator.setBackStackMode(R.id.btn_GekaufteTickets);
            }
        }
    }


    /**
     * Make ticket purchase request.
     */
    private void purchaseTicket() {

        // Sends the purchase only once the terms flag is set. Otherwise it shows the AGB dialog
        // for the ticket's AGB type, and a checked confirmation sets the flag and calls this
        // method again, which then takes the request branch.
        if (hasTermsFlag()) {
            // Network info goes first, followed by the ticket data and the accepted AGB type
            // inside the fbe element.
            String data = networkInfo.toString();

            HttpRequestStarter.start(new RequestParams.RequestBuilder()
                    .setCallback(this)
                    .setProcess("generic.TicketErwerbsProzess")
                    .setData(
                            data + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                                    + (String) FragmentNavigator.getSelection().getRequestData().second
                                    + "<acceptedAgb>"
                                    + FragmentNavigator.getSelection().getAgbType()
                                    + "</acceptedAgb></fbe>")
                    .setPin(savedState.getPin())
                    .setIdlingHost(getIdlingHost())
                    .build());

            // Clears the PIN once the request has been started, so it is not reused.
            savedState.setPin("");
        } else {
            AgbInfo agbInfo = AppConfig.getInstance(getActivity()).getAgbInfo(FragmentNavigator.getSelection().getAgbType());

            AgbDialogs.showAgbDialog(getActivity(), agbInfo, new AgbCallback() {
                @Override
                public void onConfirmed(boolean isChecked) {
                    // An unchecked confirmation neither sends anything nor shows the dialog again.
                    if (isChecked) {
                        setTermsFlag();
                        purchaseTicket();
                    }
                }
            });
        }
    }

    /**
     * movementId is sent as the LogPay payment-method id and type as the LogPay payment type. The
     * reply is handled in onResult, which may open 3-D Secure.
     */
    private void startLogpayPurchase(NetworkCallback callback,
                                     NetworkInfo networkInfo, String movementId, String pin, String type) {
        String data = networkInfo.toString() + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + (String) FragmentNavigator.getSelection().getRequestData().second
                + "<logpayPaymethodId>" + movementId
                + "</logpayPaymethodId>"
                + "<logpayPaymentType>" + type
                + "</logpayPaymentType></fbe>";

        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(callback)
                .setProcess("logpay.LogpayTicketPurchaseProcess")
                .setData(data)
                .setPin(pin)
                .setIdlingHost(getIdlingHost())
                .build());
    }

    private void startPayPalPurchase(NetworkCallback callback,
                                     String nonce, String deviceData, String pin) {

        // A null nonce or null device data becomes an empty element; for example, a
        // billing-agreement purchase sends an empty nonce with the collected device data.
        String dataTemp = "<nonce>%1$s</nonce><device_data>%2$s</device_data>";
        dataTemp = String.format(dataTemp, nonce == null ? "" : nonce, deviceData == null ? "" : deviceData);

        String data = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + (String) FragmentNavigator.getSelection().getRequestData().second
                + dataTemp
                + "</fbe>";

        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(callback)
                .setProcess("paypal.PaypalTicketPurchaseProcess")
                .setData(data)
                .setPin(pin)
                .setIdlingHost(getIdlingHost())
                .build());
    }


    private void startAboContract(NetworkCallback callback,
                                  NetworkInfo networkInfo, String movementId, String pin, String type) {
        // Needs priceInfo for its code, so it must not run before a price reply. From the classic
        // path the payment id and type are empty strings.
        String data = networkInfo.toString() + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + (String) FragmentNavigator.getSelection().getRequestData().second + "<fhgCode>"
                + priceInfo.getFhgCode() + "</fhgCode>"
                + "<logpayPaymethodId>" + movementId
                + "</logpayPaymethodId>"
                + "<logpayPaymentType>" + type
                + "</logpayPaymentType></fbe>";

        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(callback)
                .setProcess("abo.NewAboContractProcess")
                .setData(data)
                .setPin(pin)
                .setIdlingHost(getIdlingHost())
                .build());
    }

    /**
     * Opens fragment for user login. After successful login showing {@link ProduktReadyFragment} again.
     */
    private void navigateToLogin() {
        // Passes this class as the start point of the login screen, together with the navigation
        // target "byname".
        showFragment(LoginFragment.newInstance(new LoginArguments.Builder()
                .setMsg(getString(R.string.msg_login_with))
                .setNavTo("byname")
                .setStartPointClass(ProduktReadyFragment.class)
                .build()));
    }

    /**
     * Logs the purchase under the reply tag and error message, with parameters built from the
     * current selection.
     */
    private void trackAnalytics(de.norlalin.htd.android.lib.dbobj.Ticket ticket, String tag, String errorMessage) {
        AnalyticsEvents.logPurchase(tag, errorMessage,
                buildAnalyticsParams(ticket));
    }

    @NonNull
    private TravelParams buildAnalyticsParams(de.norlalin.htd.android.lib.dbobj.Ticket ticket) {
        // The first element of the request-data pair is cast to a TravelParams builder; when it is
        // null, empty parameters are logged instead.
        TravelParams.Builder paramsBuilder =
                (TravelParams.Builder) FragmentNavigator.getSelection().getRequestData().first;

        TravelParams analyticsParams;

        if (paramsBuilder == null) {
            analyticsParams = new TravelParams.Builder().build();
        } else {

            if (priceInfo != null) {
                String price = priceInfo.getTotalPrice();
                // Uses the total price, or the base price when the total is empty, parsed by
                // ParamUtils.
                paramsBuilder.withValue(ParamUtils.parseDouble(TextUtils.isEmpty(price)?priceInfo.getPrice(): price));
            }

            paramsBuilder.withTicketName(ticketData);

            // Product id and name are added only when the purchase returned a ticket.
            if (ticket != null) {
                paramsBuilder.withProductId(ticket.getPvId()).withProductName(ticket.getDescription());
            }
            analyticsParams = paramsBuilder.build();
        }

        return analyticsParams;
    }
}

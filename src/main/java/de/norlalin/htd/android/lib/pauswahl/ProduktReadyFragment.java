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
import de.norlalin.htd.android.lib.TicketStore;
import de.norlalin.htd.android.lib.adapter.AdapterRegistry;
import de.norlalin.htd.android.lib.analytics.params.PurchaseParams;
import de.norlalin.htd.android.lib.analytics.util.PriceParser;
import de.norlalin.htd.android.lib.analytics.util.PurchaseTracker;
import de.norlalin.htd.android.lib.callback.CheckCallback;
import de.norlalin.htd.android.lib.callback.PinCallback;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.config.ConfigTexts;
import de.norlalin.htd.android.lib.database.HtdDatabase;
import de.norlalin.htd.android.lib.dbobj.PurchasedTicket;
import de.norlalin.htd.android.lib.dbobj.TicketRecord;
import de.norlalin.htd.android.lib.dialog.helper.AgbDialog;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.helper.HintDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.dialog.listener.DialogDismissListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintDialog;
import de.norlalin.htd.android.lib.kvp.KvpInfo;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.payment.LogPayPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.ThreeDsCallback;
import de.norlalin.htd.android.lib.logpay.payment.ThreeDsDialog;
import de.norlalin.htd.android.lib.logpay.payment.ThreeDsResult;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalHelper;
import de.norlalin.htd.android.lib.logpay.settings.AddPaymentMethodFragment;
import de.norlalin.htd.android.lib.logpay.settings.LogPayRegistrationFragment;
import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.logpay.settings.model.LogPayPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PayPalPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkError;
import de.norlalin.htd.android.lib.network.NetworkManager;
import de.norlalin.htd.android.lib.network.data.RequestData;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.PurchaseResult;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketFilter;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.pauswahl.produktready.LogPayPurchaseStarter;
import de.norlalin.htd.android.lib.pauswahl.produktready.ProduktReadyState;
import de.norlalin.htd.android.lib.pauswahl.produktready.PurchaseState;
import de.norlalin.htd.android.lib.system.SystemHost;
import de.norlalin.htd.android.lib.task.PaymentTaskCallback;
import de.norlalin.htd.android.lib.task.RegisterPaymentTask;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentMethodListener;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.DirectPaymentListener;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProduktReadyActions;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProduktReadyView;
import de.norlalin.htd.android.lib.util.AgbInfo;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DateUtils;
import de.norlalin.htd.android.lib.util.OrgData;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.UserData;
import de.norlalin.htd.android.lib.wswabo.AboNewContractResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Auswahl und Kauf des Produkts.
 */
public class ProduktReadyFragment extends BaseFragment implements AdapterView.OnItemClickListener, NetworkCallback,
        PaymentOverlayListener, PaymentTaskCallback, PaymentMethodListener, ProduktReadyActions.Listener,
        DirectPaymentListener {

    private ProduktReadyView produktReadyView;
    private ListView selectListView;
    private PaymentView paymentView;

    private TicketFilter ticketFilter;
    private PriceInfo priceInfo;

    private NetworkInfo networkInfo;
    private PaymentMethod selectedPaymentMethod;

    private String paymentType;
    private ProduktReadyState readyState;

    private PurchaseState savedState = new PurchaseState();
    private String ticketData;

    private ArrayList<HashMap<String, Object>> filterItems = new ArrayList<>();

    /** code vom letzen error */
    private String errorCode = "";
    /**
     * This dialog is shown only while payment methods are being fetched, and hideProgress
     * dismisses it.
     */
    private Dialog progressDialog2;
    /**
     * The PIN entered in the fingerprint or PIN dialog goes straight into the purchase.
     */
    private PinCallback fingerprintCallback = new PinCallback() {
        @Override
        public void onResult(String pin) {
            performPurchase(pin);
        }
    };
    private boolean validityInfoShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the saved state keeps the uid and PIN across recreation, and
            // onSaveInstanceState writes them back.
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

        // readyState is built here from the active KVP. onActivityCreated and every later handler
        // read it.
        readyState = new ProduktReadyState.Builder().kvp(getActiveKvp()).build();
        produktReadyView = (ProduktReadyView) findViewByIdSafe(R.id.produkt_ready_view);
        produktReadyView.setVisibilityFavoritBtn(getActivity(), readyState);
        produktReadyView.setClickListener(this);
        // While the payment view is open, a touch on the product view closes it. Returning false
        // lets the touch still reach the product view's own handling.
        produktReadyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (paymentView.getVisibility() == View.VISIBLE) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        paymentView.slideOut();
                        SystemHost systemHost = getSystemHost();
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
        paymentView.setPaymentMethodsAdapters(this);
        // The payment view stays hidden until openPaymentView slides it in.
        paymentView.setVisibility(View.GONE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Ticket ticket = TicketStore.getTicket();

        produktReadyView.showTicketParams(ticket);
        networkInfo = new NetworkInfo(getResources());

        // The AGB version is stored before the price request, so later purchases see the current
        // value.
        storeAcceptedAgb();
        updateFavoritState(ticket);
        fetchPriceInfo();

        final String activeAdapterId = getAdapterId();

        LogPayManager.getInstance().isLogPayEnabled(getContext(), new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean error) {
                // The Boolean passed to this callback is used as the LogPay-enabled flag. It sets
                // logPayEnabled, picks between fetching payment methods and running the adapter
                // task, and triggers the direct-payment fetch.
                new ProduktReadyState.Builder()
                        .logPayEnabled(error)
                        .applyTo(readyState);
                updateBuyButton(error, selectedPaymentMethod);

                paymentView.setAddButtonVisible(error, readyState.isUserRegistered(), ProduktReadyFragment.this);

                // The adapter id is non-empty only for registered users (see getAdapterId), so
                // unregistered users skip both the payment-method fetch and the adapter task.
                if (StringUtils.isNotEmpty(activeAdapterId)) {
                    if (error) {
                        sendPaymentRequest();
                    } else {
                        runPaymentTask(activeAdapterId);
                    }
                }
                if (error) {
                    fetchDirectPayment();
                }
            }
        }, this);
        showValidityInfoOnce();
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedState.writeTo(savedInstanceState);

    }

    @Override
    public void onStop() {
        super.onStop();
        SystemHost systemHost = getSystemHost();
        if (systemHost != null) {
            systemHost.removeBackListener();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The selection is dropped with the view, and a recreated view gets it again from the
        // fetched methods.
        selectedPaymentMethod = null;
    }

    @Override
    public void handleBackPressed() {

        if (paymentView.getVisibility() == View.VISIBLE) {
            paymentView.slideOut();
            SystemHost systemHost = getSystemHost();
            if (systemHost != null) {
                systemHost.removeBackListener();
            }
        }
    }

    @Override
    public void onActionSelected(int action) {
        AppLog.debug("ProduktReady", "onProduktReadyClick()");
        switch (action) {
            case 0:
                onBuyClicked();
                break;

            case 1:
                TicketRecord ticketRecord = TicketStore.getTicket().toTicketRecord();

                HtdDatabase dbEintrag = HtdDatabase.getInstance(getActivity());

                // The favourite action toggles. When addFavorite returns false, the ticket is
                // treated as already stored and its favourite entry is deleted.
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
                showFragment(new AddPaymentMethodFragment());

                break;

            case 6:
                navigateToLogin();
                break;

            case 7:
                showFragment(LogPayRegistrationFragment.newInstance(new RegistrationBundle.Builder()
                        .target(ProduktReadyFragment.class)
                        .build()));
                break;
            case 8:
                InfoDialogs.showInfo(getContext());
                break;

        }

    }

    @Override
    public void onSelected(int position) {
        switch (position) {
            case 0:
                PaymentMethodsResponse logpayResponse = AppState.getPaymentMethodsResponse();
                if (logpayResponse != null) {
                    // The payment-methods-complete message is shown only when the user already has
                    // credit card, MNO and PayPal, and SEPA is either disabled or present. The
                    // break then leaves the switch; in every other case the add-payment-method
                    // screen opens.
                    if (logpayResponse.hasCreditCard())
                        if (logpayResponse.hasMno())
                            if (logpayResponse.hasPayPal())
                                if (!AppState.getLogPayConfig().isSepaEnabled() || logpayResponse.hasSepa()) {
                                    ErrorDialogs.showPaymentMethodsComplete(getActivity());
                                    break;
                                }

                }
                showFragment(new AddPaymentMethodFragment());

                break;

        }
    }

    @Override
    public void onPaymentSelected(PaymentMethod method) {
        applyPaymentMethod(method);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos is the row in the list, while filterpos is the index in the filter's selection mask,
        // stored as a String by buildFilterItems. Example: with mask "0101" the rows are positions
        // 1 and 3, so tapping row 1 gives filterPos 3.
        final int filterPos = Integer.parseInt((String) filterItems.get(pos).get("filterpos"));

        // Eintrag in Filterobjekt
        final Ticket ticket = TicketStore.getTicket();
        ticket.setSingleFilter(ticketFilter.getId(), filterPos);
        TicketStore.setTicket(ticket);

        // The price is fetched again with the chosen filter. Its result leaves the list and
        // returns to the product view, unless the reply asks for another filter.
        fetchPriceInfo();
    }

    @Override
    public void onProgress(String tag) {
        // Any earlier progress is hidden first, so only one progress dialog is visible at a time.
        hideProgress();
        if ("web.FetchPaymentMethodsProcess".equals(tag)) {
            progressDialog2 = ProgressDialogs.showLoading(getContext());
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
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }
    }

    @Override
    public void onResult(String tag) {
        AppLog.info("ProduktReady", "onDataAvailable(" + tag + ")");
        // Every result first brings back the product view and hides the filter list. The price
        // case may switch them again.
        produktReadyView.setVisibility(View.VISIBLE);
        selectListView.setVisibility(View.GONE);
        NetworkError errorState = AppState.getError();
        String errorMessage = "";
        if (errorState != null) {
            errorMessage = errorState.getMessage();
        }
        switch (tag) {
            case "generic.PreisAuskunftProzess":
            case "generic.AboPreisAuskunftProzess":
                priceInfo = AppState.getPriceInfo();
                // With no price info there is no filter either, so the filter list is never shown.
                ticketFilter = priceInfo != null ? priceInfo.getFilter() : null;

                updatePriceDisplay(ticketFilter, priceInfo, errorMessage);

                if (priceInfo != null) {
                    // The ticket keeps the display price for later screens and requests.
                    TicketStore.getTicket().setPrice(priceInfo.getDisplayPrice());
                }
                break;

            // When no payId comes back, this case has no break and falls through to the
            // purchase-result handling below, the same as a direct ticket purchase. With a payId,
            // the 3-D Secure dialog is shown instead, and the result comes back later as
            // LogpayPspDataConfirmProcess.
            case "logpay.LogpayTicketPurchaseProcess":
                final String payID = AppState.getPayId();
                if (StringUtils.isNotEmpty(payID)) {
                    // show 3ds payment view with payId
                    new ThreeDsDialog(payID, new ThreeDsCallback() {
                        @Override
                        public void onPaymentResult(String payId, ThreeDsResult result) {
                            sendPspData(payId, result);
                        }
                    }).show(getFragmentManager(), "3ds");
                    break;
                }
            case "generic.TicketErwerbsProzess":
            case "paypal.PaypalTicketPurchaseProcess":
            case "logpay.LogpayPspDataConfirmProcess":

                // This shows the error dialog, or on success navigates to the purchased tickets.
                onErrorResponse(tag, errorState);
                PurchaseResult details = AppState.getPurchaseResult();
                // Analytics are tracked only when the result holds at least one ticket, and only
                // the first ticket is used.
                if (details != null && details.getTickets() != null && !details.getTickets().isEmpty()) {
                    PurchasedTicket ticket = (PurchasedTicket) details.getTickets().iterator().next();
                    trackAnalytics(ticket, tag, errorMessage);
                }
                break;

            case "generic.FreischaltenProzess":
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
                // With an error, the error dialog is shown. Otherwise the abo response message is
                // shown and dismissing it goes home; an empty message shows nothing.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    ErrorDialogs.show(new ErrorDialogModel.Builder().activity(getActivity()).process("web.RegisterProzess").message(errorMessage)
                            .title(getString(R.string.msg_FehlerVerarb)).build());
                } else {
                    String responseMessage = "";
                    AboNewContractResponse aboAnswer = AppState.getAboResponse();
                    if (aboAnswer != null) {
                        responseMessage = aboAnswer.getMessage();
                    }
                    if (StringUtils.isNotEmpty(responseMessage)) {
                        InfoDialogs.showMessage(getContext(), responseMessage, new DialogDismissListener() {
                            @Override
                            public void onDismiss() {
                                Navigator navigator = getNavigationHost();
                                if (navigator != null) {
                                    navigator.navigateTo(R.id.btn_Home);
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
        // When the payment task finishes, the payment type is reset and MNO billing is switched
        // off.
        new ProduktReadyState.Builder()
                .paymentTypeSet(false)
                .mnoBilling(false)
                .applyTo(readyState);
    }

    @Override
    public void onPaymentTypeChanged(String paymentType) {
        this.paymentType = paymentType;
        // This evaluates to true exactly when paymentType equals BEZ_MNO_BILLING; the negated
        // checks before it cannot change the result.
        new ProduktReadyState.Builder()
                .paymentTypeSet(true)
                .mnoBilling(!"BEZ_PREPAID".equals(paymentType)
                        && !"BEZ_CREDITCARD".equals(paymentType)
                        && !"PAY_PROCESS_NEW_LOGPAY".equals(paymentType)
                        && !"BEZ_LEV".equals(paymentType)
                        && "BEZ_MNO_BILLING".equals(paymentType))
                .applyTo(readyState);

        if (readyState.isMnoBilling() && paymentType.equals("BEZ_MNO_BILLING")) {
            showPrice(priceInfo);
        }
    }

    @Override
    public void onRegistrationError(String errorCode) {
        // remember error code to prevent show of error several times after again reception of price auskunft
        // data
        this.errorCode = errorCode;
        ErrorDialogs.show(new ErrorDialogModel.Builder().activity(getActivity()).process("web.RegisterProzess")
                .message(errorCode).build());
        // After a registration error, the payment type counts as unset and MNO billing is switched
        // on.
        new ProduktReadyState.Builder()
                .paymentTypeSet(false)
                .mnoBilling(true)
                .applyTo(readyState);
    }

    public void fetchDirectPayment() {
        String userId = null;
        if (readyState.isUserRegistered()) {
            userId = UserData.getUserId();
        }
        // Only registered users send their user id, and unregistered requests are marked as
        // organisation requests.
        String data = "<orgId>" + OrgData.getOrgId() + "</orgId>";
        String process = readyState.isUserRegistered() ? "web.FetchUserDirectPaymentProcess" :
                "web.FetchOrgDirectPaymentProcess";
        RequestData.Builder builder = new RequestData.Builder()
                .callback(this)
                .process(process)
                .data(data)
                .pin(userId)
                .directPayment()
                .idlingHost(getIdlingHost());

        if (!readyState.isUserRegistered()) {
            builder.forOrganisation();
        }

        NetworkManager.send(builder.build());
    }

    @Override
    public void applyPaymentMethod(PaymentMethod method) {
        // The back listener added in openPaymentView is removed every time the payment view slides
        // out. Otherwise back presses keep being routed to this fragment after the view is hidden.
        paymentView.slideOut();
        SystemHost systemHost = getSystemHost();
        if (systemHost != null) {
            systemHost.removeBackListener();
        }
        selectedPaymentMethod = method;
        showPrice(priceInfo);
        updateBuyButton(readyState.isLogPayEnabled(), selectedPaymentMethod);
        // A DIRECT_PAYMENT_CREDIT_CARD method buys at once. DIRECT_PAYMENT_MNO buys at once only
        // for unregistered users. PayPal express starts checkout, and any other type only updates
        // the price and buy button.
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

    private void runPaymentTask(String adapterId) {
        Dialog dialog = ProgressDialogs.showProgress(getContext());
        RegisterPaymentTask task = new RegisterPaymentTask(this, adapterId, dialog);
        task.execute();
    }

    private String getAdapterId() {
        if (readyState.isUserRegistered()) {
            return AdapterRegistry.getInstance().getActiveAdapterId(getActivity());
        }
        // Unregistered users never get an adapter id.
        return "";
    }

    private void onUnlockResult(String errorMessage) {
        if (errorMessage.length() != 0) {
            // A failed unlock clears the stored uid, while success stores the uid and PIN entered
            // earlier and continues the purchase.
            HtdDatabase.getInstance(getActivity()).putValue("uid", "");

            ErrorDialogs.show(new ErrorDialogModel.Builder().activity(getActivity())
                    .process("generic.FreischaltenProzess").message(errorMessage).build());

        } else {
            UserData.storeCredentials(savedState.getUid(), savedState.getPin());
            purchaseTicket();
        }
    }

    private void onBuyClicked() {
        if (readyState.isUserRegistered()) {
            String storedPin = getStoredPin();
            if (StringUtils.isNotEmpty(getStoredPin())) {
                // PIN gespeichert
                savedState.setPin(storedPin);
                performPurchase(storedPin);
            } else {
                // With LogPay enabled and no method selected, the purchase goes ahead with an
                // empty PIN. performPurchase then takes its non-LogPay branch.
                if (readyState.isLogPayEnabled() && selectedPaymentMethod == null) {
                    proceedWithoutPin();
                } else {
                    // PIN nicht gespeichert, PIN-Dialog zeigen
                    FingerprintDialog.show(getActivity(), fingerprintCallback);
                }

            }
        } else {
            if (readyState.isLogPayEnabled()) {
                proceedWithoutPin();
            } else if (readyState.isMnoAllowed(getActivity(), priceInfo.getPrice()) || readyState.isCcdAllowed(getActivity(), priceInfo.getPrice())) {
                openPaymentFragment();
            } else {
                navigateToLogin();
            }
        }
    }

    private void openPaymentView() {
        // The payment list opens only for registered users with LogPay; otherwise this action does
        // nothing.
        if (readyState.isUserRegistered() && readyState.isLogPayEnabled()) {
            paymentView.slideIn();
            SystemHost systemHost = getSystemHost();
            if (systemHost != null) {
                systemHost.addBackListener(this);
            }

        }
    }

    private void proceedWithoutPin() {
        performPurchase("");
    }

    private void performPurchase(final String pinCode) {
        Ticket ticket = TicketStore.getTicket();
        // The LogPay routes are used only when LogPay is enabled and a payment method is chosen.
        // Everything else goes through the plain purchase or abo request below.
        if (readyState.isLogPayEnabled() && selectedPaymentMethod != null) {
            if (ticket.getType() == Ticket.Type.WSW_ABO) {
                startAboContract(this, networkInfo, selectedPaymentMethod.getId(), pinCode, selectedPaymentMethod.getType());
                // The PIN is cleared from the saved state once it has been passed to the request,
                // so it is not kept across instance state.
                savedState.setPin("");
            } else if (selectedPaymentMethod instanceof LogPayPaymentMethod) {
                if (selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_MNO") && readyState.isUserRegistered()) {
                    // this is a direct mno payment, just register ticket
                    purchaseTicket();
                } else {
                    // we have a payment method selected, proceeding with logPay !
                    new LogPayPurchaseStarter(pinCode, readyState.isUserRegistered()).start(getActivity(), priceInfo, ticketData, selectedPaymentMethod.getType());
                }
            } else if (selectedPaymentMethod instanceof PayPalPaymentMethod) {
                if (priceInfo.isPayPalSinglePayment()) {
                    // start paypal single payment
                    startPayPalPurchase(this, "", "", "");
                } else if (selectedPaymentMethod.getType().equals("PAYPAL_BILLING_AGREEMENT")) {
                    try {
                        // NoClassDefFoundError is caught so that a build without the PayPal
                        // classes shows an unavailable dialog instead of crashing.
                        PayPalHelper.collectDeviceData((HTDActivity) getActivity(), new PayPalHelper.DeviceDataListener() {
                            @Override
                            public void onDeviceData(String deviceData) {
                                startPayPalPurchase(ProduktReadyFragment.this, null, deviceData, pinCode);
                            }
                        });
                    } catch (NoClassDefFoundError ignored) {
                        ErrorDialogs.showPayPalUnavailable(getContext());
                    }
                } else {
                    startPayPalCheckout();
                }
            } else {
                // fallback, create LogPay payment anyway
                startLogpayPurchase(this, networkInfo, selectedPaymentMethod.getId(), pinCode, selectedPaymentMethod.getType());
                savedState.setPin("");
            }
        } else {
            // Here the PIN is kept in savedState because purchaseTicket reads it from there. That
            // also lets it survive the AGB dialog, and purchaseTicket clears it after sending.
            savedState.setPin(pinCode);
            if (ticket.getType() == Ticket.Type.WSW_ABO) {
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
        Bundle bundle = new Bundle();
        bundle.putSerializable("networkInfo", networkInfo);
        bundle.putBoolean("isMnoAllowed", readyState.isMnoAllowed(getActivity(), priceInfo.getPrice()));
        bundle.putBoolean("isCcdAllowed", readyState.isCcdAllowed(getActivity(), priceInfo.getPrice()));
        bundle.putBoolean("isNewLogPayEnabled", readyState.isLogPayEnabled());
        bundle.putBoolean("isNumberRegistered", readyState.isNumberRegistered());
        bundle.putString("servicefee_mno", priceInfo.getServiceFeeMno());
        bundle.putString("currency", priceInfo.getCurrency());
        bundle.putString("price", priceInfo.getPrice());
        bundle.putString("ticket", ticketData);
        LogPayPaymentFragment paymentFragment = new LogPayPaymentFragment();
        paymentFragment.setArguments(bundle);
        showFragment(paymentFragment);
    }

    private void showDirectPaymentMethods() {
        produktReadyView.setDirectPaymentMethodsList(AppState.getDirectPaymentMethods(), this);
    }

    private void sendPaymentRequest() {
        NetworkManager.send(RequestFactory.fetchPaymentMethods(this, getIdlingHost()).build());
    }

    private void onPaymentMethodsFetched(final NetworkError errorState) {
        final PaymentMethodsResponse response = AppState.getPaymentMethodsResponse();
        if (errorState == null && response != null) {
            ArrayList<PaymentMethod> paymentMethods = response.getPaymentMethods();
            paymentView.setPaymentMethods(paymentMethods);
            if (paymentMethods.isEmpty()) {
                // no payment methods found for user
                produktReadyView.setBuyButtonState(2);
            } else {
                // show first payment method on the buy button
                selectedPaymentMethod = paymentMethods.get(0);
                // The first method returned becomes the selection, so the buy button always names
                // a method when any exist.
                produktReadyView.setBuyButtonState(1, formatPaymentLabel(selectedPaymentMethod));
            }
        } else if (errorState != null) {
            ErrorDialogs.show(new ErrorDialogModel.Builder()
                    .activity(getActivity())
                    .process("web.FetchPaymentMethodsProcess")
                    .message(errorState.getMessage()).dismissListener(new DialogDismissListener() {
                        @Override
                        public void onDismiss() {
                            SystemHost systemHost = getSystemHost();
                            if (systemHost != null) {
                                // Only error code 10 also leaves the screen after the dialog is
                                // dismissed; other errors keep the user here.
                                if (errorState.getCode() == 10) {
                                    systemHost.onBackPressed();
                                }
                            }
                        }
                    }).build());
        }
    }

    private void startPayPalCheckout() {
        if (readyState.isUserRegistered()) {
            // start paypal single payment
            try {
                // The amount and currency come from the loaded priceInfo. The nonce is then used
                // for the purchase, with the user id in the PIN field.
                PayPalRequest request = new PayPalRequest(priceInfo.getAmount())
                        .intent("authorize")
                        .userAction("commit")
                        .currencyCode(priceInfo.getCurrency());

                PayPalHelper.NonceListener listener = new PayPalHelper.NonceListener() {
                    @Override
                    public void onNonceCreated(PayPalAccountNonce nonce) {
                        startPayPalPurchase(ProduktReadyFragment.this, nonce.getNonce(), null, UserData.getUserId());
                    }
                };
                PayPalHelper.requestNonce(getActivity(), request, listener, "CHECKOUT");
            } catch (NoClassDefFoundError ignored) {
                ErrorDialogs.showPayPalUnavailable(getContext());
            }
        } else {
            // Unregistered users go through LogPayPurchaseStarter with a null PIN, using the type
            // of the selected method.
            new LogPayPurchaseStarter(null, false).start(getActivity(),
                    priceInfo, ticketData, selectedPaymentMethod.getType());
        }
    }

    private void sendPspData(String payId, ThreeDsResult result) {
        // The request carries the 3-D Secure result as status and the payId from the dialog.
        String data = "<pspData><status>" + result.toString() + "</status><payId>" + payId + "</payId></pspData>";

        NetworkManager.send(new RequestData.Builder()
                .callback(this)
                .process("logpay.LogpayPspDataConfirmProcess")
                .data(data)
                .pin(UserData.getUserId())
                .idlingHost(getIdlingHost()).build());
    }

    /**
     * Preis-Auskunft an den Web-Service senden, asynchronen Aufruf.
     */
    private void fetchPriceInfo() {
        Ticket ticket = TicketStore.getTicket();

        // Abo tickets use their own price process; both replies are handled by the same case in
        // onResult.
        String tag = ticket.getType() == Ticket.Type.WSW_ABO ?
                "generic.AboPreisAuskunftProzess" : "generic.PreisAuskunftProzess";

        NetworkManager.send(new RequestData.Builder()
                .callback(this)
                .process(tag)
                .data("<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" +
                        (String) ticket.getRequestData().second + "</fbe>")
                .idlingHost(getIdlingHost()).build());
    }

    private void updatePriceDisplay(TicketFilter ticketFilter, PriceInfo priceInfo, String errorMessage) {

        // An empty error message means the price request succeeded.
        if (errorMessage.length() == 0) {
            // Kein Fehler
            if (priceInfo.isSaleAllowed()) {
                // A filter in the price reply means the user must pick an option first. The
                // product view is swapped for the selection list, and the price is shown only
                // after the next fetch.
                if (ticketFilter != null) {
                    produktReadyView.setVisibility(View.GONE);
                    selectListView.setVisibility(View.VISIBLE);
                    showFilterList(selectListView, ticketFilter);
                } else {
                    if (priceInfo.getTicketSelection() != null) {
                        TicketSelection tsp = priceInfo.getTicketSelection();
                        Ticket ticket = applyFilterSelection(tsp);
                        ticketData = produktReadyView.showTicketParams(ticket);
                    }
                    showPrice(priceInfo);
                    produktReadyView.setValidity(formatValidFrom(priceInfo.getValidFrom()), priceInfo.getValidityHint());
                }
            } else {
                ErrorDialogs.showNoPriceInfo(getActivity());
                produktReadyView.clearTariffNote();
            }
        } else {

            // An error equal to the last registration error code is not shown again, because that
            // dialog was already shown in onRegistrationError.
            if (!errorCode.equals(errorMessage)) {
                ErrorDialogs.show(new ErrorDialogModel.Builder().activity(getActivity())
                        .process("web.RegisterProzess")
                        .message(errorMessage).title(getString(R.string.msg_FehlerVerarb)).build());
            }
            produktReadyView.clearTariffNote();
        }

    }

    private void showPrice(PriceInfo priceInfo) {
        if (priceInfo != null) {
            // Example: a display price of "2,80", currency "EUR" and an empty multitrack label
            // give the price label followed by " 2,80 EUR " with a trailing space.
            String price = getString(R.string.lbl_Preis) + " " + priceInfo.getDisplayPrice() + " " + priceInfo.getCurrency() + " " + getMultitrackLabel();
            // && binds tighter than ||, so the star and fee hint appear whenever paymentType is
            // BEZ_MNO_BILLING. For a selected DIRECT_PAYMENT_MNO method they appear only if the
            // price also has a service fee.
            if (StringUtils.isNotEmpty(paymentType) && paymentType.equals("BEZ_MNO_BILLING")
                    || selectedPaymentMethod != null && selectedPaymentMethod.getType().equals("DIRECT_PAYMENT_MNO")
                    && priceInfo.hasServiceFee()) {
                // add a star symbol to warn you about additional fees
                price += " *";
                final String hint = getString(R.string.hint_fee,priceInfo.getServiceFeeMno()+ " " + priceInfo.getCurrency());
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
    private Ticket applyFilterSelection(TicketSelection tsp) {
        // hier einfach in das existierende Ticket und die Filter eintragen
        Ticket ticket = TicketStore.getTicket();
        // A value of -1 in the selection means that filter was not set by the server and is left
        // unchanged on the ticket.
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

        TicketStore.setTicket(ticket);

        return ticket;
    }

    private String getMultitrackLabel() {
        // Only the first extras map is read. The label appears only for registered users when both
        // entries "21" and "22" are present; otherwise it is empty.
        HashMap<String, String> extras = (HashMap) priceInfo.getExtras().iterator().next();
        String code = extras.get("21");
        String count = extras.get("22");

        if (readyState.isUserRegistered() && !StringUtils.isEmpty(code) && !StringUtils.isEmpty(count)) {
            return getString(R.string.lbl_multitrack_ticket_left, code, count);
        } else {
            return "";
        }
    }

    @NonNull
    private String formatValidFrom(String validFromString) {
        String validFrom = getText(R.string.msg_GueltigAb) + " ";

        // An empty validity start is shown as "immediately" instead of a date.
        if (validFromString.length() != 0) {
            Calendar validFromCal = DateUtils.parse(validFromString);

            if (readyState.useDateTimeFormat()) {
                validFrom += DateUtils.formatDateTime(validFromCal);
            } else {
                validFrom += DateUtils.formatDate(validFromCal);
            }
        } else {

            validFrom += getText(R.string.msg_Sofort);
        }

        return validFrom;
    }

    /**
     * Stores the current AGB version in the database.
     */
    private void storeAcceptedAgb() {
        if (readyState.shouldStoreAgb(getActivity())) {
            int version = AppSettings.getInstance(getActivity()).getAgbVersion();
            HtdDatabase.getInstance(getActivity()).putValue("agbs",
                    String.valueOf(version));
        }
    }

    /**
     * Updates the buy button for the current payment state.
     */
    private void updateBuyButton(boolean error, PaymentMethod selectedPaymentMethod) {
        if (!readyState.isUserRegistered() && error) {
            AppConfig config = AppConfig.getInstance(getContext());
            // Unregistered users with LogPay enabled get state 4 or 0 depending on anonymous
            // tickets, with the configured button text.
            int state = config.isAnonymousTicketsEnabled() ? 4 : 0;
            produktReadyView.setBuyButtonState(state, ConfigTexts.getBuyButtonText(getContext()));
        } else {
            // Registered users see state 2 while LogPay is enabled and nothing is selected;
            // otherwise they see the method label.
            if (error && selectedPaymentMethod == null) {
                produktReadyView.setBuyButtonState(2);
            } else {
                produktReadyView.setBuyButtonState(1, formatPaymentLabel(selectedPaymentMethod));
            }
        }
    }

    private String formatPaymentLabel(PaymentMethod selectedPaymentMethod) {
        // The result reads as "<payment title>: <method label> <details>", or null when no method
        // is selected.
        return selectedPaymentMethod == null ? null : String.format("%s: %s %s", getString(R.string.title_payment), getString(selectedPaymentMethod.getLabelRes()), selectedPaymentMethod.getDetails());
    }

    /**
     * Show if the product matches favorite ticket or not.
     */
    private void updateFavoritState(Ticket ticket) {
        // Only NORMAL tickets can be favourites, and other types get state -1. For NORMAL tickets
        // the state is set only when already stored, so the view's default stays otherwise.
        if (ticket.getType() == Ticket.Type.NORMAL) {
            TicketRecord ticketRecord = TicketStore.getTicket().toTicketRecord();
            if (HtdDatabase.getInstance(getActivity()).isFavorite(ticketRecord)) {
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
        buildFilterItems(ticketFilter);
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), filterItems, // HashMap-Auswahl
                R.layout.menu_row, new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user});

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        setHeaderTitle(ticketFilter.getTitle());
        InfoDialogs.showHint(getActivity(), ticketFilter.getHint());
    }

    /**
     * @param filter - FilterObjekt mit Auswahlkriterien
     */
    private void buildFilterItems(TicketFilter filter) {
        filterItems = new ArrayList<>();

        // Each '1' in the selection mask becomes one row, and its index is kept as filterpos for
        // onItemClick.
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
                        AppSettings.getInstance(getActivity()).getFilterOption(filter.getId(), i)
                                .getTitle());

                filterItems.add(map);
            }
        }
    }

    private void showValidityInfoOnce() {
        if (KvpInfo.isValidityInfoEnabled()) {
            // The flag is set only when there is text, so an empty text lets a later call try
            // again. showOnce also keeps its own do-not-show key.
            if (!validityInfoShown) {
                String text = AppSettings.getInstance(getContext()).getValidityInfoText();
                if (StringUtils.isNotEmpty(text)) {
                    validityInfoShown = true;
                    HintDialogs.showOnce(getActivity(), getString(R.string.title_Informations), text,
                            "DO_NOT_SHOW_VRR_ADAPT_TICKET_VALIDITY");
                }
            }
        }
    }

    private void onErrorResponse(String tag, final NetworkError errorState) {
        if (errorState != null && StringUtils.isNotEmpty(errorState.getMessage())) {

            ErrorDialogs.show(new ErrorDialogModel.Builder().activity(
                    getActivity()).process(tag).message(errorState.getMessage())
                    .title(getString(R.string.msg_FehlerVerarb)).dismissListener(
                            new DialogDismissListener() {
                                @Override
                                public void onDismiss() {
                                    if (getSystemHost() != null) {
                                        // The same rule applies as for payment methods: only code
                                        // 10 navigates back after dismissal.
                                        if (errorState.getCode() == 10) {
                                            getSystemHost().onBackPressed();
                                        }
                                    }
                                }
                            }).build());
            // After a failed purchase, the buy button is restored for the current LogPay state and
            // selected method, so the user can retry.
            updateBuyButton(readyState.isLogPayEnabled(), selectedPaymentMethod);
        } else {
            // ticket was created
            if (TicketStore.getTicket().isClipTicket()) {
                sendClipTicketBroadcast();
            }
            Navigator navigator = getNavigationHost();
            if (navigator != null) {
                navigator.navigateTo(R.id.btn_GekaufteTickets);
            }
        }
    }


    /**
     * Make ticket purchase request.
     */
    private void purchaseTicket() {

        // Without the terms flag the AGB dialog is shown first. Confirming sets the flag and calls
        // this method again, while declining sends nothing.
        if (hasTermsFlag()) {
            String data = networkInfo.toString();

            NetworkManager.send(new RequestData.Builder()
                    .callback(this)
                    .process("generic.TicketErwerbsProzess")
                    .data(
                            data + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                                    + (String) TicketStore.getTicket().getRequestData().second
                                    + "<acceptedAgb>"
                                    + TicketStore.getTicket().getAgbVersion()
                                    + "</acceptedAgb></fbe>")
                    .pin(savedState.getPin())
                    .idlingHost(getIdlingHost())
                    .build());

            // The PIN is cleared right after the request is built, so a later purchase has to
            // supply it again.
            savedState.setPin("");
        } else {
            AgbInfo agbInfo = AppSettings.getInstance(getActivity()).getAgbInfo(TicketStore.getTicket().getAgbVersion());

            AgbDialog.show(getActivity(), agbInfo, new CheckCallback() {
                @Override
                public void onChecked(boolean isChecked) {
                    if (isChecked) {
                        setTermsFlag();
                        purchaseTicket();
                    }
                }
            });
        }
    }

    private void startLogpayPurchase(NetworkCallback callback,
                                     NetworkInfo networkInfo, String movementId, String pin, String type) {
        // The network info comes first, then the ticket's request XML, then the LogPay method id
        // and type inside the fbe element.
        String data = networkInfo.toString() + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + (String) TicketStore.getTicket().getRequestData().second
                + "<logpayPaymethodId>" + movementId
                + "</logpayPaymethodId>"
                + "<logpayPaymentType>" + type
                + "</logpayPaymentType></fbe>";

        NetworkManager.send(new RequestData.Builder()
                .callback(callback)
                .process("logpay.LogpayTicketPurchaseProcess")
                .data(data)
                .pin(pin)
                .idlingHost(getIdlingHost())
                .build());
    }

    private void startPayPalPurchase(NetworkCallback callback,
                                     String nonce, String deviceData, String pin) {

        String dataTemp = "<nonce>%1$s</nonce><device_data>%2$s</device_data>";
        // Null nonce or device data become empty tags, never the text "null".
        dataTemp = String.format(dataTemp, nonce == null ? "" : nonce, deviceData == null ? "" : deviceData);

        String data = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + (String) TicketStore.getTicket().getRequestData().second
                + dataTemp
                + "</fbe>";

        NetworkManager.send(new RequestData.Builder()
                .callback(callback)
                .process("paypal.PaypalTicketPurchaseProcess")
                .data(data)
                .pin(pin)
                .idlingHost(getIdlingHost())
                .build());
    }


    private void startAboContract(NetworkCallback callback,
                                  NetworkInfo networkInfo, String movementId, String pin, String type) {
        // This is the same layout as the LogPay purchase plus the fhgCode from priceInfo, so the
        // price must be loaded first.
        String data = networkInfo.toString() + "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + (String) TicketStore.getTicket().getRequestData().second + "<fhgCode>"
                + priceInfo.getFhgCode() + "</fhgCode>"
                + "<logpayPaymethodId>" + movementId
                + "</logpayPaymethodId>"
                + "<logpayPaymentType>" + type
                + "</logpayPaymentType></fbe>";

        NetworkManager.send(new RequestData.Builder()
                .callback(callback)
                .process("abo.NewAboContractProcess")
                .data(data)
                .pin(pin)
                .idlingHost(getIdlingHost())
                .build());
    }

    /**
     * Opens fragment for user login. After successful login showing {@link ProduktReadyFragment} again.
     */
    private void navigateToLogin() {
        showFragment(LoginFragment.newInstance(new LoginBundle.Builder()
                .message(getString(R.string.msg_login_with))
                .mode("byname")
                .target(ProduktReadyFragment.class)
                .build()));
    }

    private void trackAnalytics(PurchasedTicket ticket, String tag, String errorMessage) {
        PurchaseTracker.track(tag, errorMessage,
                buildAnalyticsParams(ticket));
    }

    @NonNull
    private PurchaseParams buildAnalyticsParams(PurchasedTicket ticket) {
        // The first element of the request data holds the analytics builder, and the second holds
        // the request XML used by every purchase call.
        PurchaseParams.Builder paramsBuilder =
                (PurchaseParams.Builder) TicketStore.getTicket().getRequestData().first;

        PurchaseParams analyticsParams;

        // Without a builder on the ticket, empty params are tracked so that tracking still
        // happens.
        if (paramsBuilder == null) {
            analyticsParams = new PurchaseParams.Builder().build();
        } else {

            if (priceInfo != null) {
                String price = priceInfo.getDisplayPrice();
                // The display price is preferred, with the raw price used only when the display
                // price is empty.
                paramsBuilder.price(PriceParser.parse(TextUtils.isEmpty(price)?priceInfo.getPrice(): price));
            }

            paramsBuilder.ticketName(produktReadyView.getTicketName());

            if (ticket != null) {
                paramsBuilder.productId(ticket.getProductId()).productName(ticket.getProductName());
            }
            analyticsParams = paramsBuilder.build();
        }

        return analyticsParams;
    }
}

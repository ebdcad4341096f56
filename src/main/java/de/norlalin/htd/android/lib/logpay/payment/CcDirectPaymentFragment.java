/*
 * Collects the customer's salutation, names, birth date, mobile number and e-mail, checks them,
 * and then drives a chain of server processes to pay for the selected ticket. When the database is
 * ready, onActivityCreated requests the stored user data with a PIN, and onResult fills the form
 * and locks the fields it filled; otherwise only a number from the arguments is shown. A button
 * press runs onFinished, may first save changed names through web.SetCustomerProcess, and then
 * submitPayment starts the checkout. onResult, keyed on the process name of each answer, either
 * opens the returned payment page, continues with startPurchase, or in the other mode moves on to
 * PIN login. The customer object, purchaseState and the cached ticket, price and number are shared
 * across these steps.
 */
package de.norlalin.htd.android.lib.logpay.payment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.PaymentWebViewFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.TravelParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.settings.ValueCallback2;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.model.NavigationModel;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.ChangeUserDataRequest;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the click listener for its own views and as the network callback for every request it
 * starts, so all server answers come back through onResult.
 */
public class CcDirectPaymentFragment extends BaseFragment implements View.OnClickListener, NetworkCallback {
    private Spinner salutationSpinner;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private TextView birthDateEdit;
    private EditText numberEdit;
    private EditText emailEdit;
    private TextView agbTermsText;
    private Button actionButton;
    /**
     * Filled lazily by getTicket from the arguments and kept once it is non-empty.
     */
    private String ticket;
    /**
     * Filled lazily by getPrice; the mode-1 login step in onResult reads this field directly,
     * after submitPayment has filled it.
     */
    private String price;
    private String pin;
    /**
     * Number captured at the button press; the mode-1 login and the storeAccount call in onResult
     * use it.
     */
    private String enteredNumber;
    private TextView anredeError;
    private TextView firstNameError;
    private TextView lastNameError;
    private TextView birthDateError;
    private TextView numberError;
    private TextView emailError;
    private CheckBox acceptNewsCheckBox;
    private CheckBox agbCheckBox;
    private TextView agbError;
    /**
     * Salutation codes sent to the server, in the same order as the spinner labels built in
     * onViewCreated; index 0 is the placeholder that validation rejects.
     */
    private String[] salutationOptions = {"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    /**
     * Starts at -1. The payment web page listener sets it to 1 on success or 0 otherwise, and
     * startPurchase resets it to 0, so a view rebuilt while it is 1 resumes the purchase exactly
     * once.
     */
    private int purchaseState = -1;
    private String number;
    private AlertDialog dialog;
    /**
     * Holds the form values being edited; onClick compares it with loadedCustomer to decide
     * whether the names must be saved before payment.
     */
    private ChangeUserDataRequest customer = new ChangeUserDataRequest();
    private ChangeUserDataRequest loadedCustomer;
    private TravelParams analyticsParams;
    private String currency;
    /**
     * 0 is the direct card checkout; any other value reuses the form to register and request a
     * PIN.
     */
    private int mode;
    private CheckBox acceptTariffCheckBox;
    private TextView tariffText;
    private LinearLayout tariffContainer;

    /**
     * Mode defaults to 0. The PIN argument is taken only when the database is ready, because only
     * that path loads user data with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("mode", 0);
            currency = args.getString("currency");
        }
        if (isDatabaseReady()) {
            if (getArguments() != null && getArguments().containsKey("pin"))
                pin = getArguments().getString("pin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_ccd_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        anredeError = view.findViewById(R.id.anrede_error);
        salutationSpinner = view.findViewById(R.id.spinner_anrede);
        firstNameError = view.findViewById(R.id.firstname_error);
        firstNameEdit = view.findViewById(R.id.edit_firstname);
        lastNameError = view.findViewById(R.id.lastname_error);
        lastNameEdit = view.findViewById(R.id.edit_lastname);
        birthDateError = view.findViewById(R.id.birthday_error);
        birthDateEdit = view.findViewById(R.id.edit_birth_date);
        numberError = view.findViewById(R.id.number_error);
        numberEdit = view.findViewById(R.id.edit_number);
        emailEdit = view.findViewById(R.id.edit_email);
        emailError = view.findViewById(R.id.email_error);
        agbError = view.findViewById(R.id.agb_error);
        agbCheckBox = view.findViewById(R.id.agb_accept_terms);
        agbTermsText = view.findViewById(R.id.agb_terms_text);
        agbTermsText.setOnClickListener(this);
        tariffContainer = view.findViewById(R.id.tariff_check_container);
        acceptTariffCheckBox = view.findViewById(R.id.accept_tariff);
        tariffText = view.findViewById(R.id.tariff_text);
        // The tariff row shows only when there is a current ticket value. onClick opens that value
        // as a URL, and the row's visibility later decides whether the tariff checkbox is
        // required.
        if (TextUtils.isEmpty(getCurrentTicketName())) {
            // hide agb tariff container
            tariffContainer.setVisibility(View.GONE);
        }else {
            tariffContainer.setVisibility(View.VISIBLE);
            tariffText.setOnClickListener(this);
        }

        acceptNewsCheckBox = view.findViewById(R.id.accept_news);
        actionButton = view.findViewById(R.id.button_action);


        final TextView headerText = view.findViewById(R.id.header_msg);
        String title;
        // Mode 0 gets the card checkout header and a continue button; any other mode gets
        // registration texts and a PIN request button.
        if (mode == 0) {
            headerText.setText(R.string.hint_ccdirect);
            actionButton.setText(R.string.mi_Weiter);
            title = getString(R.string.lbl_ccdirect_title);
        } else {
            headerText.setText(R.string.msg_register_paypal);
            actionButton.setText(R.string.request_pin);
            title = getString(R.string.checkout_paypal) + getString(R.string.lbl_paypal);
        }
        setHeaderTitle(title);
        // The labels line up index by index with salutationOptions, because onFinished uses the
        // selected position to index that array.
        String[] display = new String[]{getString(R.string.lbl_Anrede_Required),
                getString(R.string.lbl_reg_anrede_herr), getString(R.string.lbl_reg_anrede_frau)};
        setupSpinner(salutationSpinner, "", salutationOptions, display, true);

        // The picker opens on focus as well as on click, so moving into the field by keyboard also
        // shows it; showDatePicker stops a second dialog from opening.
        birthDateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) showDatePicker();
            }
        });

        birthDateEdit.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        // A value of 1 means the payment web page reported success while this view was gone, so
        // the purchase continues as soon as the view is rebuilt.
        if (purchaseState == 1)
            startPurchase();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isDatabaseReady()) {

            String usePin;
            if (StringUtils.isEmpty(getStoredPin())) {
                usePin = pin;
            } else {
                usePin = getStoredPin();
            }
            if (!TextUtils.isEmpty(usePin)) {
                RequestParams requestParams = new RequestParams.RequestBuilder()
                        .setCallback(this)
                        .setProcess("generic.ChangeUserDataProcess")
                        .setData("")
                        .setMethod("getUserData")
                        .setPin(usePin)
                        .setIdlingHost(getIdlingHost())
                        .build();
                HttpRequestStarter.start(requestParams);
            }
        } else {
            // Without a ready database, a number passed in the arguments is shown and locked.
            String mobile = getNumber();
            if (!StringUtils.isEmpty(mobile)) {
                numberEdit.setText(mobile);
                disableView(numberEdit);
            }
        }
    }

    /**
     * Dispatches on the process name of the finished request. AppState.getLastError holds that
     * request's error text, and a non-empty text is treated as failure.
     */
    @Override
    public void onResult(String origin) {
        String message = AppState.getLastError();
        // Checkout answer. In mode 0 it opens the returned redirect URL in a web view when
        // checkout is still needed, or goes straight to the ticket purchase; in other modes it
        // opens PIN login with the entered number and the cached price.
        if (origin.equals("logpay.CheckoutLogpayDirectPaymentProcess")) {
            if (StringUtils.isNotEmpty(message)) {
                DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setTitle(origin)
                        .setMessage(message)
                        .setFallbackMessage(getString(R.string.msg_FehlerVerarb))
                        .build());
            } else if (mode == 0) {
                PaymentInfo paymentInfo = AppState.getPaymentInfo();
                if (paymentInfo.getNeedToCheckout()) {
                    PaymentWebViewFragment fragment = PaymentWebViewFragment.newInstanceForUrl(paymentInfo.getRedirectUrl());
                    fragment.setPaymentListener(new ValueCallback2<Boolean>() {
                        @Override
                        public void onResult(Boolean value) {
                            // Only the flag is recorded here; onViewCreated acts on it when this
                            // fragment's view comes back.
                            purchaseState = value ? 1 : 0;
                        }
                    });
                    showFragment(fragment);
                } else {
                    startPurchase();
                }
            } else {
                NavigationModel model = new NavigationModel(currency, price, null, null);
                LoginFragment loginFragment = LoginFragment.newInstance(new LoginArguments.Builder()
                        .setMsg(getString(R.string.lbl_pin_eingeben_gesendet))
                        .setTel(enteredNumber)
                        .setNeedShowRegButton(false)
                        .setNavTo("waitscreen")
                        .setCcd(model)
                        .build());
                showFragment(loginFragment);
            }
        } else if (origin.compareTo("logpay.LogpayTicketPurchaseProcess") == 0) {
            if (StringUtils.isNotEmpty(message)) {
                DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setTitle(origin)
                        .setMessage(message)
                        .setFallbackMessage(getString(R.string.msg_FehlerVerarb))
                        .build());
            } else {
                if (FragmentNavigator.getSelection().isClipTicket()) {
                    sendClipTicketBroadcast();
                }
                Navigator navigator = getNavigationHost();
                if (navigator != null)
                    navigator.setBackStackMode(R.id.btn_GekaufteTickets);
            }
            AnalyticsEvents.logPurchase(origin, message, analyticsParams);
            analyticsParams = new TravelParams.Builder().build();
        } else if (origin.compareTo("generic.FreischaltenProzess") == 0) {
            if (message.length() != 0) {
                DatabaseHelper.getInstance(getActivity()).setValue("uid", "");
                DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setTitle(origin)
                        .setMessage(message)
                        .build());
            } else {
                PaymentInfo paymentInfo = AppState.getPaymentInfo();
                String md5 = paymentInfo.getAccountMd5();
                DeviceIdentifier.storeAccount(enteredNumber, md5);
            }
        } else if ("generic.ChangeUserDataProcess".compareTo(origin) == 0) {
            if (StringUtils.isNotEmpty(message)) {
                DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setTitle(origin)
                        .setMessage(message)
                        .setFallbackMessage(getString(R.string.msg_FehlerVerarb))
                        .setListener(new EmptyDialogListener() {
                            @Override
                            public void onDismiss() {
                                ActivityCallback callback = getSystemHost();
                                if (callback != null) {
                                    callback.onBackPressed();
                                }
                            }
                        })
                        .build());
            } else {
                loadedCustomer = AppState.getUserData();

                customer = loadedCustomer != null ? loadedCustomer.copy() : customer;
                fillCustomerData(loadedCustomer);
            }
        } else if ("web.SetCustomerProcess".compareTo(origin) == 0) {
            submitPayment();
        }
    }

    /**
     * Fills the form from the loaded user data and disables each field that got a non-empty value,
     * so stored birth date, e-mail and number cannot be edited; the names stay editable. Nothing
     * happens unless the database is ready.
     */
    private void fillCustomerData(ChangeUserDataRequest user) {
        if (user != null && isDatabaseReady()) {
            firstNameEdit.setText(user.getFirstName());
            lastNameEdit.setText(user.getLastName());
            if (user.getBirthDate() != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(user.getBirthDate());
                String birthday_str = DateFormatter.formatDate(c);
                if (!StringUtils.isEmpty(birthday_str)) {
                    birthDateEdit.setText(birthday_str);
                    disableView(birthDateEdit);
                }
            }
            String email = user.getEmail();
            if (!StringUtils.isEmpty(email)) {
                emailEdit.setText(email);
                disableView(emailEdit);
            }
            // The number comes from getMobileNumber, not from the loaded user data.
            String number = getMobileNumber();
            if (!StringUtils.isEmpty(number)) {
                numberEdit.setText(number);
                disableView(numberEdit);
            }
            // Selects the entry whose code equals the stored salutation; an unknown or null
            // salutation leaves the placeholder selected.
            for (int i = 0; i < salutationOptions.length; i++) {
                if (salutationOptions[i].equals(user.getSalutation())) {
                    salutationSpinner.setSelection(i);
                }
            }

        }
    }

    /**
     * A disabled view gets no clicks, and removing focusability keeps the birth-date focus
     * listener from opening the picker on a locked field.
     */
    private void disableView(View view) {
        if (view != null) {
            view.setEnabled(false);
            view.setFocusable(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == birthDateEdit.getId()) {
            showDatePicker();
        } else if (view.getId() == agbTermsText.getId()) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAgbUrl()));
            startActivity(myIntent);
        } else if (view.getId() == tariffText.getId()) {
            // Opens the current ticket value as a URL; when it is empty, a short toast is shown
            // instead.
            if (!TextUtils.isEmpty(getCurrentTicketName())){
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getCurrentTicketName()));
                startActivity(myIntent);
            }
            else
                Toast.makeText(getContext(), "No Tariff conditions url",Toast.LENGTH_SHORT).show();
        } else if (view.getId() == actionButton.getId()) {
            // Proceeds only after validation passes. The number is captured for later steps. When
            // the database is ready and customer differs from loadedCustomer, the names are saved
            // first, and that answer then calls submitPayment; otherwise payment is submitted
            // directly.
            if (onFinished()) {
                enteredNumber = numberEdit.getText().toString();
                if (!customer.equals(loadedCustomer) && isDatabaseReady()) {
                    String data = "<name>" + escapeXml(customer.getFirstName()) + "</name>"
                            + "<surname>" + escapeXml(customer.getLastName()) + "</surname>"
                            + "<salutation>" + escapeXml(customer.getSalutation()) + "</salutation>";
                    String usePin;
                    if (StringUtils.isEmpty(getStoredPin())) {
                        usePin = pin;
                    } else {
                        usePin = getStoredPin();
                    }
                    RequestParams requestParams = new RequestParams.RequestBuilder()
                            .setCallback(this)
                            .setProcess("web.SetCustomerProcess")
                            .setData(data)
                            .setPin(usePin)
                            .setIdlingHost(getIdlingHost())
                            .build();
                    HttpRequestStarter.start(requestParams);
                } else {
                    submitPayment();
                }
            }
        }
    }

    @Override
    public String getScreenName() {
        return "CCDirectPayment";
    }

    /**
     * Copies the salutation code and names into customer before checking. Only the first failing
     * rule is shown, in this order: number, salutation, first name, last name, birth date, terms,
     * tariff, e-mail. It returns true only when the e-mail also passes EmailValidator. Example:
     * with an empty number and an empty e-mail, only the number error appears.
     */
    private boolean onFinished() {
        boolean isOk = false;
        // hide the error messages
        anredeError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        lastNameError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
        numberError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        agbError.setVisibility(View.GONE);
        customer.setSalutation(salutationOptions[salutationSpinner.getSelectedItemPosition()]);
        customer.setLastName(lastNameEdit.getText().toString());
        customer.setFirstName(firstNameEdit.getText().toString());

        // validate inputs
        if (numberEdit.getText().length() == 0) {
            numberError.setText(R.string.err_feld_leer);
            numberError.setVisibility(View.VISIBLE);
        } else if (salutationSpinner.getSelectedItemPosition() == 0) {
            anredeError.setText(R.string.select_salutation);
            anredeError.setVisibility(View.VISIBLE);
        } else if (firstNameEdit.getText().length() == 0) {
            firstNameError.setText(R.string.err_feld_leer);
            firstNameError.setVisibility(View.VISIBLE);
        } else if (lastNameEdit.getText().length() == 0) {
            lastNameError.setText(R.string.err_feld_leer);
            lastNameError.setVisibility(View.VISIBLE);
        } else if (birthDateEdit.getText().length() == 0) {
            birthDateError.setText(R.string.err_feld_leer);
            birthDateError.setVisibility(View.VISIBLE);
        } else if (!agbCheckBox.isChecked()) {
            agbError.setText(R.string.err_accept_agb);
            agbError.setVisibility(View.VISIBLE);
        } else if (tariffContainer.getVisibility() == View.VISIBLE && !acceptTariffCheckBox.isChecked()) {
            // The tariff error reuses the terms error line.
            agbError.setText(R.string.err_accept_tariff);
            agbError.setVisibility(View.VISIBLE);
        } else if (emailEdit.getText().length() == 0) {
            emailError.setText(R.string.err_feld_leer);
            emailError.setVisibility(View.VISIBLE);
        } else {
            final EmailValidator emailValidator = new EmailValidator();
            final String email_str = emailEdit.getText().toString();
            isOk = emailValidator.isValid(email_str);
            if (!isOk) {
                emailError.setText(R.string.err_email_invalid);
                emailError.setVisibility(View.VISIBLE);
            }
        }

        return isOk;
    }

    /**
     * purchaseState is reset first so that a rebuilt view does not start the purchase again. The
     * request sends the account hash as its PIN. Its device id is the stored uid when the database
     * is ready, and the payment info alias otherwise.
     */
    private void startPurchase() {
        purchaseState = 0;
        PaymentInfo paymentInfo = AppState.getPaymentInfo();
        String md5 = paymentInfo.getAccountMd5();
        final String deviceId = !isDatabaseReady() ?
                paymentInfo.getAccountAlias() : DatabaseHelper.getInstance(getContext()).getValue("uid");
        // The selection supplies a pair: first is an optional analytics builder, second is the
        // ticket request XML that is inserted into the fbe body.
        final Pair data = FragmentNavigator.getSelection().getRequestData();
        final TravelParams.Builder params = data.first == null ? new TravelParams.Builder() :
                (TravelParams.Builder) data.first;

        final String paymentId = !TextUtils.isEmpty(paymentInfo.getPaymentId()) ?
                paymentInfo.getPaymentId() : "";
        // The payment id element is added only when the payment info has an id.
        final String paymentIdTag = TextUtils.isEmpty(paymentInfo.getPaymentId()) ?
                "" : "<logpayCreditCardDirectPaymentId>" + paymentId + "</logpayCreditCardDirectPaymentId>";

        String data_str = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + (String) data.second + paymentIdTag +
                "<logpayPaymentType>POSTCC</logpayPaymentType></fbe>";
        RequestParams requestParams = new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("logpay.LogpayTicketPurchaseProcess")
                .setData(data_str)
                .setPin(md5)
                .setDeviceId(deviceId)
                .setIdlingHost(getIdlingHost())
                .build();
        HttpRequestStarter.start(requestParams);
        // Kept until the purchase answer logs it in onResult.
        analyticsParams = params.build();
    }

    /**
     * Opens a new picker only when none is showing. The chosen date is both displayed and stored
     * in customer, where submitPayment reads it.
     */
    private void showDatePicker() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogFactory.DatePickerDialogs.showDatePickerDialog(getActivity(), 0, new DateCallback() {
                @Override
                public void onDateSelected(Calendar date) {
                    birthDateEdit.setText(DateFormatter.formatDate(date));
                    customer.setBirthDate(new Date(date.getTimeInMillis()));
                }
            });
        }
    }

    private void submitPayment() {
        // The value under the database key pkvp is used when present; otherwise the app's built-in
        // org id is used.
        String orgId = DatabaseHelper.getInstance(getContext()).getValue("pkvp");
        if (StringUtils.isEmpty(orgId)) {
            orgId = String.valueOf(AppVersion.getOrgId());
        }
        // Without a chosen birth date, the calendar keeps the current time, so today's date is
        // sent.
        final Calendar calendar = Calendar.getInstance();
        final Date birthday = customer.getBirthDate();
        if (birthday != null)
            calendar.setTime(birthday);
        // True when the tariff row is hidden, or when it is shown and checked. Example: a visible
        // row with the box unchecked gives false.
        final boolean hasAcceptedTariff = tariffContainer.getVisibility() == View.VISIBLE && acceptTariffCheckBox.isChecked() ||
                tariffContainer.getVisibility() == View.GONE;
        // Text typed by the user passes through escapeXml, while ticket and price are inserted as
        // read. The acceptance flags are sent only when the database is not ready.
        String userdata = "<orgId>" + orgId + "</orgId>"
                + "<name>" + escapeXml(customer.getFirstName()) + "</name>"
                + "<surname>" + escapeXml(customer.getLastName()) + "</surname>"
                + "<salutation>" + escapeXml(customer.getSalutation()) + "</salutation>"
                + "<birthDate>" + DateFormatter.formatRequestDate(calendar, false) + "</birthDate>"
                + "<mobilePhone>" + escapeXml(numberEdit.getText()) + "</mobilePhone>"
                + "<email>" + escapeXml(emailEdit.getText()) + "</email>"
                + "<ticket>" + getTicket() + "</ticket>"
                + "<price>" + getPrice() + "</price>"
                + (isDatabaseReady() ? "" : ("<agbAccepted>" + (agbCheckBox.isChecked() && hasAcceptedTariff) + "</agbAccepted>"
                + "<newsAccepted>" + acceptNewsCheckBox.isChecked() + "</newsAccepted>"));
        // Only mode 1 adds a mode element; mode 0 and any other value send none.
        if (mode == 1) {
            userdata += "<mode>1</mode>";
        }
        // Sent anonymously without a PIN; the answer arrives in onResult under the checkout
        // process name.
        RequestParams requestParams = new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("logpay.CheckoutLogpayDirectPaymentProcess")
                .setData(userdata)
                .setAnonymous()
                .setIdlingHost(getIdlingHost())
                .build();
        HttpRequestStarter.start(requestParams);
    }

    /**
     * String.valueOf turns null into the text "null". htmlEncode escapes markup characters, for
     * example "A&B" becomes "A&amp;B".
     */
    private static String escapeXml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * With no arguments or no ticket key, the literal text "ticket name" is used.
     */
    private String getTicket() {
        Bundle args = getArguments();
        if (StringUtils.isEmpty(ticket)) {
            ticket = args != null ? args.getString("ticket", "ticket name") : "ticket name";
        }
        return ticket;
    }

    /**
     * Decimal commas become points, so 2,50 becomes 2.50; a missing price gives -1.
     */
    private String getPrice() {
        Bundle args = getArguments();
        if (StringUtils.isEmpty(price)) {
            price = args != null ? args.getString("price", "-1").replace(",", ".") : "-1";
        }
        return price;
    }

    /**
     * Reads the number argument and caches it once it is non-empty; it may return null.
     */
    private String getNumber() {
        Bundle arguments = getArguments();
        if (StringUtils.isEmpty(number)) {
            number = arguments == null ? null : arguments.getString("number");
        }
        return number;
    }
}

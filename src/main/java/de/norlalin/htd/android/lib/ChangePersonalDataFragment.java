/*
 * Lets the user view and change their personal, address, payment and control-medium data, then
 * sends the changes to the server. Loading takes two chained requests that
 * registrationRequest.requestState tells apart in onResult. In state 0 the configuration reply
 * fills the country, payment-procedure and control-medium option arrays. In state 14 the user-data
 * reply fills personalData, after which initForm fills the form and setListeners wires the
 * controls. The action button validates the form, copies the controls back into personalData
 * through savePersonalData and sends it in state 15, and a successful reply leaves the screen; the
 * option arrays must be loaded before initForm runs.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ChangeUserDataRequest;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.MapUtils;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.RegisterRequest;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as its own network callback and as the click, focus and spinner listener; each handler
 * tells its sources apart by comparing the incoming view or parent with the stored fields.
 */
public class ChangePersonalDataFragment extends BaseFragment
		implements
			TextWatcher,
			View.OnClickListener,
			View.OnFocusChangeListener,
			AdapterView.OnItemSelectedListener,
			NetworkCallback {

	/**
	 * Used both as the log tag and as the screen name returned by getScreenName.
	 */
	private static final String TAG = "ChangePersonalData";

	/**
	 * Highlighted Amex icon that onFinished uses when the stored card type matches none of the
	 * three known types.
	 */
	private static final int amexIconRes = R.drawable.amex;

	/**
	 * Shows the control-medium validity; tapping or focusing it opens a date picker.
	 */
	private TextView validityView;
	private TextView validityErrorView;
	/**
	 * Holds the chosen validity; it stays null until the stored data or the picker sets it, and
	 * validateValidity treats null as missing.
	 */
	private Calendar validityDate;

	/**
	 * Read from the "pin" argument and sent with both user-data requests; an empty PIN stops
	 * loading with an error dialog.
	 */
	private String registrationPin = "";

	/**
	 * Stays null until the getUserData reply in state 14; most handlers write into it, so they are
	 * attached only after it is set.
	 */
	private ChangeUserDataRequest personalData = null;
	/**
	 * Its requestState tells onResult which reply arrived: 0 for configuration, 14 for user data,
	 * 15 for the save; it also carries kvpId for the SEPA text.
	 */
	private RegisterRequest registrationRequest = new RegisterRequest();

	/**
	 * Configuration from the first reply; validateForm keeps failing while this is null.
	 */
	private KvpConfig paymentOptions = null;
	/**
	 * Parallel key and label arrays: the spinner shows the label at position i, and the key at the
	 * same position is what gets stored. loadPaymentOptions rebuilds them with a "-" placeholder
	 * at index 0.
	 */
	private String[] paymentProcedureKeys = new String[0];
	private String[] paymentProcedureLabels = new String[0];
	private String[] countryKeys = new String[0];
	private String[] countryLabels = new String[0];
	private String[] controlMediumKeys = new String[0];
	private String[] controlMediumLabels = new String[0];

	/**
	 * Paired by index with salutationLabels, so both arrays must keep the same length and order.
	 */
	private String[] salutationKeys = {
			"BF_ANREDE_HERR", "BF_ANREDE_FRAU", "BF_ANREDE_DR"};
	private int[] salutationLabels = {
			R.string.lbl_reg_anrede_herr, R.string.lbl_reg_anrede_frau, R.string.lbl_reg_anrede_dr,};

	/**
	 * Tracks the stored card expiry date, or the current time when none is shown.
	 */
	private Calendar selectedDate = Calendar.getInstance();

	private Spinner salutationSpinner = null;
	private Spinner countrySpinner = null;
	private Spinner paymentProcedureSpinner = null;
	private Spinner controlMediumSpinner = null;

	private ImageView amexImage = null;
	private ImageView masterImage = null;
	private ImageView visaImage = null;

	private CheckBox autoDirectPaymentCheck = null;
	private CheckBox noSignatureCheck = null;
	private CheckBox emailInfoCheck = null;

	private Button actionButton = null;
	private Button cancelButton = null;

	private EditText lastNameEdit = null;
	private EditText firstNameEdit = null;
	private EditText birthDateEdit = null;
	private EditText streetEdit = null;
	private EditText houseNumberEdit = null;
	private EditText zipCodeEdit = null;
	private EditText cityEdit = null;
	private EditText emailEdit = null;
	private EditText cardOwnerEdit = null;
	/**
	 * Holds the formatter now attached to the card number field, so setCardNumberWatcher can
	 * detach it and only one formatter acts at a time.
	 */
	private CreditCardEditText cardNumberEdit = null;
	private TextWatcher cardNumberWatcher = null;
	private EditText expiryDateEdit = null;
	private EditText cvcEdit = null;
	private EditText accountOwnerEdit = null;
	private EditText ibanEdit = null;
	private EditText bicEdit = null;
	private EditText controlMediumEdit = null;

	/**
	 * Inline error messages, all hidden at start; showFieldError shows at most one of them at a
	 * time.
	 */
	private TextView emailErrorView = null;
	private TextView cardErrorView = null;
	private TextView autoPaymentErrorView = null;
	private TextView signatureErrorView = null;
	private TextView mediumErrorView = null;
	private TextView directPaymentErrorView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Falls back to an empty PIN when the argument is absent.
			registrationPin = args.getString("pin", "");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setHeaderTitle(getString(R.string.title_Daten_aendern));
		// Rebuilt on each resume so the $KVP$ placeholder gets the organisation name looked up
		// through registrationRequest.kvpId.
		autoDirectPaymentCheck.setText(buildSepaText());
	}

	public static ChangePersonalDataFragment newInstance(String pin) {
		Bundle args = new Bundle();
		// The PIN goes into the arguments rather than a field, so onCreate can read it again after
		// the fragment is recreated.
		args.putString("pin", pin);

		ChangePersonalDataFragment fragment = new ChangePersonalDataFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated without attaching, because the fragment manager attaches the returned view
		// itself.
		View root = inflater.inflate(R.layout.frag_change_personal_data, container, false);

		salutationSpinner = (Spinner) root.findViewById(R.id.spinner_anrede);
		countrySpinner = (Spinner) root.findViewById(R.id.spinner_country);
		paymentProcedureSpinner = (Spinner) root.findViewById(R.id.spinner_payment_procedure);
		controlMediumSpinner = (Spinner) root.findViewById(R.id.spinner_control_medium);

		amexImage = (ImageView) root.findViewById(R.id.btn_amex);
		masterImage = (ImageView) root.findViewById(R.id.btn_master);
		visaImage = (ImageView) root.findViewById(R.id.btn_visa);

		autoDirectPaymentCheck = (CheckBox) root
				.findViewById(R.id.checkbox_allow_automatic_direct_payment);
		noSignatureCheck = (CheckBox) root
				.findViewById(R.id.checkbox_allow_direct_payment_without_signature);
		emailInfoCheck = (CheckBox) root.findViewById(R.id.checkbox_enable_email_info);

		actionButton = (Button) root.findViewById(R.id.button_action);
		cancelButton = (Button) root.findViewById(R.id.btn_cancel);

		lastNameEdit = (EditText) root.findViewById(R.id.edit_lastname);
		firstNameEdit = (EditText) root.findViewById(R.id.edit_firstname);
		birthDateEdit = (EditText) root.findViewById(R.id.edit_birth_date);
		streetEdit = (EditText) root.findViewById(R.id.edit_street);
		houseNumberEdit = (EditText) root.findViewById(R.id.edit_number);
		zipCodeEdit = (EditText) root.findViewById(R.id.edit_zipcode);
		cityEdit = (EditText) root.findViewById(R.id.edit_city);
		emailEdit = (EditText) root.findViewById(R.id.edit_email);
		cardOwnerEdit = (EditText) root.findViewById(R.id.edit_card_owner);
		cardNumberEdit = (CreditCardEditText) root.findViewById(R.id.edit_card_number);
		expiryDateEdit = (EditText) root.findViewById(R.id.edit_expiry_date);
		cvcEdit = (EditText) root.findViewById(R.id.edit_cvc);
		accountOwnerEdit = (EditText) root.findViewById(R.id.edit_owner);
		ibanEdit = (EditText) root.findViewById(R.id.edit_iban);
		bicEdit = (EditText) root.findViewById(R.id.edit_bic);
		controlMediumEdit = (EditText) root.findViewById(R.id.edit_control_medium_number);

		// The expiry formatter is attached once here, while the card number formatter changes with
		// the card type.
		expiryDateEdit.addTextChangedListener(new ExpiryDateFormatter(expiryDateEdit));

		cardErrorView = (TextView) root.findViewById(R.id.card_error);
		emailErrorView = (TextView) root.findViewById(R.id.email_error);
		mediumErrorView = (TextView) root.findViewById(R.id.medium_error);
		autoPaymentErrorView = (TextView) root.findViewById(R.id.check_direct_payment_automatic_error);
		signatureErrorView = (TextView) root.findViewById(R.id.check_direct_payment_signature_error);
		directPaymentErrorView = (TextView) root.findViewById(R.id.direct_payment_error);

		this.validityView = (TextView) root.findViewById(R.id.edit_control_medium_validity);
		// Both focus and click open the picker, so it opens whether or not the tap first moves
		// focus to the view.
		this.validityView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					openValidityPicker();
				}
			}
		});
		this.validityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openValidityPicker();
			}
		});
		this.validityErrorView = (TextView) root.findViewById(R.id.medium_validity_error);

		// Every error view starts hidden; showFieldError and showValidityError reveal them later.
		emailErrorView.setVisibility(View.GONE);
		cardErrorView.setVisibility(View.GONE);
		autoPaymentErrorView.setVisibility(View.GONE);
		signatureErrorView.setVisibility(View.GONE);
		mediumErrorView.setVisibility(View.GONE);
		directPaymentErrorView.setVisibility(View.GONE);

		this.validityErrorView.setVisibility(View.GONE);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences settings = PrefsHelper.getPreferences();
		try {
			// kvpId comes from the stored "pkvp" value; a non-numeric value raises
			// NumberFormatException, which shows the default error dialog and sends no request.
			registrationRequest.kvpId = Integer
					.parseInt(DatabaseHelper.getInstance(getActivity()).getValue("pkvp"));
			// State 0 marks the next reply as the configuration reply.
			registrationRequest.requestState = 0;
			registrationRequest.creditCheckCount = settings.getInt("ANZ_BONI_PRUEF", 0);

			// Runs without a progress indicator; the reply arrives in onResult under state 0.
			HttpRequestStarter.start(new RequestParams.RequestBuilder()
					.setCallback(this).setProcess("web.RegisterProzess")
					.setData(registrationRequest.toRequestData(true)).showProgress(false)

					.setIdlingHost(getIdlingHost()).build());

		} catch (NumberFormatException e) {
			DialogFactory.ErrorDialogs.showDefaultErrorDialog(getActivity());
		}
	}

	// Setzt die Icons in die Buttons
	protected void onFinished() {
		// All three icons are first set to their disabled images, then only the one matching
		// personalData's card type is highlighted and its formatter attached. Amex uses
		// SpacedDigitsWatcher, Master and Visa use CardNumberWatcher. Any other value, including
		// an empty one, falls back to Amex and writes CARDTYPE_AMEX into personalData.
		amexImage.setImageResource(R.drawable.amex_dis);
		masterImage.setImageResource(R.drawable.mastercard_dis);
		visaImage.setImageResource(R.drawable.visa_dis);

		if (personalData.getCardType().equals("CARDTYPE_AMEX")) {
			amexImage.setImageResource(R.drawable.amex);
			setCardNumberWatcher(new SpacedDigitsWatcher(cardNumberEdit));
		} else if (personalData.getCardType().equals("CARDTYPE_MASTER")) {
			masterImage.setImageResource(R.drawable.mastercard);
			setCardNumberWatcher(new CardNumberWatcher(cardNumberEdit));
		} else if (personalData.getCardType().equals("CARDTYPE_VISA")) {
			visaImage.setImageResource(R.drawable.visa);
			setCardNumberWatcher(new CardNumberWatcher(cardNumberEdit));
		} else {
			amexImage.setImageResource(amexIconRes);
			personalData.setCardType("CARDTYPE_AMEX");
			setCardNumberWatcher(new SpacedDigitsWatcher(cardNumberEdit));
		}
	}

	// Speichert alle veränderbaren Informationen in das personalData Objekt
	private void savePersonalData() {

		// Falls back to the user data held in AppState when no reply has filled personalData yet.
		if (personalData == null) {
			AppLog.warning(
					TAG,
					"ChangePersonalDataObject should be initialisated before saving data.");
			personalData = AppState.getUserData();
		}

		// Each spinner position indexes the key array its adapter was built from, so the stored
		// key always matches the visible label.
		personalData.setSalutation(salutationKeys[salutationSpinner.getSelectedItemPosition()]);
		personalData.setLastName(lastNameEdit.getText().toString());
		personalData.setFirstName(firstNameEdit.getText().toString());
		// Birth date text is parsed back with DateFormatter, the same helper that formatted it in
		// fillFieldsFromData and in the picker.
		personalData.setBirthDate(DateFormatter.parse(birthDateEdit.getText().toString()).getTime());
		personalData.setStreet(streetEdit.getText().toString());
		personalData.setHouseNumber(houseNumberEdit.getText().toString());
		personalData.setZipCode(zipCodeEdit.getText().toString());
		personalData.setCity(cityEdit.getText().toString());
		personalData.setCountry(countryKeys[countrySpinner.getSelectedItemPosition()]);
		personalData.setEmail(emailEdit.getText().toString());
		personalData.setPaymentProcedure(paymentProcedureKeys[paymentProcedureSpinner.getSelectedItemPosition()]);
		personalData.setMediumType(controlMediumKeys[controlMediumSpinner.getSelectedItemPosition()]);
		personalData.setMediumNumber(controlMediumEdit.getText().toString());
		// Validity is written only while its view is visible; otherwise the previously stored
		// value stays.
		if (validityView.getVisibility() == View.VISIBLE) {
			personalData.setValidity(validityDate.getTime());
		}

		// Only the chosen procedure's data is kept. Direct debit clears card data, credit card
		// clears direct-debit data and consents, and any other procedure clears both.
		if (personalData.getPaymentProcedure().equals("BEZ_LEV")) {

			clearCreditCardFields();
			personalData.setAccountOwner(accountOwnerEdit.getText().toString());
			personalData.setIban(ibanEdit.getText().toString());
			personalData.setBic(bicEdit.getText().toString());
			personalData.setDirectDebitAllowed(Boolean.toString(autoDirectPaymentCheck.isChecked()));
			personalData.setPaymentWithoutSignatureAllowed(Boolean.toString(noSignatureCheck.isChecked()));
			// The email box is stored inverted: a checked box saves "false" as the disabled flag.
			personalData.setEmailInfoDisabled(Boolean.toString(!emailInfoCheck.isChecked()));

		} else if (personalData.getPaymentProcedure().equals("BEZ_CREDITCARD")) {

			clearDirectDebitFields();
			personalData.setCardOwner(cardOwnerEdit.getText().toString());
			// Spaces added by the formatter are removed, so "1234 5678 9012 3456" is stored as
			// "1234567890123456".
			personalData.setCardNumber(cardNumberEdit.getText().toString().replace(" ", ""));
			personalData.setExpiryDate(DateFormatter.parseExpiryDate(expiryDateEdit.getText().toString()));
			// "****" is the placeholder fillFieldsFromData shows for a stored CVC of "-1"; an
			// unchanged placeholder maps back to "-1".
			if (cvcEdit.getText().toString().equals("****")) {
				personalData.setCvc("-1");
			} else {
				personalData.setCvc(cvcEdit.getText().toString());
			}

		} else {

			clearDirectDebitFields();
			clearCreditCardFields();
		}
	}

	@Override
	public void onClick(View v) {

		// Save path: validate, copy the controls into personalData, switch to state 15, then send
		// setUserData with the PIN.
		if (v == actionButton) {

			if (validateForm()) {
				savePersonalData();

				// State 15 makes onResult treat the reply as the save result.
				registrationRequest.requestState = 15;

				HttpRequestStarter.start(new RequestParams.RequestBuilder()
						.setCallback(this).setProcess("generic.ChangeUserDataProcess")
						.setData(personalData.toRequestData(true)).setMethod("setUserData")
						.setPin(registrationPin)

						.setIdlingHost(getIdlingHost()).build());

			}
		} else if (v == cancelButton) {
			// Cancel leaves the screen without saving anything.
			getActivity().getSupportFragmentManager().popBackStack();
		} else {

			// Card icon clicks set the type and swap the formatter, and onFinished then redraws
			// the icons. A birth date click opens the picker and returns before that redraw.
			if (v == amexImage) {
				personalData.setCardType("CARDTYPE_AMEX");
				setCardNumberWatcher(new SpacedDigitsWatcher(cardNumberEdit));
			} else if (v == masterImage) {
				personalData.setCardType("CARDTYPE_MASTER");
				setCardNumberWatcher(new CardNumberWatcher(cardNumberEdit));
			} else if (v == visaImage) {
				setCardNumberWatcher(new CardNumberWatcher(cardNumberEdit));
				personalData.setCardType("CARDTYPE_VISA");
			} else if (v == birthDateEdit) {

				showDatePicker(0);
				return;

			} else {
				// Checkbox clicks, which setListeners also routes here, take this branch and still
				// reach onFinished.
				AppLog.warning(TAG, "onClick() without control match");
			}
			onFinished();
		}
	}

	// Überprüft die Eingaben
	protected boolean validateForm() {
		// Checks run in order and stop at the first failure, so only that check shows its error.
		// Direct debit needs fields, consent and signature, credit card needs the card fields, and
		// other procedures skip payment checks. The control medium and validity are checked for
		// every procedure. For example, a valid email with BEZ_PREPAID goes straight to the
		// control-medium check.
		return paymentOptions != null && validateEmail()
				&& (personalData.getPaymentProcedure().equals("BEZ_LEV")
						? validateDirectDebitFields()
								&& validateDirectDebitConsent()
								&& validateSepaSignature()
						: !personalData.getPaymentProcedure().equals("BEZ_CREDITCARD")
								|| validateCreditCardFields())
				&& validateControlMediumNumber()
				&& validateValidity();
	}

	private boolean validateSepaSignature() {
		// Both consent checkboxes report through the same error view, as mapped in showFieldError.
		if (!noSignatureCheck.isChecked()) {
			showFieldError(noSignatureCheck, getString(R.string.err_reg_SEPA_sig));
		}

		return noSignatureCheck.isChecked();
	}

	private boolean validateDirectDebitConsent() {
		if (!autoDirectPaymentCheck.isChecked()) {
			showFieldError(autoDirectPaymentCheck, getString(R.string.err_reg_sepa));
		}

		// Records the consent in registrationRequest as a side effect of validation, even when it
		// is false.
		registrationRequest.sepaAccepted = autoDirectPaymentCheck.isChecked();

		return autoDirectPaymentCheck.isChecked();
	}

	private boolean validateControlMediumNumber() {
		// The "-" placeholder fails without showing a message; any real medium type also needs a
		// non-empty number.
		return "-".compareTo(controlMediumKeys[controlMediumSpinner.getSelectedItemPosition()]) != 0
				&& validateNotEmpty(controlMediumEdit, R.string.err_feld_leer);
	}

	private boolean validateEmail() {
		boolean isValid = false;

		// An empty field shows the empty-field error and never reaches EmailValidator.
		if (validateNotEmpty(emailEdit, R.string.err_feld_leer)) {
			isValid = new EmailValidator().isValid(emailEdit.getText().toString());

			if (!isValid) {
				showFieldError(emailEdit, getString(R.string.err_email_invalid));
			}
		}

		return isValid;
	}

	private boolean validateExpiry() {
		boolean isValid = false;
		String expiry = expiryDateEdit.getText().toString();

		if (validateNotEmpty(expiryDateEdit, R.string.err_feld_leer)) {
			String format;
			// The length picks the pattern: "03/27" has five characters and uses MM/yy, "03/2027"
			// has seven and uses MM/yyyy, and any other length is rejected.
			if (expiry.length() == 5) {
				format = "MM/yy";
			} else if (expiry.length() == 7) {
				format = "MM/yyyy";
			} else {
				showFieldError(expiryDateEdit, getString(R.string.invalid_data));
				return false;
			}

			final SimpleDateFormat sdf = new SimpleDateFormat(format,
					Locale.getDefault());
			final Calendar cal = Calendar.getInstance();
			final Calendar now = Calendar.getInstance();

			try {
				// The pattern has no day or time, so the parsed date is the first day of that
				// month at midnight.
				cal.setTime(sdf.parse(expiry));

				// The parsed date is stored even when it then fails the distance check below.
				registrationRequest.creditCardData.expiryDate = cal.getTime();

				// Valid only when the parsed date lies at least 7100308341 ms after the current
				// time.
				isValid = cal.getTimeInMillis()
						- now.getTimeInMillis() >= 7100308341L;

				if (!isValid) {
					showFieldError(expiryDateEdit, getString(R.string.err_reg_kk_datum));
				}
			} catch (ParseException e) {
				showFieldError(expiryDateEdit, getString(R.string.invalid_data));
			}
		}
		return isValid;
	}

	private boolean validateLength(EditText field, int minimum,
			int maximum, int messageRes) {
		boolean isValid = true;
		// Spaces are removed before counting, so the formatted "1234 5678 9012 345" counts 15;
		// both bounds are inclusive.
		String actual = field.getText().toString().replace(" ", "");

		if (actual.length() < minimum || actual.length() > maximum) {
			isValid = false;
		}

		if (!isValid) {
			showFieldError(field, getString(messageRes));
		}

		return isValid;
	}

	private boolean validateLengthOneOf(EditText field, int[] values, int messageRes) {
		boolean isValid = false;
		// Unlike validateLength, spaces count here, so the raw text length must equal one of the
		// values.
		int actualLength = field.getText().length();

		for (int i : values) {
			if (actualLength == i) {
				isValid = true;
				break;
			}
		}

		if (!isValid) {
			showFieldError(field, getString(messageRes));
		}

		return isValid;
	}

	private boolean validateNotEmpty(EditText field,
			int messageRes) {
		boolean isValid = true;
		String actual = field.getText().toString();

		// Only zero-length text fails; text made of spaces passes.
		if (actual.length() == 0) {
			isValid = false;
		}

		if (!isValid) {
			showFieldError(field, getString(messageRes));
		}

		return isValid;
	}

	/**
	 * Checks card owner, card number, expiry date and CVC.
	 *
	 * @return isvalid
	 */
	private boolean validateCreditCardFields() {
		// The card number must have 15 or 16 characters without spaces, and the CVC 3 or 4;
		// checking stops at the first failure.
		return validateNotEmpty(cardOwnerEdit, R.string.err_feld_leer)
				&& validateLength(cardNumberEdit, 15, 16,
						R.string.lbl_info_KKNr)
				&& validateExpiry()
				&& validateLength(cvcEdit, 3, 4, R.string.err_invalid_cvc);
	}

	/**
	 * Checks account owner, IBAN and BIC.
	 *
	 * @return isvalid
	 */
	private boolean validateDirectDebitFields() {
		// The IBAN must have exactly 22 characters and the BIC 8 or 11.
		return validateNotEmpty(accountOwnerEdit, R.string.err_feld_leer)
				&& validateLengthOneOf(ibanEdit, new int[]{22}, R.string.err_lev_IBAN)
				&& validateLengthOneOf(bicEdit, new int[]{8, 11}, R.string.err_lev_BIC);
	}

	@Override
	protected String getScreenName() {
		return TAG;
	}

	@Override
	public void onResult(String response) {
		// The last error in AppState is the status of this reply; empty means success.
		String err = AppState.getLastError();
		AppLog.info(TAG, "onDataAvailable(" + response + ") = "
				+ (TextUtils.isEmpty(err) ? "OK" : err));

		if (registrationRequest.requestState == 0) {

			if (TextUtils.isEmpty(err)) {
				// The option arrays are rebuilt only when the configuration arrived; otherwise
				// they stay empty and validateForm keeps failing.
				paymentOptions = AppState.getKvpConfig();

				if (paymentOptions != null) {
					loadPaymentOptions();
				}

				// The state switches to 14 before the request is sent, so its reply is routed
				// correctly.
				registrationRequest.requestState = 14;
				if (!TextUtils.isEmpty(registrationPin)) {

					HttpRequestStarter.start(new RequestParams.RequestBuilder()
							.setCallback(this).setProcess("generic.ChangeUserDataProcess")
							.setData("").setMethod("getUserData")
							.setPin(registrationPin)

							.setIdlingHost(getIdlingHost()).build());

				} else {
					DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
							.setContext(getActivity())
							.setTitle(response)
							.setMessage(getString(R.string.err_pin_empty))
							.setListener(new EmptyDialogListener() {
								@Override
								public void onDismiss() {
									// The fragment may already be detached when the dialog closes,
									// so the manager is checked before leaving.
									if (getFragmentManager() != null) {
										getFragmentManager().popBackStack();
									}
								}
							})
							.build());
				}
			} else {
				DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setTitle(response)
						.setMessage(err)
						.build());
			}
		} else if (registrationRequest.requestState == 14) {
			if (TextUtils.isEmpty(err)) {
				// A successful reply with no user data shows the download error and leaves the
				// form unfilled and unwired.
				personalData = AppState.getUserData();

				if (null == personalData) {
					DialogFactory.ErrorDialogs.showDownloadInitError(getActivity(), err);
					return;
				}

				// Listeners are attached only once personalData exists, because their handlers
				// write into it.
				initForm();
				setListeners();
			} else {
				DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setTitle(response)
						.setMessage(err)
						.setListener(new EmptyDialogListener() {
							@Override
							public void onDismiss() {
								FragmentManager fm = getFragmentManager();

								if (fm != null) {
									fm.popBackStack();
								}
							}
						})
						.build());
			}
		} else if (registrationRequest.requestState == 15) {
			if (TextUtils.isEmpty(err)) {
				// After a successful save the refreshed data is taken over and the screen is left
				// through the host's back handling.
				personalData = AppState.getUserData();

				ActivityCallback systemHost = getSystemHost();

				if (systemHost != null) {
					systemHost.onBackPressed();
				}
			} else {
				DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setTitle(response)
						.setMessage(err)
						.build());
			}
		}
	}

	private void setListeners() {
		// The checkboxes are routed to onClick, and the birth date field opens the picker on both
		// focus and click.
		countrySpinner.setOnItemSelectedListener(this);
		paymentProcedureSpinner.setOnItemSelectedListener(this);
		controlMediumSpinner.setOnItemSelectedListener(this);

		amexImage.setOnClickListener(this);
		masterImage.setOnClickListener(this);
		visaImage.setOnClickListener(this);

		autoDirectPaymentCheck.setOnClickListener(this);
		noSignatureCheck.setOnClickListener(this);
		emailInfoCheck.setOnClickListener(this);

		actionButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		birthDateEdit.setOnFocusChangeListener(this);
		birthDateEdit.setOnClickListener(this);
	}

	// Initialisiert alle Felder
	private void initForm() {
		// The spinners use the arrays filled by loadPaymentOptions, so this must run after the
		// configuration reply.
		setupSpinner(salutationSpinner, personalData.getSalutation(), salutationKeys, salutationLabels);
		setupSpinner(controlMediumSpinner, personalData.getMediumType(), controlMediumKeys,
				controlMediumLabels, true);
		setupSpinner(countrySpinner, personalData.getCountry(), countryKeys,
				countryLabels, true);
		setupSpinner(paymentProcedureSpinner,
				personalData.getPaymentProcedure(), paymentProcedureKeys, paymentProcedureLabels, true);

		if (personalData != null) {
			// The icons and card formatter are set to the stored type before the fields are
			// filled.
			onFinished();
			fillFieldsFromData();
			restoreCheckboxes();
		}
	}

	private void loadPaymentOptions() {
		// Each array is one longer than its source to hold the placeholder at index 0.
		paymentProcedureKeys = new String[paymentOptions.getTicketTypes().size() + 1];
		int paymentProcedureIconRes[] = new int[paymentOptions.getTicketTypes().size() + 1];
		paymentProcedureLabels = new String[paymentOptions.getTicketTypes().size() + 1];

		controlMediumKeys = new String[paymentOptions.getKmTypes().size() + 1];
		controlMediumLabels = new String[paymentOptions.getKmTypes().size() + 1];
		// Control-medium types and countries are filled sorted, while ticket types keep the order
		// their collection gives.
		fillOptionArrays(paymentOptions.getKmTypes(), controlMediumKeys, controlMediumLabels, false);

		countryKeys = new String[paymentOptions.getCountries().size() + 1];
		countryLabels = new String[paymentOptions.getCountries().size() + 1];
		fillOptionArrays(paymentOptions.getCountries(), countryKeys, countryLabels, true);

		paymentProcedureKeys[0] = "-";
		paymentProcedureIconRes[0] = R.string.spinner_initial_emptyitem;
		paymentProcedureLabels[0] = getString(R.string.spinner_initial_emptyitem);

		int i = 1;
		for (String p : paymentOptions.getTicketTypes()) {
			paymentProcedureKeys[i] = p;

			// Only the three known procedures get label resources; any other key keeps resource 0
			// and shows the raw key.
			switch (paymentProcedureKeys[i]) {
				case "BEZ_LEV" :
					paymentProcedureIconRes[i] = R.string.lbl_bez_lev;
					break;

				case "BEZ_CREDITCARD" :
					paymentProcedureIconRes[i] = R.string.lbl_bez_kk;
					break;

				case "BEZ_PREPAID" :
					paymentProcedureIconRes[i] = R.string.lbl_bez_prepaid;
					break;
			}

			// Example: ticket types [BEZ_LEV, XYZ] give keys ["-", "BEZ_LEV", "XYZ"] and labels
			// [empty item, direct-debit label, "XYZ"].
			paymentProcedureLabels[i] = paymentProcedureIconRes[i] != 0
					? getString(paymentProcedureIconRes[i])
					: p;

			i = i + 1;
		}
	}

	private void fillOptionArrays(Map<String, String> options, String[] keys, String[] labels,
			boolean countryList) {
		// Sorting with MapUtils.DEFAULT_ORDER fixes the spinner order; keys and labels are written
		// from index 1 onward, so both arrays must hold size() + 1 entries.
		Map<String, String> sort = MapUtils.sort(options, MapUtils.DEFAULT_ORDER);
		int i = 1;

		keys[0] = "-";
		// The country list gets the country label as its placeholder text, and other lists get the
		// empty-item text.
		labels[0] = getString(countryList ? R.string.lbl_adr_Land : R.string.spinner_initial_emptyitem);

		for (String key : sort.keySet()) {
			keys[i] = key;
			labels[i] = sort.get(key);

			i = i + 1;
		}
	}

	private String buildSepaText() {
		String sepaText = getResources().getString(R.string.lbl_accept_SEPA);

		// Without a matching organisation entry the text keeps its $KVP$ placeholder unchanged.
		OrgListEntry<Object> entry = DatabaseHelper.getInstance(getActivity()).getOrgEntry(registrationRequest.kvpId);
		if (entry != null) {
			return sepaText.replace("$KVP$", entry.getName());
		} else {
			return sepaText;
		}
	}

	private void restoreCheckboxes() {
		// Flags are stored as strings; Boolean.parseBoolean reads anything but "true", including
		// null, as false, so a missing email-disabled flag leaves the email box checked.
		autoDirectPaymentCheck.setChecked(Boolean.parseBoolean(personalData.getDirectDebitAllowed()));
		noSignatureCheck.setChecked(Boolean.parseBoolean(personalData.getPaymentWithoutSignatureAllowed()));
		emailInfoCheck.setChecked(!Boolean.parseBoolean(personalData.getEmailInfoDisabled()));
	}

	// Übernimmt Werte aus personalData in die jeweiligen Felder
	private void fillFieldsFromData() {
		lastNameEdit.setText(personalData.getLastName());
		firstNameEdit.setText(personalData.getFirstName());

		// Name fields that are already filled cannot be changed.
		if (lastNameEdit.getText().length() > 0) {

			// Salutation is locked together with a filled last name.
			lastNameEdit.setEnabled(false);
			salutationSpinner.setEnabled(false);
		}
		if (firstNameEdit.getText().length() > 0) {

			firstNameEdit.setEnabled(false);
		}

		// A stored birth date is shown and locked against changes.
		if (personalData.getBirthDate() != null) {

			Calendar date = Calendar.getInstance();
			date.setTime(personalData.getBirthDate());
			birthDateEdit.setText(DateFormatter.formatDate(date));
			birthDateEdit.setEnabled(false);
		}

		if (StringUtils.isNotEmpty(expiryDateEdit.getText().toString())) {
			selectedDate.setTime(personalData.getExpiryDate());
		} else {
			final Calendar now = Calendar.getInstance();
			selectedDate.setTime(now.getTime());
		}

		streetEdit.setText(personalData.getStreet());
		houseNumberEdit.setText(personalData.getHouseNumber());
		zipCodeEdit.setText(personalData.getZipCode());
		cityEdit.setText(personalData.getCity());

		// Mirrors savePersonalData: only the fields of the stored procedure are filled, and the
		// other procedure's data is cleared.
		if (personalData.getPaymentProcedure().equals("BEZ_LEV")) {

			clearCreditCardFields();

			accountOwnerEdit.setText(personalData.getAccountOwner());
			ibanEdit.setText(personalData.getIban());
			bicEdit.setText(personalData.getBic());

		} else if (personalData.getPaymentProcedure().equals("BEZ_CREDITCARD")) {

			clearDirectDebitFields();

			cardOwnerEdit.setText(personalData.getCardOwner());
			cardNumberEdit.setCopyPastedText(personalData.getCardNumber());
			expiryDateEdit.setText(DateFormatter.formatExpiryDate((personalData.getExpiryDate())));

			if (StringUtils.isNotEmpty(expiryDateEdit.getText().toString())) {
				selectedDate.setTime(personalData.getExpiryDate());
			} else {
				final Calendar now = Calendar.getInstance();
				selectedDate.setTime(now.getTime());
			}
			// A stored CVC of "-1" is shown as the "****" placeholder.
			if (personalData.getCvc().equals("-1")) {
				cvcEdit.setText("****");
			} else {
				cvcEdit.setText(personalData.getCvc());
			}
		} else {

			clearCreditCardFields();
			clearDirectDebitFields();
		}

		emailEdit.setText(personalData.getEmail());
		controlMediumEdit.setText(personalData.getMediumNumber());
		if (personalData.getValidity() != null) {
			this.validityDate = Calendar.getInstance();
			this.validityDate.setTime(personalData.getValidity());
			// Medium type 1 shows the validity as month and year, and any other type shows the
			// full date.
			if (getControlMediumType(personalData.getMediumType()) == 1) {
				this.validityView.setText(DateFormatter.formatMonthYear(this.validityDate));
			} else {
				this.validityView.setText(DateFormatter.formatDate(this.validityDate));
			}
		}
	}

	private void setupSpinner(Spinner spinner,
			String setValue, String[] values, int[] labelRes) {

		// Labels are resolved from resource ids in array order, so position i shows labelRes[i]
		// and stands for values[i].
		String[] labelArray = new String[labelRes.length];

		for (int i = 0; i < labelRes.length; i++) {
			labelArray[i] = getString(labelRes[i]);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labelArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		if (personalData != null) {

			int valueIndex = indexOfValue(values, setValue);

			// When the stored key is missing from values, an error is logged and the spinner keeps
			// its default first item.
			if (valueIndex >= 0) {
				spinner.setSelection(valueIndex);
			} else {
				AppLog.error(TAG, "Init spinner for " + setValue);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position,
			long arg3) {

		// The medium and country spinners are matched by view id, the payment spinner by instance;
		// each writes the selected key into personalData.
		if (parent.getId() == controlMediumSpinner.getId()) {
			personalData.setMediumType(controlMediumKeys[position]);
		} else if (parent.getId() == countrySpinner.getId()) {
			personalData.setCountry(countryKeys[position]);
		} else if (parent == paymentProcedureSpinner) {

			// All three payment sections are hidden first, so at most the matching one is visible,
			// and the "-" placeholder shows none.
			LinearLayout cc = (LinearLayout) findViewByIdSafe(R.id.linear_layout_creditcard_option);
			cc.setVisibility(View.GONE);

			LinearLayout ppp = (LinearLayout) findViewByIdSafe(R.id.linear_layout_prepaid_option);
			ppp.setVisibility(View.GONE);

			LinearLayout lev = (LinearLayout) findViewByIdSafe(R.id.linear_layout_directDebitProcedure_option);
			lev.setVisibility(View.GONE);

			personalData.setPaymentProcedure(paymentProcedureKeys[position]);

			switch (paymentProcedureKeys[position]) {
				case "BEZ_LEV" :
					lev.setVisibility(View.VISIBLE);
					break;
				case "BEZ_CREDITCARD" :
					cc.setVisibility(View.VISIBLE);
					// Choosing credit card redraws the icons and reattaches the formatter for the
					// current card type.
					onFinished();
					break;
				case "BEZ_PREPAID" :
					ppp.setVisibility(View.VISIBLE);
					// The prepaid information dialog appears each time prepaid is selected.
					DialogFactory.MessageDialogs
							.showMessageDialog(getActivity(), getString(R.string.lbl_bez_prepaid),
									getString(R.string.lbl_Prepaid), null);
					break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void clearCreditCardFields() {
		// Card data in personalData is reset and the type falls back to Amex, matching what
		// onFinished shows for an unknown type.
		personalData.setCardOwner("");
		personalData.setCardNumber("");
		personalData.setCardInfo(null);

		selectedDate.setTime(Calendar.getInstance().getTime());

		personalData.setCvc("");
		personalData.setCardType("CARDTYPE_AMEX");

		cardOwnerEdit.setText("");
		cardNumberEdit.setText("");
		expiryDateEdit.setText("");
		cvcEdit.setText("");
	}

	private void clearDirectDebitFields() {
		personalData.setAccountOwner("");
		personalData.setIban("");
		personalData.setBic("");
		// Consents are stored as "false" and email info as disabled, and all three checkboxes are
		// unchecked to match.
		personalData.setDirectDebitAllowed("false");
		personalData.setPaymentWithoutSignatureAllowed("false");
		personalData.setEmailInfoDisabled("true");

		accountOwnerEdit.setText("");
		ibanEdit.setText("");
		bicEdit.setText("");
		autoDirectPaymentCheck.setChecked(false);
		noSignatureCheck.setChecked(false);
		emailInfoCheck.setChecked(false);
	}

	/**
	 * Displays error message on field and scrolls it into the visible area
	 *
	 * @param v the erroneous field
	 * @param error the error message
	 */
	private void showFieldError(final View v, String error) {
		// Every error view is hidden first, so only the one for the current field ends up visible.
		emailErrorView.setVisibility(View.GONE);
		cardErrorView.setVisibility(View.GONE);
		autoPaymentErrorView.setVisibility(View.GONE);
		signatureErrorView.setVisibility(View.GONE);
		mediumErrorView.setVisibility(View.GONE);
		directPaymentErrorView.setVisibility(View.GONE);

		// A null view becomes -1, which matches no id and shows no message.
		int target = v != null ? v.getId() : -1;

		if (target == R.id.edit_email) {
			emailErrorView.setVisibility(View.VISIBLE);
			emailErrorView.setText(error);
			focusView(emailErrorView);
		} else if (target == R.id.edit_card_number
				|| target == R.id.edit_card_owner
				|| target == R.id.edit_expiry_date
				|| target == R.id.edit_cvc) {
			cardErrorView.setVisibility(View.VISIBLE);
			cardErrorView.setText(error);
			focusView(cardErrorView);
		} else if (target == R.id.checkbox_allow_automatic_direct_payment
				|| target == R.id.checkbox_allow_direct_payment_without_signature) {
			autoPaymentErrorView.setVisibility(View.VISIBLE);
			autoPaymentErrorView.setText(error);
			focusView(autoPaymentErrorView);
		} else if (target == R.id.edit_control_medium_number) {
			mediumErrorView.setVisibility(View.VISIBLE);
			mediumErrorView.setText(error);
			focusView(mediumErrorView);
		} else if (target == R.id.edit_bic
				|| target == R.id.edit_iban
				|| target == R.id.edit_owner) {
			directPaymentErrorView.setVisibility(View.VISIBLE);
			directPaymentErrorView.setText(error);
			focusView(directPaymentErrorView);
		}

		if (v != null) {
			// Focus moves back to the field after 1000 ms, and only while the fragment is still
			// added; the error view above has already received focus and been scrolled into view.
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						v.requestFocus();
					}
				}
			}, 1000);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == birthDateEdit && hasFocus) {
			showDatePicker(0);
		}
	}

	// type 0: birth date, type 1: month-based validity, otherwise: day-based validity
	private void showDatePicker(final int type) {
		// Types 0 and 2 share one callback that branches on type.
		DateCallback listener;

		// The month-based picker moves the date to the last day of the chosen month and stores it
		// in validityDate, which savePersonalData writes as the validity while the validity view
		// is visible.
		if (type == 1) {
			listener = new DateCallback() {
				@Override
				public void onDateSelected(Calendar date) {
					date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));

					validityDate = date;
					validityView.setText(DateFormatter.formatMonthYear(date));

					// Full validation runs again so the error views reflect the new value; its
					// result is not used here.
					validateForm();
				}
			};
		} else {
			listener = new DateCallback() {
				@Override
				public void onDateSelected(Calendar date) {
					if (type == 0) {
						birthDateEdit.setText(DateFormatter.formatDate(date));

						validateForm();

						date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
					} else {
						// The display format follows the currently selected medium type.
						final String paymentProcedure = controlMediumKeys[controlMediumSpinner.getSelectedItemPosition()];

						if (getControlMediumType(paymentProcedure) == 1) {
							validityView.setText(DateFormatter.formatMonthYear(date));

						} else {
							validityView.setText(DateFormatter.formatDate(date));
						}

						validityDate = date;

						// A date before now shows the validity error at once, the same rule
						// validateValidity applies on submit.
						if (validityDate.getTimeInMillis() < Calendar.getInstance()
								.getTimeInMillis()) {
							showValidityError();
						}
					}
				}
			};
		}
		DialogFactory.DatePickerDialogs
				.showDatePickerDialog(getActivity(), type, listener);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Re-runs full validation after each text change, which can reveal the first failing
		// field's error.
		validateForm();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}

	private void setCardNumberWatcher(TextWatcher watcher) {
		// The previous formatter is detached first, so two formatters never rewrite the card
		// number together.
		if (cardNumberWatcher != null) {
			cardNumberEdit.removeTextChangedListener(cardNumberWatcher);
		}
		cardNumberWatcher = watcher;
		cardNumberEdit.addTextChangedListener(watcher);
	}

	private void focusView(View view) {
		view.requestFocus();
		// Asking the parent for the child's focus lets an enclosing scroll container bring the
		// view on screen; the view must have a parent.
		view.getParent().requestChildFocus(view, view);
	}

	private void openValidityPicker() {
		// The old validity error is hidden before a new pick; with no spinner selection (-1) no
		// picker opens.
		this.validityErrorView.setVisibility(View.GONE);
		int position = controlMediumSpinner.getSelectedItemPosition();
		if (position < 0) {
			return;
		}
		// getControlMediumType returns only 1 or 2, so this never opens the birth-date picker.
		showDatePicker(getControlMediumType(controlMediumKeys[position]));
	}

	private boolean validateValidity() {
		boolean isValid = false;
		// A validity counts only when set and later than the current time.
		boolean validityExists = (this.validityDate != null
				&& this.validityDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis());

		if (!validityExists) {
			showValidityError();
		}
		// Only two cases pass: a visible view with a future date, or a view that is GONE
		// regardless of the date; an INVISIBLE view fails.
		if ((validityExists && validityView.getVisibility() == View.VISIBLE) || validityView.getVisibility() == View.GONE) {
			isValid = true;
		}
		return isValid;
	}

	private void showValidityError() {
		// The error appears only while the validity view itself is visible.
		if (this.validityView.getVisibility() == View.VISIBLE) {
			this.validityErrorView.setVisibility(View.VISIBLE);
		}
	}

	private int getControlMediumType(String type) {
		// KM_KREDITKARTE exactly, or any key containing "KM_EC" such as "KM_EC2", gives 1, the
		// month-based type; every other key gives 2.
		if ("KM_KREDITKARTE".equals(type) || type.contains("KM_EC")) {
			return 1;
		} else {
			return 2;
		}
	}
}

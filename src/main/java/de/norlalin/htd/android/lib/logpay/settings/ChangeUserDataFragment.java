/*
 * Edits the user's personal data (salutation, names, birth date, email) and postal address in two
 * panels of one layout, and screenType from the arguments decides which panel shows and which
 * buttons appear. When the activity is created, the fragment loads the current data with
 * generic.ChangeUserDataProcess. The reply becomes originalData plus a copy, editedData, which the
 * form writes into on save. Saving compares the two and sends only the changed parts to
 * web.SetCustomerProcess, or closes the screen if nothing changed. Opening the address panel loads
 * the country list once through web.RegisterProzess. While resumed, the fragment is the host's
 * back listener, and closing goes through the host's own back handling.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.Address;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ChangeUserDataRequest;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.RegisterRequest;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ChangeUserDataFragment extends BaseFragment implements View.OnClickListener, NetworkCallback {
    private EditText houseNumberField;
    private EditText cityField;
    private EditText zipCodeField;
    private EditText streetField;
    private TextView streetError;
    private Spinner countrySpinner;
    private Spinner salutationSpinner;
    private TextView anredeError;
    private EditText firstNameField;
    private TextView firstNameError;
    private EditText lastNameField;
    private TextView lastNameError;
    private EditText emailField;
    private TextView emailError;
    private TextView birthDateError;
    private TextView countryError;
    private TextView cityError;
    private TextView birthDateField;
    private String[] countryNames;
    private String[] countryCodes;
    /**
     * Server codes, index-aligned with salutationLabels and with the spinner positions. Index 0,
     * "NONE", is the placeholder that validateFields rejects.
     */
    private String[] salutations = new String[]{"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    /**
     * Stays empty until populateForm builds the labels from resources.
     */
    private String[] salutationLabels = new String[]{};
    private Button addressButton;
    private Button actionButton;
    private TextView warningText;
    private View userDataView;
    private View addressData;
    /**
     * Copy of the "screenType" argument; getScreenType rereads it on every call, so this value
     * only matters when there are no arguments.
     */
    private int screenType = 0;
    /**
     * Set once a changed save has been sent. After that, a generic.ChangeUserDataProcess reply
     * closes the screen instead of refilling it, and dismissing an error dialog keeps the screen
     * open.
     */
    private boolean userDataChanged = false;
    /**
     * Data as loaded from the server, kept unchanged as the baseline that a save is compared
     * against.
     */
    private ChangeUserDataRequest originalData;
    /**
     * Working copy that the form writes into; it is null until the first load succeeds.
     */
    private ChangeUserDataRequest editedData;
    /**
     * Starts as the current time and is replaced by the loaded birth date or by a picker choice.
     * validateFields checks that it is not in the future.
     */
    private Calendar birthDate = Calendar.getInstance();
    /**
     * Filled lazily from the arguments by getPin.
     */
    private String pin;

    public ChangeUserDataFragment() {
    }

    public static ChangeUserDataFragment newInstance(String pin) {
        return newInstanceForScreen(0, pin);
    }

    // screenType: 0 edits everything, 1 personal data missing, 2 address missing, 3 both missing
    public static ChangeUserDataFragment newInstanceForScreen(int screenType, String pin) {
        Bundle args = new Bundle();

        args.putInt("screenType", screenType);
        // An empty pin falls back to the saved PIN, so every caller gets a usable PIN unless the
        // saved one is also empty.
        args.putString("pin", StringUtils.isEmpty(pin) ? PrefsHelper.getSavedPin() : pin);

        ChangeUserDataFragment fragment = new ChangeUserDataFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        return layoutInflater.inflate(R.layout.frag_change_user_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userDataView = view.findViewById(R.id.user_data);
        // Initial layout by screenType: the personal panel is hidden only for 2, the address panel
        // is shown only for 2, the address button is hidden for 1, the action button is hidden for
        // 3, and the warning is hidden for 0.
        userDataView.setVisibility(this.getScreenType() == 2 ? View.GONE : View.VISIBLE);

        anredeError = view.findViewById(R.id.anrede_error);
        salutationSpinner = view.findViewById(R.id.spinner_anrede);
        firstNameField = view.findViewById(R.id.edit_firstname);
        firstNameError = view.findViewById(R.id.firstname_error);
        lastNameField = view.findViewById(R.id.edit_lastname);
        lastNameError = view.findViewById(R.id.lastname_error);
        birthDateField = view.findViewById(R.id.edit_birth_date);
        birthDateError = view.findViewById(R.id.birthday_error);
        countryError = view.findViewById(R.id.country_error);
        streetError = view.findViewById(R.id.street_error);
        cityError = view.findViewById(R.id.city_error);
        emailField = view.findViewById(R.id.edit_email);
        emailError = view.findViewById(R.id.email_error);
        addressButton = view.findViewById(R.id.button_address);
        addressButton.setVisibility((this.getScreenType() == 1) ? View.GONE : View.VISIBLE);
        addressButton.setOnClickListener(this);

        addressData = view.findViewById(R.id.address_data);
        addressData.setVisibility((getScreenType() == 2) ? View.VISIBLE : View.GONE);

        cityField = view.findViewById(R.id.edit_city);
        houseNumberField = view.findViewById(R.id.edit_number);
        zipCodeField = view.findViewById(R.id.edit_zipcode);
        streetField = view.findViewById(R.id.edit_street);
        countrySpinner = view.findViewById(R.id.spinner_country);

        actionButton = view.findViewById(R.id.button_action);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility((this.getScreenType() == 3) ? View.GONE : View.VISIBLE);

        warningText = view.findViewById(R.id.text_msg_warning);
        warningText.setVisibility((this.getScreenType() == 0) ? View.GONE : View.VISIBLE);
        // For screenType 0, getMissingMessage returns -1, and setErrorMessage then leaves the
        // layout's text as it is.
        setErrorMessage(getMissingMessage(), warningText);

        lastNameError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        countryError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sends empty data with the method getUserData. The reply is handled in onResult by the
        // generic.ChangeUserDataProcess case, which fills the form.
        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("generic.ChangeUserDataProcess")
                .setData("")
                .setMethod("getUserData")
                .setPin(getPin())
                .setIdlingHost(this.getIdlingHost())
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.lbl_personal_data));
        ActivityCallback hostActivity = getSystemHost();

        if (hostActivity != null) {
            // While registered, back presses reach handleBackPressed; onPause removes the
            // registration again.
            hostActivity.addBackListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityCallback hostActivity = getSystemHost();

        if (hostActivity != null) {
            hostActivity.removeBackListener();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            // A tap before the first load succeeds does nothing, because editedData is still null.
            // Validation covers only the panel that is visible.
            if (editedData != null && validateFields()) {
                applyFormToData();

                // Equality is checked after the form values have been applied, so an untouched
                // form closes the screen without any request.
                if (!editedData.equals(originalData)) {
                    userDataChanged = true;
                    Calendar date = Calendar.getInstance();
                    Date birthDate = editedData.getBirthDate();

                    if (birthDate != null) {
                        date.setTime(birthDate);
                    }

                    Address address = editedData.getAddress();
                    // Personal fields are sent only if they changed, the address only if it
                    // changed. Values are entity-encoded, so "A & B" goes out as "A &amp; B". A
                    // missing birth date is sent as the current date.
                    String params = originalData.getPersonalData().equals(editedData.getPersonalData()) ? "" : "<name>" + xmlText(editedData.getFirstName()) + "</name>" +
                            "<surname>" + xmlText(editedData.getLastName()) + "</surname>" +
                            "<salutation>" + xmlText(editedData.getSalutation()) + "</salutation>" +
                            "<birthDate>" + DateFormatter.formatRequestDate(date, false) + "</birthDate>";

                    // The "-" code is the placeholder at index 0 from fillCountries; it is sent as
                    // an empty country element.
                    params += originalData.getAddress().equals(address) ? "" : "<place>" + xmlText(address.city) + "</place>" +
                            "<street>" + xmlText(address.street) + "</street>" +
                            "<houseNumber>" + xmlText(address.houseNumber) + "</houseNumber>" +
                            "<postCode>" + xmlText(address.postalCode) + "</postCode>" +
                            "<country>" + (address.country.equals("-") ? "" : xmlText(address.country)) + "</country>";

                    // Email is added whenever the field is enabled, changed or not. populateForm
                    // enables the field when the loaded data has no email.
                    if (emailField.isEnabled()) {
                        params += "<email>" + xmlText(editedData.getEmail()) + "</email>";
                    }

                    HttpRequestStarter.start(new RequestParams.RequestBuilder()
                            .setCallback(this)
                            .setProcess("web.SetCustomerProcess")
                            .setData(params)
                            .setPin(getPin())
                            .setIdlingHost(this.getIdlingHost())
                            .build());
                } else {
                    closeScreen();
                }
            }
        } else if (v == addressButton) {
            showAddressForm();
        } else if (v == birthDateField) {
            showDatePicker();
        }
    }

    @Override
    public void onResult(String processId) {
        // The error text is read from AppState; any non-empty value shows a dialog instead of
        // handling the reply.
        String message = AppState.getLastError();

        if (!TextUtils.isEmpty(message)) {
            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(processId)
                    .setMessage(message)
                    .setListener(new EmptyDialogListener() {
                        @Override
                        public void onDismiss() {
                            // Before any changed save, such as when the initial load fails,
                            // dismissing the error closes the screen. After a save has been sent,
                            // the user stays on the screen and can retry.
                            if (!userDataChanged) {
                                closeScreen();
                            }
                        }
                    })
                    .build());
        } else {
            switch (processId) {
                case "generic.ChangeUserDataProcess":
                    // Once a changed save has been sent, a reply to this process closes the
                    // screen. Otherwise it is the initial load, and the form is filled from a copy
                    // so that originalData stays the comparison baseline.
                    if (userDataChanged) {
                        closeScreen();
                    } else {
                        originalData = AppState.getUserData();

                        if (originalData != null) {
                            editedData = originalData.copy();
                            populateForm(editedData);
                        }
                    }
                    break;

                case "web.RegisterProzess":
                    KvpConfig result = AppState.getKvpConfig();

                    if (result != null) {
                        // Each array has one slot more than the country map for the placeholder at
                        // index 0. For example, 3 countries give arrays of length 4.
                        countryCodes = new String[result.getCountries().size() + 1];
                        countryNames = new String[result.getCountries().size() + 1];
                        Address address = editedData == null ? null : editedData.getAddress();
                        fillCountries(result.getCountries(), countryCodes, countryNames);

                        if (address != null) {
                            // The stored country code is preselected; without loaded data, the
                            // empty value is used instead.
                            setupSpinner(countrySpinner, address.country, countryCodes, countryNames, true);
                            editedData.setAddress(address);
                        } else {
                            setupSpinner(countrySpinner, "", countryCodes, countryNames, true);
                        }
                    }
                    break;

                case "web.SetCustomerProcess":
                    // The screen closes only when AppState reports success; otherwise it stays
                    // open with the entered values.
                    if (AppState.isSuccess()) {
                        closeScreen();
                    }
                    break;
            }
        }
    }

    @Override
    public String getScreenName() {
        return "ChangeUserDataFragment";
    }

    @Override
    public void handleBackPressed() {
        super.handleBackPressed();

        // Back from the address panel returns to the personal panel, unless the screen exists only
        // for the address (type 2). In every other case, back closes the screen.
        if (addressData.getVisibility() == View.VISIBLE && this.getScreenType() != 2) {
            showPersonalForm();
        } else {
            closeScreen();
        }
    }

    /**
     * Removes the back listener before calling the host's onBackPressed, so this fragment is no
     * longer registered while the host handles that press.
     */
    private void closeScreen() {
        ActivityCallback hostActivity = getSystemHost();

        if (hostActivity != null) {
            hostActivity.removeBackListener();
            hostActivity.onBackPressed();
        }
    }

    /**
     * Stops at the first failing field and shows only that field's error. On the personal panel
     * the order is salutation, first name, last name, birth date text, birth date not in the
     * future, then email. The address panel checks street and house number, then city and postal
     * code, then country.
     */
    private boolean validateFields() {
        if (userDataView.getVisibility() == View.VISIBLE) {
            anredeError.setVisibility(View.GONE);
            lastNameError.setVisibility(View.GONE);
            firstNameError.setVisibility(View.GONE);
            birthDateError.setVisibility(View.GONE);
            emailError.setVisibility(View.GONE);

            if (salutationSpinner.getSelectedItemPosition() == 0) {
                anredeError.setText(R.string.select_salutation);
                anredeError.setVisibility(View.VISIBLE);
                return false;
            }

            if (firstNameField.getText().length() == 0) {
                firstNameError.setText(R.string.err_feld_leer);
                firstNameError.setVisibility(View.VISIBLE);
                return false;
            }

            if (lastNameField.getText().length() == 0) {
                lastNameError.setText(R.string.err_feld_leer);
                lastNameError.setVisibility(View.VISIBLE);
                return false;
            }

            if (birthDateField.getText().length() == 0) {
                birthDateError.setText(R.string.err_feld_leer);
                birthDateError.setVisibility(View.VISIBLE);
                return false;
            }

            // The comparison is in milliseconds against now. For example, a picked date of
            // tomorrow fails with the incorrect-date error.
            if (birthDate == null || birthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                birthDateError.setText(R.string.err_date_incorrect);
                birthDateError.setVisibility(View.VISIBLE);
                return false;
            }

            // The email result is always computed, but it only counts while the field is enabled.
            // A disabled field prefilled from the server is therefore not checked.
            int emailErrorRes = validateEmail();

            if (emailField.isEnabled() && emailErrorRes != 0) {
                emailError.setText(emailErrorRes);
                emailError.setVisibility(View.VISIBLE);
                return false;
            }
        } else {
            countryError.setVisibility(View.GONE);
            streetError.setVisibility(View.GONE);
            cityError.setVisibility(View.GONE);

            if (streetField.getText().length() == 0 || houseNumberField.getText().length() == 0) {
                streetError.setText(R.string.err_feld_leer);
                streetError.setVisibility(View.VISIBLE);
                return false;
            } else if (cityField.getText().length() == 0 || (zipCodeField.getText().length() == 0)) {
                cityError.setVisibility(View.VISIBLE);
                cityError.setText(R.string.err_feld_leer);
                return false;
            } else if ((countrySpinner.getSelectedItemPosition() != -1) && countryCodes[countrySpinner.getSelectedItemPosition()].equals("-")) {
                countryError.setText(R.string.err_enter_country);
                countryError.setVisibility(View.VISIBLE);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns 0 when the email is acceptable; otherwise it returns a string resource:
     * err_feld_leer for an empty field, err_email_invalid when EmailValidator rejects the text.
     */
    private int validateEmail() {
        int res = 0;

        if (emailField.getText().length() > 0) {
            EmailValidator emailValidator = new EmailValidator();
            if (!emailValidator.isValid(emailField.getText().toString())) {
                res = R.string.err_email_invalid;
            }
        } else {
            res = R.string.err_feld_leer;
        }

        return res;
    }

    private void applyFormToData() {
        // For screenType 0, only the panel currently shown is applied; every other type applies
        // both panels. For example, type 0 with the address panel open copies only the address
        // fields.
        if ((addressData.getVisibility() == View.GONE && this.getScreenType() == 0) || this.getScreenType() != 0) {
            if (salutations.length > 0) {
                // The spinner position indexes salutations directly; for example, position 1
                // stores "BF_ANREDE_HERR".
                editedData.setSalutation(salutations[salutationSpinner.getSelectedItemPosition()]);
            }

            editedData.setLastName(lastNameField.getText().toString());
            editedData.setFirstName(firstNameField.getText().toString());

            if (birthDateField.getText().length() > 0) {
                // The saved date is parsed back from the field text, not taken from the birthDate
                // field.
                editedData.setBirthDate(DateFormatter.parse(birthDateField.getText().toString()).getTime());
            }

            // An empty email field leaves the earlier email in editedData unchanged.
            if (emailField.isEnabled() && emailField.getText().length() > 0) {
                editedData.setEmail(emailField.getText().toString());
            }
        }

        if ((addressData.getVisibility() == View.VISIBLE && this.getScreenType() == 0) || this.getScreenType() != 0) {
            applyAddressToData();
        }
    }

    private void applyAddressToData() {
        Address address = editedData.getAddress();

        address.street = streetField.getText().toString();
        address.houseNumber = houseNumberField.getText().toString();
        address.postalCode = zipCodeField.getText().toString();
        address.city = cityField.getText().toString();

        int code = countrySpinner.getSelectedItemPosition();
        // Before the country list loads, countryCodes is null and the previous country is kept.
        // With no selection (-1), index 1 is used, which is the first real country after the
        // placeholder.
        address.country = (countryCodes == null) ? address.country : countryCodes[code == -1 ? 1 : code];

        editedData.setAddress(address);
    }

    /**
     * Fills both panels from the loaded data. The birth date becomes pickable only when none is
     * known, and email becomes editable only when none is stored.
     */
    private void populateForm(ChangeUserDataRequest data) {
        lastNameField.setText(data.getLastName());
        firstNameField.setText(data.getFirstName());

        if (data.getBirthDate() != null) {
            birthDate.setTime(data.getBirthDate());
            birthDateField.setText(DateFormatter.formatDate(birthDate));
        } else {
            setupBirthDateField();
        }

        if (StringUtils.isEmpty(data.getEmail())) {
            emailField.setEnabled(true);
            emailField.setFocusableInTouchMode(true);
        } else {
            emailField.setText(data.getEmail());
        }

        // Labels are index-aligned with salutations, so index 0 is the salutation prompt that
        // validateFields rejects.
        salutationLabels = new String[]{getString(R.string.lbl_Anrede), getString(R.string.lbl_reg_anrede_herr), getString(R.string.lbl_reg_anrede_frau)};
        setupSpinner(salutationSpinner, data.getSalutation(), salutations, salutationLabels, true);

        Address address = data.getAddress();
        zipCodeField.setText(address.postalCode);
        cityField.setText(address.city);
        streetField.setText(address.street);
        houseNumberField.setText(address.houseNumber);

        // The button text tells the user whether they are adding an address or editing one, based
        // on whether the loaded address is empty.
        addressButton.setText(address.isEmpty() ? R.string.lbl_add_address : R.string.lbl_edit_address);

        // Type 2 opens the address panel straight away, which also starts the country list
        // request.
        if (this.getScreenType() == 2) {
            showAddressForm();
        }
    }

    private void requestRegistration() {
        SharedPreferences prefs = PrefsHelper.getPreferences();

        try {
            RegisterRequest data = new RegisterRequest();
            // A missing or non-numeric "pkvp" value throws NumberFormatException, which shows the
            // default error dialog and sends no request.
            data.kvpId = Integer.parseInt(DatabaseHelper.getInstance(getActivity()).getValue("pkvp"));
            data.requestState = 0;
            data.creditCheckCount = (prefs.getInt("ANZ_BONI_PRUEF", 0));

            // the country list is only loaded once
            if (countryNames == null || countryCodes == null) {
                // The request is anonymous; its reply is handled by the "web.RegisterProzess" case
                // in onResult, which fills the country spinner.
                HttpRequestStarter.start(new RequestParams.RequestBuilder()
                        .setCallback(this)
                        .setProcess("web.RegisterProzess")
                        .setData(data.toRequestData(true))
                        .setAnonymous()
                        .setIdlingHost(this.getIdlingHost())
                        .build());
            }
        } catch (NumberFormatException e) {
            DialogFactory.ErrorDialogs.showDefaultErrorDialog(getActivity());
        }
    }

    /**
     * Puts the placeholder "-" and its label at index 0, then each map key and its name at the
     * same index, in the map's iteration order. Both arrays must be exactly one longer than the
     * map.
     */
    private void fillCountries(Map<String, String> data, String[] keyList, String[] valueList) {
        keyList[0] = "-";
        valueList[0] = getString(R.string.lbl_adr_Land);
        int i = 1;

        for (String s : data.keySet()) {
            keyList[i] = s;
            valueList[i] = data.get(keyList[i]);
            i++;
        }
    }

    /**
     * Opens the picker both on click and when the field gains focus.
     */
    private void setupBirthDateField() {
        birthDateField.setEnabled(true);
        birthDateField.setFocusableInTouchMode(true);
        birthDateField.setOnClickListener(this);
        birthDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
    }

    private void showDatePicker() {
        // The picked date updates both birthDate and the field text; applyFormToData later parses
        // that text.
        DialogFactory.DatePickerDialogs.showDatePickerDialog(getActivity(), 0, new DateCallback() {
            @Override
            public void onDateSelected(Calendar date) {
                birthDate = date;
                birthDateField.setText(DateFormatter.formatDate(birthDate));
            }
        });
    }

    /**
     * The action button is made visible here even for type 3, where it starts hidden, so type 3
     * saves from the address panel.
     */
    private void showAddressForm() {
        requestRegistration();
        addressData.setVisibility(View.VISIBLE);
        userDataView.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);

        setErrorMessage(getMissingMessage(), warningText);
        setHeaderTitle(getString(R.string.lbl_private_address));
    }

    private void showPersonalForm() {
        addressData.setVisibility(View.GONE);
        userDataView.setVisibility(View.VISIBLE);

        // Type 3 keeps the action button hidden on the personal panel.
        actionButton.setVisibility((this.getScreenType() != 3) ? View.VISIBLE : View.GONE);
        setErrorMessage(getMissingMessage(), warningText);

        setHeaderTitle(getString(R.string.lbl_personal_data));
    }

    /**
     * A value of -1 means there is no message, and the text is left unchanged.
     */
    private void setErrorMessage(int message, TextView errorText) {
        if (message != -1) {
            errorText.setText(message);
        }
    }

    private int getMissingMessage() {
        int msg;

        switch (this.getScreenType()) {
            case 1:
                msg = R.string.msg_missing_personal;
                break;
            case 2:
                msg = R.string.msg_missing_address;
                break;
            case 3:
                // For type 3, the message follows whichever panel is shown, so it changes as the
                // user switches panels.
                if (addressData.getVisibility() == View.VISIBLE) {
                    msg = R.string.msg_missing_address;
                } else {
                    msg = R.string.msg_missing_personal;
                }

                break;
            default:
                msg = -1;
                break;
        }

        return msg;
    }

    /**
     * Entity-encodes the value with TextUtils.htmlEncode; null is passed through unchanged.
     */
    private static String xmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Reads the "pin" argument on the first call and caches it; it tries again on any later call
     * while the cache is still empty.
     */
    private String getPin() {
        if (StringUtils.isEmpty(pin) && getArguments() != null) {
            pin = getArguments().getString("pin");
        }

        return pin;
    }

    /**
     * The arguments override the cached value. Without arguments, the result stays 0, meaning the
     * whole form is edited.
     */
    public int getScreenType() {
        if (getArguments() != null) {
            screenType = getArguments().getInt("screenType");
        }

        return screenType;
    }
}

/*
 * Shows a registration form, checks it field by field when the action button is pressed, and sends
 * the entries as an XML body to the web.NewRegisterProcess. When the view is created it also
 * requests the list of control questions. Replies to both requests arrive in onResult, which reads
 * the error and success state from AppState. It then fills the question spinner, opens a success
 * dialog that leads on to the login screen, or shows an error dialog. One set of focus, touch and
 * click listeners serves many fields and dispatches on the view. These listeners scroll the
 * focused field into view, hide the keyboard and open the birth date picker.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationArguments;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.EmailValidator;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.HashMap;

public class RegisterUserFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, NetworkCallback {
    private ScrollView scrollContainer;

    private TextView salutationError;
    private Spinner salutationSpinner;

    private TextView firstNameError;
    private EditText firstNameInput;

    private TextView lastNameError;
    private EditText lastNameInput;

    private TextView birthDateError;
    private TextView birthDateText;

    private TextView emailError;
    private EditText emailInput;

    private TextView mobileError;
    private EditText mobileInput;
    private TextView controlQuestionError;
    private Spinner controlQuestionSpinner;
    private EditText answerInput;
    private TextView agbError;
    private CheckBox agbCheckBox;
    private TextView agbTermsText;

    private LinearLayout tariffContainer;
    private CheckBox tariffCheckBox;
    private TextView tariffText;

    private CheckBox newsCheckBox;
    private Button actionButton;

    private AlertDialog datePickerDialog;

    private RegistrationArguments registrationArgs;

    /**
     * Indexed by spinner position to match salutationLabels: position 0 is the placeholder, and
     * positions 1 and 2 are the real choices. submitRegistration sends the key at the selected
     * position.
     */
    private String[] salutations = {"NONE", "BF_ANREDE_HERR", "BF_ANREDE_FRAU"};
    private String[] salutationLabels = new String[]{};
    /**
     * Starts as the current moment, so an untouched date is caught by the empty-text check on
     * birthDateText rather than by this value.
     */
    private Calendar birthDate = Calendar.getInstance();

    /**
     * Empty until the control-question reply arrives in onResult, which resizes both arrays to one
     * more slot than the number of questions.
     */
    private String[] controlQuestionKeys = new String[]{};
    private String[] controlQuestionValues = new String[]{};

    public static RegisterUserFragment newInstance(RegistrationArguments args) {
        RegisterUserFragment fragment = new RegisterUserFragment();
        // The arguments travel in the fragment's bundle and are read back in onCreate.
        fragment.setArguments(RegistrationArguments.toBundle(args));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(getString(R.string.btn_to_reg));
        // May be null here; the success dialog in onResult checks for that before reading the
        // start point.
        registrationArgs = RegistrationArguments.fromBundle(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_register_user, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollContainer = (ScrollView) view.findViewById(R.id.reg_scroll_container);

        salutationError = (TextView) view.findViewById(R.id.anrede_error);
        salutationSpinner = (Spinner) view.findViewById(R.id.spinner_anrede);
        // Spinners and checkboxes get the touch listener so that tapping them hides the keyboard.
        salutationSpinner.setOnFocusChangeListener(this);
        salutationSpinner.setOnTouchListener(this);

        firstNameError = (TextView) view.findViewById(R.id.firstname_error);
        firstNameInput = (EditText) view.findViewById(R.id.edit_firstname);
        firstNameInput.setOnFocusChangeListener(this);

        lastNameError = (TextView) view.findViewById(R.id.lastname_error);
        lastNameInput = (EditText) view.findViewById(R.id.edit_lastname);
        lastNameInput.setOnFocusChangeListener(this);

        birthDateError = (TextView) view.findViewById(R.id.birthday_error);
        birthDateText = (TextView) view.findViewById(R.id.edit_birth_date);
        // The date field opens the picker both on click and on gaining focus; setupBirthDateField
        // avoids opening a second picker when both fire.
        birthDateText.setOnClickListener(this);
        birthDateText.setOnFocusChangeListener(this);

        emailError = (TextView) view.findViewById(R.id.email_error);
        emailInput = (EditText) view.findViewById(R.id.edit_email);
        emailInput.setOnFocusChangeListener(this);

        mobileError = (TextView) view.findViewById(R.id.mobile_error);
        mobileInput = (EditText) view.findViewById(R.id.inputMob);
        mobileInput.setOnFocusChangeListener(this);

        controlQuestionError = (TextView) view.findViewById(R.id.control_quest_error);
        controlQuestionSpinner = (Spinner) view.findViewById(R.id.spinner_control_quest);
        controlQuestionSpinner.setOnTouchListener(this);
        controlQuestionSpinner.setOnFocusChangeListener(this);
        answerInput = (EditText) view.findViewById(R.id.answer);

        agbError = (TextView) view.findViewById(R.id.agb_error);
        agbCheckBox = (CheckBox) view.findViewById(R.id.agb_accept_terms);
        agbCheckBox.setOnTouchListener(this);
        agbCheckBox.setOnFocusChangeListener(this);
        agbTermsText = (TextView) view.findViewById(R.id.agb_terms_text);
        agbTermsText.setOnClickListener(this);

        tariffContainer = (LinearLayout) view.findViewById(R.id.tariff_check_container);
        tariffCheckBox = (CheckBox) view.findViewById(R.id.accept_tariff);
        tariffCheckBox.setOnTouchListener(this);
        tariffCheckBox.setOnFocusChangeListener(this);
        tariffText = (TextView) view.findViewById(R.id.tariff_text);
        // The tariff row is shown only when there is a current ticket name. Its visibility later
        // decides whether validateForm requires the tariff checkbox and how agbAccepted is
        // computed.
        if (TextUtils.isEmpty(getCurrentTicketName())) {
            tariffContainer.setVisibility(View.GONE);
        } else {
            tariffContainer.setVisibility(View.VISIBLE);
            tariffText.setOnClickListener(this);
        }

        newsCheckBox = (CheckBox) view.findViewById(R.id.accept_news);
        newsCheckBox.setOnTouchListener(this);
        newsCheckBox.setOnFocusChangeListener(this);
        actionButton = (Button) view.findViewById(R.id.button_action);
        actionButton.setOnClickListener(this);

        // Starts the control-question fetch. The answer comes back through onResult under the name
        // generic.FetchControlQuestionProcess.
        HttpRequestStarter.start(RequestFactory.createQuestionsRequest(this, getIdlingHost()).build());

        // The labels follow the order of salutations, with the required-field prompt at position
        // 0, which validateForm rejects.
        salutationLabels = new String[]{getString(R.string.lbl_Anrede_Required), getString(R.string.lbl_reg_anrede_herr), getString(R.string.lbl_reg_anrede_frau)};
        setupSpinner(salutationSpinner, "", salutations, salutationLabels, true);
    }

    @Override
    public void onClick(View view) {
        if (view == actionButton) {
            // Nothing is sent unless every check passes; a failed check shows its own error label
            // instead.
            if (validateForm()) {
                submitRegistration();
            }
        } else if (view == birthDateText) {
            setupBirthDateField();
        } else if (view == agbTermsText) {
            // The terms page opens in whatever app handles ACTION_VIEW for that URI.
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getAgbUrl())));
        } else if (view == tariffText) {
            if (!TextUtils.isEmpty(getCurrentTicketName())) {
                // The current ticket name string itself is parsed as the URI to open.
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getCurrentTicketName())));
            } else {
                Toast.makeText(getContext(), "No Tariff conditions url", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (view.getId() == birthDateText.getId()) {
                setupBirthDateField();
            }
            // Scrolls so the focused view sits two of its own heights below the top. For example,
            // a view with top 400 and bottom 450 scrolls to 400 - 50 * 2 = 300.
            scrollContainer.smoothScrollTo(0, view.getTop() - (view.getBottom() - view.getTop()) * 2);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Reacting only to ACTION_UP hides the keyboard once per tap rather than on every move
        // event.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (view.getId() == salutationSpinner.getId() || view.getId() == controlQuestionSpinner.getId()
                    || view.getId() == agbCheckBox.getId() || view.getId() == newsCheckBox.getId() || view.getId() == tariffCheckBox.getId()) {
                hideKeyboard();
            }
        }
        // Returning false leaves the event unconsumed, so spinners still open and checkboxes still
        // toggle.
        return false;
    }

    @Override
    public void onResult(String processName) {
        // A non-empty last error means the process that answered failed, whichever it was.
        String message = AppState.getLastError();

        if (TextUtils.isEmpty(message)) {
            if (processName.equals("generic.FetchControlQuestionProcess")) {
                HashMap<String, String> questions = AppState.getControlQuestions();

                // A null or empty map leaves the spinner and arrays as they were, so the
                // control-question check in validateForm keeps failing.
                if (questions != null && questions.size() > 0) {
                    controlQuestionKeys = new String[questions.size() + 1];
                    controlQuestionValues = new String[questions.size() + 1];
                    fillSpinnerEntries(questions, controlQuestionKeys, controlQuestionValues, getString(R.string.lbl_frage_waehlen_required));
                    setupSpinner(controlQuestionSpinner, "-", controlQuestionKeys, controlQuestionValues, true);
                }
            } else if (processName.equals("web.NewRegisterProcess")) {
                // When the success flag is false but no error message is set, nothing is shown to
                // the user.
                if (AppState.isSuccess()) {
                    // The number is read now so the dismiss listener can prefill the login screen
                    // with it.
                    final String mobilePhone = mobileInput.getText().toString();

                    DialogFactory.MessageDialogs.showRegisterSuccessDialog(getContext(), new EmptyDialogListener() {
                        @Override
                        public void onDismiss() {
                            // Without a start point the login leads back home
                            int startMode = 1;
                            if (registrationArgs != null && !StringUtils.isEmpty(registrationArgs.getStartPoint())) {
                                startMode = 0;
                            }

                            // For example, a start point of "X" leads to navTo "byname" with start
                            // point "X". Null arguments or an empty start point lead to navTo
                            // "home" with an empty start point.
                            LoginArguments args = new LoginArguments.Builder().setMsg(getString(R.string.lbl_pin_eingeben_gesendet)).setTel(mobilePhone)
                                    .setNavTo(startMode != 0 ? "home" : "byname")
                                    .setStartPoint(startMode != 0
                                            ? "" : registrationArgs.getStartPoint()).build();
                            showFragment(LoginFragment.newInstance(args));
                        }
                    });
                    AnalyticsEvents.logSignUp(processName, message, mobilePhone);
                }
            }
        } else {
            // The process name becomes the dialog title and the last error becomes its message.
            ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setTitle(processName).setMessage(message).build();
            DialogFactory.ErrorDialogs.showErrorDialog(model);
        }
    }

    private void setupBirthDateField() {
        // Opens a picker only if none exists or the previous one is no longer showing.
        if (datePickerDialog == null || !datePickerDialog.isShowing()) {
            datePickerDialog = DialogFactory.DatePickerDialogs.showDatePickerDialog(getActivity(), 0, new DateCallback() {
                @Override
                public void onDateSelected(Calendar date) {
                    birthDateText.setText(DateFormatter.formatDate(date));
                    // Replaces the default current-time calendar, so the future-date check in
                    // validateForm tests the picked date.
                    birthDate = date;
                }
            });
        }
    }

    private boolean validateForm() {
        boolean validated = false;
        // All error labels are hidden first, so after the checks only the first failing field's
        // message is visible.
        salutationError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        lastNameError.setVisibility(View.GONE);
        birthDateError.setVisibility(View.GONE);
        emailError.setVisibility(View.GONE);

        mobileError.setVisibility(View.GONE);
        controlQuestionError.setVisibility(View.GONE);
        agbError.setVisibility(View.GONE);

        // The checks run in form order and stop at the first failure, so the user fixes one field
        // at a time.
        if (salutationSpinner.getSelectedItemPosition() == 0) {
            salutationError.setText(R.string.select_salutation);
            salutationError.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(firstNameInput.getText().toString().trim())) {
            // A name of only spaces is cleared from the input as well as reported as empty.
            firstNameInput.setText("");
            firstNameError.setText(R.string.err_feld_leer);
            firstNameError.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(lastNameInput.getText().toString().trim())) {
            lastNameInput.setText("");
            lastNameError.setText(R.string.err_feld_leer);
            lastNameError.setVisibility(View.VISIBLE);
        } else if (birthDateText.getText().length() == 0) {
            birthDateError.setText(R.string.err_feld_leer);
            birthDateError.setVisibility(View.VISIBLE);
        } else if (birthDate == null || birthDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            birthDateError.setText(R.string.err_date_incorrect);
            birthDateError.setVisibility(View.VISIBLE);
        } else if (validateEmail() != 0) {
            emailError.setText(validateEmail());
            emailError.setVisibility(View.VISIBLE);
        } else if (mobileInput.getText().length() == 0) {
            mobileError.setText(R.string.err_feld_leer);
            mobileError.setVisibility(View.VISIBLE);
        } else if (controlQuestionSpinner.getSelectedItemPosition() <= 0) {
            controlQuestionError.setText(R.string.lbl_frage_waehlen);
            controlQuestionError.setVisibility(View.VISIBLE);
        } else if (answerInput.getText().length() == 0) {
            // A missing answer is reported under the control-question label, since the answer
            // field has no label of its own.
            controlQuestionError.setText(R.string.err_feld_leer);
            controlQuestionError.setVisibility(View.VISIBLE);
        } else if (!agbCheckBox.isChecked()) {
            agbError.setText(R.string.err_accept_agb);
            agbError.setVisibility(View.VISIBLE);
        } else if (tariffContainer.getVisibility() == View.VISIBLE && !tariffCheckBox.isChecked()) {
            agbError.setText(R.string.err_accept_tariff);
            agbError.setVisibility(View.VISIBLE);
        } else {
            validated = true;
        }
        return validated;
    }

    private int validateEmail() {
        // 0 serves as the value for no error, because Android resource ids are never 0.
        int error = 0;
        if (emailInput.getText().length() > 0) {
            EmailValidator validator = new EmailValidator();

            if (!validator.isValid(emailInput.getText().toString())) {
                error = R.string.err_email_invalid;
            }
        } else {
            error = R.string.err_feld_leer;
        }
        return error;
    }

    private void submitRegistration() {
        StringBuilder params = new StringBuilder();
        params.append("<regData>");

        // True when the tariff row is hidden, or when it is visible and checked. For example, a
        // visible but unchecked row gives false, which makes agbAccepted false.
        boolean isTariffChecked = tariffContainer.getVisibility() == View.VISIBLE && tariffCheckBox.isChecked()
                || tariffContainer.getVisibility() == View.GONE;

        // User input is escaped so it cannot alter the XML structure
        params.append("<orgId>").append(AppVersion.getOrgId())
                .append("</orgId><name>").append(TextUtils.htmlEncode(firstNameInput.getText().toString().trim()))
                .append("</name><surname>").append(TextUtils.htmlEncode(lastNameInput.getText().toString().trim()))
                .append("</surname><birthDate>").append(DateFormatter.formatRequestDate(birthDate, false))
                .append("</birthDate><email>").append(TextUtils.htmlEncode(emailInput.getText().toString().trim()))
                .append("</email><salutation>").append(salutations[salutationSpinner.getSelectedItemPosition()])
                .append("</salutation><mobilePhone>").append(TextUtils.htmlEncode(mobileInput.getText().toString().trim()))
                .append("</mobilePhone><controlQuestion>").append(controlQuestionKeys[controlQuestionSpinner.getSelectedItemPosition()])
                .append("</controlQuestion><controlAnswer>").append(TextUtils.htmlEncode(answerInput.getText().toString().trim()))
                .append("</controlAnswer><agbAccepted>").append(agbCheckBox.isChecked() && isTariffChecked)
                .append("</agbAccepted><newsAccepted>").append(newsCheckBox.isChecked())
                .append("</newsAccepted>");
        // The body is a single regData element with one child per form value. The salutation and
        // control-question values come from the key arrays rather than from typed text.
        params.append("</regData>");

        // Sent as an anonymous request with this fragment as callback, so the reply returns to
        // onResult as web.NewRegisterProcess.
        RequestParams requestParams = new RequestParams.RequestBuilder().setCallback(this)
                .setProcess("web.NewRegisterProcess").setData(params.toString())
                .setAnonymous().setIdlingHost(getIdlingHost()).build();
        HttpRequestStarter.start(requestParams);
    }

    @Override
    public String getScreenName() {
        // A fixed name that identifies this screen.
        return "RegisterUserFragment";
    }
}

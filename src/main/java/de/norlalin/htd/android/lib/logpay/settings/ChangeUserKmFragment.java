/*
 * Shows and edits the user's control medium, which is a medium type, a number and a validity date.
 * Creating the view sends an anonymous "web.RegisterProzess" request. Its reply fills the spinner
 * from the config's medium types and then requests "getUserData". That reply stores the current
 * setting and fills the form from it. The action button compares the form with the stored setting,
 * validates it and sends "setUserData"; submitPending makes the following reply close the screen
 * instead of reloading the form. mediumKeys and mediumLabels are parallel lists indexed by spinner
 * position.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.logpay.settings.model.CardTypeLabels;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.ui.textwatcher.TextWatcherAdapter;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ChangeUserDataRequest;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.MapUtils;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.RegisterRequest;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeUserKmFragment extends BaseFragment implements NetworkCallback {
    private Spinner mediumSpinner = null;
    private ImageView helpButton = null;
    private EditText mediumNumberField = null;
    /**
     * Spinner keys, parallel to mediumLabels. After fillMediumSpinner, index 0 is the "-"
     * placeholder.
     */
    private List<String> mediumKeys = new ArrayList<>();
    private List<String> mediumLabels = new ArrayList<>();
    /**
     * Setting loaded by "getUserData". It stays null until that reply arrives, and until then the
     * action button ignores clicks.
     */
    private ChangeUserDataRequest selectedSetting;
    /**
     * Set just before "setUserData" is sent, so the next "generic.ChangeUserDataProcess" reply is
     * treated as a save and leaves the screen.
     */
    private boolean submitPending = false;
    private TextView mediumError;
    /**
     * Starts as the current time. isValidityValid needs a time strictly later than now, so a
     * visible validity field fails until a future date is picked.
     */
    private Calendar validityDate;
    private TextView validityField;
    private TextView validityError;
    private AlertDialog validityDialog;
    /**
     * True while both lists end with an extra entry for a stored medium type that the config does
     * not offer. addSelectedMedium adds that entry, and the first touch on the spinner removes it.
     */
    private boolean spinnerReset = false;
    private TextView photoIdentificationError;
    private String pin;

    /**
     * The pin is kept in the arguments and is read lazily by getPin.
     */
    public static ChangeUserKmFragment newInstance(String pin) {
        Bundle args = new Bundle();
        args.putString("pin", pin);

        ChangeUserKmFragment fragment = new ChangeUserKmFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(getString(R.string.spinner_control_medium_header));

        validityDate = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View output = super.onCreateView(inflater, container, savedInstanceState);

        output = inflater.inflate(R.layout.frag_change_user_km, container, false);

        return output;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        photoIdentificationError = (TextView) view.findViewById(R.id.photoidentification_error);
        mediumSpinner = (Spinner) view.findViewById(R.id.spinner_control_medium);
        mediumError = (TextView) view.findViewById(R.id.medium_error);
        mediumNumberField = (EditText) view.findViewById(R.id.edit_control_medium_number);
        Button actionButton = (Button) view.findViewById(R.id.button_action);
        validityField = (TextView) view.findViewById(R.id.edit_validity);
        validityError = (TextView) view.findViewById(R.id.validity_error);

        // Both fields stay hidden until applyMediumType shows them for a medium other than photo
        // identification.
        mediumNumberField.setVisibility(View.GONE);
        validityField.setVisibility(View.GONE);

        // Any edit of the number hides all three error labels.
        mediumNumberField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onFinished();
            }
        });

        helpButton = (ImageView) view.findViewById(R.id.button_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFactory.MessageDialogs.showKontrolMediumDialog(getContext());
            }
        });
        helpButton.setVisibility(View.GONE);

        // Focus and click can both fire; showValidityDialog does not open a second dialog while
        // one is showing.
        validityField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    openValidityPicker();
                }
            }
        });

        validityField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openValidityPicker();
            }
        });

        // On the first touch after the stored-only type was appended, that trailing entry is
        // removed and the spinner is rebuilt from the shortened lists. Returning false lets the
        // touch still open the spinner.
        mediumSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (spinnerReset) {
                    mediumKeys.remove(mediumKeys.size() - 1);
                    mediumLabels.remove(mediumLabels.size() - 1);

                    spinnerReset = false;

                    setupSpinner(mediumSpinner, "",
                            mediumKeys.toArray(new String[mediumKeys.size()]),
                            mediumLabels.toArray(new String[mediumLabels.size()]), true);
                }

                return false;
            }
        });

        mediumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The lists are empty until the register reply has been handled, so a selection
                // event before then is ignored.
                if (mediumKeys != null && mediumKeys.size() > 0) {
                    String key = mediumKeys.get(position);

                    applyMediumType(key);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSetting == null) {
                    return;
                }
                // Works on a copy of the stored setting, so fields this form does not edit keep
                // their loaded values.
                ChangeUserDataRequest newSetting = collectFormData();

                // An unchanged form leaves the screen without sending anything. This relies on
                // ChangeUserDataRequest.equals.
                if (newSetting.equals(selectedSetting)) {
                    ActivityCallback systemHost = getSystemHost();
                    if (systemHost != null) {
                        systemHost.onBackPressed();
                    }

                    return;
                }

                // Short-circuit: when validateForm fails, isValidityValid is not run, so a bad
                // date is not flagged until the medium passes.
                if (!validateForm(newSetting) || !isValidityValid()) {
                    return;
                }

                submitPending = true;

                HttpRequestStarter.start(new RequestParams.RequestBuilder()
                        .setCallback(ChangeUserKmFragment.this)
                        .setProcess("generic.ChangeUserDataProcess")
                        .setData(newSetting.toRequestData(true))
                        .setMethod("setUserData")
                        .setPin(getPin())
                        .setIdlingHost(getIdlingHost())
                        .build());
            }
        });

        SharedPreferences prefs = PrefsHelper.getPreferences();
        try {
            RegisterRequest registerRequest = new RegisterRequest();
            // A stored "pkvp" value that is not numeric throws NumberFormatException, which shows
            // the default error dialog and sends no request.
            registerRequest.kvpId = Integer.parseInt(DatabaseHelper.getInstance(getActivity()).getValue("pkvp"));
            registerRequest.requestState = 0;

            registerRequest.creditCheckCount = prefs.getInt("ANZ_BONI_PRUEF", 0);

            HttpRequestStarter.start(new RequestParams.RequestBuilder()
                    .setCallback(this)
                    .setProcess("web.RegisterProzess")
                    .setData(registerRequest.toRequestData(true))
                    .setAnonymous()
                    .setIdlingHost(getIdlingHost())
                    .build());
        } catch (NumberFormatException e) {
            DialogFactory.ErrorDialogs.showDefaultErrorDialog(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setHeaderTitle(getString(R.string.spinner_control_medium_header));
    }

    @Override
    public void onResult(String processName) {
        // Any pending last error shows a dialog titled with the process name; dismissing it leaves
        // the screen.
        String errorMessage = AppState.getLastError();

        if (TextUtils.isEmpty(errorMessage)) {
            if (processName.equals("web.RegisterProzess")) {
                KvpConfig kvpConfig = AppState.getKvpConfig();
                if (kvpConfig != null) {
                    // Without a config no "getUserData" request is sent, so the form stays empty.
                    fillMediumSpinner(kvpConfig.getKmTypes(), mediumKeys, mediumLabels);

                    HttpRequestStarter.start(new RequestParams.RequestBuilder()
                            .setCallback(this)
                            .setProcess("generic.ChangeUserDataProcess")
                            .setData("")
                            .setMethod("getUserData")
                            .setPin(getPin())
                            .setIdlingHost(getIdlingHost())
                            .build());
                }
            } else if (processName.equals("generic.ChangeUserDataProcess")) {
                if (submitPending) {
                    ActivityCallback systemHost = getSystemHost();
                    if (systemHost != null) {
                        systemHost.onBackPressed();
                    }
                } else {
                    // Reply to "getUserData", read from the shared app state.
                    selectedSetting = AppState.getUserData();
                    if (selectedSetting != null) {
                        // This runs before setupSpinner so that a stored type missing from the
                        // config is already in the arrays and can be selected.
                        addSelectedMedium();

                        setupSpinner(mediumSpinner, selectedSetting.getMediumType(),
                                mediumKeys.toArray(new String[mediumKeys.size()]),
                                mediumLabels.toArray(new String[mediumLabels.size()]), true);
                        // applyMediumType also shows the stored number (of a card only its last four
                        // digits, which its length filter keeps).
                        applyMediumType(selectedSetting.getMediumType());

                        // The validity is filled only when applyMediumType left the field visible,
                        // that is, for any type other than photo identification. Card types show
                        // month and year, and the others show a full date.
                        if (selectedSetting.getValidity() != null && validityField.getVisibility() == View.VISIBLE) {
                            validityDate = Calendar.getInstance();
                            validityDate.setTime(selectedSetting.getValidity());

                            if (isCardType(selectedSetting.getMediumType())) {
                                validityField.setText(DateFormatter.formatMonthYear(validityDate));
                            } else {
                                validityField.setText(DateFormatter.formatDate(validityDate));
                            }
                        }
                    }
                }
            }
        } else {
            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(processName)
                    .setMessage(errorMessage)
                    .setListener(new EmptyDialogListener() {
                        @Override
                        public void onDismiss() {
                            ActivityCallback systemHost = getSystemHost();
                            if (systemHost != null) {
                                systemHost.onBackPressed();
                            }
                        }
                    })
                    .build());
        }
    }

    @Override
    public String getScreenName() {
        return "ChangeUserKM";
    }

    /**
     * Hides every error label. It runs on each number edit, on switching to photo identification
     * and at the start of validation.
     */
    private void onFinished() {
        photoIdentificationError.setVisibility(View.GONE);
        mediumError.setVisibility(View.GONE);
        validityError.setVisibility(View.GONE);
    }

    /**
     * The picker type follows the medium currently selected in the spinner.
     */
    private void openValidityPicker() {
        validityError.setVisibility(View.GONE);

        String validityTypeKey = mediumKeys.get(mediumSpinner.getSelectedItemPosition());

        showValidityDialog(getValidityType(validityTypeKey));
    }

    private ChangeUserDataRequest collectFormData() {
        ChangeUserDataRequest data = selectedSetting.copy();

        data.setMediumType(mediumKeys.get(mediumSpinner.getSelectedItemPosition()));
        data.setMediumNumber(mediumNumberField.getText().toString());

        // The validity is taken only when its field is visible. For photo identification the
        // copied setting keeps its stored validity.
        if (validityField.getVisibility() == View.VISIBLE) {
            data.setValidity(validityDate.getTime());
        }

        return data;
    }

    /**
     * Photo identification hides the number and validity fields and shows only the help button.
     * For any other type, the stored number and validity are restored when the type matches the
     * stored setting; otherwise both texts are cleared, though validityDate keeps its last value.
     * Input type, hint and length filter are then set for the chosen type.
     */
    private void applyMediumType(String medium) {
        if (medium.equals("KM_FOTOIDENTIFICATION")) {
            validityField.setVisibility(View.GONE);
            mediumNumberField.setVisibility(View.GONE);
            onFinished();

            helpButton.setVisibility(View.VISIBLE);
        } else {
            if (selectedSetting != null && medium.equals(selectedSetting.getMediumType())) {
                String num = selectedSetting.getMediumNumber();
                CharSequence tmpNum = num;
                switch (medium) {
                    // No break: for a credit card the number is cut to its last four characters
                    // and then falls through to the default setText. For example
                    // "1234567890123456" becomes "3456", and a number shorter than four is shown
                    // unchanged.
                    case "KM_KREDITKARTE":
                        tmpNum = !StringUtils.isEmpty(num) && num.length() >= 4
                                ? num.subSequence(num.length() - 4, num.length()) : tmpNum;
                    default:
                        mediumNumberField.setText(tmpNum);
                        break;
                }

                if (selectedSetting.getValidity() != null) {
                    validityDate = Calendar.getInstance();
                    validityDate.setTime(selectedSetting.getValidity());

                    if (isCardType(selectedSetting.getMediumType())) {
                        validityField.setText(DateFormatter.formatMonthYear(validityDate));
                    } else {
                        validityField.setText(DateFormatter.formatDate(validityDate));
                    }
                }
            } else {
                mediumNumberField.setText("");
                validityField.setText("");
            }

            helpButton.setVisibility(View.GONE);
            mediumNumberField.setVisibility(View.VISIBLE);
            // Maximum lengths: DPA and passport 10 upper-case characters, EC card 11 digits,
            // credit card 4 digits, any other type 32 upper-case characters.
            switch (medium) {
                case "KM_DPA":
                case "KM_REISEPASS":
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    break;
                case "KM_EC":
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    break;
                case "KM_KREDITKARTE":
                    mediumNumberField.setHint(R.string.hint_last_digits_cc_number);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    break;
                default:
                    mediumNumberField.setHint(R.string.lbl_km_nr);
                    mediumNumberField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    mediumNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                    break;
            }

            mediumNumberField.requestFocus();
            validityField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both lists, puts the "-" placeholder with the empty-item label at index 0, then adds
     * each key and label in the order returned by MapUtils.sort. For example {"KM_EC": label}
     * gives keys ["-", "KM_EC"].
     */
    private void fillMediumSpinner(Map<String, String> cardTypes, List<String> valueArray, List<String> textArray) {
        Map<String, String> sortedTypes = MapUtils.sort(cardTypes, MapUtils.DEFAULT_ORDER);

        valueArray.clear();
        textArray.clear();

        valueArray.add("-");
        textArray.add(getString(R.string.spinner_initial_emptyitem));

        Set<String> keySet = sortedTypes.keySet();
        for (String key : keySet) {
            String value = sortedTypes.get(key);

            valueArray.add(key);
            textArray.add(value);
        }
    }

    /**
     * The "-" placeholder fails without showing any error. Keys are matched by prefix. DPA and
     * passport need 9–10 characters, credit card exactly 4, EC card 10–11, any other type 4–32,
     * and photo identification needs complete personal data instead.
     */
    private boolean validateForm(ChangeUserDataRequest data) {
        onFinished();

        boolean success = false;

        String key = mediumKeys.get(mediumSpinner.getSelectedItemPosition());
        if ("-".compareTo(key) == 0) {
            return false;
        }

        if (key.startsWith("KM_DPA") || key.startsWith("KM_REISEPASS")) {
            success =  checkNumberLength(mediumNumberField, 9, 10, R.string.lbl_info_DPA);
        } else if (key.startsWith("KM_KREDITKARTE")) {
            success = checkNumberLength(mediumNumberField, 4, 4, R.string.hint_last_digits_cc_number);
        } else if (key.startsWith("KM_EC")) {
            success = checkNumberLength(mediumNumberField, 10, 11, R.string.err_ec_karten_length);
        } else if (key.startsWith("KM_FOTOIDENTIFICATION")) {
            success = checkPhotoIdentification(data);
        } else {
            success = checkNumberLength(mediumNumberField, 4, 32, R.string.err_km_length);
        }

        return success;
    }

    /**
     * Length is counted after trimming, so " 123456789 " counts as 9 and passes a 9–10 range. A
     * hidden (GONE) field always passes, and showMediumError only shows its label when the field
     * is visible.
     */
    private boolean checkNumberLength(EditText editText, int min, int max, int errMsgRes) {
        boolean success = false;
        String enteredText = editText.getText().toString().trim();

        // Validate the entered number
        if (enteredText.length() >= min && enteredText.length() <= max) {
            success = true;
        }

        if (!success) {
            showMediumError(errMsgRes);
        }

        if ((success && editText.getVisibility() == View.VISIBLE) || editText.getVisibility() == View.GONE) {
            return true;
        }

        return false;
    }

    private void showMediumError(int errMsgRes) {
        if (mediumNumberField.getVisibility() == View.VISIBLE) {
            mediumError.setVisibility(View.VISIBLE);
            mediumError.setText(errMsgRes);
        }
    }

    /**
     * First name, last name, place of birth and birth date come from the copied setting, because
     * this form edits none of them.
     */
    private boolean checkPhotoIdentification(ChangeUserDataRequest data) {
        boolean success = !(StringUtils.isEmpty(data.getFirstName())
        || StringUtils.isEmpty(data.getLastName()) || StringUtils.isEmpty(data.getPlaceOfBirth())
        || data.getBirthDate() == null);

        if (!success) {
            showPhotoIdentificationError();
        }

        return success;
    }

    private void showPhotoIdentificationError() {
        photoIdentificationError.setText(R.string.err_fotoindetification_personal_data_incomplete);
        photoIdentificationError.setVisibility(View.VISIBLE);
    }

    /**
     * Reads as (success && visible) || gone. A hidden field always passes, and a visible one needs
     * validityDate strictly later than now.
     */
    private boolean isValidityValid() {
        boolean success = validityDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
        if (!success) {
            showValidityError();
        }

        return success && validityField.getVisibility() == View.VISIBLE || validityField.getVisibility() == View.GONE;
    }

    private void showValidityError() {
        if (validityField.getVisibility() == View.VISIBLE) {
            validityError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new picker opens only when no dialog has been created yet or the last one is no longer
     * showing.
     */
    private void showValidityDialog(final int validityType) {
        if (validityDialog == null || !validityDialog.isShowing()) {
            validityDialog = DialogFactory.DatePickerDialogs.showDatePickerDialog(getActivity(),
                    validityType, new DateCallback() {
                @Override
                public void onDateSelected(Calendar selectedDate) {
                    // For cards, moves the pick to the last day of its month, e.g. any day in a 30-day month
                    // becomes the 30th, so a card stays valid through its final month.
                    if (validityType == 1) {
                        selectedDate.set(Calendar.DAY_OF_MONTH, selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                        validityField.setText(DateFormatter.formatMonthYear(selectedDate));
                    } else {
                        validityField.setText(DateFormatter.formatDate(selectedDate));
                    }

                    validityDate = selectedDate;

                    // A past date is still stored and shown with an error; submitting is then
                    // blocked by isValidityValid.
                    if (validityDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                        showValidityError();
                    }
                }
            });
        }
    }

    // 1 for card media, 2 for all others
    private int getValidityType(String validityTypeKey) {
        return isCardType(validityTypeKey) ? 1 : 2;
    }

    /**
     * EC and credit card count as cards. They get month-and-year display and pick dates moved to
     * the month's end.
     */
    private boolean isCardType(String validityTypeKey) {
        return "KM_KREDITKARTE".equals(validityTypeKey) || "KM_EC".equals(validityTypeKey);
    }

    /**
     * The argument is read once and cached in the field. Without a "pin" argument the result stays
     * null.
     */
    private String getPin() {
        Bundle arguments = getArguments();
        if (arguments != null && StringUtils.isEmpty(pin)) {
            pin = arguments.getString("pin");
        }

        return pin;
    }

    /**
     * A stored type missing from the config's types is appended with its label from
     * CardTypeLabels, and spinnerReset records that. An empty stored type leaves both the lists
     * and spinnerReset unchanged.
     */
    private void addSelectedMedium() {
        if (!TextUtils.isEmpty(selectedSetting.getMediumType())) {
            spinnerReset = !mediumKeys.contains(selectedSetting.getMediumType());
            if (spinnerReset) {
                mediumKeys.add(selectedSetting.getMediumType());
                mediumLabels.add(CardTypeLabels.getLabel(selectedSetting.getMediumType()));
            }
        }
    }
}

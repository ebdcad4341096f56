/*
 * Shows a login screen for a mobile number and PIN, sends an unlock request, and on success stores
 * credentials and routes onward by the navigation target in its arguments. onViewCreated wires
 * both inputs to a shared key listener and text watcher, which keep the login button disabled
 * until the number has more than nine characters and the PIN at least four. Submitting, by button
 * or by Enter in the PIN field, formats the number and runs onFinished, which records the number
 * and starts the request with this fragment as callback. onResult then either reports the error
 * and clears the stored user id, or saves credentials, may offer fingerprint activation and calls
 * handleNavigationTarget.
 */
package de.norlalin.htd.android.lib.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalWaitFragment;
import de.norlalin.htd.android.lib.messages.PushTopicManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.model.NavigationModel;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintChecker;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.system.SystemEventListener;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.textwatcher.TextWatcherAdapter;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedButton;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ColorUtils;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.PhoneNumberFormatter;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.SpanParams;

public class LoginFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, NetworkCallback {

    private EditText mobileInput = null;
    private TextView pinInput = null;

    private CheckBox savePinCheckBox;
    private Button registerButton = null;
    private BrandedButton loginButton = null;
    private TextView forgottenPinView;
    /**
     * Number captured by onFinished and passed to the login analytics event; onResult clears it
     * after every response.
     */
    private String mobileNumber;
    /**
     * Parsed in onCreate from the arguments bundle that newInstance filled, so it is set before
     * onViewCreated and onResult read it.
     */
    private LoginArguments loginArguments;

    /**
     * Creates a login fragment carrying the given arguments.
     */
    public static LoginFragment newInstance(LoginArguments loginArguments) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setArguments(LoginArguments.toBundle(loginArguments));
        return loginFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginArguments = LoginArguments.fromBundle(getArguments());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_login, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both inputs share this fragment as key listener and one text watcher, so a change in
        // either field rechecks whether login may be enabled.
        mobileInput = (EditText) view.findViewById(R.id.inputMob);
        mobileInput.setOnKeyListener(this);
        mobileInput.addTextChangedListener(textWatcher);

        savePinCheckBox = (CheckBox) view.findViewById(R.id.htd_frag_loginregister_savepin);

        pinInput = (TextView) view.findViewById(R.id.inputPin);
        // Number keyboard with masked display for the PIN.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setTransformationMethod(new PasswordTransformationMethod());
        pinInput.setOnKeyListener(this);
        pinInput.addTextChangedListener(textWatcher);

        forgottenPinView = (TextView) view.findViewById(R.id.btn_pin_forgotten);
        forgottenPinView.setOnClickListener(this);

        // When alternative registration is on, the register button is hidden, the login label
        // never switches to go-on, and the alternative UI is shown.
        final boolean needShowAlterReg = AppConfig.getInstance(this.getContext()).isAlternativeRegistrationEnabled();

        registerButton = (Button) view.findViewById(R.id.btn_to_reg);
        registerButton.setVisibility((loginArguments.getNeedShowRegButton() && !needShowAlterReg) ? View.VISIBLE : View.GONE);
        registerButton.setOnClickListener(this);

        view.findViewById(R.id.icon_detect).setOnClickListener(this);

        loginButton = (BrandedButton) view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        // This removes the click listener set just above and greys the button; the text watcher
        // restores both once the input is long enough.
        setLoginEnabled(false);

        String navTo = loginArguments.getNavTo();
        // Example: navTo abo with alternative registration off gives the go-on label; home, an
        // empty target, or alternative registration on gives the login label.
        boolean mustShowAcceptTerms = !StringUtils.isEmpty(navTo) && !"home".equals(navTo) && !needShowAlterReg;
        loginButton.setText(mustShowAcceptTerms ? R.string.polish_command_goOn : R.string.btn_login);

        if (loginArguments.getMsg() != null) {
            TextView msg = (TextView) view.findViewById(R.id.login_expl_ext);
            msg.setText(loginArguments.getMsg());
            msg.setVisibility(View.VISIBLE);
        }

        // A phone number passed in the arguments prefills the field, which also runs the text
        // watcher.
        if (StringUtils.isNotEmpty(loginArguments.getTel())) {
            mobileInput.setText(loginArguments.getTel());
        }

        showAlternativeRegistration(view, needShowAlterReg);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.btn_login));
    }

    /**
     * Only Enter key-up is handled: in the number field it moves focus to the PIN, and in the PIN
     * field it submits only if the login button is currently clickable; every Enter key-up is
     * consumed, while other keys pass through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (v == mobileInput) {
                pinInput.requestFocus();
            } else if ((v == pinInput) && loginButton.isClickable()) {
                // Formatting runs before onFinished, so the formatted number is the one stored as
                // uid and logged.
                PhoneNumberFormatter.format(mobileInput);
                onFinished();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        Navigator navigationHost = getNavigationHost();
        if (navigationHost != null) {
            // The register and alternative-registration buttons lead to the same destination id
            // 880, forwarding this fragment's own arguments.
            if ((v.getId() == registerButton.getId()) || (v.getId() == R.id.btn_alter_registration)) {
                navigationHost.navigate(880, getArguments());
            } else if (v.getId() == loginButton.getId()) {
                PhoneNumberFormatter.format(mobileInput);
                onFinished();
            } else if (v.getId() == forgottenPinView.getId()) {
                // Forgotten PIN switches the host's back-stack mode using the PIN-forgotten title
                // resource.
                navigationHost.setBackStackMode(R.string.title_PIN_vergessen);
            } else if (v.getId() == R.id.icon_detect) {
                String mobileNumber = getMobileNumber();
                if (StringUtils.isNotEmpty(mobileNumber)) {
                    mobileInput.setText(mobileNumber);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a granted result for request code 2, the field is filled from getMobileNumber, this
        // time without the empty check.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mobileInput.setText(getMobileNumber());
        }
    }

    /**
     * Login is enabled when the number has more than 9 characters and the PIN at least 4: 10 and 4
     * characters enable it, while 9 and 4, or 10 and 3, do not.
     */
    private TextWatcherAdapter textWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            if (mobileInput.getText().length() > 9 && pinInput.getText().length() >= 4) {
                setLoginEnabled(true);
            } else {
                setLoginEnabled(false);
            }
        }
    };

    /**
     * Success is decided by AppState.getLastError being empty, not by data, which serves as the
     * error dialog title and as an analytics value.
     */
    @Override
    public void onResult(final String data) {
        final String navTo = loginArguments.getNavTo();
        final String fehlerText = AppState.getLastError();
        if (fehlerText.length() != 0) {
            // Logout bei Fehler
            DatabaseHelper.getInstance(getActivity()).setValue("uid", "");
            ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(data).setMessage(fehlerText).build();

            ErrorDialogs.showErrorDialog(model);

        } else {
            // The PIN is saved in preferences under STORED_PIN only when the checkbox is ticked;
            // credentials go to DeviceIdentifier either way.
            if (savePinCheckBox.isChecked()) {
                SharedPreferences.Editor editor = PrefsHelper.getPreferences().edit();
                editor.putString("STORED_PIN", pinInput.getText().toString());
                editor.apply();
            }
            DeviceIdentifier.storeCredentials(mobileInput.getText().toString(), pinInput.getText().toString());
            if (isDatabaseReady()) {
                DatabaseHelper.getInstance(getActivity()).refresh();
            }
            // Show fingerprint dialog (it stays away after "don't ask again", and so would the
            // navigation in its listener)
            if (FingerprintChecker.isAvailable(getActivity()) && !PrefsHelper.getFlag("fingerprint_confirmation")) {
                // Navigation waits until this dialog is dismissed, so on this branch the push
                // subscription and analytics below run before navigation.
                FingerprintDialogs.showActivateFingerprintDialog(getActivity(), pinInput.getText().toString(), new EmptyDialogListener() {
                    @Override
                    public void onDismiss() {
                        handleNavigationTarget(navTo);
                    }
                });
            } else {
                // Navigate to fixed target
                handleNavigationTarget(navTo);
            }
            PushTopicManager.getInstance().subscribeTopics();
            AnalyticsEvents.logLogin(data, fehlerText, mobileNumber);
        }
        // Reset on both paths, after analytics has read it on success.
        mobileNumber = "";
        AppLog.info("Login", "onDataAvailable()");
    }

    /**
     * Tells the system host that the fragment stopped, if one is attached.
     */
    @Override
    public void onStop() {
        super.onStop();
        final SystemEventListener systemHost = getSystemEventListener();
        if (null != systemHost) {
            systemHost.onFragmentStopped();
        }
    }

    @Override
    public String getScreenName() {
        return "Login";
    }

    /**
     * Captures the number, resets sync state to UNKNOWN and clears the payment manager's cache,
     * then stores the number as uid before the request, so a failed login in onResult can blank it
     * again.
     */
    private void onFinished() {
        this.mobileNumber = mobileInput.getText().toString();
        final String pin = pinInput.getText().toString();
        AppState.setSyncState(AppState.SyncState.UNKNOWN);
        LogPayManager.getInstance().clearCache();

        DatabaseHelper.getInstance(getActivity()).setValue("uid", this.mobileNumber);
        // Of the two inputs, only the PIN is set on the request builder; the response arrives in
        // onResult through this fragment as callback, with progress shown meanwhile.
        HttpRequestStarter.start(new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("generic.FreischaltenProzess")
                .setMethod("nutzerFreischalten")
                .setPin(pin)
                .showProgress(true)
                .setIdlingHost(getIdlingHost())
                .build());
    }

    /**
     * Goes back to the back stack entry named by the start point, or presses back if none is set.
     */
    private void goBackByTarget() {
        final String startPoint = loginArguments.getStartPoint();
        final FragmentActivity activity = getActivity();
        if (null != activity) {
            if (StringUtils.isEmpty(startPoint)) {
                final ActivityCallback systemHost = getSystemHost();
                if (systemHost != null) {
                    systemHost.onBackPressed();
                }
            } else {
                // Flag 0 pops the entries above the named one and keeps the named entry itself, so
                // that screen becomes visible again.
                activity.getSupportFragmentManager().popBackStack(startPoint, 0);
            }
        }
    }

    /**
     * Disabling greys the button to half alpha and drops both its click listener and its
     * clickability; onKey checks isClickable, so Enter in the PIN field follows the same state.
     */
    private void setLoginEnabled(boolean isEnabled) {
        loginButton.setAlpha(isEnabled ? 1.0f : 0.5f);
        loginButton.setOnClickListener(isEnabled ? this : null);
        loginButton.setClickable(isEnabled);
    }

    /**
     * Switches on the target from the arguments; an unknown or empty value leaves the login screen
     * in place. back and ccd press back first, abo pops the top back-stack entry, and home resets
     * app state before the host goes home.
     */
    private void handleNavigationTarget(String navTo) {
        final ActivityCallback mainActivity = getSystemHost();
        switch (navTo) {
            case "back":
                if (null != mainActivity) {
                    mainActivity.onBackPressed();
                }
                break;
            case "home":
                AppState.reset();
                final Navigator navHost = getNavigationHost();
                if (null != navHost) {
                    navHost.setBackStackMode(R.id.btn_Home);
                }
                break;
            case "abo":
                getActivity().getSupportFragmentManager().popBackStack();
                AboFragment aboFragment = new AboFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("check_abo_feature", true);
                aboFragment.setArguments(bundle);
                showFragment(aboFragment);
                break;
            case "ccd":
                // Open CCD after Login if needed
                if (null != mainActivity) {
                    mainActivity.onBackPressed();
                }
                CcDirectPaymentFragment ccdFragment = new CcDirectPaymentFragment();
                Bundle ccdBundle = new Bundle();
                // The PIN is read from the input at navigation time, which on the fingerprint path
                // is after the dialog closes.
                ccdBundle.putString("pin", pinInput.getText().toString());
                if (loginArguments != null) {
                    final NavigationModel navigationModel = loginArguments.getCcd();
                    if (navigationModel != null) {
                        ccdBundle.putString("currency", navigationModel.getCurrency());
                        ccdBundle.putString("price", navigationModel.getPrice());
                        ccdBundle.putString("ticket", navigationModel.getTicket());
                    }
                }
                ccdFragment.setArguments(ccdBundle);
                showFragment(ccdFragment);
                break;
            case "byname":
                goBackByTarget();
                break;
            case "waitscreen":
                // Unlike ccd, the wait screen gets only currency and price, and the login screen
                // is not popped first.
                Bundle waitBundle = new Bundle();
                if (loginArguments != null) {
                    final NavigationModel navigationModel = loginArguments.getCcd();
                    if (navigationModel != null) {
                        waitBundle.putString("currency", navigationModel.getCurrency());
                        waitBundle.putString("price", navigationModel.getPrice());
                    }
                }
                PayPalWaitFragment payPalWaitFragment = new PayPalWaitFragment();
                payPalWaitFragment.setArguments(waitBundle);
                showFragment(payPalWaitFragment);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when show is true. Without a context the button still gets its click listener, but
     * the brand color and the linked payment text are skipped; a tap on the link opens the web
     * view dialog.
     */
    private void showAlternativeRegistration(@NonNull View view, boolean show) {
        if (show) {
            view.findViewById(R.id.alter_registration_ui).setVisibility(View.VISIBLE);

            final BrandedTextView alterRegistrationButton = (BrandedTextView) view.findViewById(R.id.btn_alter_registration);
            final BrandedTextView alterPaymentText = (BrandedTextView) view.findViewById(R.id.btn_alter_payment_methods_and_text);
            alterRegistrationButton.setOnClickListener(this);

            final Context context = getContext();
            if (context != null) {
                final int tintColor = AppConfig2.getBrandColor(context);
                alterRegistrationButton.setBrandedTextColor(tintColor);

                // Add span to link text
                ColorUtils.setSpannedText(alterPaymentText, new SpanParams.Builder()
                        .setText(context.getString(R.string.lbl_zahlverfahren))
                        .setHint(context.getString(R.string.lbl_alter_payment_methods_and_text))
                        .setColor(tintColor)
                        .setSpan(new LinkSpan.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String link) {
                                MessageDialogs.showWebViewDialog(getContext());
                            }
                        })
                        .build());
            }
        }
    }
}

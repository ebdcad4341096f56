/*
 * Builds the settings screens as plain string menus, with the screen chosen by a screenType
 * argument: 0 is the main menu, 1 the security menu and any other value the other-settings menu.
 * The menu is rebuilt in onResume and after stored-PIN changes. Clicks are mapped back to actions
 * by comparing the clicked label with resource strings, so each label must be distinct. An action
 * opens another fragment, changes the navigator's back-stack mode, or sends a request whose reply
 * comes to onResult keyed by process name. The newPin field carries the confirmed PIN from the
 * change-PIN request to its reply.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.MainMenuFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.RegisterPayloadProvider;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.PinDialogCallback;
import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.PinDialogs;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthenticator;
import de.norlalin.htd.android.lib.messages.PushTopicManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintChecker;
import de.norlalin.htd.android.lib.update.DataUpdater;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.RegisterRequest;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;
import de.norlalin.sys4.lib.PinEncoder;

import java.util.ArrayList;

/**
 * Serves as the list's click listener and as the network callback for the change-PIN and
 * forgotten-PIN requests.
 */
public class SettingsFragment extends BaseFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, NetworkCallback {

    /**
     * Replaced by a new list on every buildMenuItems call; its order sets the order of the rows.
     */
    private ArrayList<String> menuItems = new ArrayList<>();
    private ListView listView;
    /**
     * Fixed at creation from the arguments and left at 0, the main menu, when no arguments are
     * given.
     */
    private int screenType;
    /**
     * Holds the confirmed new PIN between sending generic.ChangePinProzess and handling its reply;
     * reset to an empty string once the reply is processed.
     */
    private String newPin;

    /**
     * Used for the sub-screens, where 1 opens the security menu and 2 the other-settings menu.
     */
    public static SettingsFragment newInstance(int screen) {
        Bundle arguments = new Bundle();
        arguments.putInt("screenType", screen);

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            screenType = getArguments().getInt("screenType", 0);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.frag_setting_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        final TextView textVersion = (TextView) rootView.findViewById(R.id.text_version);
        // The version text is set only when the view is created, so it stays as it is while this
        // view is shown, even after data is deleted.
        textVersion.setText(getVersionInfo());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here keeps the rows current after returning from login, logout or PIN
        // screens, because registration and stored-PIN state decide which rows appear.
        onFinished();

        int titleId = R.string.item_other_settings;

        if (screenType == 0) { // Main Screen
            titleId = R.string.menu_Einstellungen;
        } else if (screenType == 1) { // Security
            titleId = R.string.item_safety;
        }

        setHeaderTitle(getString(titleId));
    }

    private void onFinished() {
        buildMenuItems();

        final String[] items = menuItems.toArray(new String[menuItems.size()]);
        final Context context = getContext();

        // Without a context the adapter is left as it was, although menuItems has already been
        // rebuilt.
        if (context != null) {
            final ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.menu_row_text_only, R.id.txt_title, items);
            listView.setAdapter(arrayAdapter);
        }
    }

    private void buildMenuItems() {
        menuItems = new ArrayList<>();

        final SharedPreferences preferences = PrefsHelper.getPreferences();
        // The login id is used only in the logout label; the empty default gives a label that ends
        // in a space.
        final String loginId = preferences.getString("REG_MOB", "");
        // Registration is judged by whether the database is ready, not by the stored login id.
        final boolean registered = isDatabaseReady();

        // Main Menu
        if (screenType == 0) {
            if (registered) {
                // Because the login id is appended here, onItemClick matches this row with
                // startsWith rather than equals.
                menuItems.add(getString(R.string.menu_Logout) + " " + loginId);
                menuItems.add(getString(R.string.lbl_personal_data));
                menuItems.add(getString(R.string.item_payment_methods));

                if (AppState.getFeatureConfig().isAboAvailable()) {
                    menuItems.add(getString(R.string.title_abo_management));
                }
            } else {
                menuItems.add(getString(R.string.menu_Login_Reg));
            }

            menuItems.add(getString(R.string.item_safety));

            if (AppConfig.getInstance(getContext()).isAppConfigVisible()) {
                menuItems.add(getString(R.string.title_app_cfg));
            }

            menuItems.add(getString(R.string.item_other_settings));
        }
        // Menu (Authentication and personal security)
        else if (screenType == 1) {
            if (registered) {
                menuItems.add(getString(R.string.menu_PinAendern));
                menuItems.add(getString(R.string.title_PIN_vergessen));
                menuItems.add(getString(R.string.spinner_control_medium_header));

                final String storedPin = preferences.getString("STORED_PIN", "");

                // The save and stop-saving rows exclude each other: a non-empty STORED_PIN
                // preference shows the stop row, otherwise the save row appears.
                if (StringUtils.isNotEmpty(storedPin)) {
                    menuItems.add(getText(R.string.menu_PinSpeichernBeenden).toString());
                } else {
                    menuItems.add(getText(R.string.menu_PinSpeichern).toString());
                }

                // The fingerprint row appears only when FingerprintChecker reports it as available
                // for this activity.
                if (FingerprintChecker.isAvailable(getActivity())) {
                    menuItems.add(getString(R.string.lbl_activate_fingerprint));
                }

            } else {
                // An unregistered user sees only the forgotten-PIN row on the security screen.
                menuItems.add(getString(R.string.title_PIN_vergessen));
            }
        }
        // Other Settings
        else {
            menuItems.add(getString(R.string.menu_Daten_aktualisieren));

            if (AppConfig.getInstance(getContext()).isDataDeletable()) {
                menuItems.add(getString(R.string.menu_DatenLoeschen));
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Settings";
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, int pos, long id) {
        // Rows are plain strings, so the action is found by comparing the label with resource
        // strings in the order below, where the first match wins; nothing happens without a
        // navigation host.
        final String menuItem = (String) adapterView.getItemAtPosition(pos);
        final Navigator navigator = getNavigationHost();

        if (navigator != null) {
            if (menuItem.startsWith(getText(R.string.menu_Logout).toString())) {
                // Logout user
                PrefsHelper.clearSession();
                navigator.setBackStackMode(R.id.btn_Home);
            }
            // User data
            else if (menuItem.equals(getString(R.string.lbl_personal_data))) {

                // Personal data opens only after authentication, and the token from the dialog is
                // handed to the edit screen.
                FingerprintAuthenticator.showAuthenticationDialog(getActivity(), new PinResultCallback() {
                    @Override
                    public void onResult(final String authenticationToken) {
                        // Change user data
                        showFragment(ChangeUserDataFragment.newInstance(authenticationToken));
                    }
                });
            }
            // Payment methods
            else if (menuItem.equals(getString(R.string.item_payment_methods))) {

                // Calling PaymentMethodsFragment
                showFragment(new PaymentMethodsFragment());

                // Analytics
                AnalyticsEvents.logViewItemList("payment_methods");
            }
            // User login / registration
            else if (menuItem.equals(getString(R.string.menu_Login_Reg))) {
                // Login / Registration
                navigator.setBackStackMode(R.id.btn_login);
            }
            // Security
            else if (menuItem.equals(getString(R.string.item_safety))) {
                // Calling SettingsFragment for the security screen
                showFragment(newInstance(1));
            }
            // App config
            else if (menuItem.equals(getString(R.string.title_app_cfg))) {
                navigator.setBackStackMode(R.string.title_app_cfg);
            }
            // Other settings
            else if (menuItem.equals(getString(R.string.item_other_settings))) {
                // Calling SettingsFragment for the other settings screen
                showFragment(newInstance(2));
            }
            // Change PIN
            else if (menuItem.equals(getString(R.string.menu_PinAendern))) {
                PinDialogs.showChangePinDialog(getActivity(), new PinDialogCallback() {
                    @Override
                    public void onPinChanged(String newPin, String confirmPin) {

                        final PinEncoder encoder = new PinEncoder(confirmPin);

                        // Save new PIN for later
                        SettingsFragment.this.newPin = confirmPin;

                        final RequestParams params = new RequestParams.RequestBuilder()
                                .setCallback(SettingsFragment.this)
                                .setProcess("generic.ChangePinProzess")
                                .setData("<changePin>" + encoder.encode() + "</changePin>")
                                .setPin(newPin)
                                .setIdlingHost(getIdlingHost())
                                .build();

                        // Start request
                        HttpRequestStarter.start(params);
                    }
                });
            }
            // Save PIN
            else if (menuItem.equals(getText(R.string.menu_PinSpeichern).toString())) {
                PinDialogs.showSavePinDialog(getActivity(), new PinResultCallback() {
                    @Override
                    public void onResult(String pin) {
                        // Menu anpassen
                        onFinished();
                    }
                });
            }
            // Remove saved PIN
            else if (menuItem.equals(getText(R.string.menu_PinSpeichernBeenden).toString())) {
                MessageDialogs.showPinSaveDialog(getActivity(), new EmptyDialogListener() {
                    @Override
                    public void onDismiss() {
                        // Sets the saved PIN to an empty string, and the menu is then rebuilt from
                        // preferences.
                        PrefsHelper.setSavedPin("");

                        // Menu anpassen
                        onFinished();
                    }
                });
            }
            // Forgot PIN
            else if (menuItem.equals(getString(R.string.title_PIN_vergessen))) {

                // Registered users send a register request whose reply, web.RegisterProzess, leads
                // to the forgotten-PIN screen on success; unregistered users go there directly.
                if (isDatabaseReady() == true) {

                    // The request type and the payload from RegisterPayloadProvider are serialized
                    // by toRequestData(false) into the request body.
                    final RegisterRequest reg = new RegisterRequest();
                    reg.type = 11;
                    reg.payload = RegisterPayloadProvider.getInstance().getPayload(getContext());

                    // Registration data
                    final RequestParams params = new RequestParams.RequestBuilder()
                            .setCallback(this)
                            .setProcess("web.RegisterProzess")
                            .setData(reg.toRequestData(false))
                            .setIdlingHost(getIdlingHost())
                            .build();

                    // Start request
                    HttpRequestStarter.start(params);
                } else {
                    // Login
                    navigator.setBackStackMode(R.string.title_PIN_vergessen);
                }
            }
            // Control medium
            else if (menuItem.equals(getString(R.string.spinner_control_medium_header))) {

                FingerprintAuthenticator.showAuthenticationDialog(getActivity(), new PinResultCallback() {
                    @Override
                    public void onResult(final String authenticationToken) {
                        // Change control medium
                        showFragment(ChangeUserKmFragment.newInstance(authenticationToken));
                    }
                });
            }
            // Update data
            else if (menuItem.equals(getString(R.string.menu_Daten_aktualisieren))) {
                // Changes the stored tariff version and starts a data download.
                updateTariff();
            } else if (menuItem.equals(getString(R.string.title_abo_management))) {
                navigator.setBackStackMode(660);
            }
            // Delete data
            else if (menuItem.equals(getString(R.string.menu_DatenLoeschen))) {
                MessageDialogs.showDeleteDataDialog(getActivity(), new EmptyDialogListener() {
                    @Override
                    public void onDismiss() {
                        // Deletion runs from the dialog listener's onDismiss, and the log entry is
                        // written after clearAllData returns.
                        clearAllData();

                        AppLog.info(getScreenName(), "Data has been deleted");
                    }
                });
            } else if (getString(R.string.lbl_activate_fingerprint).equals(menuItem)) {
                FingerprintDialogs.showActivateFingerprintDialog(getActivity());
            }
        }
    }

    @Override
    public void onResult(final String result) {
        final String lastError = AppState.getLastError();
        // Logs the process name together with OK or the error text before any dispatching.
        AppLog.info(getScreenName(), "onDataAvailable(" + result + ") = " + (TextUtils.isEmpty(lastError) ? "OK" : lastError));

        if (TextUtils.isEmpty(lastError)) {
            // Only the three process names below have handlers; any other successful result is
            // ignored.
            switch (result) {
                // Account balance
                case "generic.GetKontostandProzess":
                    MessageDialogs.showBalanceDialog(getActivity(), AppState.getBalanceInfo(), new EmptyDialogListener() {
                        @Override
                        public void onDismiss() {
                            AppLog.info(getScreenName(), "Kontostand wurde angezeigt");
                        }
                    });
                    break;
                // Replace PIN
                case "generic.ChangePinProzess": {

                    final SharedPreferences preferences = PrefsHelper.getPreferences();
                    final String storedPin = preferences.getString("STORED_PIN", "");
                    final SharedPreferences.Editor editor = preferences.edit();

                    // The plain stored PIN is replaced only if the user had chosen to save one,
                    // while the encoded form under SVERSION_CODE is written in every case.
                    if (storedPin.length() != 0) {
                        editor.putString("STORED_PIN", newPin);
                    }

                    final PinEncoder pinEncoder = new PinEncoder(newPin);
                    editor.putString("SVERSION_CODE", pinEncoder.encode());
                    editor.apply();
                    // Cleared once both preference writes have been applied to the editor.
                    newPin = "";

                    // PIN has been changed
                    MessageDialogs.showMessageDialog(getActivity(), getString(R.string.msg_PinGeaendert), null);

                    // Analytics
                    AnalyticsEvents.logViewItem("change_pin");
                }
                break;
                // Forgot PIN
                case "web.RegisterProzess": {
                    final FragmentActivity activity = getActivity();

                    if (activity != null) {
                        // The success check and navigation run through runOnUiThread; with no
                        // activity the reply is dropped.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reply without an error can still be unsuccessful, and that
                                // case shows the forgotten-PIN message instead of a server error.
                                if (AppState.isSuccess() == true) {
                                    // Navigate to login
                                    final Navigator navigator = getNavigationHost();

                                    if (navigator != null) {
                                        navigator.setBackStackMode(R.string.title_PIN_vergessen);
                                    }
                                } else {
                                    ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                                            .setContext(getActivity())
                                            .setTitle(result)
                                            .setMessage(getString(R.string.err_forgotten_pin_unavailable))
                                            .build());
                                }
                            }
                        });
                    }
                }
                break;
            }
        } else {
            // Any failed request, including one without a case above, shows the last error in a
            // dialog titled with the process name.
            ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(result)
                    .setMessage(lastError)
                    .build());
        }
    }

    /**
     * Deletes all remaining data
     */
    private void clearAllData() {
        final SharedPreferences preferences = PrefsHelper.getPreferences();
        // The tariff structure version is read before everything is cleared so it can be written
        // back afterwards.
        final String tariffVersion = preferences.getString("TARIF_STRUKTUR_VERSION", "");

        // Remove token
        PushTopicManager.getInstance().deleteFirebaseInstanceId();

        // Clear preferences
        final SharedPreferences.Editor editor = preferences.edit();
        // Clearing all preferences also removes the login id and the stored PIN that
        // buildMenuItems reads.
        editor.clear();
        editor.apply();

        final FragmentActivity activity = getActivity();

        // Without an activity only the push token and the preferences are cleared; the database
        // remains and the tariff version is not restored.
        if (activity != null) {
            // Clear versions
            VersionInfo.clear(activity);

            final Toast toast = Toast.makeText(activity, activity.getString(R.string.msg_DatenGeloescht), Toast.LENGTH_SHORT);
            toast.show();

            setHeaderTitle(getString(R.string.menu_Einstellungen));

            // Clear database
            DatabaseHelper.getInstance(activity).clearAll();

            // Restore the tariff version
            final SharedPreferences.Editor editor2 = preferences.edit();
            editor2.putString("TARIF_STRUKTUR_VERSION", tariffVersion);
            // commit writes synchronously, so the restored version is saved before the activity
            // may finish below.
            editor2.commit();

            // Depending on configuration, the user returns to the main menu or the activity is
            // closed.
            if (AppConfig.getInstance(getContext()).isHomeOnReset()) {
                showFragment(new MainMenuFragment());
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Changes the stored tariff version and starts a tariff data update
     */
    private void updateTariff() {

        final SharedPreferences preferences = PrefsHelper.getPreferences();
        final SharedPreferences.Editor editor = preferences.edit();

        // A missing version defaults to 0.0.0, whose major part of 0 leaves the version unchanged.
        final String version = preferences.getString("ACTIVE_TM_VERSION", "0.0.0");
        final String[] versionParts = StringUtils.splitVersion(version);

        final FragmentActivity activity = getActivity();

        if (activity != null) {
            try {
                final int mainNumber = Integer.parseInt(versionParts[0]);

                // For a non-zero major version the third part switches between 0 and 100, so 2.3.5
                // becomes 2.3.0 and 2.3.0 becomes 2.3.100.
                if (mainNumber != 0) {
                    final int subNumber = Integer.parseInt(versionParts[2]);
                    versionParts[2] = subNumber > 0 ? "0" : "100";
                }

                editor.putString("ACTIVE_TM_VERSION", versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
            } catch (final Exception ex) {
                AppLog.error(getScreenName(), ex.getClass().getName() + " in Einstellungen - Tarif aktualisieren");

                DatabaseHelper.getInstance(activity).setDataOfflineAvailable(getActiveKvp(), false);
            }

            // The download below starts after the edit is applied, whether or not the version
            // could be parsed.
            editor.apply();

            // Download new data
            new DataUpdater(activity, null).
                    startUpdate(getActiveKvp(), 0, true);
        }
    }

    private String getVersionInfo() {
        final StringBuilder builder = new StringBuilder();

        final VersionInfo versionInfo = VersionInfo.getInstance(getActivity());

        // The database line is added only when the database is ready, so the text has one or two
        // lines, the last in the form "label: app label name(code), data label tariff version".
        if (isDatabaseReady() == true) {
            builder.append(versionInfo.getDatabaseInfo(getContext()));
            builder.append("\n");
        }

        builder.append(getString(R.string.mi_VerInfo)).append(": ").
                append(getString(R.string.lbl_VerInfo_App)).append(" ").
                append(versionInfo.getVersionName()).append("(").append(versionInfo.getVersionCode()).append(")").append(", ").
                append(getString(R.string.lbl_data)).
                append(" ").
                append(AppConfig.getInstance(getActivity()).getTariffVersion());

        return builder.toString();
    }
}

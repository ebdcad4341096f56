/*
 * Shows the settings menu as a list whose entries depend on whether a mobile registration is
 * stored in preferences and on app configuration and feature flags. The menu is rebuilt on every
 * resume and after actions that change stored state, and a click is matched by comparing the row's
 * shown title with string resources before it navigates, opens a dialog or starts a network
 * request. PIN change and balance requests name this fragment as their callback, so onResult
 * either stores the new PIN, shows the balance, or shows an error dialog when the app's last-error
 * state is set. The pending new PIN lives in a field between sending the change request and
 * handling its result.
 */
package de.norlalin.htd.android.lib;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.callback.PinDialogCallback;
import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.PinDialogs;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel.ErrorDialogBuilder;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthenticator;
import de.norlalin.htd.android.lib.messages.PushTopicManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.network.data.RequestParams.RequestBuilder;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintChecker;
import de.norlalin.htd.android.lib.update.DataUpdater;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;
import de.norlalin.htd.ipsi.IpsiUtils;
import de.norlalin.sys4.lib.PinEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Settings for the app
 */
public class SettingsFragment extends BaseFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, NetworkCallback {
    /**
     * Also returned as the screen name and used as the log tag.
     */
    private static final String LOG_TAG = "Einstellungen";

    /**
     * Refreshed from preferences on each menu build; empty selects the logged-out menu, otherwise
     * it is appended to the logout title.
     */
    private String regMobile = "";
    /**
     * Holds the plain new PIN from the change dialog until a successful change result stores it
     * and resets the field to empty.
     */
    private String sNewPin = "";
    /**
     * Each row map carries "icon" and "title"; buildMenuItems replaces this list with a new one
     * rather than filling it.
     */
    private ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter menuUserData = null;
    private ListView menuListView = null;

    public SettingsFragment() {
    }

    @Override
    protected String getScreenName() {
        return LOG_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.frag_list, container, false);
        // Only captured here; the adapter and click listener are set in onFinished, which runs
        // from onResume, so the list gets its rows on resume.
        menuListView = (ListView) root.findViewById(R.id.main_listview);
        return root;
    }

    /**
     * A fresh adapter is created every time because buildMenuItems swaps in a new list, which an
     * older adapter would not see; only "title" is bound, to R.id.txt_title.
     */
    private void onFinished() {
        int[] to = {R.id.txt_title};
        String[] from = {"title"};

        buildMenuItems();

        menuUserData = new SimpleAdapter(getActivity(), menuList, R.layout.menu_row_text_only, from, to);
        menuListView.setAdapter(menuUserData);
        menuListView.setOnItemClickListener(this);
        setHeaderTitle(getString(R.string.menu_Einstellungen));
    }

    /**
     * Handle selection on one menu item
     *
     * @see AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's title selects the action by exact text match, except logout, which is
        // matched by prefix because its title carries the mobile registration; nothing happens
        // when there is no navigation host.
        String key = (String) menuList.get(position).get("title");
        Navigator nav = getNavigationHost();
        if (nav != null) {
            if (key.compareTo(getText(R.string.menu_DatenLoeschen).toString()) == 0) {
                // Deletion runs only when the confirmation dialog reports dismiss; the menu is
                // then rebuilt from the now cleared preferences.
                MessageDialogs.showDeleteDataDialog(getActivity(),
                        new EmptyDialogListener() {

                    @Override
                    public void onDismiss() {
                        deleteAllData();
                        onFinished();
                        AppLog.info(LOG_TAG, "Data has been deleted");
                    }
                });
            } else if (key.compareTo(getText(R.string.title_assign_token).toString()) == 0) {
                nav.setBackStackMode(R.string.title_assign_token);
            } else if (key.compareTo(getText(R.string.menu_Login_Reg).toString()) == 0) {
                nav.setBackStackMode(R.id.btn_login);

            } else if (key.startsWith(getText(R.string.menu_Logout).toString())) {
                // The session is cleared before navigating home, so the next screens see the
                // logged-out state.
                PrefsHelper.clearSession();
                nav.setBackStackMode(R.id.btn_Home);

            } else if (key.compareTo(getText(R.string.menu_PinAendern).toString()) == 0) {

                PinDialogs.showChangePinDialog(getActivity(),
                        new PinDialogCallback() {

                    @Override
                    public void onPinChanged(String oldPin, String newPin) {
                        // The new PIN goes encoded into the request body while the old PIN
                        // authenticates the request; the plain new PIN is kept in sNewPin for
                        // onResult.
                        PinEncoder pin = new PinEncoder(newPin);
                        sNewPin = newPin;

                        RequestParams params = new RequestBuilder()
                            .setCallback(SettingsFragment.this)
                            .setProcess("generic.ChangePinProzess")
                            .setData("<changePin>" + pin.encode() + "</changePin>")
                            .setPin(oldPin)
                            .setIdlingHost(getIdlingHost())
                            .build();

                        HttpRequestStarter.start(params);
                    }
                });

            } else if (key.compareTo(getText(R.string.menu_PinSpeichern).toString()) == 0) {

                PinDialogs.showSavePinDialog(getActivity(),
                        new PinResultCallback() {

                    @Override
                    public void onResult(String result) {
                        SettingsFragment.this.onFinished();
                    }
                });
            } else if (key.compareTo(getText(R.string.menu_PinSpeichernBeenden).toString()) == 0) {

                MessageDialogs.showPinSaveDialog(getActivity(),
                        new EmptyDialogListener() {

                    @Override
                    public void onDismiss() {
                        // Stopping PIN storage sets the saved PIN to empty, and the rebuilt menu
                        // then offers "save PIN" again.
                        PrefsHelper.setSavedPin("");
                        onFinished();
                    }
                });
            } else if (key.compareTo(getText(R.string.menu_Kontostand).toString()) == 0) {
                // A stored PIN is used directly; without one the fingerprint dialog supplies the
                // PIN through its callback before the balance request is sent.
                String pin = PrefsHelper.getPreferences().getString("STORED_PIN", "");
                if (StringUtils.isNotBlank(pin)) {
                    fetchBalance(pin);
                } else {
                    FingerprintAuthenticator.showAuthenticationDialog(getActivity(), new PinResultCallback() {
                        @Override
                        public void onResult(String pin) {
                            fetchBalance(pin);
                        }
                    });
                }
            } else if (key.compareTo(getText(R.string.title_PIN_vergessen).toString()) == 0) {
                nav.setBackStackMode(R.string.title_PIN_vergessen);
            } else if (key.compareTo(getText(R.string.title_app_cfg).toString()) == 0) {
                nav.setBackStackMode(R.string.title_app_cfg);
            } else if (key.compareTo(getText(R.string.title_abo_management).toString()) == 0) {
                nav.setBackStackMode(660);
            } else if (key.compareTo(getText(R.string.title_Daten_aendern).toString()) == 0) {

                // The PIN from authentication is handed to the data change screen; the navigation
                // host is read again inside the callback and checked for null, since the callback
                // runs later than the click.
                FingerprintAuthenticator.showAuthenticationDialog(getActivity(), new PinResultCallback() {
                    @Override
                    public void onResult(String pin) {
                        Navigator nav = getNavigationHost();
                        if (null != nav) {
                            nav.showFragment(ChangePersonalDataFragment.newInstance(pin));
                        }
                    }
                });

            } else if (key.compareTo(getText(R.string.menu_Daten_aktualisieren).toString()) == 0) {
                SharedPreferences prefs = PrefsHelper.getPreferences();
                SharedPreferences.Editor editor = prefs.edit();

                // The stored version is rewritten so the update sees a changed version: when the
                // first part is nonzero the third part flips, e.g. "2.3.5" becomes "2.3.0" and
                // "2.3.0" becomes "2.3.100", while "0.1.2" stays as it is.
                String[] splitString = StringUtils.splitVersion(prefs.getString("ACTIVE_TM_VERSION", "0.0.0"));

                try {
                    if (Integer.parseInt(splitString[0]) != 0) {
                        splitString[2] = Integer.parseInt(splitString[2]) > 0 ? "0" : "100";
                    }
                    editor.putString("ACTIVE_TM_VERSION", splitString[0] + "." + splitString[1] + "." + splitString[2]);
                } catch (Exception e) {
                    // On any exception the version is not written, the active entry's data is
                    // marked not available offline, and the apply below and the update still run.
                    AppLog.error(LOG_TAG, e.getClass().getName() + " in Einstellungen - Tarif aktualisieren");

                    DatabaseHelper.getInstance(getActivity()).setDataOfflineAvailable(getActiveKvp(), false);
                }
                // commit changes
                editor.apply();

                // Starts the update for the active entry whether or not the version rewrite
                // succeeded.
                new DataUpdater(getActivity(), null).startUpdate(getActiveKvp(), 0, true);
            } else if (key.compareTo(getText(R.string.lbl_VerInfo).toString()) == 0) {
                showVersionInfo();
            } else if (key.compareTo(getText(R.string.lbl_activate_fingerprint).toString()) == 0) {
                FingerprintDialogs.showActivateFingerprintDialog(getActivity());
            } else {
                // Titles that match no known action show a message dialog naming the selected
                // title.
                MessageDialogs.showMessageDialog(getActivity(), getString(R.string.settings_dialog_function_selection, key));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here makes the menu reflect preference changes made on other screens, such as
        // a login or logout.
        onFinished();
    }

    /**
     * Clears preferences, version info and the database while keeping only the tariff structure
     * version: it is read before the preferences are cleared and written back after the database
     * is cleared, so reordering these steps would lose it. The push instance id is deleted first;
     * afterwards the main menu is shown or the activity is finished, depending on app
     * configuration.
     */
    private void deleteAllData() {
        SharedPreferences prefs = PrefsHelper.getPreferences();

        // delete firebase
        PushTopicManager.getInstance().deleteFirebaseInstanceId();

        // save tarifstruktur - version
        String strOldVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");

        // delete preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        VersionInfo.clear(getActivity());

        Toast.makeText(getActivity(), getActivity().getString(R.string.msg_DatenGeloescht), Toast.LENGTH_SHORT).show();

        setHeaderTitle(getString(R.string.menu_Einstellungen));

        // delete internal database content
        DatabaseHelper.getInstance(getActivity()).clearAll();

        // restore version
        editor = prefs.edit();
        editor.putString("TARIF_STRUKTUR_VERSION", strOldVersion);
        // commit writes synchronously, so the restored version is in place before the screen
        // changes below.
        editor.commit();

        if (AppConfig.getInstance(getContext()).isHomeOnReset()) {
            // Show home menu
            showFragment(new MainMenuFragment());
        } else {
            // Stop app
            getActivity().finish();
        }
    }

    /**
     * Assemble menu items
     */
    private void buildMenuItems() {
        // Builds menuList from parallel icon and title arrays, picking pairs by index, with some
        // pairs added only when a flag holds. Logged out: login, optional token assignment,
        // optional app config, forgot PIN, update data, optional delete, version info. Logged in:
        // logout, optional token assignment, balance, app config only when IPS is not enabled,
        // change PIN, save PIN or stop saving it, forgot PIN, fingerprint when available, change
        // data, subscriptions when the feature is on, update data, optional delete, version info.
        int[] iconName = null;
        int[] menuKey = null;

        SharedPreferences prefs = PrefsHelper.getPreferences();

        regMobile = prefs.getString("REG_MOB", "");

        boolean bIpsEnabled = IpsiUtils.isIpsEnabled(getActivity());

        Vector<int[]> tMenu = new Vector<>();
        String sPin = "";

        // An empty mobile registration means no user is logged in, so the login menu is built.
        if (regMobile.length() == 0) {

            iconName = new int[]{R.drawable.ic_login, R.drawable.ic_menu_preferences, R.drawable.ic_konto, R.drawable.ic_pin_vergessen, R.drawable.refresh, R.drawable.ic_datenloeschen, R.drawable.ic_info};
            menuKey = new int[]{R.string.menu_Login_Reg, R.string.title_assign_token, R.string.title_app_cfg, R.string.title_PIN_vergessen, R.string.menu_Daten_aktualisieren, R.string.menu_DatenLoeschen, R.string.lbl_VerInfo};

            tMenu.add(new int[]{iconName[0], menuKey[0]});

            // add Token assignation if available
            if (AppConfig.getInstance(getContext()).isTokenAssignable()) tMenu.add(new int[]{iconName[1], menuKey[1]});

            // add App config if available
            if (AppConfig.getInstance(getContext()).isAppConfigVisible()) tMenu.add(new int[]{iconName[2], menuKey[2]});

            tMenu.add(new int[]{iconName[3], menuKey[3]});
            tMenu.add(new int[]{iconName[4], menuKey[4]});

            // add delete if config value is true
            if (AppConfig.getInstance(getContext()).isDataDeletable()) tMenu.add(new int[]{iconName[5], menuKey[5]});

            tMenu.add(new int[]{iconName[6], menuKey[6]});

        } else {
            iconName = new int[]{R.drawable.ic_logout, R.drawable.ic_menu_preferences, R.drawable.ic_kontostand_2,
                    R.drawable.ic_pinaendern, R.drawable.ic_pinsichern, R.drawable.ic_pin_vergessen,
                    R.drawable.ic_pin_vergessen, R.drawable.ic_menu_edit, R.drawable.ic_menu_edit, R.drawable.refresh, R.drawable.ic_datenloeschen, R.drawable.ic_info};

            menuKey = new int[]{R.string.menu_Logout, R.string.title_assign_token, R.string.menu_Kontostand,
                    R.string.menu_PinAendern, R.string.menu_PinSpeichern, R.string.title_PIN_vergessen,
                    R.string.lbl_activate_fingerprint, R.string.title_Daten_aendern, R.string.title_abo_management,
                    R.string.menu_Daten_aktualisieren, R.string.menu_DatenLoeschen, R.string.lbl_VerInfo};

            tMenu.add(new int[]{iconName[0], menuKey[0]});

            // add Token assignation if available
            if (AppConfig.getInstance(getContext()).isTokenAssignable()) tMenu.add(new int[]{iconName[1], menuKey[1]});
            tMenu.add(new int[]{iconName[2], menuKey[2]});

            // add App config if available
            if (AppConfig.getInstance(getContext()).isAppConfigVisible() && (false == bIpsEnabled))
                tMenu.add(new int[]{R.drawable.ic_konto, R.string.title_app_cfg});

            tMenu.add(new int[]{iconName[3], menuKey[3]});
            sPin = prefs.getString("STORED_PIN", "");

            // A stored PIN offers "stop saving PIN" with its own icon; otherwise "save PIN" is
            // offered.
            if (StringUtils.isNotBlank(sPin)) {
                tMenu.add(new int[]{R.drawable.ic_pinloeschen, R.string.menu_PinSpeichernBeenden});
            } else {
                tMenu.add(new int[]{iconName[4], menuKey[4]});
            }
            tMenu.add(new int[]{iconName[5], menuKey[5]});

            if (FingerprintChecker.isAvailable(getActivity())) {
                tMenu.add(new int[]{iconName[6], menuKey[6]});
            }

            tMenu.add(new int[]{iconName[7], menuKey[7]});

            if (AppState.getFeatureConfig().isAboAvailable()) {
                tMenu.add(new int[]{iconName[8], menuKey[8]});
            }
            tMenu.add(new int[]{iconName[9], menuKey[9]});

            // Löschen-Button optional
            if (AppConfig.getInstance(getContext()).isDataDeletable()) {
                tMenu.add(new int[]{R.drawable.ic_datenloeschen, R.string.menu_DatenLoeschen});
            }

            tMenu.add(new int[]{R.drawable.ic_info, R.string.lbl_VerInfo});
        }

        menuList = new ArrayList<HashMap<String, Object>>();
        for (int f = 0; f < tMenu.size(); f++) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("icon", tMenu.get(f)[0]);

            // The logout title is the resource text plus " " plus the registration, with double
            // spaces replaced and ends trimmed; e.g. "Logout " and "abc" give "Logout  abc", then
            // "Logout abc".
            if (tMenu.get(f)[1] == R.string.menu_Logout) {
                String temp = getText(tMenu.get(f)[1]).toString() + " " + regMobile;
                String temp2 = temp.replace("  ", " ");
                String helper = temp2.trim();
                item.put("title", helper);
            } else {
                item.put("title", getText(tMenu.get(f)[1]).toString());
            }
            menuList.add(item);
        }
    }

    /**
     * Handles the result of a finished network request
     */
    @Override
    public void onResult(String title) {
        // Success is judged by the global last error, not by the argument, which carries the
        // finished process name.
        String err = AppState.getLastError();
        AppLog.info(LOG_TAG, "onDataAvailable(" + title + ") = " + (TextUtils.isEmpty(err) ? "OK" : err));

        if (TextUtils.isEmpty(err)) {
            if (title.compareTo("generic.ChangePinProzess") == 0) {
                SharedPreferences prefs = PrefsHelper.getPreferences();
                String tmp = prefs.getString("STORED_PIN", "");

                SharedPreferences.Editor editor = prefs.edit();

                // Pin-Speicherung aktiv
                if (tmp.length() != 0) {
                    editor.putString("STORED_PIN", sNewPin);
                }

                editor.putString("SVERSION_CODE", new PinEncoder(sNewPin).encode());
                editor.commit();

                sNewPin = "";

                MessageDialogs.showMessageDialog(getActivity(), getString(R.string.msg_PinGeaendert));
                AnalyticsEvents.logViewItem("change_pin");
            } else if (title.compareTo("generic.GetKontostandProzess") == 0) {

                // The balance comes from app state filled by the request; dismissing the dialog
                // rebuilds the menu.
                MessageDialogs.showBalanceDialog(getActivity(), AppState.getBalanceInfo(), new EmptyDialogListener() {
                    @Override
                    public void onDismiss() {
                        AppLog.info(LOG_TAG, "Kontostand wurde angezeigt");
                        onFinished();
                    }
                });
            }
        } else {
            // The error dialog uses the finished process name as its title and the last error as
            // its message.
            ErrorDialogModel build = new ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(title)
                    .setMessage(err)
                    .build();

            ErrorDialogs.showErrorDialog(build);
        }
    }

    /**
     * Sends the balance request with this fragment as callback; its result reaches onResult as
     * "generic.GetKontostandProzess".
     */
    private void fetchBalance(String pin) {
        RequestParams params = new RequestBuilder()
            .setCallback(SettingsFragment.this)
            .setProcess("generic.GetKontostandProzess")
            .setMethod("getKontostand")
            .setPin(pin)
            .setIdlingHost(getIdlingHost()).build();
        HttpRequestStarter.start(params);
    }
}

/*
 * Base class for the app's screen fragments: it logs each lifecycle step under the subclass's
 * getScreenName(), and on every resume it records that screen with AnalyticsHub. It reaches the
 * hosting activity by casting getActivity() to HeaderActions, Navigator, ActivityCallback,
 * SystemStateListener, SystemEventListener and IdlingHost, so the host must implement whichever of
 * these a subclass uses. It also keeps the shared options menu and the dialogs that onPause
 * dismisses. Further helpers cover terms-acceptance bit flags stored through DatabaseHelper,
 * mobile-number detection cached in shared preferences, and spinners backed by index-aligned value
 * and label arrays.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.adapter.PermissionUtils;
import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.system.SystemEventListener;
import de.norlalin.htd.android.lib.system.SystemStateListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderActions;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.PhoneNumberFormatter;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffEntry;
import de.norlalin.htd.android.lib.util.VersionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class BaseFragment extends Fragment implements DialogInterface.OnClickListener, ProgressCallback {

    protected boolean flagEnabled = false;
    /**
     * List rows as key/value maps; ensureEntriesPlaceholder gives it a single "no entries" row
     * when it is still null.
     */
    protected ArrayList<HashMap<String, Object>> entries = null;
    /**
     * Subclasses assign this and secondaryDialog; onPause dismisses both but keeps the references.
     */
    protected AlertDialog infoDialog = null;
    protected AlertDialog secondaryDialog = null;
    /**
     * Captured once when the instance is created, so a later change of the default locale does not
     * reach this fragment.
     */
    protected Locale locale = Locale.getDefault();
    protected int[] indexes = null;
    /**
     * Holds at most the most recently shown progress dialog; onProgress replaces it and
     * hideProgress dismisses it without clearing the field.
     */
    private Dialog progressDialog;

    /**
     * Static, so it is shared by every fragment in the process. After the first detection attempt,
     * getMobileNumber queries the telephony service again only while the stored number is empty.
     */
    private static boolean phoneNumberRequested = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug(getScreenName(), "onActivityCreated()");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug(getScreenName(), "onStart()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(getScreenName(), "onCreateView()");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.debug(getScreenName(), "onAttach()");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(getScreenName(), "onResume");
        // Runs on every resume, so returning to a screen records it with analytics again.
        onFinished();
    }

    /**
     * Acts only when entries is null; a non-null list, even an empty one, is left unchanged.
     * Otherwise it creates a one-row list with icon 0 and the "no entries" text.
     */
    protected void ensureEntriesPlaceholder() {
        if (entries == null) {
            entries = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> hashmap = new HashMap<String, Object>();
            hashmap.put("icon", Integer.valueOf(0));
            hashmap.put("title", getString(R.string.msg_NoEntries));
            entries.add(hashmap);
        }
    }

    /**
     * Set the header title.
     */
    protected void setHeaderTitle(final String headerTitle) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // The cast throws ClassCastException unless the host activity implements
            // HeaderActions.
            HeaderActions host = ((HeaderActions) activity);
            host.setTitle(headerTitle);
            host.showLogo();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Routes the intent through the host activity; while the fragment is detached the intent
        // is dropped without error.
        Activity activity = getActivity();

        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    protected View findViewByIdSafe(int id) {
        // Searches the whole activity's view hierarchy, not just this fragment's view, and needs
        // the fragment to be attached.
        return getActivity().findViewById(id);
    }

    /**
     * Default no-op for dialogs that use this fragment as their click listener; subclasses
     * override it to react to buttons.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onProgress(String message) {
        // Dismisses any dialog already showing first, so at most one progress dialog stays on
        // screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Context context = getContext();
        if (context != null) {
            // With no context the old dialog is still dismissed but no new one appears, and the
            // field keeps the old reference.
            progressDialog = DialogFactory.ProgressDialogs.showWorkingDialog(context);
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Delegates to the host's Navigator; does nothing while detached.
     */
    public void showFragment(final Fragment fragment) {
        final Navigator host = getNavigationHost();

        if (host != null) {
            host.showFragment(fragment);
        }
    }

    public void showFragment(final Fragment fragment, boolean clearBeforeShow) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            if (clearBeforeShow) {
                // Pops the top back-stack entry before showing the new fragment; the support
                // FragmentManager performs the pop asynchronously.
                activity.getSupportFragmentManager().popBackStack();
            }

            getNavigationHost().showFragment(fragment);
        }
    }

    /**
     * Records pageId as the shown screen. Does nothing when detached.
     */
    protected void setTitle(final String pageId) {
        // Despite the name, this only reports pageId to analytics as the shown screen and changes
        // no visible title.
        if (getActivity() != null) {
            AnalyticsHub.getInstance().trackScreen(getActivity(), pageId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(getTag(), "onPause");

        // Dialogs are dismissed on pause so they are not left showing while the fragment is
        // paused.
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        if (secondaryDialog != null) {
            secondaryDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug(getScreenName(), "onStop()");
    }

    /**
     * Lifecycle methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(getTag(), "onCreate");

        // Without this call onCreateOptionsMenu would not run, and the shared main menu would not
        // appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.debug(getScreenName(), "onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug(getScreenName(), "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.debug(getScreenName(), "onDetach()");
    }

    /**
     * Menu methods
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.debug(getTag(), "onCreateOptionsMenu");
        // Every subclass gets main_menu unless it overrides this method.
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.debug(getTag(), "onOptionsItemSelected");

        boolean ret = true;

        // The quit item finishes the host activity and the version item shows the info dialog. Any
        // other id leaves ret false, so the superclass decides.
        if (item.getItemId() == R.id.menu_item_AppBeenden) {
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_item_VerInfo) {
            showVersionInfo();
        } else {
            ret = false;
        }

        // true reports the item as handled; otherwise the superclass result is returned.
        return ret ? ret : super.onOptionsItemSelected(item);
    }

    /**
     * Builds the text of the version dialog one line at a time. The database line appears only
     * when isDatabaseReady() is true. After it come the app line (name, then the code in
     * parentheses, e.g. name 1.2 and code 12 give "1.2(12)"), the structure version and the tariff
     * version. Nothing is shown while detached.
     */
    protected void showVersionInfo() {
        StringBuilder sb = new StringBuilder();
        FragmentActivity activity = getActivity();

        if (activity != null) {

            VersionInfo versionInfo = VersionInfo.getInstance(activity);
            if (isDatabaseReady()) {
                sb.append(versionInfo.getDatabaseInfo(getContext()));
                sb.append("\n");
            }

            String s1 = "(" + versionInfo.getVersionCode() + ")";
            sb.append(getString(R.string.lbl_VerInfo_App)).append(": ").append(versionInfo.getVersionName()).append(s1).append("\n");
            sb.append(getString(R.string.lbl_VerInfo_Struk)).append(": ").append(versionInfo.getStructureVersion()).append("\n");
            sb.append(getString(R.string.lbl_VerInfo_TM)).append(": ").append(AppConfig.getInstance(activity).getTariffVersion());

            DialogFactory.MessageDialogs.showVerInfoDialog(activity, sb.toString());
        }
    }

    public int[] getIndexes() {
        return indexes;
    }

    public void handleBackPressed() {
        AppLog.debug(getScreenName(), "onBackPressed");
    }

    /**
     * Returns 0 when ACTIVE_KVP has never been stored.
     */
    protected final int getActiveKvp() {
        return PrefsHelper.getPreferences().getInt("ACTIVE_KVP", 0);
    }

    /**
     * Tries the sources in order. A positive NetworkInfo status returns its unified MSISDN at
     * once. Otherwise the number comes from preferences, refreshed from the telephony service when
     * READ_PHONE_STATE is granted. Without the permission, an explanation dialog asks for it with
     * request code 2 once the dialog is dismissed.
     */
    protected String getMobileNumber() {
        NetworkInfo networkInfo = new NetworkInfo(getResources());

        if (networkInfo.getStatus()) {
            return networkInfo.getUnifiedMsisdn();
        }

        SharedPreferences prefs = PrefsHelper.getPreferences();
        String phoneNumber = prefs.getString("DETECTED_MOBILE_NUMBER", "");

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return phoneNumber;
        }

        boolean hasTelephonyPermission = PermissionUtils.hasPermission(activity, Manifest.permission.READ_PHONE_STATE);

        if (hasTelephonyPermission) {
            // Queries the device only on the first attempt in this process or while no number is
            // stored.
            if (!phoneNumberRequested || TextUtils.isEmpty(phoneNumber)) {
                TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                String value = null;
                if (tMgr != null) {
                    value = tMgr.getLine1Number();
                }

                // A missing line number is stored as "", which also marks the next call for
                // another attempt.
                if (StringUtils.isEmpty(value)) {
                    phoneNumber = "";
                } else {
                    phoneNumber = PhoneNumberFormatter.format(value);
                }

                // Store the detected phone number in preferences
                // If we failed to detect then we'd store ""
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DETECTED_MOBILE_NUMBER", phoneNumber);
                // apply() writes to disk in the background, but the in-memory preferences change
                // immediately, so the final read below already sees the new value.
                editor.apply();

                // Mark that the phone number has been requested
                phoneNumberRequested = true;

                if (StringUtils.isEmpty(phoneNumber)) {
                    Toast.makeText(activity, R.string.err_failed_to_detect_mobile, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            DialogFactory.MessageDialogs.showCancelMessageDialog(activity, getString(R.string.msg_detect_phone_explanation), new EmptyDialogListener() {
                @Override
                public void onDismiss() {
                    // The permission request is asynchronous, so this call still returns whatever
                    // number was stored before.
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
                }
            });
        }

        // Return the latest, updated value (hopefully)
        return prefs.getString("DETECTED_MOBILE_NUMBER", "");
    }

    /**
     * Treats the stored "agbs" value as a bit mask of accepted terms types. The result is true
     * when it shares a bit with the selected ticket's type, e.g. stored "5" and type 4 give 5 & 4
     * = 4, so true. Empty or missing values count as 0.
     */
    protected boolean hasTermsFlag() {
        String flags = DatabaseHelper.getInstance(getActivity()).getValue("agbs");

        // The stored value must be numeric when it is not empty, or parseInt throws
        // NumberFormatException.
        int flagsBD = Integer.parseInt(TextUtils.isEmpty(flags) ? "0" : flags);
        AppLog.info(getScreenName(), "flags: " + flagsBD);
        AppLog.info(getScreenName(), "ticket agb typ: " + FragmentNavigator.getSelection().getAgbType());

        return (flagsBD & FragmentNavigator.getSelection().getAgbType()) > 0;
    }

    public void setTermsFlag() {
        String flags = DatabaseHelper.getInstance(getActivity()).getValue("agbs");

        int flagsBD = Integer.parseInt(TextUtils.isEmpty(flags) ? "0" : flags);
        AppLog.info(getScreenName(), "flags: " + flagsBD);
        AppLog.info(getScreenName(), "ticket agb typ: " + FragmentNavigator.getSelection().getAgbType());

        // ORs in the current ticket's bit, keeping earlier acceptances, e.g. 5 | 2 = 7.
        flagsBD = flagsBD | FragmentNavigator.getSelection().getAgbType();
        DatabaseHelper.getInstance(getActivity()).setValue("agbs", String.valueOf(flagsBD));
    }

    public boolean isDatabaseReady() {
        return DatabaseHelper.getInstance(getActivity()).isLoggedIn();
    }

    protected String getCurrentTicketName() {
        // Uses the ticket id at index 0 of the current selection and returns "" when the tariff
        // config has no entry for it.
        long ticketId = FragmentNavigator.getSelection().getTicketId(0);
        TariffEntry tariff = AppConfig.getInstance(getActivity()).getEntry(0, PrefsHelper.toInt(ticketId));
        return tariff == null ? "" : tariff.getName();
    }

    protected String getAgbUrl() {

        int kvp = 0;
        // A missing or non-numeric "pkvp" value makes parseInt throw NumberFormatException, which
        // becomes 0, and 0 then falls back to ACTIVE_KVP.
        try {
            kvp = Integer.parseInt(DatabaseHelper.getInstance(getActivity()).getValue("pkvp"));
        } catch (NumberFormatException e) {
            kvp = 0;
        }
        if (kvp == 0) {
            kvp = getActiveKvp();
        }
        String agbUrl = DatabaseHelper.getInstance(getActivity()).getKvp(kvp).getRegistrationUrl();
        // Removes "register.flow" from the registration URL and appends "agb.html", so a URL
        // ending in ".../register.flow" becomes ".../agb.html".
        agbUrl = agbUrl.replace("register.flow", "") + "agb.html";
        return agbUrl;
    }

    protected void hideKeyboard() {
        // Uses the focused view's window token and does nothing when no view has focus.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns "" when no PIN has been stored.
     */
    protected String getStoredPin() {
        return PrefsHelper.getPreferences().getString("STORED_PIN", "");
    }

    /**
     * spinnerEntriesArray supplies the labels and spinnerValuesArray the matching values at the
     * same indexes; selectedItem is looked up among the values. On a register screen, row 0 (the
     * placeholder) is replaced in the dropdown by a zero-height GONE TextView, so it cannot be
     * picked from the list but can still be the initial selection.
     */
    public void setupSpinner(Spinner spinner, String selectedItem, String[] spinnerValuesArray, String[] spinnerEntriesArray, final boolean isRegisterScreen) {
        ArrayAdapter<String> spinDataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
                spinnerEntriesArray) {
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View mView;
                if (isRegisterScreen && position == 0) {
                    TextView mTextView = new TextView(getContext());
                    mTextView.setMaxHeight(0);
                    mTextView.setVisibility(View.GONE);
                    mView = mTextView;
                } else {
                    // Passing null instead of convertView makes ArrayAdapter inflate a fresh row,
                    // so a recycled placeholder TextView is never reused for a real entry.
                    mView = super.getDropDownView(position, null, parent);
                }

                // Hide scroll bars
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        spinDataAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        spinner.setAdapter(spinDataAdapter);
        // Set initial value in the spinner
        int index = indexOfValue(spinnerValuesArray, selectedItem);
        // When the value is not found the selection is left unchanged and the miss is only logged.
        if (index >= 0) {
            spinner.setSelection(index);
        } else {
            AppLog.info(getScreenName(), "Init spinner for " + selectedItem);
        }
    }

    /**
     * Scans the whole array and returns the last matching index, or -1 when nothing matches; a
     * null val never matches.
     */
    protected int indexOfValue(String[] spinnerValuesArray, String val) {
        int index = -1;
        for (int i = 0; i < spinnerValuesArray.length; i++) {
            if (spinnerValuesArray[i].equals(val)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Fill the arrays with data for spinner to work with
     */
    protected void fillSpinnerEntries(Map<String, String> map, String[] spinnerValuesArray, String[] spinnerEntriesArray, String pleaseSelect) {
        // Fill entries with actual values
        Iterator<String> iterator = map.keySet().iterator();

        // Fill the first element
        spinnerValuesArray[0] = "-";
        spinnerEntriesArray[0] = pleaseSelect;

        // Map entries fill the arrays from slot 1 in the map's iteration order, so both arrays
        // need length at least map.size() + 1. For example, a two-key map gives values ["-", k1,
        // k2].
        int i = 1;
        while (iterator.hasNext()) {
            spinnerValuesArray[i] = iterator.next();
            spinnerEntriesArray[i] = map.get(spinnerValuesArray[i]);
            i++;
        }
    }

    public void sendClipTicketBroadcast() {
        Intent broadcastIntent = new Intent("clip_ticket_action");
        broadcastIntent.addCategory("clip_ticket_category");
        // Sends an implicit broadcast with the "clip_ticket_action" action and
        // "clip_ticket_category" category; it needs an attached fragment because getContext() is
        // used directly.
        getContext().sendBroadcast(broadcastIntent);
    }

    @Nullable
    public Navigator getNavigationHost() {
        // This getter and the ones below return null while detached, and throw ClassCastException
        // if the host activity lacks the interface.
        final FragmentActivity host = getActivity();
        return host != null ? (Navigator) host : null;
    }

    @Nullable
    public ActivityCallback getSystemHost() {
        final FragmentActivity host = getActivity();
        return host != null ? (ActivityCallback) host : null;
    }

    @Nullable
    protected SystemStateListener getSystemStateListener() {
        final FragmentActivity host = getActivity();
        return host != null ? (SystemStateListener) host : null;
    }

    @Nullable
    protected SystemEventListener getSystemEventListener() {
        final FragmentActivity host = getActivity();
        return host != null ? (SystemEventListener) host : null;
    }

    @Nullable
    public IdlingHost getIdlingHost() {
        final FragmentActivity host = getActivity();
        return host != null ? (IdlingHost) host : null;
    }

    private void onFinished() {
        String screen = getScreenName();
        // When the main menu appears, the analytics screen history is cleared before it is
        // recorded, so tracking restarts from the main menu.
        if ("MainMenu".equals(screen)) {
            AnalyticsHub.getInstance().clearScreens();
        }

        AnalyticsHub.getInstance().trackScreen(getActivity(), screen);
    }

    /**
     * Name of the screen, used for logging and analytics tracking.
     */
    protected abstract String getScreenName();
}

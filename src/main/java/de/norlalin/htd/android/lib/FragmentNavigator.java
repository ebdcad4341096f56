/*
 * Keeps process-wide static state: the application context, the cached AppConfig, the Ticket being
 * configured, a splash drawable and a ready flag. It turns a start-function code, given directly
 * or read from an ExternalConnector, into the Fragment to show, and handleConnector runs the start
 * functions that need no UI, writing 1 into the connector's result on success and 2 otherwise.
 * Several cases build or replace the shared Ticket selection before handing it on serialized in a
 * Bundle. buildFragment reads the appContext field directly, not through getAppContext, so it
 * relies on that field having been set earlier by getAppContext or handleConnector.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.RequestTask;
import de.norlalin.htd.android.lib.network.XmlParser;
import de.norlalin.htd.android.lib.pauswahl.ProductOverviewFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.TicketSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceDetail;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.task.FavoritesSyncTask;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ArrayUtils;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.TariffEntry;
import de.norlalin.htd.android.lib.util.VersionInfo;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Holds application-wide state as long as the application
 * process is running and creates the fragments for the
 * start functions.
 */
public class FragmentNavigator {

    /* Constants related to Menu-Buttons */
    public static final int tabBoughtTickets = R.id.btn_GekaufteTickets;
    public static final int tabRegions = R.id.btn_Regionen;
    public static final int tabInquiry = R.id.btn_Auskunft;
    public static final int tabNotifications = R.id.btn_Mitteilungen;
    public static final int tabTicketPurchase = R.id.btn_TicketKauf;
    public static final int tabFavorites = R.id.btn_Favoriten;
    private static final String logTag = FragmentNavigator.class.getName();


    //Fragment-Specific Stuff
    private static Context appContext = null;
    /**
     * Filled lazily by getSettings and then reused for the life of the process.
     */
    private static AppConfig settings = null;
    /**
     * The ticket currently being put together; cases 30, 63 and 71 of buildFragment and
     * setDateFilterValue all read or replace it.
     */
    private static Ticket selection = null;
    private static Drawable drawable = null;
    private static boolean ready = false;

    /**
     * Resolves the context from AppContext on first use and caches it; handleConnector may
     * overwrite the cached value.
     */
    public static Context getAppContext() {

        if (appContext == null) {
            appContext = AppContext.getContext();
        }

        return appContext;
    }

    /**
     * Creates an empty Ticket when none is set, so this getter never returns null, even after
     * setSelection(null).
     */
    public static Ticket getSelection() {

        if (selection == null) {
            selection = new Ticket();
        }

        return selection;
    }

    /**
     * @param selection the selection to set
     */
    public static void setSelection(Ticket selection) {
        FragmentNavigator.selection = selection;
    }

    /**
     * Only the first call's context matters; once a config is cached, later context arguments are
     * ignored.
     */
    public static AppConfig getSettings(Context context) {

        if (FragmentNavigator.settings == null) {
            FragmentNavigator.settings = AppConfig.getInstance(context);
        }

        return FragmentNavigator.settings;
    }

    /**
     * @param settings the settings to set
     */
    public static void setSettings(AppConfig settings) {
        FragmentNavigator.settings = settings;
    }

    /**
     * Returns an empty string when the key is absent.
     */
    public static String getPref(String key) {
        return PrefsHelper.getPreferences().getString(key, "");
    }

    /**
     * @return the drawable
     */
    public static Drawable getDrawable() {
        return drawable;
    }

    /**
     * @param drawable the splash background; the splash starts only when one is set
     */
    public static void setDrawable(Drawable drawable) {
        FragmentNavigator.drawable = drawable;
    }

    /**
     * Creates a new Fragment based on an {@link ExternalConnector} object.
     * The start function of the connector decides which {@link Fragment}
     * will be created.
     * In case a {@link Fragment} can not be generated, this method returns NULL.
     *
     * @param activity  the calling {@link android.app.Activity}.
     * @param connector The {@link ExternalConnector} object.
     *
     * @return The newly generated {@link Fragment} or NULL.
     */
    public static Fragment fragmentFor(Activity activity, ExternalConnector connector) {
        // The 0 passed here is always replaced by the connector's start function inside
        // buildFragment.
        return buildFragment(activity, 0, connector);
    }

    /**
     * Creates a new Fragment based on an existing constant.
     * This method creates and returns a new {@link Fragment} for a given
     * constant. If no Fragment is created for the constant, a NULL value
     * is returned.
     *
     * @param activity The calling {@link android.app.Activity}.
     * @param code The constant that decides which {@link Fragment}
     *             will be created.
     * @return The Fragment built by its constant or NULL.
     */
    public static Fragment fragmentForCode(Activity activity, int code) {
        // With no connector, cases 1 and 40 always yield a ProductSelectionFragment.
        return buildFragment(activity, code, null);
    }

    /**
     * Maps the code to a new fragment; any code not listed in the switch, such as 80, returns
     * null.
     */
    private static Fragment buildFragment(Activity activity, int code, ExternalConnector connector) {

        Fragment fragment = null;

        // A connector's start function takes precedence over the code argument.
        if (connector != null) {
            code = connector.getStartFunction();
        }

        switch (code) {
            case 1:
            case 40:

                // Tried in order: no connector, an inquiry request string, an inquiry request ID,
                // a configured screen, and finally the plain product selection.
                if (connector == null) {

                    fragment = new ProductSelectionFragment();

                } else if (!TextUtils.isEmpty(connector.getAuskunftRequest())) {

                    fragment = new AuskunftFragment(connector);

                    // The cast to NetworkCallback happens inside the try, so if it fails the error
                    // is only logged and the fragment is still returned.
                    try {
                        AppState.resetAuskunft();

                        final RequestTask task = new RequestTask((NetworkCallback) fragment,
                                        "ext.AuskunftsAnfrageProzess");

                        // The request body is the marker element followed directly by the
                        // connector's request text.
                        task.execute(
                                "<requestVbaResponse />" +
                                        connector.getAuskunftRequest(),
                                null, null);

                    } catch (Exception unexpected) {
                        AppLog.errorWithCause(
                                logTag, "Unexpected error: ", unexpected);
                    }

                } else if (!TextUtils.isEmpty(connector.getAuskunftRequestID())) {

                    // Unlike the branch above, this one has no try, so exceptions from building or
                    // starting the request reach the caller.
                    AppState.resetAuskunft();

                    fragment = new AuskunftFragment(connector);

                    final AusknftProzessRequest requestProzess =
                            new AusknftProzessRequest.AusknftProzessRequestBuilder()
                                    .setRqp("ext")
                                    .setRef(connector.getAuskunftRequestID())
                                    .build();

                    final RequestTask task = new RequestTask((NetworkCallback) fragment,
                            "generic.AuskunftProzess");

                    task.execute(requestProzess.toString(), null, null);

                } else if (getSettings(appContext).getScreen() != null) {

                    // Chosen when the app configuration defines a screen.
                    fragment = new TicketSelectionFragment();

                } else {

                    fragment = new ProductSelectionFragment();

                }

                // Logged on every path of cases 1 and 40, whichever fragment was chosen.
                AnalyticsEvents.logViewItemList("catalog");
                break;
            case 2:
                fragment = new BoughtTicketsFragment();
                AnalyticsEvents.logViewItemList("bought_tickets_list");
                break;
            case 3:
                fragment = new FavoritesFragment();
                break;
            case 4:
                fragment = new RegionSelectFragment();
                break;
            case 5:
                fragment = SettingsFragment.newInstance(0);
                break;
            case 6:
                fragment = new NewsListFragment();
                break;
            case 7:
                fragment = new ProfileFragment();
                break;
            case 10:
            case 22:
            case 24:
            case 110:
                fragment = new MainMenuFragment();
                break;
            case 11:
            case 31:
            case 60:
            case 99:
                // these start functions are handled without UI by handleConnector()
                fragment = null;
                break;
            case 12:
                fragment = new ProductOverviewFragment();
                break;
            case 20:
                AuskunftResponseHandler.reset();
                fragment = new AuskunftFragment();
                break;
            case 21:
                AuskunftResponseHandler.reset();
                fragment = AuskunftResponseHandler.createScreen(10);
                break;
            case 23:
                AuskunftResponseHandler.reset();
                fragment = AuskunftResponseHandler.createScreen(20);
                break;
            case 25:
                fragment = new StoerungsMeldungenFragment();
                break;
            case 26:

                // Both the title and the URL must be non-empty; otherwise the main menu is shown
                // instead.
                if (TextUtils.isEmpty(connector.getWebViewTitle()) ||
                        TextUtils.isEmpty(connector.getWebViewUrl())) {
                    fragment = new MainMenuFragment();
                    break;
                }

                fragment = new NightTimetableFragment();
                ((NightTimetableFragment) fragment).setTitleText(connector.getWebViewTitle());
                ((NightTimetableFragment) fragment).setUrl(connector.getWebViewUrl());

                break;
            case 30:

                // Looks up the stored favorite by the connector's ID.
                int favoritID = connector.getFavorit();
                KvpRecord2 fav =
                        DatabaseHelper
                        .getInstance(appContext)
                        .getFavorite(favoritID);

                if (fav != null) {
                    // A check result of 0 lets the favorite continue; the categories of the shared
                    // selection then become the next parameters and the serialized selection is
                    // passed along.
                    if (getSelection().check(fav.getXmlData()) == 0) {
                        Ticket ticket = getSelection();

                        Bundle bundle =
                                TicketArguments.toBundle(
                                        new TicketArguments.Builder()
                                .setNextParams(ticket.getCategories())
                                .setCurrTicket(ticket.serialize())
                                .build());

                        fragment = ParamSelector.selectParamFragment(bundle, null);
                    } else {
                        // On any other result the old-tariff dialog is shown, the favorite is
                        // deleted and the flow falls back to product selection.
                        DialogFactory.OldTariffDialogs.showOldTariffDialog(activity);
                        DatabaseHelper
                                .getInstance(appContext)
                                .deleteFavorite(fav.getRecordId());

                        fragment = new ProductSelectionFragment();
                    }
                } else {
                    // No stored favorite with that ID gives no fragment.
                    fragment = null;
                }

                break;
            case 63:

                AppConfig config = AppConfig.getInstance(appContext);
                // A missing config is treated the same as a non-clip build and leads to the main
                // menu.
                boolean isClipVersion = config != null && config.isClipVersion();

                if (isClipVersion) {
                    Ticket ticket = new Ticket();
                    // Fixed categories and filters are used for the clip ticket; filters 1, 2 and
                    // 3 come from fixed list positions only when the list is long enough, so
                    // filter 2 needs at least 12 entries to read index 11.
                    ticket.setCategories(new int[]{2, 1, 3});

                    ticket.setSingleFilter(0,
                            ((TariffEntry) config.getTariffEntries(0).get(0)).getValue());

                    if (config.getTariffEntries(2).size() > 11)
                        ticket.setSingleFilter(2,
                                ((TariffEntry) config.getTariffEntries(2).get(11)).getValue());

                    if (config.getTariffEntries(1).size() > 16)
                        ticket.setSingleFilter(1,
                                ((TariffEntry) config.getTariffEntries(1).get(16)).getValue());

                    if (config.getTariffEntries(3).size() > 8)
                        ticket.setSingleFilter(3,
                                ((TariffEntry) config.getTariffEntries(3).get(8)).getValue());

                    ticket.setType(Ticket.TicketType.CLIP_TICKET);
                    // Replaces the shared selection, so ProduktReadyFragment works on this ticket.
                    FragmentNavigator.setSelection(ticket);

                    fragment = new ProduktReadyFragment();
                } else {
                    fragment = new MainMenuFragment();
                }

                break;
            case 64:

                final DatabaseHelper helper =
                        DatabaseHelper.getInstance(activity);

                // Logged-in users go straight to the subscription screen with the feature check
                // flag; others get a login screen that navigates to "abo" afterwards.
                if (helper.isLoggedIn()) {
                    fragment = new AboFragment();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("check_abo_feature", true);
                    fragment.setArguments(bundle);
                } else {
                    String msg = activity.getString(R.string.msg_login_with_pin);

                    LoginArguments arguments =
                            new LoginArguments.Builder()
                            .setMsg(msg)
                            .setNavTo("abo")
                            .build();

                    fragment = LoginFragment.newInstance(arguments);
                }

                break;

            case 71:

                // Without a connector or with a topseller value of 0 the case yields no fragment.
                if (connector == null || connector.getTopseller() == 0) {
                    break;
                }

                Iterator<Screen2Entry> it = getSettings(appContext).getTopsellers().iterator();
                Screen2Entry entry = null;

                while (it.hasNext()) {
                    entry = it.next();
                    // The connector's topseller number is one higher than the entry id, so
                    // topseller 3 selects the entry with id 2.
                    if (entry.getId() == connector.getTopseller() - 1) {
                        break;
                    }
                    // Cleared on each miss so that entry stays null when no id matches.
                    entry = null;
                }

                if (entry != null) {

                    int[] nextParams = entry.getNextParamValues();

                    // Starts from a fresh shared selection rather than extending the previous one.
                    setSelection(new Ticket());
                    Ticket ticket = getSelection();

                    ticket.setCategories(nextParams);

                    // Copies filters 0 to 5, so the entry's filter values must have at least six
                    // elements.
                    for (int i = 0; i <= 5; i++) {
                        ticket.setSingleFilter(i, entry.getFilterValues()[i]);
                    }

                    // The ticket keeps the full category list; only the parameters handed to the
                    // next fragment are shortened, for example {4, 2, 5} becomes {2, 5} when the
                    // ticket already matches 4.
                    int[] paramsAfterLeft = new int[nextParams.length - 1];

                    // skip the first parameter if the ticket already has its value
                    if (ticket.hasFilterMatch(nextParams[0])) {

                        for (int i = 0; i < nextParams.length - 1; i++) {
                            paramsAfterLeft[i] = nextParams[i + 1];
                        }

                        nextParams = paramsAfterLeft;

                    }

                    Bundle bundle =
                            TicketArguments.toBundle(
                                    new TicketArguments.Builder()
                                .setNextParams(nextParams)
                                .setCurrTicket(getSelection().serialize())
                                .build());

                    fragment = ParamSelector.selectParamFragment(bundle, null);
                }

                break;
            case 100:

                final DatabaseHelper helper1 = DatabaseHelper.getInstance(activity);

                if (!helper1.isLoggedIn()) {

                    // Defaults to "home" unless the connector names another target.
                    String navTo = "home";
                    String msg = activity.getString(R.string.msg_login_with);

                    if (connector != null && (StringUtils.isNotEmpty(connector.getNavigateTo()))) {
                        navTo = connector.getNavigateTo();
                    }

                    LoginArguments arguments =
                                    new LoginArguments.Builder()
                                    .setMsg(msg)
                                    .setNavTo(navTo)
                                    .build();

                    fragment = LoginFragment.newInstance(arguments);
                } else {
                    // Already logged in: a short toast is shown and no fragment is returned.
                    Toast.makeText(activity, R.string.msg_already_loggedin, Toast.LENGTH_SHORT).show();
                    fragment = null;
                }

                break;

        }

        return fragment;
    }

    /**
     * Handles the start functions of an {@link ExternalConnector} that
     * run without UI and sets the result of the connector.
     *
     * @param context Context of calling external Activity
     * @param connector {@link ExternalConnector}
     * @return the handled {@link ExternalConnector} with its result set
     */
    public static ExternalConnector handleConnector(Context context, ExternalConnector connector) {

        // Stored so that this call and later buildFragment calls use the caller's context.
        appContext = context;

        switch (connector.getStartFunction()) {

            case 11:

                String response = connector.getTicketkaufResponse();
                // Preset to failure; it becomes 1 only after every entitlement is saved and the
                // notification is shown.
                connector.setResult(2);

                if (StringUtils.isNotEmpty(response)) {

                    byte[] data = null;
                    try {
                        data = Base64Codec
                                .decode(response.getBytes("UTF-8"), 0,
                                        response.getBytes("UTF-8").length);
                    } catch (UnsupportedEncodingException uce) {
                        uce.printStackTrace();
                    }

                    // The decoded payload is only parsed when it starts with '<'; anything else
                    // leaves the result at 2.
                    if (data[0] == '<') {

                        try {

                            final Node responseXml = XmlParser.parse(new String(data));

                            PriceDetail priceDetail = new PriceDetail(responseXml);

                            for (de.norlalin.htd.android.lib.dbobj.Ticket boughtTicket : priceDetail.getEntitlements()) {

                                DatabaseHelper
                                        .getInstance(appContext)
                                        .saveTicket(boughtTicket);

                                // Each saved ticket gets its own confirmation request when the
                                // connector asks for it.
                                if (connector.isConfirmTicket()) {

                                    new RequestTask(null, "generic.TicketBestaetigungProzess")
                                            .execute(boughtTicket.getTicketId(),
                                                    "confirmTicket",
                                                    null);
                                }

                            }

                            NotificationHelper.getInstance(appContext.getApplicationContext())
                                    .showNotification(appContext.getString(R.string.notify_new_ticket));

                            connector.setResult(1);

                        } catch (Exception e) {

                            // A parse or save error is only printed, and the result stays 2.
                            System.out.println(e);

                        }
                    }

                }

                return connector;

            case 31:

                int favoritId = connector.getFavorit();

                // The boolean from processFavorite maps to 1 for true and 2 for false.
                if (DatabaseHelper.getInstance(appContext).processFavorite(favoritId)) {
                    connector.setResult(1);
                } else {
                    connector.setResult(2);
                }

                return connector;

            case 60:

                try {
                    // get() blocks the calling thread until the sync task finishes, and its
                    // favorites and result are copied onto this connector.
                    ExternalConnector taskResult =
                            (ExternalConnector) new FavoritesSyncTask(context, connector).execute().get();

                    connector.setFavoriten(taskResult.getFavoriten());
                    connector.setResult(taskResult.getResult());

                    AppLog.debug(logTag, "response: " + connector.getResult());

                } catch (Exception e) {
                    AppLog.errorWithCause(
                            logTag, "Unexpected error: ", e);
                    connector.setResult(2);
                }

                return connector;

            //handle "DeleteDatabaseWidget"
            case 80:

                try {
                    SharedPreferences prefs = PrefsHelper.getPreferences();

                    // These two values are read before everything is cleared and written back
                    // afterwards, so they survive the wipe; absent ones come back as -1 and an
                    // empty string.
                    int aKvp = prefs.getInt("ACTIVE_KVP", -1);
                    String tKVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.clear();
                    ed.commit();

                    // Version info and the database are cleared between the two preference
                    // commits.
                    VersionInfo.clear(appContext);

                    DatabaseHelper
                            .getInstance(appContext)
                            .clearAll();

                    ed = prefs.edit();

                    ed.putString("TARIF_STRUKTUR_VERSION", tKVersion);
                    ed.putInt("ACTIVE_KVP", aKvp);

                    ed.commit();

                    connector.setResult(1);

                } catch (Exception e) {
                    connector.setResult(2);
                }

                return connector;

            case 99:

                try {

                    // Both the msisdn and the PIN must be non-empty; the msisdn is stored under
                    // "uid" before the unlock request runs.
                    if (!TextUtils.isEmpty(connector.getMsisdn()) &&
                            !TextUtils.isEmpty(connector.getPin())) {

                        DatabaseHelper
                                .getInstance(appContext)
                                .setValue("uid", connector.getMsisdn());

                        RequestTask userFreischalten = new RequestTask(null,
                                "generic.FreischaltenProzess"
                                );

                        userFreischalten.execute(
                                null,
                                "nutzerFreischalten",
                                connector.getPin()
                                );

                        // Waits for the request to finish before reporting success.
                        userFreischalten.get();

                        connector.setResult(1);
                        return connector;
                    }

                    AppLog.error(logTag, "Msisdn or Pin may not be NULL");
                    connector.setResult(2);
                    return connector;

                } catch (Exception e) {
                    // After logging, control breaks out of the switch and the result is set to 2
                    // below.
                    AppLog.errorWithCause(
                            logTag, "Unexpected error: ", e);
                }

                break;
        }

        // Reached for start functions not handled above and after an exception in case 99.
        connector.setResult(2);

        return connector;

    }

    public static boolean isReady() {
        return ready;
    }

    public static void setDateFilter(Calendar calendar, int counterState) {
        // The calendar is passed on as epoch milliseconds.
        setDateFilterValue(calendar.getTime().getTime(), counterState);
    }

    /**
     * A null value leaves the selection unchanged.
     */
    public static void setDateFilterValue(Long mDateValue, int counterState) {

        if (mDateValue != null) {

            Ticket ticket = getSelection();

            // Slot 6 carries the date, and paramSet marks it as filled.
            ticket.filters[6] = mDateValue;
            ticket.paramSet[6] = true;

            ticket.setDateMode(counterState);

            // Parameter 6 is appended to the category list on each call.
            ticket.setCategories(addValueSix(ticket.getCategories()));

        }

    }

    /**
     * Returns false for null or when no element equals 6.
     */
    public static boolean containsSixth(int[] nextParams) {

        if (nextParams != null) {
            for (int value : nextParams) {
                if (value == 6) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds the parameter 6 to the given ticket parameters.
     */
    private static int[] addValueSix(final int[] ticketParams) {
        // Delegates to ArrayUtils.append with 6 as the value added.
        return ArrayUtils.append(ticketParams, 6);
    }

}

/*
 * Shows the list of ticket products a user can buy and routes each tap to the next purchase step.
 * On every resume it compares the stored active tariff version with the configured one: if they
 * match, or on first run, the list is built and shown at once; if they differ, offline data is
 * marked unavailable and a region switch starts, and the list appears later through onFinished. A
 * tap on the row titled by the entitlement check starts a status request, a tap on the topseller
 * row asks for the device location and sends a GIS query, and any other tap builds ticket
 * arguments and opens the parameter selection. Network answers all come back through onResult,
 * which dispatches on the process name. The products list, the topseller entries and flag, and the
 * copied selection are shared across these paths, and list positions from taps index straight into
 * products.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.EntitlementFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ConfirmDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.MessageDialogs;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.kvp.KvpHelper;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.RequestTask;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.pauswahl.adapter.ProductListAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.ItemLauncher;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TopsellerFilter;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.BaseFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Acts as its own list click listener, as the network callback for the entitlement and GIS
 * requests, and as the Callback handed to the region switch, whose completion lands in onFinished.
 */
public class ProductSelectionFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, NetworkCallback, Callback {

    /**
     * Assigned in onCreateView; showProducts dereferences it, so the list can only be shown once
     * the view exists, which holds for calls made from onResume.
     */
    private ListView listView = null;

    /**
     * A copy of the ticket passed in the arguments, taken while the list is narrowed to that
     * ticket; it stays null when no current ticket was passed, and back navigation hands it to the
     * navigator either way.
     */
    private Ticket selection;

    /**
     * Rows in exactly the adapter's order, so a click position is an index into this list;
     * buildProductList replaces the whole list on each build.
     */
    private List<Screen2ListItem> products = new Vector<>();

    /**
     * Filled from the configuration on each build and read again in onResult to match GIS results
     * against the configured topseller entries.
     */
    private List<Screen2Entry> topsellers = null;

    private boolean showTopseller = false;

    /**
     * Once set true, nothing in this class sets it back; while true, position 0 is treated as the
     * topseller pseudo-row.
     */
    private boolean topsellerAdded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read only once per fragment instance, so a configuration change takes effect only for a
        // newly created fragment.
        showTopseller = LibraryConfig.getInstance(getContext()).isTopsellerEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_list, container, false);
        // Listview
        listView = view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back listener is registered only while resumed and removed again in onPause, so back
        // presses reach handleBackPressed only while this screen is in front.
        ActivityCallback systemHost = getSystemHost();
        if (systemHost != null) {
            systemHost.addBackListener(this);
        }
        setHeaderTitle(getString(R.string.menu_TicketErwerb));

        // The tariff version check applies only above version 5.4: major 6 or higher passes, and
        // so do 5.5 and up, while 5.4 or 5.0 goes straight to showProducts.
        int[] version = PrefsHelper.getVersionNumbers(getActivity());
        if (version[0] > 5 || (version[0] == 5 && version[1] > 4)) {
            SharedPreferences prefs = PrefsHelper.getPreferences();
            // Both values come from shared preferences, with "" meaning no tariff version has been
            // recorded yet and -1 meaning no active region id is stored.
            String activeVersion = prefs.getString("ACTIVE_TM_VERSION", "");
            int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
            AppConfig appConfig = AppConfig.getInstance(getActivity());
            // First run: the configured tariff version is recorded as active and the list is shown
            // without any favourite cleanup.
            if (activeVersion.equals("")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ACTIVE_TM_VERSION", appConfig.getTariffVersion());
                // commit writes synchronously, so the stored version is in place before the list
                // is built.
                editor.commit();
                showProducts();
            } else {
                // This is a plain string comparison, so any textual difference, such as "3.1"
                // against "3.1.0", takes the update path even when the numbers are equal.
                if (appConfig.getTariffVersion().compareTo(activeVersion) != 0) {
                    boolean reload = false;
                    try {
                        // Each version must split into at least three numeric parts; a shorter or
                        // non-numeric string throws, the catch swallows it, and favourites stay
                        // untouched while the steps after the try still run.
                        String[] activeArray = activeVersion.split("\\.");
                        int[] activeVers = new int[3];
                        activeVers[0] = Integer.parseInt(activeArray[0]);
                        activeVers[1] = Integer.parseInt(activeArray[1]);
                        activeVers[2] = Integer.parseInt(activeArray[2]);

                        String[] newestArray = appConfig.getTariffVersion().split("\\.");
                        int[] newestVers = new int[3];
                        newestVers[0] = Integer.parseInt(newestArray[0]);
                        newestVers[1] = Integer.parseInt(newestArray[1]);
                        newestVers[2] = Integer.parseInt(newestArray[2]);

                        // Favourites are dropped only when the configured version is ahead of the
                        // stored one, by major or, with equal major, by minor. The patch part
                        // is never compared. Stored "3.1.0" against configured "3.2.0" reloads;
                        // "3.2.0" against "3.1.5" does not.
                        if (newestVers[0] > activeVers[0]) {
                            reload = true;
                        }
                        if (!reload) {
                            if (newestVers[0] == activeVers[0] && newestVers[1] > activeVers[1]) {
                                reload = true;
                            }
                        }

                        if (reload) {
                            // Favourites of the active region are deleted and a stored message
                            // tells the user why, so the removal is not silent.
                            DatabaseHelper.getInstance(getActivity()).deleteFavorites(activeKvp);
                            DatabaseHelper.getInstance(getActivity()).addMessage(new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false));
                        }
                    } catch (Exception e) {
                    }

                    // Runs for any version difference, whether or not favourites were deleted; the
                    // list is not shown here, and onFinished later calls showProducts.
                    DatabaseHelper.getInstance(getActivity()).setDataOfflineAvailable(activeKvp, false);
                    new ItemLauncher(getActivity(), this).switchRegion(activeKvp);
                } else {
                    showProducts();
                }
            }
        } else {
            showProducts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ActivityCallback systemHost = getSystemHost();
        if (systemHost != null) {
            systemHost.removeBackListener();
        }
    }

    @Override
    public void handleBackPressed() {
        super.handleBackPressed();

        // back goes to previous fragment with previously selected produkt
        FragmentNavigator.setSelection(selection);
        getFragmentManager().popBackStack();
    }

    private void showProducts() {
        // The list is rebuilt before a new adapter is set, so repeated resumes replace the rows
        // instead of appending a second topseller row.
        buildProductList();

        ProductListAdapter adapter =
                new ProductListAdapter<>(getActivity(), products, R.layout.menu_row);
        listView.setAdapter(adapter);

        // A non-empty startup message is passed to a helper that, going by its name, shows it only
        // once.
        String message = de.norlalin.htd.android.lib.util.PrefsHelper.getStartupMessage(getActivity());
        if (!StringUtils.isEmpty(message)) {
            InfoDialogs.showInfoDialogOnce(getActivity(), message);
        }
    }

    /**
     * Fills products in one of three ways: filtered against a current ticket from the arguments,
     * all configured items when no item selection was passed, or exactly the passed item numbers
     * in their given order.
     */
    protected void buildProductList() {
        AppConfig appConfig = FragmentNavigator.getSettings(getActivity());

        products = new Vector<>();
        // The topseller row, if any, is added first and so sits at position 0, which selectProduct
        // relies on.
        addTopseller(appConfig, products);

        int[] availableProducts = null;
        String currTicket = null;
        Bundle intentBundle = getArguments();
        if (intentBundle != null) {
            TicketArguments bundle = TicketArguments.fromBundle(intentBundle);
            availableProducts = bundle.getScreen2Items();
            currTicket = bundle.getCurrTicket();
        }

        List<Screen2ListItem> completeProductList = appConfig.getScreen2Items();
        if (currTicket != null) {
            // Holds the filter slot 2 values already listed, so only the first matching item per
            // value is kept; two matching items with value 4 in slot 2 yield one row.
            Set set = new HashSet<>();
            Ticket currentTicket = new Ticket();
            currentTicket.deserialize(currTicket);
            selection = currentTicket.copy();
            for (Screen2ListItem item : completeProductList) {
                // A match means the ticket's bitmask and the item's bitmask share at least one
                // bit; ticket 0b0110 and item 0b0100 give 0b0100, which is above zero.
                boolean selectKvp = (currentTicket.filters[1] & item.getFilter()[1]) > 0;
                boolean selectVp = (currentTicket.filters[2] & item.getFilter()[2]) > 0;
                // Without an active region, slot 1 is ignored and the slot 2 overlap alone
                // decides.
                if (!KvpHelper.isActiveKvp()) {
                    selectKvp = selectVp;
                }
                if (selectKvp && !set.contains(item.getFilter()[2])) {
                    products.add(item);
                    set.add(item.getFilter()[2]);
                }
            }
        } else if (availableProducts == null) {
            products.addAll(completeProductList);
        } else {
            int length = availableProducts.length;
            for (int offset = 0; offset < length; offset++) {
                // The passed numbers are 1-based: [1, 3] takes the first and third configured
                // items, and a 0 or a number beyond the list throws.
                Screen2ListItem item = completeProductList.get(availableProducts[offset] - 1);
                products.add(item);
            }
        }
    }

    private void addTopseller(AppConfig appConfig, List<Screen2ListItem> products) {
        topsellers = appConfig.getTopsellers();
        // The pseudo-row appears only when the configuration has at least one topseller and the
        // feature flag is on; its id is -1 and its filters are null.
        if (topsellers != null && topsellers.size() > 0 && showTopseller) {
            Screen2ListItem topsellerItem =
                    new Screen2ListItem(-1, getString(R.string.lbl_Topseller), null, null, 0, 0);
            topsellerItem.setSubtitle("ic_eintrag");
            products.add(topsellerItem);

            topsellerAdded = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        AppLog.info("ProduktAuswahl", "position: " + position);

        // Rows with this exact title need a server-side entitlement check before the normal
        // selection flow can continue.
        if (products.get(position).getTitle().equals("YoungTicketPLUS")) {
            boolean isDatabaseReady = isDatabaseReady();

            // Without a ready database the request is not sent and a login-required dialog is
            // shown instead.
            if (isDatabaseReady) {
                String param = buildEntitlementRequest();

                String deviceId = DeviceIdentifier.getDeviceId();
                // The answer arrives in onResult under the process name
                // "web.GetEntitlementStatusProcess" and continues in handleEntitlementStatus.
                HttpRequestStarter.start(
                        new RequestParams.RequestBuilder()
                                .setCallback(this)
                                .setProcess("web.GetEntitlementStatusProcess")
                                .setData(param)
                                .setDeviceId(deviceId)
                                .setIdlingHost(getIdlingHost())
                                .build());
            } else {
                MessageDialogs.showLoginRequiredDialog(getContext());
            }
        } else {
            selectProduct(position);
        }
    }

    private void selectProduct(int position) {
        // Position 0 goes to the location-based topseller flow only when the pseudo-row was
        // actually added; otherwise position 0 is an ordinary product.
        if (topsellerAdded && position == 0) {
            requestTopsellersByLocation();
        } else {
            Screen2ListItem screen2Elem = products.get(position);

            int[] next = screen2Elem.getNextParams();
            Bundle intentBundle = getArguments();
            String currTicket = null;
            if (intentBundle != null) {
                TicketArguments bundle = TicketArguments.fromBundle(intentBundle);
                currTicket = bundle.getCurrTicket();
            }

            TicketArguments.Builder builder = new TicketArguments.Builder();
            Long validDate = TicketArguments.fromBundle(getArguments()).getValidFromDate();
            if (currTicket != null) {
                // Continuing an existing ticket: the serialized ticket is loaded into the
                // navigator's shared selection, which is then narrowed and serialized again for
                // the next screen.
                FragmentNavigator.getSelection().deserialize(currTicket);

                // change VP
                FragmentNavigator.getSelection().filters[2] &=
                        screen2Elem.getFilter()[2];
                // change category
                if (KvpHelper.isKnownKvp(AppVersion.getOrgId())) {
                    // Categories are replaced only for known organisation ids; otherwise the
                    // deserialized categories are passed on unchanged.
                    FragmentNavigator.getSelection().setCategories(next);
                }

                // check for date
                boolean hasDate = FragmentNavigator.containsSixth(next);

                if (hasDate) {
                    // When containsSixth reports a match, the valid-from date goes into filter
                    // slot 3 and is passed on; otherwise the date argument is null.
                    FragmentNavigator.setDateFilterValue(validDate, 3);
                }

                builder.setNextParams(FragmentNavigator.getSelection().getCategories())
                        .setCurrTicket(FragmentNavigator.getSelection().serialize())
                        .setSecondaryFlag(hasDate)
                        .setValidFromDate(hasDate ? validDate : null);
            } else { // initial selection
                // Initial selection: a new Ticket replaces the navigator's selection, and all six
                // filter slots 0 to 5 are copied from the item, so its filter array must hold at
                // least six entries.
                FragmentNavigator.setSelection(new Ticket());
                // set category
                Ticket newTicket = FragmentNavigator.getSelection();
                newTicket.setCategories(next);
                // set region
                newTicket.setAgbType(screen2Elem.getAcceptAgbType());
                // set the search filters
                for (int i = 0; i <= 5; i++) {
                    newTicket.setSingleFilter(i, screen2Elem.getFilter()[i]);
                }

                // next must hold at least one entry, since an empty array makes this size negative
                // and the allocation throws.
                int[] newParams = new int[next.length - 1];

                // When the new ticket already satisfies the first step, that step is dropped: next
                // {2, 5, 6} becomes {5, 6}; otherwise all steps are kept.
                if (newTicket.hasFilterMatch(next[0])) {
                    // remove first entry
                    for (int i = 0; i < next.length - 1; i++) {
                        newParams[i] = next[i + 1];
                    }
                } else {
                    newParams = next;
                }

                // check for date
                boolean hasDate = FragmentNavigator.containsSixth(newParams);

                if (hasDate) {
                    FragmentNavigator.setDateFilterValue(validDate, 3);
                }

                builder.setNextParams(newParams)
                        .setCurrTicket(FragmentNavigator.getSelection().serialize())
                        .setSecondaryFlag(hasDate)
                        .setValidFromDate(hasDate ? validDate : null);
            }

            // The item's information text is shown as a dialog alongside the navigation that
            // follows.
            InfoDialogs.showInfoDialog(
                    getActivity(),
                    getString(R.string.title_Informations),
                    AppConfig.getMessageText(screen2Elem.getMessageId()));

            // The built arguments carry the next steps, the serialized ticket, the date flag and
            // the optional date to the chosen parameter screen.
            showFragment(ParamSelector.selectParamFragment(TicketArguments.toBundle(builder.build()), null));
        }
    }

    private void requestTopsellersByLocation() {
        // FragmentActivity must be of type LocationRequester
        FragmentActivity activity = getActivity();
        // The host activity is cast without a check, so it must implement LocationRequester or a
        // ClassCastException follows; with no attached activity the GPS settings dialog is shown.
        if (activity != null) {
            ((LocationRequester) activity).deliverLocation(
                    new LocationFetcher.LocationListener() {
                        @Override
                        public void onLocationReceived(Location location) {
                            // A null location is reported as a GPS problem and no query is sent.
                            if (location == null) {
                                ErrorDialogs.showNoGpsDialog(getActivity());
                            } else {
                                AppLog.info("ProduktAuswahl", new Point(location, AuskunftResponseHandler.getPv()).toString());
                                loadTopsellers(location);
                            }
                        }
                    });
        } else {
            showGpsDisabledDialog();
        }
    }

    /**
     * @param location current location of device
     */
    private void loadTopsellers(Location location) {
        AppLog.info("ProduktAuswahl", "call loadTopsellerWithLocation: " + location);
        // The result is delivered to onResult under "generic.GisServiceProcess", where it is
        // matched against the configured topsellers.
        new RequestTask(this, "generic.GisServiceProcess").execute(buildGisQuery(location), null, null);
    }

    /**
     * Fills the placeholders by plain text replacement; region 7, pv 3, latitude 52.5 and
     * longitude 13.4 give kvpId="7" pv="3" lat="52.5" lon="13.4", and an unset region gives "-1".
     */
    private String buildGisQuery(Location location) {
        String query = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" " +
                "lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";

        return query.replace("$KVP$", String.valueOf(PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1)))
                .replace("$PV$", String.valueOf(AuskunftResponseHandler.getPv()))
                .replace("$LATITUDE$", String.valueOf(location.getLatitude()))
                .replace("$LONGITUDE$", String.valueOf(location.getLongitude()));
    }

    /**
     * The dialog cannot be dismissed by tapping outside; the positive button opens the system
     * location settings and the negative one only closes it.
     */
    private void showGpsDisabledDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String text = "GPS ist deaktiviert. Für die Bestimmung Ihres Standortes wird GPS benötigt. Wollen Sie es aktivieren?";
        builder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResult(String processName) {
        AppLog.info("ProduktAuswahl", "onDataAvailable(" + processName + ")");
        // A non-empty last error takes precedence over every process-specific branch, so a failed
        // request never reaches its success handling.
        String error = AppState.getLastError();

        if (StringUtils.isNotEmpty(error)) {
            final ErrorDialogModel errorDialogModel =
                    new ErrorDialogModel.ErrorDialogBuilder()
                            .setContext(getActivity())
                            .setTitle(processName)
                            .setMessage(error)
                            .setFallbackMessage(getString(R.string.msg_Timeout))
                            .build();

            ErrorDialogs.showErrorDialog(errorDialogModel);
        } else if (processName.equals("web.DeleteEntitlementProcess")) {
            MessageDialogs.showMessageDialog(getActivity(), getString(R.string.ent_delete_success));
        } else if (processName.equals("web.GetEntitlementStatusProcess")) {
            String entitlementState = AppState.getEntitlementStatus();
            boolean isEntitlementActiveValue = AppState.isEntitlementActive();

            // An empty status leaves the screen as it is, with no dialog and no navigation.
            if (StringUtils.isNotEmpty(entitlementState)) {
                handleEntitlementStatus(entitlementState, isEntitlementActiveValue);
            }
        } else if (processName.equals("generic.GisServiceProcess")) {
            List<TopsellerFilter> filterResults = AppState.getTopsellerFilters();
            List<Screen2Entry> topsellerIds = new ArrayList<>();
            // Checks each configured topseller against each returned filter and keeps configured
            // order; ids already collected are skipped, so each entry appears once.
            for (Screen2Entry screen2Entry : topsellers) {
                for (TopsellerFilter filterValue : filterResults) {
                    AppLog.info("ProduktAuswahl", screen2Entry.toString());
                    AppLog.info("ProduktAuswahl", filterValue.toString());

                    // Area and quality arrive as 1-based positions and become single-bit masks:
                    // area 3 gives 1 << 2 = 4, which must equal filter slot 1 exactly, and quality
                    // likewise slot 5.
                    int shiftedArea = 1 << (int) (filterValue.getArea() - 1);
                    int shiftedQuality = 1 << (int) (filterValue.getQuality() - 1);
                    AppLog.info("ProduktAuswahl", "(Shifted) Area: " + shiftedArea + " / Qual: " + shiftedQuality);
                    if (screen2Entry.getFilterValues()[1] == shiftedArea
                            && screen2Entry.getFilterValues()[5] == shiftedQuality) {
                        boolean isAlreadyContained = false;
                        for (Screen2Entry entry : topsellerIds) {
                            if (screen2Entry.getId() == entry.getId()) {
                                isAlreadyContained = true;
                                break;
                            }
                        }
                        if (topsellerIds.size() == 0 || !isAlreadyContained) {
                            topsellerIds.add(screen2Entry);
                        }
                    }
                }
            }
            if (topsellerIds.size() > 0) {
                showFragment(new TopsellerSelectionFragment(topsellerIds));
            } else {
                // No match at the current location yields a message instead of an empty topseller
                // screen.
                MessageDialogs.showMessageDialog(getActivity(), "Es sind leider keine Topseller an deinem Standort verfügbar.");
            }
        }
    }

    /**
     * Maps the server's status text to a reaction; "proceed" here means selecting the row that
     * findTopsellerIndex returns, which re-enters selectProduct for the gated product.
     */
    private void handleEntitlementStatus(String entitlementState, boolean isEntitlementActiveValue) {
        switch (entitlementState) {
            // No entitlement yet opens the entitlement screen with true; the expired and rejected
            // cases open it with false only after the user confirms.
            case "MISSING":
                showFragment(new EntitlementFragment(true));
                break;
            case "EXPIRED":
                ConfirmDialogs.showEntitlementDialog(
                        getContext(),
                        entitlementState,
                        new EmptyDialogListener() {
                            @Override
                            public void onConfirm() {
                                showFragment(new EntitlementFragment(false));
                            }
                        });
                break;
            case "REJECTED":
                ConfirmDialogs.showEntitlementDialog(
                        getContext(),
                        entitlementState,
                        new EmptyDialogListener() {
                            @Override
                            public void onConfirm() {
                                showFragment(new EntitlementFragment(false));
                            }
                        });
                break;
            // Still usable but near expiry: confirming proceeds with the purchase, while
            // dismissing opens the entitlement screen for renewal.
            case "EXPIRING":
                ConfirmDialogs.showEntitlementDialog(
                        getContext(),
                        entitlementState,
                        new EmptyDialogListener() {
                            @Override
                            public void onConfirm() {
                                selectProduct(findTopsellerIndex());
                            }

                            @Override
                            public void onDismiss() {
                                showFragment(new EntitlementFragment(false));
                            }
                        });
                break;
            // Near expiry with a renewal under check: confirming proceeds, while dismissing asks
            // whether to delete the pending entitlement.
            case "EXPIRINGANDINCHECK":
                ConfirmDialogs.showEntitlementDialog(
                        getContext(),
                        entitlementState,
                        new EmptyDialogListener() {
                            @Override
                            public void onConfirm() {
                                selectProduct(findTopsellerIndex());
                            }

                            @Override
                            public void onDismiss() {
                                ConfirmDialogs.showDeleteConfirmDialog(getContext(), new EmptyDialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        deleteEntitlement();
                                    }
                                });
                            }
                        });
                break;
            // A pending check blocks the purchase; the dialog has no confirm action, and
            // dismissing offers deletion.
            case "INCHECK":
                ConfirmDialogs.showEntitlementDialog(
                        getContext(),
                        entitlementState,
                        new EmptyDialogListener() {
                            @Override
                            public void onDismiss() {
                                ConfirmDialogs.showDeleteConfirmDialog(getContext(), new EmptyDialogListener() {
                                    @Override
                                    public void onConfirm() {
                                        deleteEntitlement();
                                    }
                                });
                            }
                        });
                break;
            // Waiting state shows the dialog with no listener, so no action follows it.
            case "AWAITING":
                ConfirmDialogs.showEntitlementDialog(
                        getContext(),
                        entitlementState,
                        null);
                break;
            case "ACTIVE":
                selectProduct(findTopsellerIndex());
                break;
            // An unknown status proceeds only when the separate active flag from the response is
            // set.
            default:
                if (isEntitlementActiveValue) {
                    selectProduct(findTopsellerIndex());
                }
                break;
        }
    }

    /**
     * Sends the same request body as the status check; success is reported in onResult under
     * "web.DeleteEntitlementProcess".
     */
    private void deleteEntitlement() {
        String param = buildEntitlementRequest();

        String deviceId = DeviceIdentifier.getDeviceId();
        HttpRequestStarter.start(
                new RequestParams.RequestBuilder()
                        .setCallback(this)
                        .setProcess("web.DeleteEntitlementProcess")
                        .setData(param)
                        .setDeviceId(deviceId)
                        .setIdlingHost(getIdlingHost())
                        .build());
    }

    /**
     * Linear search by exact title that returns the first match, or -1 when no row carries that
     * title.
     */
    private int findTopsellerIndex() {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getTitle().equals("YoungTicketPLUS")) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    private String buildEntitlementRequest() {
        StringBuilder param = new StringBuilder();
        String regMob = PrefsHelper.getPreferences().getString("REG_MOB", "");
        param.append("<kvp>")
                .append(AppVersion.getOrgId())
                .append("</kvp><user>")
                .append(regMob)
                .append("</user>")
                .append("<ticketType>YoungTicketPLUS</ticketType>");
        return param.toString();
    }

    /**
     * The region-switch path in onResume does not show the list itself, so this is where that path
     * ends up showing it.
     */
    @Override
    public void onFinished() {
        showProducts();
    }

    @Override
    public String getScreenName() {
        // Same text as the tag used in this class's log calls.
        return "ProduktAuswahl";
    }
}

/*
 * Shows the main ticket menu configured in AppConfig and routes a tapped item either to a product
 * sub-list or into parameter selection. On resume, a changed tariff version may clear favourites.
 * Such a change also marks offline data unavailable and switches the region, and the list is only
 * filled afterwards in onFinished. The YoungTicketPLUS item first asks the server for the
 * entitlement status. onResult dispatches server answers by process key, and handleStatus turns a
 * status into dialogs or into starting the ticket.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.EntitlementFragment;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenItem;
import de.norlalin.htd.android.lib.pauswahl.adapter.ProductListAdapter;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.ItemLauncher;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;

/**
 *
 * Seitenfragment fuer Hauptmenuauswahl
 *
 */
public class TicketSelectionFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, NetworkCallback, Callback
{
    private ListView listView = null;
    /**
     * Loaded in onActivityCreated, which runs before onResume, and read by populateList and
     * findYoungTicketIndex.
     */
    private Screen items = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        items = AppConfig.getInstance(getActivity()).getScreen();
    }

    @Override
    public void onResume() {
        super.onResume();

        int[] version = PrefsHelper.getVersionNumbers(getActivity());
        // The tariff check runs only for versions above 5.4, such as 5.5 or 6.0. 5.4 and older
        // fill the list at once.
        if (version[0] > 5 || (version[0] == 5 && version[1] > 4)) {

            SharedPreferences prefs = PrefsHelper.getPreferences();

            // An empty default marks that no tariff version was stored yet.
            String lastUsedVersion = prefs.getString("ACTIVE_TM_VERSION", "");
            int kvp = prefs.getInt("ACTIVE_KVP", -1);
            AppConfig config = AppConfig.getInstance(getActivity());

            if (lastUsedVersion == "") {
                // Erster Start: aktuelle Tarifversion merken
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("ACTIVE_TM_VERSION", config.getTariffVersion());
                // commit writes synchronously, so the version is stored before the list appears.
                edit.commit();
                populateList();
            } else {

                // Any difference counts, whether the configured version is newer or older.
                if (config.getTariffVersion().compareTo(lastUsedVersion) != 0) {
                    boolean clearFavorites = false;

                    try {
                        // Needs three numeric dot-separated parts. A value like "3.2" or "3.x"
                        // throws and falls into the catch below.
                        String[] arrLastVersion = lastUsedVersion.split("\\.");
                        int[] lastVersion = {Integer.parseInt(arrLastVersion[0]),
                                Integer.parseInt(arrLastVersion[1]),
                                Integer.parseInt(arrLastVersion[2])};
                        String[] arrConfigVersion = config.getTariffVersion().split("\\.");
                        int[] configVersion = {Integer.parseInt(arrConfigVersion[0]),
                                Integer.parseInt(arrConfigVersion[1]),
                                Integer.parseInt(arrConfigVersion[2])};

                        // Favourites are deleted only when the configured version is ahead in the
                        // major or minor part. For example, stored 3.1.x against configured 3.2.x
                        // deletes them. An older configured version, or a change only in the third
                        // part, keeps them.
                        if (configVersion[0] > lastVersion[0]) {
                            clearFavorites = true;
                        } else if (configVersion[0] == lastVersion[0]) {
                            if (configVersion[1] > lastVersion[1]) {
                                clearFavorites = true;
                            }
                        }

                        if (clearFavorites) {
                            // Favourites are deleted only for the active KVP, and a stored message
                            // tells the user why.
                            DatabaseHelper.getInstance(getActivity()).deleteFavorites(kvp);
                            Message message = new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false);
                            DatabaseHelper.getInstance(getActivity()).addMessage(message);
                        }

                    } catch (Exception e) {
                        // Unlesbare Versionsnummer: Favoriten bleiben erhalten
                    }
                    // Runs on every version change, whether favourites were cleared or parsing
                    // failed. The list is not filled here. Instead this fragment is passed as the
                    // Callback, and its onFinished calls populateList.
                    DatabaseHelper.getInstance(getActivity()).setDataOfflineAvailable(kvp, false);
                    new ItemLauncher(this.getActivity(), this).switchRegion(kvp);
                } else {
                    populateList();
                }
            }
        } else {
            populateList();
        }
    }

    private void populateList() {
        // Needs items from onActivityCreated.
        ProductListAdapter<ScreenItem> adapt = new ProductListAdapter<>(getActivity(), items.getItems(), R.layout.menu_row);
        listView.setAdapter(adapt);
        setHeaderTitle(AppConfig.getInstance(getActivity()).getMainTitle());

        String msg = PrefsHelper.getStartupMessage(getActivity());

        if (!StringUtils.isEmpty(msg)) {
            // The startup message goes through showInfoDialogOnce and appears only when it is
            // non-empty.
            DialogFactory.InfoDialogs.showInfoDialogOnce(getActivity(), msg);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppLog.info("Screen1Auswahl", "position: " + position);

        ScreenItem item = (ScreenItem) listView.getAdapter().getItem(position);
        // With more than one reference, the ids go to ProductSelectionFragment under
        // "screen2Items". Otherwise the single reference is followed here.
        if (item.getRefEntries().length > 1) {
            Bundle args = new Bundle();
            args.putIntArray("screen2Items", item.getRefEntries());

            ProductSelectionFragment fragment = new ProductSelectionFragment();
            fragment.setArguments(args);
            showFragment(fragment);

        } else {
            int refId = item.getRefEntries()[0];
            // Reference ids start at 1, so id 1 reads index 0 of the second-level items.
            Screen2ListItem linked = (Screen2ListItem) AppConfig.getInstance(getActivity()).getScreen2Items().get(refId - 1);

            if (linked.getTitle().equals("YoungTicketPLUS")) {
                // The entitlement check needs a ready database; without one the user is asked to
                // log in. The answer comes back in onResult under
                // "web.GetEntitlementStatusProcess".
                if (isDatabaseReady()) {
                    String xml = buildEntitlementRequest();
                    String idleKey = DeviceIdentifier.create();
                    final RequestParams request = new RequestParams.RequestBuilder()
                            .setCallback(this)
                            .setProcess("web.GetEntitlementStatusProcess")
                            .setData(xml)
                            .setIdlingHost(getIdlingHost())
                            .build();
                    HttpRequestStarter.start(request);
                } else {
                    DialogFactory.MessageDialogs.showLoginRequiredDialog(getContext());
                }
            } else {
                startTicketSelection(linked);
            }
        }
    }

    private void startTicketSelection(Screen2ListItem linked) {
        int[] params = linked.getNextParams();

        // A new Ticket replaces the shared selection, so earlier choices are dropped.
        FragmentNavigator.setSelection(new Ticket());
        Ticket selection = FragmentNavigator.getSelection();

        selection.setCategories(params);
        selection.setAgbType(linked.getAcceptAgbType());

        for (int i = 0; i <= 5; i++) {
            // Copies filters 0 to 5, so the linked item's filter array needs at least six entries.
            selection.setSingleFilter(i, linked.getFilter()[i]);
        }

        Bundle args;
        // Sized for the case where the first parameter is dropped, so params must hold at least
        // one value.
        int[] chosenParams = new int[params.length-1];
        // If the selection already matches the first category, that step is skipped. For example,
        // {3, 1, 4} becomes {1, 4}. Otherwise all params are passed on.
        if(selection.hasFilterMatch(params[0])) {
            for (int i = 0; i < params.length-1; i++) {
                chosenParams[i] = params[i+1];
            }
        } else {
            chosenParams = params;
        }

        // The serialized selection travels in the arguments; PriceLevelFragment.onResume, for one,
        // deserializes it back into the shared selection.
        args = TicketArguments.toBundle(new TicketArguments.Builder()
                .setNextParams(chosenParams)
                .setCurrTicket(FragmentNavigator.getSelection().serialize())
                .build());

        // ParamSelector picks the next screen; no callback is given.
        showFragment(ParamSelector.selectParamFragment(args, null));
    }

    @Override
    public void onFinished() {
        // Called back by ItemLauncher after the region switch started in onResume, and fills the
        // list that was skipped there.
        populateList();
    }

    @Override
    public String getScreenName() {
        return "Screen1Auswahl";
    }

    @Override
    public void onResult(String idlingKey) {
        AppLog.info("Screen1Auswahl", "onDataAvailable(" + idlingKey + ")");
        // The last error is checked first, so any failing process shows the error dialog and skips
        // the key-specific branches.
        String reason = AppState.getLastError();

        // Check for error
        if (StringUtils.isNotEmpty(reason)) {
            ErrorDialogModel model = new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
                    .setTitle(idlingKey)
                    .setMessage(reason)
                    .setFallbackMessage(getString(R.string.msg_Timeout))
                    .build();

            DialogFactory.ErrorDialogs.showErrorDialog(model);

        } else if (idlingKey.equals("web.DeleteEntitlementProcess")) {
            DialogFactory.MessageDialogs.showMessageDialog(getActivity(), getString(R.string.ent_delete_success));

        } else if (idlingKey.equals("web.GetEntitlementStatusProcess")) {
            String status = AppState.getEntitlementStatus();
            boolean showDialogEntExistent = AppState.isEntitlementActive();

            // An empty status leaves the screen unchanged.
            if (StringUtils.isNotEmpty(status)) {
                handleStatus(status, showDialogEntExistent);
            }
        }
    }

    /**
     * Returns the first menu index titled YoungTicketPLUS, or -1 when none exists.
     */
    private int findYoungTicketIndex() {
        for (int i=0; i<items.getItems().size(); i++) {
            if (((ScreenItem) items.getItems().get(i)).getTitle().equals("YoungTicketPLUS")) {
                return i;
            }
        }
        return -1;
    }

    private void handleStatus(String status, final boolean showDialogEntExistent) {
        switch (status) {
            // Entitlement still under review: after the info dialog is dismissed, the user is
            // asked whether to delete it.
            case "INCHECK":
                DialogFactory.ConfirmDialogs.showEntitlementDialog(getContext(), status, new EmptyDialogListener() {
                    @Override
                    public void onDismiss() {
                        DialogFactory.ConfirmDialogs.showDeleteConfirmDialog(getContext(), new EmptyDialogListener() {
                            @Override
                            public void onConfirm() {
                                deleteEntitlement();
                            }
                        });
                    }
                });
                break;

            case "AWAITING":
                // Waiting state: information only, with no follow-up action.
                DialogFactory.ConfirmDialogs.showEntitlementDialog(getContext(), status, null);
                break;

            case "ACTIVE":
                // Active entitlement: the ticket flow starts at once.
                openYoungTicket();
                break;

            case "EXPIRING":
                // Expiring: confirming still opens the ticket, while dismissing opens the
                // entitlement screen with false.
                DialogFactory.ConfirmDialogs.showEntitlementDialog(getContext(), status, new EmptyDialogListener() {
                    @Override
                    public void onConfirm() {
                        openYoungTicket();
                    }

                    @Override
                    public void onDismiss() {
                        showFragment(new EntitlementFragment(false));
                    }
                });
                break;

            case "EXPIRINGANDINCHECK":
                // Expiring with a new check pending: confirming opens the ticket, while dismissing
                // offers to delete the entitlement.
                DialogFactory.ConfirmDialogs.showEntitlementDialog(getContext(), status, new EmptyDialogListener() {
                    @Override
                    public void onConfirm() {
                        openYoungTicket();
                    }

                    @Override
                    public void onDismiss() {
                        DialogFactory.ConfirmDialogs.showDeleteConfirmDialog(getContext(), new EmptyDialogListener() {
                            @Override
                            public void onConfirm() {
                                deleteEntitlement();
                            }
                        });
                    }
                });
                break;

            case "MISSING":
                // No entitlement yet: the entitlement screen opens with true.
                showFragment(new EntitlementFragment(true));
                break;

            case "EXPIRED":
            case "REJECTED":
                // Both statuses share one dialog whose confirm opens the entitlement screen with
                // false.
                DialogFactory.ConfirmDialogs.showEntitlementDialog(getContext(), status, new EmptyDialogListener() {
                    @Override
                    public void onConfirm() {
                        showFragment(new EntitlementFragment(false));
                    }
                });
                break;

            default:
                // Unknown statuses open the ticket only when AppState reports the entitlement as
                // active.
                if (showDialogEntExistent) {
                    openYoungTicket();
                }
                break;
        }
    }

    private void deleteEntitlement() {
        // Sends the same payload as the status request; success is reported through onResult's
        // "web.DeleteEntitlementProcess" branch.
        String xml = buildEntitlementRequest();
        String idleKey = DeviceIdentifier.create();
        final RequestParams request = new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("web.DeleteEntitlementProcess")
                .setData(xml)
                .setIdlingHost(getIdlingHost())
                .build();
        HttpRequestStarter.start(request);
    }

    private void openYoungTicket() {
        // Finds the menu item by title and follows its first reference, using the same 1-based
        // lookup as onItemClick.
        int index = findYoungTicketIndex();
        int refId = ((ScreenItem) items.getItems().get(index)).getRefEntries()[0];
        Screen2ListItem linked = (Screen2ListItem) AppConfig.getInstance(getActivity()).getScreen2Items().get(refId - 1);
        startTicketSelection(linked);
    }

    private String buildEntitlementRequest() {
        SharedPreferences prefs = PrefsHelper.getPreferences();
        String msisdn = prefs.getString("REG_MOB","");
        // The kvp tag comes from AppVersion.getOrgId(), not from the ACTIVE_KVP preference. The
        // user tag is the stored REG_MOB value, or empty when none is stored.
        String kvp = String.valueOf(AppVersion.getOrgId());
        String xml = "<kvp>"+kvp+"</kvp><user>"+msisdn+"</user><ticketType>YoungTicketPLUS</ticketType>";
        return xml;
    }
}

/*
 * Menu for managing a WSW abo, with five fixed rows: show my ticket, new abo, transfer, change and
 * cancel. On creation, once LogPayManager answers, the screen either leaves with an error dialog
 * when the abo feature is off, sends the user to login when the database is not ready, or requests
 * the contract status from the server. The answer comes back in onResult, which stores the
 * contract status from AppState and passes it to the list adapter. Until then, every row except
 * new abo ignores clicks. Rows are told apart by comparing their label with the string resources,
 * and the targets for transfer, change and cancel depend on the contract status.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.TicketDetailFragment;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.settings.Callback;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginArguments;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.StatusMessage;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;

/**
 * Fragment for the WSW-ABO management menu
 */
public class AboMenuFragment extends BaseFragment implements NetworkCallback {

    private AboMenuAdapter adapter;
    private ListView listView;
    /**
     * Filled in onCreate. The order of the labels is the row order, and click positions index into
     * this list.
     */
    private final ArrayList<String> menuItems = new ArrayList<>();
    /**
     * Null until a process result has been received. On each successful result, onResult replaces
     * it with the contract status held by AppState.
     */
    private AboStatusContractResponse contractResponse;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature and database checks run inside the callback, so login, loading or the error
        // dialog happen only after LogPay answers. The Boolean result is not read here.
        LogPayManager.getInstance().isLogPayEnabled(getContext(), new Callback<Boolean>() {
            @Override
            public void onResult(Boolean logpayResult) {
                if (AppState.getFeatureConfig().isAboAvailable()) {
                    if (!isDatabaseReady()) {
                        showFragment(LoginFragment.newInstance(
                                new LoginArguments.Builder()
                                        .setMsg(getString(R.string.msg_login_with_pin))
                                        .setNavTo("back")
                                        .build()
                        ), true);
                    } else {
                        // Reached only when the abo feature is on and the database is ready; the
                        // result arrives through onResult.
                        loadContractStatus();
                    }
                } else {
                    DialogFactory.ErrorDialogs.showErrorDialogWithRes(getActivity(), R.string.msg_feature_not_available, new EmptyDialogListener() {
                        @Override
                        public void onDismiss() {
                            ActivityCallback activityCallback = getSystemHost();
                            if (activityCallback != null) {
                                activityCallback.onBackPressed();
                            }
                        }
                    });
                }
            }
        });
        // Runs right after the asynchronous check has started, so the labels are in place before
        // onViewCreated builds the list.
        addMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_wsw_abo_management, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) findViewByIdSafe(R.id.main_listview);
        onFinished();
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.lbl_abo));
    }

    @Override
    public String getScreenName() {
        return "WSWAboMenu";
    }

    private void addMenuItems() {
        menuItems.add(getString(R.string.lbl_show_my_tickets));
        menuItems.add(getString(R.string.lbl_new_abo));
        menuItems.add(getString(R.string.lbl_transfer_abo));
        menuItems.add(getString(R.string.lbl_change_abo));
        menuItems.add(getString(R.string.lbl_cancel_abo));
    }

    /**
     * Binds the labels to the list and routes clicks. It needs listView, so it runs from
     * onViewCreated after the list view has been looked up.
     */
    protected void onFinished() {

        //prepare list
        adapter = new AboMenuAdapter(getContext(), menuItems);
        listView.setAdapter(adapter);

        // Setup click events for the main menu entry
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Retrieve the clicked menu
                String menuItem = menuItems.get(position);

                // Rows that depend on the contract status do nothing until it has arrived.
                if (contractResponse == null && !getString(R.string.lbl_new_abo).equals(menuItem)) {
                    return;
                }

                if (getString(R.string.lbl_show_my_tickets).equals(menuItem)) {
                    showMyTickets();
                } else if (getString(R.string.lbl_new_abo).equals(menuItem)) {
                    showFragment(new AboStartFragment());
                } else if (getString(R.string.lbl_transfer_abo).equals(menuItem)) {
                    String subscriptionStatus = contractResponse.getSubscriptionStatus();

                    // Only the exact status TRANSFER_REQUESTED opens the screen for a pending
                    // transfer. An empty, null or any other status opens the transfer start
                    // screen.
                    if (StringUtils.isNotEmpty(subscriptionStatus) && subscriptionStatus.equals("TRANSFER_REQUESTED")) {
                        showFragment(new AboTransferRequestedFragment());

                    } else {
                        showFragment(new AboTransferFragment());
                    }
                } else if (getString(R.string.lbl_cancel_abo).equals(menuItem)) {
                    // Cancel and change both open AboCancelFragment with the contract's normalized
                    // ticket type. Change uses newInstance with true as its second argument.
                    showFragment(AboCancelFragment.newInstanceForTicket(TicketTypeMapper.normalizeTicketType(contractResponse.getTicketType())));
                } else if (getString(R.string.lbl_change_abo).equals(menuItem)) {
                    showFragment(AboCancelFragment.newInstance(TicketTypeMapper.normalizeTicketType(contractResponse.getTicketType()), true));
                }
            }
        });

        // initialize contract response
        if (contractResponse != null) {
            // Applies a status that arrived before this view was created. onResult updates the
            // adapter only at the moment a result comes in.
            adapter.setStatusResponse(contractResponse);
        }

    }

    /**
     * Starts GetAboContractStatusProcess with this fragment as callback. onResult compares its
     * process id against this name.
     */
    private void loadContractStatus() {
        RequestParams request = new RequestParams.RequestBuilder()
                .setCallback(this)
                .setProcess("abo.GetAboContractStatusProcess")
                .setIdlingHost(getIdlingHost())
                .setDeviceId(DeviceIdentifier.getDeviceId())
                .build();

        HttpRequestStarter.start(request);
    }

    /**
     * Shows the abo ticket from the database or requests it from the server if it is not
     * stored locally.
     */
    private void showMyTickets() {
        //try to get abo from database
        Ticket ticket = null;
        // The ticket id is read from the contract status held by AppState, which is the same
        // object onResult stores in contractResponse.
        if (contractResponse.isAboTicketPresent()) {
            String wswAboTicketId = AppState.getAboContractStatus().getWswAboTicketId();
            ticket = DatabaseHelper.getInstance(getContext()).getTicketById(wswAboTicketId);
        }

        if (ticket != null) {
            showTicket(ticket);
        } else {
            // Reached when the contract reports no ticket or the id is not found in the database.
            // onResult handles the finished process.
            RequestParams request = new RequestParams.RequestBuilder()
                    .setCallback(this)
                    .setProcess("abo.LoadSubscriptionTicketProcess")
                    .setIdlingHost(getIdlingHost())
                    .setDeviceId(DeviceIdentifier.getDeviceId())
                    .build();

            HttpRequestStarter.start(request);
        }
    }

    /**
     * The ticket is handed over twice: directly through setTicket and as its id under ticketID in
     * the arguments.
     */
    private void showTicket(Ticket ticket) {
        TicketDetailFragment f = new TicketDetailFragment();
        f.setTicket(ticket);
        Bundle b = new Bundle();
        b.putString("ticketID", ticket.getTicketId());
        f.setArguments(b);

        showFragment(f);

    }

    @Override
    public void onResult(String processID) {
        // A null status message means the process succeeded. Otherwise an error dialog titled with
        // the process id is shown, and dismissing it goes back.
        StatusMessage statusMsg = AppState.getStatusMessage();
        if (statusMsg == null) {
            contractResponse = AppState.getAboContractStatus();

            if (processID.equals("abo.GetAboContractStatusProcess")) {
                //initialize contract response
                adapter.setStatusResponse(contractResponse);
            } else if (processID.equals("abo.LoadSubscriptionTicketProcess")) {

                // After loading, the ticket is looked up in the database again by the contract's
                // id. If it still is not there, nothing is shown.
                String wswAboTicketId = contractResponse.getWswAboTicketId();
                Ticket ticket = DatabaseHelper.getInstance(getContext()).getTicketById(wswAboTicketId);
                if (ticket != null) {
                    showTicket(ticket);
                }
            }
        } else {
            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getContext())
                    .setMessage(statusMsg.getMessage())
                    .setTitle(processID)
                    .setListener(new EmptyDialogListener() {
                        @Override
                        public void onDismiss() {
                            ActivityCallback activityCallback = getSystemHost();
                            if (activityCallback != null) {
                                activityCallback.onBackPressed();
                            }
                        }
                    })
                    .build());
        }
    }
}

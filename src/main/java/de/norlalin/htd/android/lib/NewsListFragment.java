/*
 * Shows the messages stored in the local database as a list with title, icon, date and a short
 * preview, and lets the user read, delete or refresh them. onResume rebuilds the list and clears
 * pending notifications. A tap opens the full text and marks the message read, and a long tap
 * offers delete or refresh; when the list is empty, a long tap on the placeholder requests new
 * messages. Server refreshes go through requestNewsUpdate, and onResult rebuilds the list when the
 * request ends without error.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.NotificationHelper;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class NewsListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        NetworkCallback {

    private ListView listView;
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    /**
     * Set by a click or long click and read in the later dialog or popup callback, which clears it
     * after acting.
     */
    private Message selectedMessage = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Rebuilding on every resume picks up messages that were stored while the screen was not
        // visible.
        onFinished();
        NotificationHelper.getInstance(getActivity().getApplicationContext()).clearNotifications();
    }

    private void onFinished() {
        buildMessageItems();

        // With no messages, the shared placeholder rows are shown and flagEnabled is set. This
        // makes ordinary clicks do nothing and turns a long click into an update request.
        if (items.size() == 0) {
            ensureEntriesPlaceholder();
            flagEnabled = true;
            ListAdapter adapter = new SimpleAdapter(getActivity(), entries,
                    R.layout.menu_row_text_only,
                    new String[]{"title"},
                    new int[]{R.id.txt_title});
            listView.setAdapter(adapter);
        } else {
            // Binds four keys of each row map to the row views. "msg" and "msg_obj" stay unbound
            // and are read back by the click handlers.
            ListAdapter adapter = new SimpleAdapter(getActivity(), items,
                    R.layout.mitteilung_listitem, new String[]{
                    "title", "icon",
                    "datum", "short"},
                    new int[]{R.id.text1, R.id.imageView1,
                            R.id.text1a, R.id.text2});
            flagEnabled = false;
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        // Set in both modes, because a long click is the only way to request an update from the
        // placeholder.
        listView.setOnItemLongClickListener(this);
        setHeaderTitle(getString(R.string.menu_Informationen));
    }

    @Override
    public void onItemClick(AdapterView<?> a, View view, int position, long id) {

        if (!flagEnabled) {
            HashMap item = items.get(position);
            selectedMessage = (Message) item.get("msg_obj");

            DialogFactory.MessageDialogs.showMessageDialog(getActivity(), (String) item.get("title"),
                    (String) item.get("msg"), new EmptyDialogListener() {
                @Override
                public void onConfirm() {
                    // The message is marked read only when the dialog is confirmed; the list is
                    // then rebuilt from the database.
                    selectedMessage.setRead(true);
                    selectedMessage = null;
                    onFinished();
                }
            });
        }
    }

    /**
     * Fills the item list with the messages from the local database.
     */
    private void buildMessageItems() {

        // A fresh list replaces the old one, so the adapter built afterwards holds only the
        // current database content.
        items = new ArrayList<>();

        List<Message> messageList = DatabaseHelper.getInstance(getActivity()).getMessages();
        for (Message msg : messageList) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(msg.getCreated());

            HashMap<String, Object> item = new HashMap<>();
            item.put("icon", msg.getIconRes());
            item.put("title", msg.getTitle());
            item.put("datum", DateFormatter.formatDate(cal));
            item.put("msg", msg.getBody());

            // Bodies longer than 50 characters are cut to a preview. An 80-character body shows
            // its first 50 characters followed by " ... ", while a body of exactly 50 is shown
            // whole.
            if (msg.getBody().length() > 50) {
                item.put("short", msg.getBody().substring(0, 50) + " ... ");
            } else {
                item.put("short", msg.getBody());
            }
            item.put("msg_obj", msg);

            items.add(item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        if (flagEnabled) {
            // An update request from the placeholder needs an initialized database; otherwise the
            // user is asked to log in first.
            if (isDatabaseReady()) {
                requestNewsUpdate();
            } else {
                // Database not initialized
                DialogFactory.ErrorDialogs.showLoginFirstDialog(getActivity());
            }
        } else {
            selectedMessage = (Message) items.get(position).get("msg_obj");

            DialogFactory.ListPopupDialogs.showListPopup(getActivity(), buildPopupItems(),
                    new PopupItemListener() {
                        @Override
                        public void onItemSelected(String category, String value) {
                            onPopupAction(value);
                        }
                    });
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void onResult(String procedure) {
        String error = AppState.getLastError();
        // On error, only a dialog is shown and the list keeps its current rows. On success, the
        // list is rebuilt.
        if (error.length() != 0) {
            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(procedure)
                    .setMessage(error)
                    .build());
        } else {
            onFinished();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_update, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = super.onOptionsItemSelected(item);

        if (!isHandled && item.getItemId() == R.id.menu_item_UpdateList) {
            isHandled = true;
            requestNewsUpdate();
        }

        return isHandled;
    }

    @Override
    protected String getScreenName() {
        return "Mitteilungen";
    }

    private void requestNewsUpdate() {
        // Without a stored "REG_MOB" alias, no request is sent and the refresh does nothing. When
        // sent, the request runs without the progress indicator.
        String regMobile = PrefsHelper.getPreferences().getString("REG_MOB", "");
        if (StringUtils.isNotEmpty(regMobile)) {
            HttpRequestStarter.start(new RequestParams.RequestBuilder()
                    .setCallback(this)
                    .setProcess("web.ManageNewsProcess")
                    .setData("<alias>" + regMobile + "</alias>")
                    .setDeviceId(DeviceIdentifier.getDeviceId())
                    .hideProgress()
                    .setIdlingHost(getIdlingHost())
                    .build());
        }
    }

    /**
     * The popup labels are the same localized strings that onPopupAction compares against, so both
     * must use the same resources.
     */
    private List<PopupItem> buildPopupItems() {
        List<PopupItem> popupItems = new ArrayList<>();
        popupItems.add(new PopupItem(getString(R.string.polish_command_delete)));
        popupItems.add(new PopupItem(getString(R.string.menu_Aktualisieren)));

        return popupItems;
    }

    private void onPopupAction(String value) {
        if (getString(R.string.polish_command_delete).equals(value)) {
            // Deletes the message chosen by the long click, then rebuilds the list.
            // selectedMessage is cleared afterwards for any choice, including an unmatched value.
            DatabaseHelper.getInstance(getActivity()).deleteMessage(selectedMessage);
            onFinished();
        } else if (getString(R.string.menu_Aktualisieren).equals(value)) {
            requestNewsUpdate();
        }

        selectedMessage = null;
    }
}

/*
 * Shows a list of predefined ticket entries and starts a new ticket from the one the user taps.
 * Before listing, onResume compares the tariff version stored in preferences with the packaged
 * one. A first run or a differing version skips the list, and a rise in the major or minor tariff
 * number deletes the favorites and stores a notice. A tap replaces the shared selection with a
 * fresh Ticket filled from the entry. It then serializes that ticket into arguments with the
 * remaining parameter steps and lets ParamSelector choose the next screen.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopsellerSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView = null;
    /**
     * Entries shown in the list; row i of the list view is items.get(i).
     */
    private List<Screen2Entry> items = new ArrayList<Screen2Entry>();
    /**
     * Rows for SimpleAdapter with keys "title" and "icon", rebuilt by onFinished in items order.
     */
    private ArrayList<HashMap<String, Object>> adapterData = new ArrayList<HashMap<String, Object>>();

    /**
     * Used by the system when it recreates this fragment.
     */
    public TopsellerSelectionFragment() {
    }

    /**
     * Copies the given entries into items; the no-argument constructor leaves items empty, so such
     * an instance lists no rows.
     */
    public TopsellerSelectionFragment(List<Screen2Entry> topsellerItems) {
        this.items.addAll(topsellerItems);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.frag_list, container, false);
        // The list view and its click listener are set up here; data is attached later in
        // onResume.
        listView = (ListView) v.findViewById(R.id.main_listview);

        listView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean loadData = true;

        // Application version
        int[] appVersion =  PrefsHelper.getVersionNumbers(getActivity());

        // The tariff check runs only when the major number is above 5, or is 5 with a minor number
        // above 4, so 5.5 checks and 5.4 does not. Lower versions load the list directly.
        if ((appVersion[0] > 5) || ((appVersion[0] == 5) && (appVersion[1] > 4))) {
            // Tarifmodulversion mit gespeicherter Version vergleichen

            SharedPreferences sharedPrefs = PrefsHelper.getPreferences();
            String activeTmVersion = sharedPrefs.getString("ACTIVE_TM_VERSION", "");
            int activeKvp = sharedPrefs.getInt("ACTIVE_KVP", -1);

            AppConfig appConfig = AppConfig.getInstance(getActivity());

            // No stored version yet: the packaged one is recorded and the list is not loaded on
            // this resume. A later resume with the same packaged version finds them equal and
            // loads it.
            if (TextUtils.isEmpty(activeTmVersion)) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("ACTIVE_TM_VERSION", appConfig.getTariffVersion());
                editor.commit();

                loadData = false;
            } else {
                if (appConfig.getTariffVersion().equals(activeTmVersion)) {
                    // nichts zu tun
                }
                else {
                    // Favoriten löschen, wenn die mitgelieferte Version neuer ist

                    boolean deleteFavorites = false;
                    try {
                        // Each version needs at least three dot-separated numeric parts. Otherwise
                        // the exception is swallowed below, deleteFavorites stays false and the
                        // favorites are kept.
                        String[] activeTmVerArray = activeTmVersion.split("\\.");
                        int[] activeTmVer = new int[] {Integer.parseInt(activeTmVerArray[0]),
                                                    Integer.parseInt(activeTmVerArray[1]),
                                                    Integer.parseInt(activeTmVerArray[2])};

                        String[] packageTmVerArray = appConfig.getTariffVersion().split("\\.");
                        int[] packageTmVer = new int[] {Integer.parseInt(packageTmVerArray[0]),
                                                    Integer.parseInt(packageTmVerArray[1]),
                                                    Integer.parseInt(packageTmVerArray[2])};

                        // Only major and minor numbers are compared. Stored 2.2.9 against packaged
                        // 2.3.1 deletes favorites; 2.3.1 against 2.3.5 does not, and neither does
                        // a newer stored version.
                        deleteFavorites =   (packageTmVer[0] > activeTmVer[0]) ||
                                            ((packageTmVer[0] == activeTmVer[0]) && (packageTmVer[1] > activeTmVer[1]));

                        if (deleteFavorites) {
                            // Favorites for activeKvp are deleted, and a message about the tariff
                            // update is stored through the same database helper.
                            de.norlalin.htd.android.lib.database.DatabaseHelper.getInstance(getActivity()).deleteFavorites(activeKvp);
                            de.norlalin.htd.android.lib.database.DatabaseHelper.getInstance(getActivity()).addMessage(new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false));
                        }
                    } catch (Exception ex) {}

                    // Runs for any version mismatch, even when parsing failed, and marks offline
                    // data for activeKvp as unavailable. The list is not loaded afterwards.
                    de.norlalin.htd.android.lib.database.DatabaseHelper.getInstance(getActivity()).setDataOfflineAvailable(activeKvp, false);

                    loadData = false;
                }
            }
        }

        if (loadData) {
            setupAdapter();
        }
    }

    /**
     * onFinished must rebuild adapterData before the adapter is created, because it assigns a new
     * list and the adapter keeps the one it was given.
     */
    private void setupAdapter() {

        // Liste erstellen
        this.onFinished();

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), this.adapterData, R.layout.menu_row,
                new String[] {"title", "icon"},
                new int[] {R.id.txt_title, R.id.img_user});

        listView.setAdapter(adapter);

        AppConfig appConfig = AppConfig.getInstance(getActivity());
        setHeaderTitle(appConfig.getMainTitle());
    }

    protected void onFinished() {

        this.adapterData = new ArrayList<HashMap<String, Object>>();
        for (Screen2Entry e : this.items) {
            HashMap<String, Object> row = new HashMap<String, Object>();

            row.put("icon", new Integer(R.drawable.ic_eintrag));
            row.put("title", e.getTitle());
            adapterData.add(row);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes items directly, matching the order in which onFinished built the rows.
        Screen2Entry entry = this.items.get(position);

        int[] nextParamValues = entry.getNextParamValues();

        // Each tap starts from a new Ticket, so values from an earlier selection are not reused.
        FragmentNavigator.setSelection(new Ticket());

        Ticket ticket = FragmentNavigator.getSelection();

        // Alle Werte setzen
        ticket.setCategories(nextParamValues);

        // Filterfelder setzen
        for (int filterIdx = 0; filterIdx <= 5; ++filterIdx) {

            // Filter slots 0 to 5, six in all, are copied, so getFilterValues() must hold at least
            // six values.
            long value = entry.getFilterValues()[filterIdx];
            ticket.setSingleFilter(filterIdx, value);
        }

        // Ziele weglassen
        int[] reducedArray = new int[nextParamValues.length - 1];

        // When the ticket's filters match the first next parameter, that step is dropped: [4, 7,
        // 9] becomes [7, 9]. Otherwise all steps are passed on unchanged.
        if (ticket.hasFilterMatch(nextParamValues[0])) {
            for (int i = 0; i < nextParamValues.length - 1; i++) {
                reducedArray[i] = nextParamValues[i+1];
            }
        } else {
            reducedArray = nextParamValues;
        }

        // The arguments carry the remaining steps and the serialized ticket, which the parameter
        // screens in this package read back with getCurrTicket().
        Bundle args = TicketArguments.toBundle(new TicketArguments.Builder()
                .setNextParams(reducedArray)
                .setCurrTicket(FragmentNavigator.getSelection().serialize())
                .build());

        // Unlike the parameter screens, this call passes arguments and a null fragment.
        this.showFragment(ParamSelector.selectParamFragment(args, null));
    }

    @Override
    public String getScreenName() {
        return "TopsellerAuswahl";
    }

}

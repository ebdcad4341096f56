/*
 * A fragment that shows the connection list held in AuskunftResponseHandler's static state.
 * onResume either starts a network request, with this fragment as its callback, or renders the
 * connections already held by calling onResult directly. onResult turns each Verbindung into a map
 * for a SimpleAdapter and switches the ViewFlipper between loading (0), list (1) and empty (2).
 * The earlier and later buttons move the search time and request again. A list click stores the
 * selection, writes a start time into the current ticket and opens result screen 15. trackedParams
 * carries the search's analytics parameters from the request to the log in onResult.
 */
package de.norlalin.htd.android.lib.vba;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.RequestTask;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Zeigt die VBA-Anfrageergebnisse an.
 */
public class VbaOverviewFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, NetworkCallback {

    /**
     * Set in loadConnections, passed to the analytics log in onResult and then reset to an empty
     * instance.
     */
    private SearchParams trackedParams;

    /**
     * Child 0 is the loading view, child 1 the result list and child 2 the empty view, as chosen
     * in loadConnections, onResult and onFinished.
     */
    private ViewFlipper resultViewSwitcher;
    /**
     * Liste der möglichen Verbindungen, die von der Anfrage gekommen sind.
     */
    private ArrayList<HashMap<String, Object>> connections = new ArrayList<>();

    private ListView resultList = null;

    private ImageButton favoriteButton = null;

    /**
     * Erzeugt die Ansicht für die Ergebnisliste.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.screen_vba_overview, container, false);
        // onFinished looks the list up again before using it, so this lookup is not the only one.
        resultList = (ListView) findViewByIdSafe(R.id.lv_vba_result);

        favoriteButton = (ImageButton) rootView.findViewById(R.id.btn_als_favorit);
        resultViewSwitcher = (ViewFlipper) rootView.findViewById(R.id.result_view_switcher);
        return rootView;
    }

    /**
     * Holt die Auskunftdaten.
     */
    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.menu_VBA));

        // Both points are dereferenced without a null check, so the handler must already hold a
        // start and a destination when the fragment resumes.
        Point point1 = AuskunftResponseHandler.getStart();
        Point point2 = AuskunftResponseHandler.getZiel();
        ((TextView) findViewByIdSafe(R.id.tv_Start)).setText(point1
                .getPointText());
        ((TextView) findViewByIdSafe(R.id.tv_Ziel)).setText(point2
                .getPointText());

        // An empty list triggers a network request. Otherwise the held connections are rendered
        // through onResult under the same request name, so analytics logs both paths the same way.
        if (AuskunftResponseHandler.getVerbindungen().size() == 0) {
            loadConnections();
        } else {
            onResult("generic.AuskunftProzess");
        }

        // Favoritenstatus der Verbindung in der Taste anzeigen
        KvpRecord2 fav = AuskunftResponseHandler.buildFavoriteWithZiel();
        // The button only switches to the yellow icon here and is never reset to ic_fav, so a
        // non-favorite relies on the layout's default image.
        if (fav != null) {
            DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
            if (db.isFavorite(fav)) {
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);

            }
        }
    }

    /*
     * Viel gebrauchtes Vorgehen beim Abschluss eines Netzaufrufs, zeigt das
     * Ergebnis: füllt den Adapter und setzt den Listener zur Auswahl.
     */
    private void onFinished() {
        resultList = (ListView) findViewByIdSafe(R.id.lv_vba_result);

        // The key and view-id arrays pair by position: "title" to text1, "title2" to text1a,
        // "icon" to imageView1, "i0" to "i3" to the four vehicle icons and "live" to imgLive.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), connections,
                R.layout.vbaverbindung_listitem, new String[] { "title",
                "title2", "icon", "i0", "i1", "i2", "i3", "live" },
                new int[] { R.id.text1, R.id.text1a, R.id.imageView1, R.id.imgFZ1,
                        R.id.imgFZ2, R.id.imgFZ3, R.id.imgFZ4, R.id.imgLive });
        // connections is rebuilt from a non-empty list before every call, so in practice child 1,
        // the list, is shown.
        resultViewSwitcher.setDisplayedChild(connections.isEmpty() ? 2 : 1);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);

        // The button listeners are registered only here, so the earlier, later, start/destination
        // and favorite buttons do nothing until a first non-empty result has been shown.
        findViewByIdSafe(R.id.start_ziel).setOnClickListener(this);
        findViewByIdSafe(R.id.btn_frueher).setOnClickListener(this);
        findViewByIdSafe(R.id.btn_spaeter).setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
    }

    private void loadConnections() {
        // The loading view stays visible until onResult switches to child 1 or 2.
        resultViewSwitcher.setDisplayedChild(0);
        // The request name given here is passed back to onResult, which uses it as the error
        // dialog title and the analytics event name.
        RequestTask rc = new RequestTask(this, "generic.AuskunftProzess");
        AusknftProzessRequest request = AuskunftResponseHandler.buildRequest(AuskunftResponseHandler.buildOptionen(getActivity()));
        // Falls back to an empty parameter set, so the analytics call in onResult always receives
        // a non-null value.
        trackedParams = request.getTrackedParams() == null ? new SearchParams.Builder().build() : request.getTrackedParams();
        rc.execute(request.toString(),  null, null);
    }

    @Override
    public void onResult(String requestName) {
        // On an empty result the list is not rebuilt, so the flipper shows the empty view and
        // the old adapter stays.
        if (AuskunftResponseHandler.getVerbindungen().size() == 0) {
            // The list is not rebuilt, so the empty view covers the old adapter. The error dialog
            // shows the handler's pending message, or the no-results text if there is none.
            resultViewSwitcher.setDisplayedChild(2);
            DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setTitle(requestName)
                    .setMessage(AuskunftResponseHandler.takePendingMessage())
                    .setFallbackMessage(getString(R.string.err_keine_Ergebnisse)).build());
        } else {
            buildConnectionItems();
            onFinished();
        }
        // Logged in both branches, with the last app error. The reset keeps a later render of held
        // connections from reusing these parameters.
        AnalyticsEvents.logViewSearchResults(requestName, AppState.getLastError(), trackedParams);
        trackedParams = new SearchParams.Builder().build();
    }

    private void buildConnectionItems() {
        // A fresh list is built on each call, and onFinished binds a new adapter to it, so earlier
        // adapters keep their old data.
        connections = new ArrayList<>();
        String[] titleArray;
        for (Verbindung vbaV : AuskunftResponseHandler.getVerbindungen()) {

            HashMap<String, Object> title = new HashMap<>();
            // Splits the title at each "|". For example, "08:15 - 09:02 | 2 Umstiege" gives title
            // "08:15 - 09:02" and title2 "2 Umstiege". Without a "|", no title2 entry is put.
            titleArray = vbaV.getTitle().split("\\|");
            title.put("title", titleArray[0].trim());
            if (titleArray.length > 1) {
                String zusatz = titleArray[1].trim();
                title.put("title2", zusatz);
            }
            List<Teilstrecke> teilStrecken = vbaV.getTeilstrecken();
            int i = 0;
            // The set keeps each small icon only once and in no fixed order. Two bus legs show one
            // bus icon, and legs whose vehicle type code is -2 add none.
            Set<Integer> icons = new HashSet<>();
            for (Teilstrecke teilStrecke : teilStrecken) {
                if (teilStrecke.getVehicle().getTypeCode() != -2)
                    icons.add(teilStrecke.getVehicle().getSmallIcon());
            }
            // Every slot first gets the empty icon, so a connection with fewer than four distinct
            // icons still fills all four image views. Icons beyond the fourth go into keys "i4"
            // and up, which the adapter does not map, so they are not shown.
            for (i = 0; i < 4; i++) { // defaults
                title.put("i" + i, (Object) R.drawable.sfz_typ_empty);
            }
            i = 0;
            for (int icon : icons) { // set icons
                title.put("i" + i, icon);
                i++;
            }
            title.put("icon", (Object) R.drawable.ic_verbindungen);

            // hat der erste Zug Echtzeit ?
            if ((teilStrecken.size() > 0)
                    && ((teilStrecken.get(0).isEchtzeitauskunft()
                    || teilStrecken.get(0).isEchtzeitauskunft()))) {
                title.put("live", (Object) R.drawable.live);
            } else
                title.put("live", (Object) R.drawable.leer);
            connections.add(title);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view,
                            final int position, long id) {
        // The list position equals the index in getVerbindungen because buildConnectionItems adds
        // one map per connection in the same order.
        AuskunftResponseHandler.setSelectedIndex(position);
        Verbindung verbindung = AuskunftResponseHandler.getVerbindungen().get(position);
        applyTimeFilter(verbindung.getFrueher().getTimeInMillis());
        navigateToResult();
    }

    /**
     * Reagiert auf die Favoriten-Taste sowie auf die Tasten für Start/Ziel, früher und später.
     */
    @Override
    public void onClick(View btn) {
        // addFavorite returning false is taken to mean the favorite exists, so that branch toggles
        // it off by deleting it by id.
        if (btn.getId() == favoriteButton.getId()) {

            KvpRecord2 fav = AuskunftResponseHandler.buildFavoriteWithZiel();
            if (fav == null)
                return;
            DatabaseHelper dbh = DatabaseHelper.getInstance(getActivity());
            if (dbh.addFavorite(fav)) {
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
                Toast.makeText(getActivity(), getString(R.string.msg_VBAFavoritGespeichert),
                        Toast.LENGTH_SHORT).show();
            } else {
                favoriteButton.setImageResource(R.drawable.ic_fav);
                dbh.deleteFavorite(dbh.getFavoriteId(fav));
            }

        } else if (btn.getId() == R.id.start_ziel) {
            // This only updates the ticket's time filter. Nothing is reloaded or navigated here.
            applyTimeFilter(AuskunftResponseHandler.getTimeMillis(10));
        } else if (btn.getId() == R.id.btn_frueher && !AuskunftResponseHandler.getVerbindungen().isEmpty()) {
            AuskunftResponseHandler.setDateTime(AuskunftResponseHandler.getVerbindungen().get(0).getFrueher());
            loadConnections();
        } else if (btn.getId() == R.id.btn_spaeter && !AuskunftResponseHandler.getVerbindungen().isEmpty()) {
            // Searches again from the last connection's later time, under the same non-empty
            // guard.
            AuskunftResponseHandler.setDateTime(AuskunftResponseHandler.getVerbindungen().get(AuskunftResponseHandler.getVerbindungen().size() - 1).getSpaeter());
            loadConnections();
        }
    }

    /*
     * ---------------------------------------------------------------------------------------------------
     * Optionenmenü behandeln
     * ---------------------------------------------------------------------------------------------------
     */
    @Override
    public String getScreenName() {
        return "VBAOverview";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_cfg, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = super.onOptionsItemSelected(item);
        // The superclass gets the item first. Only an unhandled config item is taken here, and it
        // counts as handled even without a navigation host.
        if (!menuHandled && item.getItemId() == R.id.menu_item_AppConfig) {
            menuHandled = true;
            Navigator navigationHost = getNavigationHost();
            if (navigationHost != null)
                navigationHost.setBackStackMode(R.string.title_app_cfg);
        }
        return menuHandled;
    }

    /*
     * ---------------------------------------------------------------------------------------------------
     * Hilfsroutinen Ausgelagerter/ wiederkehrender Code
     * ---------------------------------------------------------------------------------------------------
     */
    private void applyTimeFilter(long startTime) {
        Ticket ticket = FragmentNavigator.getSelection();
        // filters[2] is converted with AppConfig.toVfdType. A non-zero result copies startTime
        // into filters[6] and marks paramSet[6]. setDateMode is always called, with 0 as well, and
        // the ticket from getSelection must not be null.
        int requestedSpezReq = AppConfig.toVfdType(ticket.filters[2]);
        if (requestedSpezReq != 0) {
            // Startzeit in die Auswahl übernehmen
            ticket.filters[6] = startTime;
            ticket.paramSet[6] = true;
        }
        ticket.setDateMode(requestedSpezReq);
    }

    private void navigateToResult() {
        // The screen for the selected connection is built by the handler, which already holds the
        // selected index set in onItemClick.
        super.showFragment(AuskunftResponseHandler.createScreen(15));
    }

}

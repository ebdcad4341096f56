/*
 * Lets the user set up a VBA request: start and destination, a date and time with an arrival or
 * departure mode, and a list of past requests to reuse or delete. The start and destination
 * points, the date and time, the mode and the current kvp id live in static
 * AuskunftResponseHandler state, which this fragment reads in onResume and writes on user actions.
 * Other steps open as screens from AuskunftResponseHandler.createScreen and are shown with
 * showFragment. A history entry whose start or destination is a GPS "current location" point first
 * gets a fresh location from the hosting activity before its points are applied.
 */
package de.norlalin.htd.android.lib.vba;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to its own views for clicks, focus, list taps and long taps, and receives the picked
 * date through DateCallback.
 */
public class VbaParamsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DateCallback {
    private TextView startText = null;
    private TextView destinationText = null;
    private TextView timeText = null;
    private ImageButton searchButton = null;
    private ImageButton shuffleButton = null;
    private ListView historyList = null;
    private View timeButtons = null;
    private Button departureButton = null;
    private Button arrivalButton = null;
    /**
     * Rows behind the history adapter, keyed "start", "iconStart", "ziel", "iconZiel" and
     * "anfrage". A list position indexes this list directly, so it must be replaced together with
     * the adapter.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();

    /**
     * Row chosen by the last long tap, kept because the popup callback only reports the chosen
     * title.
     */
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.screen_vba_params_with_toggle, container, false);

        this.startText = (TextView) layout.findViewById(R.id.vba_start_edittext);
        this.destinationText = (TextView) layout.findViewById(R.id.vba_destination_edittext);

        this.timeButtons = layout.findViewById(R.id.screen_vba_params_time_buttons);
        this.departureButton = (Button) layout.findViewById(R.id.screen_vba_params_time_button_abfahrt);
        // These two buttons only show the mode and handle no taps themselves; the mode is switched
        // by the click listener on timeButtons.
        this.departureButton.setClickable(false);
        this.arrivalButton = (Button) layout.findViewById(R.id.screen_vba_params_time_button_ankunft);
        this.arrivalButton.setClickable(false);

        this.timeText = (TextView) layout.findViewById(R.id.vba_time_edittext);

        this.searchButton = (ImageButton) layout.findViewById(R.id.vba_suche_button);
        this.shuffleButton = (ImageButton) layout.findViewById(R.id.vba_shuffle);

        this.historyList = (ListView) layout.findViewById(R.id.lv_ausk_history);

        this.startText.setOnClickListener(this);
        this.startText.setOnFocusChangeListener(this);
        this.destinationText.setOnClickListener(this);
        this.destinationText.setOnFocusChangeListener(this);
        this.searchButton.setOnClickListener(this);
        this.searchButton.setOnFocusChangeListener(this);
        this.timeButtons.setOnClickListener(this);
        this.shuffleButton.setOnClickListener(this);
        this.timeText.setOnClickListener(this);
        this.timeText.setOnFocusChangeListener(this);
        this.historyList.setOnItemClickListener(this);
        this.historyList.setOnItemLongClickListener(this);

        // Makes the enabled state match the stored mode before the view is first shown.
        updateTimeButtons();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(this.getString(R.string.menu_VBA));
        // Read again on every resume, so values chosen on the screens opened from here show up
        // when the user comes back.
        Point aStart = AuskunftResponseHandler.getStart();
        Point aZiel = AuskunftResponseHandler.getZiel();

        this.startText.setText(aStart.getPointText());
        this.destinationText.setText(aZiel.getPointText());
        // Search is possible only when both ends are set.
        this.searchButton.setEnabled(AuskunftResponseHandler.isStartSet() && AuskunftResponseHandler.isZielSet());

        String s = DateFormatter.formatDate(AuskunftResponseHandler.getDateTime()) + " ";
        s += DateFormatter.formatTime(AuskunftResponseHandler.getDateTime());
        this.timeText.setText(s);
        this.loadHistory();
    }

    private void loadHistory() {
        // Stored requests for the current kvp id come from the database on each load.
        Collection<KvpRecord> anfragen =
                DatabaseHelper.getInstance(getActivity()).getRequests(AuskunftResponseHandler.getKvpId(), 2);
        // A new list replaces the old one, so positions in the adapter set below always refer to
        // this list.
        items = new ArrayList<>();

        for (KvpRecord anfrage : anfragen) {
            HashMap<String, Object> item = new HashMap<>();
            Point[] haltestellen = anfrage.getPoints();

            // Records without points are skipped and get no row. Index 0 is the start and index 1
            // the destination, so the array needs at least two entries; a null point just leaves
            // its two keys out of the row.
            if (haltestellen != null) {
                Point h = haltestellen[0];

                if (h != null) {
                    item.put("iconStart", h.getIcon());
                    item.put("start", h.getPointText());
                }

                h = haltestellen[1];

                if (h != null) {
                    item.put("iconZiel", h.getIcon());
                    item.put("ziel", h.getPointText());
                }

                // The record is kept in the row so that taps and deletes can get it back by
                // position.
                item.put("anfrage", anfrage);

                items.add(item);
            }
        }

        // create the resource, from, and to variables
        int resource = R.layout.vba_history_listitem;
        // from and to are parallel: each key fills the view with the id at the same index.
        String[] from = new String[]{"start", "iconStart", "ziel", "iconZiel"};
        int[] to = new int[]{R.id.textStart, R.id.imageStart, R.id.textZiel, R.id.imageZiel};
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), items, resource, from, to);

        this.historyList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Stays null for actions that keep the user on this screen.
        BaseFragment screen = null;

        if (v == this.startText) {
            screen = AuskunftResponseHandler.createScreen(11);
        } else if (v == this.destinationText) {
            screen = AuskunftResponseHandler.createScreen(12);
        } else if (v == this.timeButtons) {
            // Flips the stored mode and refreshes the buttons; the time itself is not changed.
            AuskunftResponseHandler.setArrivalMode(!AuskunftResponseHandler.isArrivalMode());
            updateTimeButtons();
        } else if (v == this.shuffleButton) {
            // After swapping the stored points, both fields are read back from the handler so they
            // show the new order.
            AuskunftResponseHandler.swapStartZiel();
            this.startText.setText(AuskunftResponseHandler.getStart().getPointText());
            this.destinationText.setText(AuskunftResponseHandler.getZiel().getPointText());
        } else if (v == this.timeText) {
            // picker mode depends on arrival or departure
            int mode = AuskunftResponseHandler.isArrivalMode() ? 4 : 3;

            // The chosen date comes back through onDateSelected on this fragment.
            DialogFactory.DatePickerDialogs.showDatePickerDialog(this.getActivity(), mode, VbaParamsFragment.this);
        } else if (v == this.searchButton) {
            // Such knopf
            if (AuskunftResponseHandler.isStartSet() && AuskunftResponseHandler.isZielSet()) {
                // Old connections are cleared before the result screen is created; the request is
                // saved afterwards, and the screen is shown at the end of this method.
                AuskunftResponseHandler.clearVerbindungen();
                screen = AuskunftResponseHandler.createScreen(14);

                AuskunftResponseHandler.saveFavorite();
            }
        }

        if (screen != null) {
            showFragment(screen);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        AppLog.debug("VBAParams", "onFocusChange: " + v.getId() + " / " + hasFocus);

        // Gaining focus acts like a click, so moving focus onto a field opens the same screen or
        // picker. Focus on the search button is logged but does nothing.
        if (v == this.startText && hasFocus) {
            this.onClick(this.startText);
        } else if (v == this.destinationText && hasFocus) {
            this.onClick(this.destinationText);
        } else if (v == this.timeText && hasFocus) {
            this.onClick(this.timeText);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The result screen is opened from the listener. searchWithLocation calls the listener
        // only on the location path, so an entry without a current-location point only fills in
        // the fields here.
        searchWithLocation(position, new LocationFetcher.LocationListener() {
            @Override
            public void onLocationReceived(Location loc) {
                AuskunftResponseHandler.clearVerbindungen();
                showFragment(AuskunftResponseHandler.createScreen(14));
            }
        });
    }

    /**
     * Used by the popup's select command, which fills in the fields but does not navigate.
     */
    private void searchHistoryItem(int position) {
        searchWithLocation(position, null);
    }

    private void searchWithLocation(int position, final LocationFetcher.LocationListener listener) {
        HashMap<String, Object> item = items.get(position);
        KvpRecord rec = (KvpRecord) item.get("anfrage");
        // Points that stand for the current location are updated in place on this array before
        // they are applied.
        final Point[] points = rec.getPoints();

        FragmentActivity activity = getActivity();

        // A location is asked for only when a current-location point is present and the fragment
        // is attached. The activity must implement LocationRequester, or Class.cast throws a
        // ClassCastException.
        if (activity != null && (isCurrentLocation(points[0]) || isCurrentLocation(points[1]))) {
            // Final copy so the anonymous listener can use it.
            final Activity aa = activity;

            LocationRequester.class.cast(activity).deliverLocation(
                    new LocationFetcher.LocationListener() {
                        @Override
                        public void onLocationReceived(Location loc) {
                            // With no location, the fields stay as they were, an error dialog is
                            // shown and search is disabled; the outer listener is still called
                            // with null.
                            if (loc != null) {
                                if (isCurrentLocation(points[0])) {
                                    points[0].setLocation(loc);
                                }

                                if (isCurrentLocation(points[1])) {
                                    points[1].setLocation(loc);
                                }

                                applyPoints(aa, points);
                            } else {
                                DialogFactory.MessageDialogs.showMessageDialog(
                                        getActivity(), getString(R.string.err_no_loc));

                                searchButton.setEnabled(false);
                            }

                            if (listener != null) {
                                listener.onLocationReceived(loc);
                            }
                        }
                    }
            );
        } else {
            applyPoints(activity, points);
        }
    }

    /**
     * True only for a non-null GPS point whose text exactly matches the localized current-location
     * string; a GPS point with any other text gives false.
     */
    private boolean isCurrentLocation(Point p) {
        boolean isCurLoc = p != null;

        if (isCurLoc) {
            isCurLoc = p.isGps();
        }

        if (isCurLoc) {
            isCurLoc = p.getPointText().compareTo(this.getString(R.string.aktueller_Ort)) == 0;
        }

        return isCurLoc;
    }

    /**
     * Writes the points into handler state and the two fields, showing each icon as a left
     * drawable. A null entry leaves that end unchanged, yet search is enabled in either case.
     */
    private void applyPoints(Activity activity, Point[] points) {
        Point h = points[0];

        if (h != null) {
            AuskunftResponseHandler.setStart(h);

            this.startText.setText(h.getPointText());

            this.startText.setCompoundDrawablesWithIntrinsicBounds(h.getIcon(), 0, 0, 0);
        }

        h = points[1];

        if (h != null) {
            AuskunftResponseHandler.setZiel(h);

            this.destinationText.setText(h.getPointText());

            this.destinationText.setCompoundDrawablesWithIntrinsicBounds(h.getIcon(), 0, 0, 0);
        }

        // Always resets the kvp id to the first configured kvp, so at least one must exist.
        AuskunftResponseHandler.setKvpId(
                AppConfig.getInstance(activity).getKvps()[0].getKvpId()
        );
        this.searchButton.setEnabled(true);
    }

    @Override
    public void onDateSelected(Calendar calendar) {
        AuskunftResponseHandler.setDateTime(calendar);
        // Uses formatDateTime here, while onResume builds the text from formatDate and formatTime.
        this.timeText.setText(DateFormatter.formatDateTime(calendar));
    }

    @Override
    public String getScreenName() {
        return "VBAParams";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_cfg, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the item first; only an item it leaves unhandled is checked for the
        // app config entry.
        boolean processed = super.onOptionsItemSelected(item);

        if (!processed && item.getItemId() == R.id.menu_item_AppConfig) {
            processed = true;

            Navigator navi = this.getNavigationHost();

            // Without a navigation host, the item is still reported as handled but nothing
            // happens.
            if (navi != null) {
                navi.setBackStackMode(R.string.title_app_cfg);
            }
        }

        return processed;
    }

    private void updateTimeButtons() {
        // The button for the current mode is disabled and the other one is enabled; for example,
        // in arrival mode the arrival button is disabled and the departure button is enabled.
        if (AuskunftResponseHandler.isArrivalMode()) {
            this.arrivalButton.setEnabled(false);
            this.departureButton.setEnabled(true);
        } else {
            this.arrivalButton.setEnabled(true);
            this.departureButton.setEnabled(false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;

        DialogFactory.ListPopupDialogs.showListPopup(getActivity(), createPopupItems(), new PopupItemListener() {
            @Override
            public void onItemSelected(String id, String title) {
                // The command is matched by its title, not its id.
                onPopupCommand(title);
            }
        });

        // Returning true consumes the long tap, so no normal item click follows it.
        return true;
    }

    /**
     * Deletes the record from the database only; the caller must reload the list so the positions
     * in items stay correct.
     */
    private void deleteHistoryItem(int position) {
        HashMap<String, Object> item = items.get(position);
        KvpRecord rec = (KvpRecord) item.get("anfrage");

        DatabaseHelper.getInstance(getActivity()).deleteRequest(rec);
    }

    private List<PopupItem> createPopupItems() {
        List<PopupItem> items = new ArrayList<>();
        items.add(new PopupItem(getString(R.string.polish_command_select)));
        items.add(new PopupItem(getString(R.string.polish_command_delete)));
        return items;
    }

    private void onPopupCommand(String command) {
        // Titles are compared with the same localized strings used to build the popup; any other
        // title is ignored.
        if (getString(R.string.polish_command_select).equals(command)) {
            searchHistoryItem(selectedIndex);
        } else if (getString(R.string.polish_command_delete).equals(command)) {
            deleteHistoryItem(selectedIndex);
            // The reload rebuilds items and the adapter without the deleted row.
            loadHistory();
        }
    }
}

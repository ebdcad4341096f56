/*
 * Collects the start point, the departure or arrival mode, the date-time and the live restriction
 * for a stop query. All of these live in static AuskunftResponseHandler state, not in the
 * fragment. onCreateView binds the views, and onResume fills them from the handler, resets
 * unusable start types and lists stored requests as history. Clicks and focus gains all pass
 * through onClick, which either changes handler state in place or opens another screen:
 * createScreen(21) for the start field, createScreen(22) for the search. Tapping a history entry
 * makes its first point the start, refreshing the device location first for a current-location GPS
 * entry.
 */
package de.norlalin.htd.android.lib.hsm;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

public class HsmParamsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DateCallback {
	private TextView startField = null;
	private View timeButtonsView = null;
	private Button departureButton = null;
	private Button arrivalButton = null;
	private TextView timeField = null;
	private ImageButton searchButton = null;
	private ListView historyList = null;
	/**
	 * List positions match ListView positions, so selectHistoryItem can index a row directly. Each
	 * map holds the display keys "start" and "iconStart", plus the KvpRecord under "anfrage".
	 */
	private ArrayList<HashMap<String, Object>> historyRows = new ArrayList<HashMap<String, Object>>();
	private ToggleButton liveToggle = null;

	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.screen_hsm_params_with_toggle,container, false);

		startField = (TextView)v.findViewById(R.id.hsm_start_edittext);
		timeButtonsView = v.findViewById(R.id.screen_hsm_params_time_buttons);
		departureButton = (Button)v.findViewById(R.id.screen_hsm_params_time_button_abfahrt);
		// The mode buttons do not take taps themselves; taps reach timeButtonsView. Their enabled
		// state only shows which mode is active.
		departureButton.setClickable(false);
		arrivalButton = (Button)v.findViewById(R.id.screen_hsm_params_time_button_ankunft);
		arrivalButton.setClickable(false);
		timeField = (TextView)v.findViewById(R.id.hsm_time_edittext);
		searchButton = (ImageButton)v.findViewById(R.id.hsm_suche_button);

		liveToggle = (ToggleButton) v.findViewById(R.id.toggleLiveAuskunft);
		liveToggle.setOnClickListener(this);
		if(LibraryConfig.getInstance(getContext()).isLiveEnabled()) {
			liveToggle.setVisibility(View.VISIBLE);
		} else {
			liveToggle.setVisibility(View.GONE);
		}

		return v;
	}

	public void onResume() {
		super.onResume();

		setHeaderTitle(getString(R.string.menu_HSM));

		// Only the first configured profile decides whether time selection is offered, so the
		// profiles array needs at least one entry.
		Profile profile = AppConfig.getInstance(getActivity()).getProfiles()[0];

		Point start = AuskunftResponseHandler.getStart();
		// Start points of type 3 or 4 are kept. Any other type is replaced by a fresh point of
		// type 4 and written back to the handler, so later screens see the same point.
		switch(start.getTyp()){
		case 3:
		case 4:
			break;
		default:
			start = new Point();
			start.setTyp(4);
			AuskunftResponseHandler.setStart(start);
		}

		startField.setText(start.getPointText());
		startField.setOnClickListener(this);
		startField.setOnFocusChangeListener(this);
		searchButton.setOnClickListener(this);
		// Search is enabled only while the handler reports a start point.
		searchButton.setEnabled(AuskunftResponseHandler.isStartSet());
		if(profile.supportsTime()){
			timeButtonsView.setClickable(true);
			timeButtonsView.setOnClickListener(this);
			updateTimeButtons();
		}else{
			timeButtonsView.setVisibility(View.GONE);
		}
		timeField.setOnClickListener(this);
		timeField.setOnFocusChangeListener(this);

		// Date and time from the same handler Calendar, joined by a single space.
		String time = DateFormatter.formatDate(AuskunftResponseHandler.getDateTime()) + " ";
		time += DateFormatter.formatTime(AuskunftResponseHandler.getDateTime());
		timeField.setText(time);

		historyList = (ListView)findViewByIdSafe(R.id.lv_ausk_history);
		historyList.setOnItemClickListener(this);
		historyList.setOnItemLongClickListener(this);

		Collection<KvpRecord> history = DatabaseHelper.getInstance(getActivity())
				.getRequests(AuskunftResponseHandler.getKvpId(), 4);
		historyRows = new ArrayList<HashMap<String, Object>>();
		// Records whose points are null get no row, so row indexes count only shown entries.
		// points[0] is the displayed start, and the icon depends on whether the record was an
		// arrival query.
		for(KvpRecord anfrage : history){
			HashMap<String, Object> row = new HashMap<String, Object>();
			Point[] points = anfrage.getPoints();
			boolean arriving = anfrage.isArrival();
			if(points!=null){
				row.put("iconStart", arriving ? R.drawable.ic_an : R.drawable.ic_ab);
				row.put("start", points[0].getPointText());
			}else{
				continue;
			}
			row.put("anfrage", anfrage);
			historyRows.add(row);
		}
		// "start" fills the title text and "iconStart" (a drawable id) the image. "anfrage" is not
		// displayed and is kept only for selection.
		SimpleAdapter hhAdapter = new SimpleAdapter(getActivity(), 
				historyRows,
				R.layout.menu_row, 
				new String[] { "start", "iconStart" }, 
				new int[] {   R.id.txt_title, R.id.img_user } ); 
		historyList = (ListView)findViewByIdSafe(R.id.lv_ausk_history);
		historyList.setAdapter(hhAdapter);
		historyList.setOnItemClickListener(this);
		historyList.setOnItemLongClickListener(this);

		// The toggle is restored from the restrict flag, then toggleLive applies the matching
		// time-field state and writes the flag back.
		if(AuskunftResponseHandler.isRestrictFlag()){
			liveToggle.setChecked(true);
		} else {
			liveToggle.setChecked(false);
		}
		toggleLive(liveToggle);
	}

	/**
	 * The button for the active mode is disabled, so the enabled one names the mode the next tap
	 * on timeButtonsView switches to.
	 */
	private void updateTimeButtons() {
		if(AuskunftResponseHandler.isArrivalMode()){
			arrivalButton.setEnabled(false);
			departureButton.setEnabled(true);
		}else{
			arrivalButton.setEnabled(true);
			departureButton.setEnabled(false);
		}
	}

	/**
	 * Start field and search set nextFragment and navigate at the end. The time area, time field
	 * and live toggle act in place and leave it null.
	 */
	public void onClick(View v) {
		BaseFragment nextFragment = null;

		if( v == startField) {
			nextFragment = AuskunftResponseHandler.createScreen(21);
		} else if( v == timeButtonsView ) {
			// Each tap flips between arrival and departure, but only if the first profile supports
			// time.
			if(AppConfig.getInstance(getActivity()).getProfiles()[0].supportsTime()){
				AuskunftResponseHandler.setArrivalMode(!AuskunftResponseHandler.isArrivalMode());
				updateTimeButtons();
			}
		} else if( v == timeField ) {
			// The picker mode is 4 in arrival mode and 3 otherwise. The chosen value returns
			// through onDateSelected.
			int mode;
			if(AuskunftResponseHandler.isArrivalMode()){
				mode = 4;
			}else{
				mode = 3;
			}
			DialogFactory.DatePickerDialogs.showDatePickerDialog(getActivity(), mode, this);
		} else if( v == searchButton ){
			nextFragment = AuskunftResponseHandler.createScreen(22);
			// saveArrivalHistory runs on every search, whichever mode is active.
			AuskunftResponseHandler.saveArrivalHistory();
		} else if(v==liveToggle){
			toggleLive(liveToggle);
		}
		if(nextFragment != null) {
			showFragment( nextFragment);
		}
	}

	/**
	 * Gaining focus on the start or time field acts as a click, so focus navigation opens the same
	 * screen or picker. Losing focus does nothing.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		AppLog.debug("HSMParams","onFocusChange: " + v.getId() + " / " + hasFocus);
		if( v == startField && hasFocus ){
			onClick(startField);
		} else if( v == timeField && hasFocus ){
			onClick(timeField);
		}
	}

	/**
	 * A tap selects the history entry and opens the result screen at once.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		selectHistoryItem(pos);
		showFragment(AuskunftResponseHandler.createScreen(22));
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		selectHistoryItem(pos);
		// Returning true consumes the long press, so no regular click follows. A long press only
		// fills in the start.
		return true;
	}

	/**
	 * pos indexes historyRows, which holds only rows built in onResume. A GPS point whose text
	 * equals the current-location string needs a fresh fix; any other entry's point is used as
	 * stored.
	 */
	private void selectHistoryItem(final int pos){
		KvpRecord anfrage = (KvpRecord)historyRows.get(pos).get("anfrage");
		final Point[] points = anfrage.getPoints();
		if (points[0].isGps() && (points[0].getPointText().compareTo(getString(R.string.aktueller_Ort)) == 0)) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				((LocationRequester) activity).deliverLocation(new LocationFetcher.LocationListener() {
                    @Override
                    public void onLocationReceived(Location location) {
                        if (location == null) {
                            DialogFactory.ErrorDialogs.showNoGpsDialog(getActivity());
                            return;
                        }
                        // This runs later, when the location request completes. The received
                        // location is written into the stored point before it becomes the start.
                        points[0].setLocation(location);
                        AuskunftResponseHandler.setStart(points[0]);
                        startField.setText(points[0].getPointText());
                        searchButton.setEnabled(true);
                    }
                });
			}
		} else {
			AuskunftResponseHandler.setStart(points[0]);
			startField.setText(points[0].getPointText());
			// A history entry always supplies a start point, so search can be enabled directly.
			searchButton.setEnabled(true);
		}
	}

	/**
	 * The picked Calendar replaces the handler's date-time and is shown with the combined
	 * date-time format.
	 */
	public void onDateSelected(Calendar cal){
		AuskunftResponseHandler.setDateTime(cal);
		timeField.setText(DateFormatter.formatDateTime(cal));
	}

	public String getScreenName() {
		return "HSMParams";
	}


	/**
	 * Called on toggle clicks and from onResume. When checked, the time field is disabled and not
	 * focusable, so neither its click nor its focus listener can open the picker, and the restrict
	 * flag is set. Unchecked restores both.
	 */
	public void toggleLive(ToggleButton btnToggle){
		AppLog.info(getClass().getName(), "actionToggleLiveAuskunft");
		if(btnToggle.isChecked()) {
			AppLog.info(getClass().getName(), "actionToggleLiveAuskunft::isChecked(true)");
			timeField.setEnabled(false);
			timeField.setFocusable(false);
			AuskunftResponseHandler.setRestrictFlag(true);
		} else {
			AppLog.info(getClass().getName(), "actionToggleLiveAuskunft::isChecked(false)");
			timeField.setEnabled(true);
			timeField.setFocusable(true);
			AuskunftResponseHandler.setRestrictFlag(false);
		}
	}
}

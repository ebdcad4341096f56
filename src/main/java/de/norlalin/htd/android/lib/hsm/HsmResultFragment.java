/*
 * Shows departures or arrivals for the start point held in AuskunftResponseHandler. Each load
 * sends a request through RequestTask with this fragment as NetworkCallback. onResult then reads
 * the parsed departures and candidate points from the handler and fills the departure list, offers
 * candidate points to pick from, or shows an error dialog. A ViewFlipper shows child 0 when a
 * request starts, 1 for rows and 2 when the list is empty. If any departure is under an hour away,
 * a Timer runs HsmRefreshTask 30 seconds later, which reloads silently; onPause cancels it.
 * Paging, favorite and point selection change handler state and then reload.
 */
package de.norlalin.htd.android.lib.hsm;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.RequestTask;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;

public class HsmResultFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, NetworkCallback {
	/**
	 * Set by each loadResults call. onProgress forwards progress only when it is true, so timer
	 * reloads stay silent.
	 */
	private boolean progressVisible;
	private SearchParams trackedParams;
	private ViewFlipper resultFlipper;
	private TextView stopNameView;
	private ArrayList<HashMap<String, Object>> resultRows = new ArrayList<>();
	/**
	 * True when resultRows hold departures, false when they hold candidate points. It picks the
	 * row layout and decides whether item taps select a point.
	 */
	private boolean hasResults = false;
	private ListView resultList = null;
	private Timer refreshTimer = null;
	private HsmRefreshTask refreshTask = null;
	/**
	 * Reset whenever the view is created, so the refresh toast appears at most once per view.
	 */
	private boolean showRefreshHint = true;
	private ImageButton favButton = null;
	private Button earlierButton = null;
	private Button laterButton = null;

	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		showRefreshHint = true;

		View v = inflater.inflate(R.layout.screen_hsm_result, container, false);
		resultFlipper = (ViewFlipper)v.findViewById(R.id.result_view_switcher);

		stopNameView = (TextView)v.findViewById(R.id.tv_haltestelle);
		stopNameView.setOnClickListener(this);

		earlierButton = (Button)v.findViewById(R.id.btn_frueher);
		earlierButton.setOnClickListener(this);

		laterButton = (Button)v.findViewById(R.id.btn_spaeter);
		laterButton.setOnClickListener(this);

		favButton = (ImageButton)v.findViewById(R.id.hsm_fav_button);
		favButton.setOnClickListener(this);

		resultList = (ListView)v.findViewById(R.id.lv_hsm_result);
		resultList.setOnItemClickListener(this);

		// The restrict flag is set by the live toggle in HsmParamsFragment. Earlier and later
		// paging are disabled while it is on.
		if(AuskunftResponseHandler.isRestrictFlag()){
			earlierButton.setEnabled(false);
			laterButton.setEnabled(false);
		}else{
			earlierButton.setEnabled(true);
			laterButton.setEnabled(true);
		}

		return v;
	}

	public void onResume() {
		super.onResume();
		setHeaderTitle(getString( (AuskunftResponseHandler.isArrivalMode() ? R.string.title_Ankunft : R.string.title_Abfahrt) ));

		Point stop = AuskunftResponseHandler.getStart();
		stopNameView.setText(stop.getPointText());
		loadResults(stop, AuskunftResponseHandler.isArrivalMode(), AuskunftResponseHandler.getDateTime());

		// Only the saved-favorite case changes the icon here.
		KvpRecord2 fav = AuskunftResponseHandler.buildFavoriteWithoutZiel();
		if ((fav != null) && (DatabaseHelper.getInstance(getActivity()).isFavorite(fav))){
			favButton.setImageResource(R.drawable.ic_fav_yellow);
		}
	}

	public void onPause() {
		super.onPause();
		// Cancels a pending refresh so the timer does not reload a paused fragment.
		stopRefreshTimer();
	}

	private void loadResults(Point stopPoint, boolean arrival, Calendar date){
		loadResults(stopPoint, arrival, date, true);
	}

	/**
	 * Public so HsmRefreshTask can call it with showProgress false. The request combines the given
	 * point, mode and date with the first profile's simple-mode flag. Its tracked params are kept
	 * for analytics, as an empty SearchParams if none, and the request text is sent.
	 */
	public void loadResults(Point stopPoint, boolean arrival, Calendar date, boolean showProgress){
		this.progressVisible = showProgress;
		// The flip is posted to the view's queue because this method also runs on the Timer
		// thread, where views must not be changed directly.
		resultFlipper.post(new Runnable() {
			public void run() {
				resultFlipper.setDisplayedChild(0);
			}
		});
		RequestTask task = new RequestTask(this, "generic.HaltestellenMonitorProzess");
		Profile firstProfile = AppConfig.getInstance(getActivity()).getProfiles()[0];
		boolean simpleMode = firstProfile.isSimpleMode();
        AusknftProzessRequest requestBody = AuskunftResponseHandler.buildRequest(new AusknftRequestBuilder.Builder().setOrigin("hsm").setMode(1).setStart(stopPoint).setArrival(arrival).setDateTime(date).setUsage(1).setOrtHst(simpleMode).build());
        this.trackedParams = requestBody.getTrackedParams() == null ? new SearchParams.Builder().build() : requestBody.getTrackedParams();
        task.execute(requestBody.toString(),null,null);
	}

	/**
	 * Departures use the item_hsm row with a live icon. Candidate points use a one-line row in
	 * simple mode and a two-line row otherwise, and paging and favorite buttons are hidden for
	 * them.
	 */
	private void showResults(){
		stopNameView.setText(AuskunftResponseHandler.getStart().getPointText());
		SimpleAdapter resultAdapter;
		if(hasResults){
			resultAdapter = new SimpleAdapter(getActivity(), 
					resultRows,
					R.layout.item_hsm, 
					new String[] { "icon", "linie", "richtung", "uhrzeit", "relZeit", "live"},
					new int[] {	R.id.imageView1,
							R.id.linieText, 
							R.id.richtungText, 
							R.id.uhrzeitText, 
							R.id.relZeitText,
							R.id.imageViewLive
					} 
					);
			earlierButton.setVisibility(View.VISIBLE);
			laterButton.setVisibility(View.VISIBLE);
			favButton.setVisibility(View.VISIBLE);
		}else{
			if (AppConfig.getInstance(getActivity()).getProfiles()[0].isSimpleMode()) {
				resultAdapter = new SimpleAdapter(getActivity(),
						resultRows,
						R.layout.htd_1zeile_mit_icon,
						new String[] {"icon", "pointtext"},
						new int[]    {R.id.imageView1, R.id.text1}
				);
			} else {
				resultAdapter = new SimpleAdapter(getActivity(),
						resultRows,
						R.layout.htd_2zeilen_mit_icon,
						new String[]{"icon", "ort", "point"},
						new int[]{R.id.imageView1, R.id.text1, R.id.text2});
			}
			earlierButton.setVisibility(View.GONE);
			laterButton.setVisibility(View.GONE);
			favButton.setVisibility(View.GONE);
		}
		// Child 2 when no rows were built, child 1 otherwise.
		resultFlipper.setDisplayedChild(resultRows.isEmpty() ? 2 : 1);
		resultList.setAdapter(resultAdapter);
	}
	
	public void onProgress(String progress){
		if(progressVisible){
			super.onProgress(progress);
		}
	}

	public void hideProgress() {
		super.hideProgress();
	}
		
	/**
	 * A pending handler message means an error dialog. Otherwise, when there are no departures,
	 * more than one candidate point lists the candidates, while zero or one shows the dialog,
	 * whose fallback text covers the empty message. When there are departures, the first candidate
	 * point replaces the start. Analytics logs every outcome.
	 */
	public void onResult(final String responseBody) {
		String err = AuskunftResponseHandler.takePendingMessage();
		if(TextUtils.isEmpty(err)){
			// Results that arrive while the fragment is not visible are dropped, but still logged.
			if(isVisible()){
				List<Point> startPoints = AuskunftResponseHandler.getStartPoints();		// einen Ort wählen
				List<Abfahrt> abfahrtListe = AuskunftResponseHandler.getAbfahrten();
				if(abfahrtListe.size()==0){
					hasResults = false;
					if(startPoints.size()>1) {
						buildPointRows();
						showResults();
					} else {
						DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
								.setContext(getActivity())
								.setTitle(responseBody)
								.setMessage(err)
								.setFallbackMessage(getString(R.string.err_keine_Ergebnisse))
								.build());
					}
				}else{
					if(startPoints.size()>0){
						// The resolved stop replaces the start, so the header and favorites use
						// it.
						AuskunftResponseHandler.setStart(startPoints.get(0));
					}
					hasResults = true;
					buildResultRows();
					showResults();
				}
			}
		}else{
			DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
					.setContext(getActivity())
					.setTitle(responseBody)
					.setMessage(err)
					.setFallbackMessage(getString(R.string.err_keine_Ergebnisse))
					.build());
		}
		AnalyticsEvents.logViewSearchResults(responseBody, err, trackedParams);
	}

	/**
	 * Builds one row per departure. Any departure within an hour of now gets a relative time and
	 * arms a single 30-second refresh.
	 */
	private void buildResultRows() {
		resultRows = new ArrayList<>();

		boolean startTimer = false;

		for(Abfahrt abfahrt : AuskunftResponseHandler.getAbfahrten()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", abfahrt.getVehicle().getIcon());
			map.put("linie", abfahrt.getVehicle().getLine());
			map.put("typ", abfahrt.getVehicle().getTypeText());
			map.put("richtung", abfahrt.getVehicle().getDirection());
			Calendar abfahrtsZeit = abfahrt.getDateTime();
			map.put("datum", DateFormatter.formatDate(abfahrtsZeit));
			map.put("uhrzeit", DateFormatter.formatTime(abfahrtsZeit));
			if (abfahrt.isRealtime()) {
				map.put("live", R.drawable.live);
			} else {
				map.put("live", R.drawable.leer_live);
			}

			// Seconds are cleared only after the date and time strings are formatted. diff is now
			// minus the departure, in whole minutes: at 10:05 a 10:07 departure gives -2 and uses
			// the relZeit_In strings around "2" and the minutes unit, while 10:03 gives 2 and uses
			// the relZeit_Vor strings. An absolute value of 60 or more leaves the text empty.
			String relZeit = "";
			{
				// Zeitstempel von Sekunden bereinigen
				Calendar nowTime = Calendar.getInstance();
				nowTime.set(Calendar.MILLISECOND, 0);
				nowTime.set(Calendar.SECOND, 0);
				abfahrtsZeit.set(Calendar.MILLISECOND, 0);
				abfahrtsZeit.set(Calendar.SECOND, 0);
				long diff = nowTime.getTimeInMillis() - abfahrtsZeit.getTimeInMillis();
				diff = diff / 60000;
				if (Math.abs(diff) < 60) {
					if (diff == 0) {
						String relZeit1m = getString(R.string.msg_Sofort);
						// A resource reading "immediately" is shown as "now"; any other text is
						// used as is.
						if(relZeit1m.equals("immediately")){
							relZeit = "now";
						}else{
							relZeit = relZeit1m;
						}
					} else {
						relZeit = "";
						if(diff > 0 ){
							relZeit += getString(R.string.relZeit_Vor_vorangestellt);
						}else{
							relZeit += getString(R.string.relZeit_In_vorangestellt);
						}
						relZeit += " ";
						relZeit += Math.abs(diff) + " " + getString(R.string.relZeit_Minuten) + " ";
						if(diff > 0){
							relZeit += getString(R.string.relZeit_Vor_nachgestellt);
						} else {
							relZeit += getString(R.string.relZeit_In_nachgestellt);
						}
					}
					// Trimming removes the spaces left when a prefix or suffix string is empty.
					relZeit = relZeit.trim();
					startTimer = true;
				}
			}

			map.put("relZeit", relZeit);

			resultRows.add(map);
		}

		// Any earlier timer is cancelled first, so at most one reload is pending. The task runs
		// once, 30 seconds from now, and a new one is armed only if the reloaded results again
		// contain a near departure.
		if(startTimer) {
			// Timer für Aktualisierung in 30 Sekunden starten. 
			stopRefreshTimer();

			AppLog.info("HSMResult","startTimer");
			
			refreshTimer = new Timer("HSMUpdateTimer");
			Calendar nextSchedule = Calendar.getInstance();
			nextSchedule.setTimeInMillis(nextSchedule.getTimeInMillis() + 30000L);
			refreshTask = new HsmRefreshTask();
			refreshTask.setOwner(this);
			refreshTimer.schedule(refreshTask, nextSchedule.getTime());

			if(showRefreshHint) {
				Toast.makeText(getActivity(), getString(R.string.hint_aktualisierung), Toast.LENGTH_SHORT)
				.show();
				showRefreshHint = false;
			}
		}
	}

	/**
	 * Each candidate is saved to the database and mapped for both row layouts. A blank point name
	 * shows as "...", and the Point itself is stored under "pObj" for onItemClick.
	 */
	private void buildPointRows(){
		resultRows = new ArrayList<>();
		hasResults = false;
		for(Point p : AuskunftResponseHandler.getStartPoints()){
			p.saveToDB();
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("ort", p.getOrtText() == null ? "" : p.getOrtText());
			if( p.getPoint()==null || StringUtils.isBlank(p.getPoint()) ){
				row.put("point", "...");
			}else{
				row.put("point", p.getPoint());
			}
			row.put("pointtext", p.getPointText());

			row.put("typ", ""+p.getTyp());
			row.put("icon", p.getIcon());
			row.put("pObj", p);
			resultRows.add(row);
		}
	}
	
	public void onClick(DialogInterface arg0, int arg1) {
	}

	/**
	 * Earlier moves the date-time to the first departure's earlier time, and later moves it to the
	 * last departure's time. Both use the first departure's stop as start. With an empty list, the
	 * query reloads with unchanged state, and NoSuchElementException is ignored.
	 */
	public void onClick(View v) {
		List<Abfahrt> abfahrtListe = AuskunftResponseHandler.getAbfahrten();

		if( v.getId() == R.id.btn_frueher ) {
			try{
				if(abfahrtListe.size()>0){
					AuskunftResponseHandler.setStart(abfahrtListe.get(0).getStopPoint());
					AuskunftResponseHandler.setDateTime(abfahrtListe.get(0).getEarlierDateTime());
				}
				loadResults(AuskunftResponseHandler.getStart(), AuskunftResponseHandler.isArrivalMode(), AuskunftResponseHandler.getDateTime());
			}catch(java.util.NoSuchElementException ex){
			}
		} else if( v.getId() == R.id.btn_spaeter ) {
			try{
				if(abfahrtListe.size()>0){
					AuskunftResponseHandler.setStart(abfahrtListe.get(0).getStopPoint());
					AuskunftResponseHandler.setDateTime(abfahrtListe.get(abfahrtListe.size()-1).getDateTime());
				}
				loadResults(AuskunftResponseHandler.getStart(), AuskunftResponseHandler.isArrivalMode(), AuskunftResponseHandler.getDateTime());
			}catch (java.util.NoSuchElementException ex) {
			}
		} else if( v.getId() == R.id.tv_haltestelle ){
			showFragment( AuskunftResponseHandler.createScreen(20) );
		} else if( v.getId() == R.id.hsm_fav_button ){
			KvpRecord2 kvp = AuskunftResponseHandler.buildFavoriteWithoutZiel();
			if(kvp!=null){
				DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
				// A false return from addFavorite is treated as already saved, so the favorite is
				// deleted and the icon reset. The button therefore toggles.
				if( db.addFavorite(kvp) ){
					favButton.setImageResource(R.drawable.ic_fav_yellow);
					Toast.makeText(getActivity(), getString(R.string.msg_HSMFavoritGespeichert), Toast.LENGTH_SHORT).show();
				} else {
					favButton.setImageResource(R.drawable.ic_fav);
					db.deleteFavorite(db.getFavoriteId(kvp));
				}
			}
		}
	}

	/**
	 * Only candidate rows react. The chosen point takes the handler's pv value, becomes the start,
	 * and the query runs again.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if(!hasResults){
			Point selection = (Point)resultRows.get(position).get("pObj");
			selection.setPV(AuskunftResponseHandler.getPv());
			AuskunftResponseHandler.setStart(selection);
			loadResults(AuskunftResponseHandler.getStart(), AuskunftResponseHandler.isArrivalMode(), AuskunftResponseHandler.getDateTime());
		}
	}
	
	/**
	 * Does nothing beyond clearing the fields when no timer exists. Timer.cancel discards the
	 * scheduled task.
	 */
	private void stopRefreshTimer(){
		AppLog.info("HSMResult","stopTimer");
		if(refreshTimer!=null){
			refreshTimer.cancel();
			refreshTimer = null;
		}
		refreshTask = null;
	}

	public String getScreenName() {
		return "HSMResult";
	}
}

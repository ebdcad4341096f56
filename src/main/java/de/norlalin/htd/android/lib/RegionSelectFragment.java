/*
 * Shows the selectable regions grouped by the list names each entry declares, lets the user search
 * them by text or by the device location, and switches the active region. onCreateView binds the
 * views and reads the preferences, which onResume needs; onResume then loads entries from the
 * database, asks the server when the database is empty, and builds the grouped list through
 * onFinished. Server answers arrive in onResult: a full list replaces the database copy and
 * rebuilds the grouped list, while a search answer is shown flat from filteredEntries and turns on
 * filterMode. Taps read entries2 or filteredEntries according to filterMode, and choosing an entry
 * runs onRegionSelected, which either applies offline data or starts a download that reports back
 * through onUpdateFinished.
 */
package de.norlalin.htd.android.lib;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.analytics.util.ParamUtils;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.ui.view.header.HeaderActions;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationHandler;
import de.norlalin.htd.android.lib.update.RegionUpdater;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.OrgListContainer;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.ipsi.RegionListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Hauptliste in der Listenansicht, zeigt alle verfügbaren Basis-Regionen an
 */
public class RegionSelectFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, NetworkCallback, UpdateListener {

	private SwipeRefreshLayout refreshLayout;
	// region list
	private ListView wn = null;
	/**
	 * Rows of the grouped list, mixing OrgListEntry and OrgListContainer objects; the
	 * RegionAdapter built in onFinished wraps this very list, so onItemClick can index it by list
	 * position.
	 */
	private ArrayList<Object> entries2 = new ArrayList<>();
	/**
	 * Search answer rows, in the same order as the adapter shown in filter mode, so tap positions
	 * index into it.
	 */
	private List<OrgListEntry> filteredEntries = new ArrayList<>();
	/**
	 * Created anew in each onResume, so onRegionSelected and handlePopupCommand need onResume to
	 * have run first.
	 */
	private RegionUpdater updateChecker = null;

	@Override
	public void onResume() {
		super.onResume();
		// den Updatemanager initialisieren
		updateChecker = new RegionUpdater(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null, true, false);
		updateChecker.setListener(this);

		// Liste aus Datenbank holen
		SharedPreferences prefs = PrefsHelper.getPreferences();
		// -1 means no region is active yet.
		int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
		entries2.clear();
		entries2.addAll(DatabaseHelper.getInstance(getActivity()).getOrgEntries(activeKvp));
		
		// Wenn Datenbank leer ist, Liste vom Server holen
		if(entries2.size() == 0){
			loadRegions(null);
		}

		setHeaderTitle(getString(R.string.menu_Regionswechsel));
		onFinished();
	}

	@Override
	public void onResult(String requestName) {
		AppLog.info("Regionswahl", "onDataAvailable(" + requestName + ")");
		// An empty last-error string marks success; anything else is treated as a timeout or
		// missing connection.
		String status = AppState.getLastError();

		if(refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (status.length() == 0) {

				if (requestName.compareTo("generic.ListOrganisationProzess") == 0) {
					// Full-list and search requests share one request name, so the kind of answer
					// is taken from whether a search was started last.
					filterMode = searchPending;
					if (!filterMode) {
						List<OrgListEntry> list;
						list = AppState.getOrgList();
						// An empty answer shows an error and leaves the database untouched;
						// onFinished below reloads entries2 from the database, so the saved list
						// is what gets displayed.
						if (list.size() == 0) {
							DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
									.setContext(getActivity())
									.setTitle(requestName)
									.setMessage(status)
									.setFallbackMessage(getString(R.string.err_keine_region))
									.build());
						} else {
							// DB Liste neu anlegen
							DatabaseHelper.getInstance(activity).saveOrgList(list);
						}
						entries2.clear();
						entries2.addAll(list);
					} else {
						// The search rows get their own adapter, while filteredEntries keeps the
						// same rows so taps and long taps can map positions back to entries.
						List<OrgListEntry> list = AppState.getSearchResult();

						filteredEntries.clear();
						ArrayList filteredRows = new ArrayList<>(list);
						filteredEntries.addAll(list);

						RegionListAdapter adapter = new RegionListAdapter(activity, filteredRows, R.layout.regions_row);
						wn.setAdapter(adapter);

						if (list.isEmpty()) {
							DialogFactory.MessageDialogs.showNoRegionFoundDialog(activity);
						}
					}
				} else {
					((NavigationHandler) activity).refreshNavigation();
				}
				// In filter mode the grouped list is not rebuilt, so the search results stay
				// visible.
				if (!filterMode) {
					onFinished();
				}

			} else { // Timeout, keine Internetverbindung

				DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setTitle(requestName)
						.setMessage(status)
						.setFallbackMessage(getString(R.string.msg_Timeout))
						.build());

			}

			setHeaderTitle(getString(R.string.menu_Regionswechsel));
			((NavigationHandler) activity).setActiveButton(R.id.btn_Regionen);
		}
	}

	/**
	 * Set by a long tap and cleared after the popup command has run.
	 */
	private OrgListEntry selectedEntry = null;

	private ImageButton localizeButton = null;
	private ImageButton searchButton = null;
	private EditText searchEdit = null;
	/**
	 * Set when a search or location request is started and cleared when the full list is
	 * requested; onResult and onFinished read it to tell a search answer from a full list.
	 */
	private boolean searchPending = false;
	/**
	 * True while search results are shown; it is copied from searchPending when an answer arrives.
	 */
	private boolean filterMode = false;
	private Handler handler = null;
	private Runnable searchRunnable = null;
	private SharedPreferences prefs;

	/**
	 * Groups are built from each entry's list names: an entry joins one container per name and
	 * leaves the top level unless it is the active region. Containers holding a single entry are
	 * dissolved back into that entry, and the rest become rows. Example with no active region: A
	 * and B in group N, C in group S, D in no group gives the rows D, N and C, with N holding A
	 * and B.
	 */
	private void onFinished() {
		AppLog.info("Regionswahl", "finalizeList");
		FragmentActivity activity = getActivity();

		// Depends on prefs having been set in onCreateView.
		int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
		// While a search is pending, entries2 keeps the rows it already holds instead of being
		// reloaded.
		if (!searchPending) {
			entries2.clear();
			if (activity != null) {
				entries2.addAll(DatabaseHelper.getInstance(activity).getOrgEntries(activeKvp));
			}
		}

		Map<String, OrgListContainer> containers = new HashMap<String, OrgListContainer>();

		// Liste nochmals durchlaufen und zu Gruppen zusammenfügen
		Iterator<Object> it = entries2.iterator();
		while (it.hasNext()) {
			final Object obj = it.next();
			if (obj instanceof OrgListEntry) {
				OrgListEntry entry = (OrgListEntry) obj;
				entry.setActiveKVP(activeKvp);
				boolean wasContainer = false;
				if (StringUtils.isNotEmpty(entry.getListToShowIn())) {
					for (String group : (Vector<String>) entry.getListToShowInVector()) {
						if (containers.containsKey(group)) {
							containers.get(group).addEntry(entry);
						} else {
							OrgListContainer cont = new OrgListContainer();
							cont.setActiveKvp(activeKvp);
							cont.setName(group);
							cont.addEntry(entry);
							containers.put(group, cont);
						}
						// The active entry is never removed from the top level, so it shows there
						// and also inside each of its groups.
						if(entry.getOrgId() != activeKvp) {
							wasContainer = true;
						}
					}
				}

			// Removing through the iterator keeps the running iteration over entries2 valid.
			if(wasContainer) {
				it.remove();
			}
			} else {
				// das darf eigentlich nicht sein
				AppLog.error(getScreenName(), "Das sollte hier eigentlich NICHT möglich sein!");
			}
		}

		Set<String> keys = containers.keySet();
		Iterator<String> keyIt = keys.iterator();
		while (keyIt.hasNext()) {
			final String key = keyIt.next();
			final OrgListContainer cont = containers.get(key);
			if (cont.getEntries().size() == 0) {
				AppLog.error(getScreenName(), "Wie ist das möglich?");
				keyIt.remove();
			} else {
				// A group with one member is pointless, so that member goes back to the top level
				// unless it is already there.
				if (cont.getEntries().size() == 1) {
					OrgListEntry entry = (OrgListEntry) cont.getEntries().get(0);
					if (!entries2.contains(entry)) {
						entries2.add(entry);
					}
					// The key set is a view of the map, so this also drops the container from the
					// map, and the sort loop below sees only containers with two or more entries.
					keyIt.remove();
				} else {
					entries2.add(cont);
				}
			}
		}

		// sort contents in container

		for (String key : keys) {
			final OrgListContainer cont = containers.get(key);
			// The TreeSet sorts by the entries' natural order and keeps one of any entries that
			// compare as equal.
			TreeSet<OrgListEntry> contents = new TreeSet<>(cont.getEntries());
			cont.getEntries().clear();
			cont.getEntries().addAll(contents);
		}

		// wenn in der Liste nur ein Container ist, wird automatisch ein Rekursionsschritt
		// weiter gesprungen
		if (entries2.size() == 1 && entries2.get(0) instanceof OrgListContainer) {
			OrgListContainer containerToRemove = (OrgListContainer) entries2.get(0);
			entries2.clear();
			entries2.addAll(containerToRemove.getEntries());
		}

		// sort list
		TreeSet<Object> entries =  new TreeSet(entries2);
		entries2.clear();
		entries2.addAll(entries);

		if (activity != null) {
			if (isAdded()) {
				// RegionAdapter always inflates its own row layout, so the layout id passed here
				// only reaches the ArrayAdapter constructor; the new adapter also rereads
				// ACTIVE_KVP.
				RegionAdapter adapter = new RegionAdapter(activity, entries2, R.layout.stop_row);
				wn.setAdapter(adapter);
			}
		}
		wn.setOnItemClickListener(this);
		wn.setOnItemLongClickListener(this);
	}

	/**
	 * Stores the id, resets the sync state, clears the LogPay cache and tags the updater with
	 * REGION_CHANGED; with offline data the region is applied at once and checked for updates,
	 * otherwise it is downloaded and the outcome arrives in onUpdateFinished.
	 */
	private void onRegionSelected(OrgListEntry entry) {
		AppVersion.setOrgId(entry.getOrgId());
		AppState.setSyncState(AppState.SyncState.UNKNOWN);

		LogPayManager mgr = LogPayManager.getInstance();
		mgr.clearCache();

		updateChecker.setEvent(RegionUpdater.UpdateEvent.REGION_CHANGED);

		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (entry.isDataOfflineAvailable()) {
				FragmentNavigator.setSettings(AppConfig.load(activity));
				String brandInfo = entry.getData();
				if (brandInfo != null && !brandInfo.isEmpty()) {
					FragmentNavigator.getSettings(activity).setBrandData(brandInfo);
				}
				// Must come before onFinished, because both onFinished and the RegionAdapter it
				// builds read ACTIVE_KVP from the preferences to mark the active row.
				PrefsHelper.setActiveKvp(activity, entry.getOrgId());

				onFinished();

				AppConfig2.apply(activity);
				HeaderActions headerMgr = (HeaderActions) activity;
				headerMgr.refreshBrand();
				setHeaderTitle(getString(R.string.menu_Regionswechsel));
				setTitle("Regionswahl");

				Navigator nav = getNavigationHost();
				if (nav != null) {
					nav.setBackStackMode(R.id.btn_Home);
				}
				// Later taps read entries2 again instead of the search rows.
				filterMode = false;

				// jetzt auch gleich die Daten überprüfen lassen.
				updateChecker.checkForUpdates();
			} else {
				// Downloads AppVersion's org id, which was set to this entry's id at the start of
				// this method.
				updateChecker.downloadRegion(AppVersion.getOrgId());
			}

			AppConfig2.apply(activity);
			((NavigationHandler) activity).setActiveButton(R.id.btn_Regionen);
			((NavigationHandler) activity).refreshNavigation();
			AuskunftResponseHandler.reset();

			hideKeyboard();

			AnalyticsEvents.logSelectContent("region", ParamUtils.formatFraction(entry.getName(), entry.getOrgId()));
		}
	}

	/**
	 * Scans entries2 in order and returns the first OrgListEntry with the same org id, or null;
	 * containers are skipped.
	 */
	private Object findEntryInList(OrgListEntry entry) {
		int searchKvp = entry.getOrgId();
		Iterator<Object> it = entries2.iterator();
		Object result = null;
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof OrgListEntry) {
				OrgListEntry e = (OrgListEntry) obj;
				if (e.getOrgId() == searchKvp) {
					result = obj;
					break;
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		Object obj = null;

		if (!filterMode) {

			obj = entries2.get(index);
		} else {
			// In filter mode, entries2 is reloaded from the database, with the tapped id passed as
			// the active one, so that the selected object is the database row rather than the
			// search row; taps outside the result range do nothing.
			if ((!filteredEntries.isEmpty()) && filteredEntries.size() > index) {
				int iKvp = filteredEntries.get(index).getOrgId();
				entries2.clear();
				entries2.addAll(DatabaseHelper.getInstance(getActivity()).getOrgEntries(iKvp));
				obj = findEntryInList(filteredEntries.get(index));
			}
		}

		if (obj != null) {
			if (obj instanceof OrgListEntry) {
				OrgListEntry entry = (OrgListEntry) obj;
				onRegionSelected(entry);
				// Clearing the field fires afterTextChanged, which schedules its delayed check.
				searchEdit.setText("");
				searchPending = false;
			} else if (obj instanceof OrgListContainer) {
				openSubFragment((OrgListContainer) obj);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.frag_list_filter_with_refresh, container, false);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_container);
		refreshLayout.setOnRefreshListener(this);
		// Kept for onFinished, which runs from onResume and therefore needs this view setup first.
		prefs = PrefsHelper.getPreferences();

		searchEdit = (EditText) rootView.findViewById(R.id.frag_list_edittext);
		searchEdit.setOnKeyListener(this);
		searchEdit.addTextChangedListener(this);

		localizeButton = (ImageButton) rootView.findViewById(R.id.btnLocalizeOrt);
		localizeButton.setVisibility(View.VISIBLE);
		localizeButton.setOnClickListener(this);

		// Searchbutton
		searchButton = (ImageButton) rootView.findViewById(R.id.btn_suche);
		searchButton.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(this);

		wn = (ListView) rootView.findViewById(R.id.main_listview);
		
		return rootView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		Object obj = null;
		// Reads from the same list the visible adapter shows; containers and out-of-range
		// positions open no popup.
		List<?> rows = filterMode ? filteredEntries : entries2;
		if (position >= 0 && position < rows.size()) {
			obj = rows.get(position);
		}

		if (obj instanceof OrgListEntry) {
			selectedEntry = (OrgListEntry) obj;
			DialogFactory.ListPopupDialogs.showListPopup(getActivity(), buildPopupItems(selectedEntry), new PopupItemListener() {
				@Override
				public void onItemSelected(String title, String caption) {
					handlePopupCommand(caption);
				}
			});

		}
		// Returning true consumes the long tap, so no item click follows it.
		return true; // "Ereignis behandelt"
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		// Only when the superclass did not handle the item: reloads the full list from the server
		// and marks the current region for update in the database.
		if (!result && item.getItemId() == R.id.menu_item_UpdateList) {
			result = true;
			loadRegions(null);
			DatabaseHelper.getInstance(getActivity()).markForUpdate(AppVersion.getOrgId());
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		FragmentActivity activity = getActivity();

		if (v == localizeButton) {

			// The activity must implement LocationRequester and NavigationHandler for these casts
			// to work.
			if(activity != null){
				((LocationRequester) activity).deliverLocation(new LocationFetcher.LocationListener() {

					@Override
					public void onLocationReceived(Location loc) {
						if (loc != null) {
							// Example: longitude 13.4 and latitude 52.5 give
							// "<gps><longitude>13.4</longitude><latitude>52.5</latitude></gps>".
							String data = "<gps>";
							data += "<longitude>" + loc.getLongitude() + "</longitude>";
							data += "<latitude>" + loc.getLatitude() + "</latitude>";
							data += "</gps>";
							HttpRequestStarter.start(RequestFactory.createOrgListRequest(RegionSelectFragment.this, getIdlingHost())
								.setData(data).build());
							searchEdit.setText("");
							// Makes onResult treat the location answer as a search result.
							searchPending = true;
							// The cleared text must not replace the location results with the grouped list.
							if (searchRunnable != null && handler != null) {
								handler.removeCallbacks(searchRunnable);
							}
							IdlingHost idlingHost = getIdlingHost();
							// afterTextChanged marked the app busy when the field was cleared; its
							// check is cancelled above, so the idle state is restored here.
							if (idlingHost != null && idlingHost.getIdle() != null) idlingHost.getIdle().setIdleState(true);
						}
					}
				});
			}
		} else if (v == searchButton) {
			// The button searches any non-empty text, unlike typing, which needs more than two
			// characters; the pending typing check is cancelled so the same search is not sent
			// twice.
			if (searchEdit.getText().length() > 0) {
				loadRegions(searchEdit.getText().toString());

				if (searchRunnable != null && handler != null) {
					handler.removeCallbacks(searchRunnable);
				}

			} else {
				// An empty field leaves search mode and rebuilds the grouped list.
				searchPending = false;
				onFinished();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		if (v == searchEdit) {
			// Reacts only to Enter on key-up and returns true only for that event, so other keys
			// reach the field as usual.
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
				if (searchEdit.getText().length() > 0) {
					loadRegions(searchEdit.getText().toString());
				} else {
					searchPending = false;
					onFinished();
				}
				result = true;
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		// Waits for a pause in typing: each change cancels the previous check and posts a new one
		// 1500 ms later. Example: typing "Ber" and then "Berl" within 1.5 s sends only one search,
		// for "Berl". The handler uses the main looper, so the check runs on the UI thread.
		final String query = editable.toString().trim();

		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		} else {
			if (searchRunnable != null) {
				handler.removeCallbacks(searchRunnable);
			}
		}

		final IdlingHost idlingHost = getIdlingHost();
		if (idlingHost != null && idlingHost.getIdle() != null) idlingHost.getIdle().setIdleState(false);

		searchRunnable = new Runnable() {
			@Override
			public void run() {

				// The fragment may have been detached during the delay, in which case the check is
				// skipped.
				if (!isAdded()) {
					return;
				}

				// A trimmed text of three or more characters starts a search; shorter text while
				// results are shown returns to the grouped list.
				if (query.length() > 2) {
					loadRegions(query);
				} else {
					if (filterMode) {
						onFinished();
						filterMode = false;
					}
				}
				if (idlingHost != null && idlingHost.getIdle() != null) idlingHost.getIdle().setIdleState(true);
			}
		};

		handler.postDelayed(searchRunnable, 1500);
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// NOP
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// NOP
	}

	@Override
	protected String getScreenName() {
		return "Regionswahl";
	}

	/**
	 * Hands the container over under the key "keyOrgListEntryContainer" and shows a
	 * RegionSelectionFragment for it.
	 */
	private void openSubFragment(OrgListContainer obj) {
		AppLog.debug(getScreenName(), "openSubFragment 4 " + obj.getName());
		final Bundle b = new Bundle();
		final RegionSelectionFragment fragment = new RegionSelectionFragment();
		b.putSerializable("keyOrgListEntryContainer", obj);
		fragment.setArguments(b);
		showFragment(fragment);
	}

	/**
	 * Non-empty text sends a search request and sets searchPending before the request starts, so
	 * onResult reads the right mode; otherwise the full list is requested and the search field is
	 * cleared.
	 */
	private void loadRegions(String string) {
		RequestParams.RequestBuilder requestBuilder = RequestFactory.createOrgListRequest(this, getIdlingHost());
		if (StringUtils.isNotEmpty(string)) {
			// The text is HTML-escaped before going into the XML body, so "A&B" becomes
			// "<search>A&amp;B</search>".
			String data = "<search>" + TextUtils.htmlEncode(string) + "</search>";
			searchPending = true;
			requestBuilder.setData(data);
		} else {
			searchPending = false;
			searchEdit.setText("");
		}
		HttpRequestStarter.start(requestBuilder.build());
	}

	/**
	 * On success the brand and back-stack mode are refreshed; on failure an error is shown and,
	 * outside filter mode, the list is rebuilt.
	 */
	@Override
	public void onUpdateFinished(RegionUpdater.UpdateEvent event) {
		String status = AppState.getLastError();
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (status.length() == 0) {
				HeaderActions headerMgr = (HeaderActions) activity;
				headerMgr.refreshBrand();

				Navigator nav = getNavigationHost();
				if (nav != null) {
					nav.setBackStackMode(R.id.btn_Home);
				}
			} else { // Timeout, keine Internetverbindung
				String requestName = "generic.DownloadProzess";
				DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setTitle(requestName)
						.setMessage(status)
						.setFallbackMessage(getString(R.string.msg_Timeout))
						.build());

				if (!filterMode) {
					onFinished();
				}
				setHeaderTitle(getString(R.string.menu_Regionswechsel));
				((NavigationHandler) activity).setActiveButton(R.id.btn_Regionen);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Pulling down requests the full list; onResult stops the spinner.
		loadRegions(null);
	}

	/**
	 * The choices depend on offline data and on whether this is the current region: the current
	 * offline region offers update and list refresh; another offline region adds select and
	 * delete; a region without offline data offers select and list refresh.
	 */
	private List<PopupItem> buildPopupItems(OrgListEntry entry) {
		List<PopupItem> items = new ArrayList<>();
		if (entry.isDataOfflineAvailable()) {
			if (entry.getOrgId() == AppVersion.getOrgId()) {
				items.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
				items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
			} else {
				items.add(new PopupItem(getString(R.string.polish_command_select)));
				items.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
				items.add(new PopupItem(getString(R.string.polish_command_delete)));
				items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
			}
		} else {
			items.add(new PopupItem(getString(R.string.polish_command_select)));
			items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
		}
		return items;
	}

	/**
	 * Matches the popup caption against the same strings buildPopupItems uses; selectedEntry must
	 * still hold the entry that was long-tapped.
	 */
	private void handlePopupCommand(String command) {
		if (getString(R.string.polish_command_delete).equals(command)) {
			int id = selectedEntry.getOrgId();

			// Marks the region's offline data as unavailable in the database, then rebuilds the
			// list.
			DatabaseHelper.getInstance(getActivity()).setDataOfflineAvailable(id, false);

			onFinished();
		} else if (getString(R.string.polish_command_select).equals(command)) {
			onRegionSelected(selectedEntry);
		} else if (getString(R.string.menu_Aktualisieren).equals(command)) {
			// Makes the long-tapped region the current one before downloading it.
			AppVersion.setOrgId(selectedEntry.getOrgId());
			updateChecker.setEvent(RegionUpdater.UpdateEvent.REGION_CHANGED);
			updateChecker.downloadRegion(selectedEntry.getOrgId());
		} else if (getString(R.string.regliste_aktualisieren).equals(command)) {
			loadRegions(null);
		}
		selectedEntry = null;
	}
}

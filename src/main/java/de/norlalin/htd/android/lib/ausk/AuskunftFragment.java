/*
 * Lets the user enter a start or destination point, either in one field (location only) or in two
 * fields (location plus stop, address or other point). Edits are debounced: afterTextChanged posts
 * searchRunnable after autocompleteWaitMs, startSearch runs a SearchTask, and onSearchResults
 * fills the list through a PointAdapter. A tapped row comes back through onPointChosen. It is
 * stored in AuskunftResponseHandler as start (settings type 1) or destination (any other type),
 * and then either the result fragment is shown or a RequestTask is sent, whose reply is handled in
 * onResult. The subclass supplies the LocationResolution settings through onFinished, which
 * onCreate calls before every other callback reads them. It also supplies the result screen
 * through createResultFragment. Tags on both EditTexts separate text set by code from text typed
 * by the user.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AusknftRequestBuilder;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.idling.IdlingHost;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.RequestTask;
import de.norlalin.htd.android.lib.system.SystemEventListener;
import de.norlalin.htd.android.lib.task.SearchResultCallback;
import de.norlalin.htd.android.lib.task.SearchTask;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class AuskunftFragment extends BaseFragment implements TextWatcher,
		View.OnClickListener, View.OnKeyListener, //
		PointSelectionListener, ProgressCallback, //
		NetworkCallback, SearchResultCallback {

	private static final String TAG = AuskunftFragment.class.getSimpleName();
	/**
	 * Static, so one value is shared by all instances; onStart reloads it from preferences every
	 * time the fragment starts.
	 */
	private static int autocompleteWaitMs = 1000;
	private EditText locationInput = null;
	private EditText stopInput = null;
	private RecyclerView pointList = null;
	private Button nextButton = null;
	/**
	 * Backing list for the adapter; replacePoints clears the current list before swapping in a
	 * copy, so whoever still holds the old reference sees it emptied.
	 */
	private List<Point> points = new Vector<Point>();
	/**
	 * Type code that the type button cycles through and that getTypeHint maps to a hint; onCreate
	 * overwrites it with settings.getPriority().
	 */
	private int pointType = 6;
	private Point currentPoint = null;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single Runnable instance, so that cancelPendingSearch can remove exactly the callback that
	 * afterTextChanged posted.
	 */
	private Runnable searchRunnable = new Runnable() {

		@Override
		public void run() {
			startSearch();
		}
	};
	private View progressView;
	private View errorView;
	private ImageButton typeButton;
	private LocationResolution settings;
	private SearchParams trackingParams;

	/**
	 * Supplies the configuration that drives every branch below. It is called once in onCreate,
	 * and every later callback dereferences the result.
	 */
	public abstract LocationResolution onFinished();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = onFinished();
		pointType = settings.getPriority();
		points = settings.getEntries();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.zweifeld_eingabe, container, false);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		locationInput = (EditText) view.findViewById(R.id.inputOrt);
		stopInput = (EditText) view.findViewById(R.id.inputHst);
		typeButton = (ImageButton) view.findViewById(R.id.btnTypSelection);
		// The type-cycling button is only offered when settings.isStrict() is true.
		typeButton.setVisibility(settings.isStrict() ? View.VISIBLE : View.GONE);
		typeButton.setOnClickListener(this);
		final View btnLocalize = view.findViewById(R.id.btnLocalize);
		btnLocalize.setVisibility(settings.isVisible() ? View.VISIBLE : View.GONE);
		btnLocalize.setOnClickListener(this);
		nextButton = (Button) findViewByIdSafe(R.id.btn_OA_Weiter);
		nextButton.setOnClickListener(this);
		pointList = (RecyclerView) view.findViewById(R.id.point_listview);
		pointList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		progressView = findViewByIdSafe(R.id.point_list_progress);
		errorView = findViewByIdSafe(R.id.point_list_error_message);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AuskunftResponseHandler.setFavoriteMode(settings.isEnabled());
	}

	@Override
	public void onStart() {
		super.onStart();
		final SharedPreferences preferences = PrefsHelper.getPreferences();
		// The active KVP number is padded to five digits to build the preference key of the
		// default location text.
		final int kvp = preferences.getInt("ACTIVE_KVP", 0);
		try {
			// SharedPreferences.getInt throws ClassCastException when the key holds a non-int
			// value; in that case the catch falls back to 1000 ms.
			autocompleteWaitMs = preferences.getInt("AUTOCOMPLETE_WAIT_TIME", 1000);
		} catch (final Exception e) {
			autocompleteWaitMs = 1000;
		}
		// For settings types 1 and 2 this is the shared start or destination point; an empty
		// location text is prefilled from the default location and written back through savePoint.
		currentPoint = getPointForType(settings.getType());
		if (StringUtils.isEmpty(currentPoint.getOrtText())) {
			final String paddedKvp = PrefsHelper.padNumber(kvp, 5);
			final String defaultLoc = preferences.getString(paddedKvp + "_DEFAULT_LOC", "");
			currentPoint.setOrtText(defaultLoc);
		}
		savePoint(currentPoint);
	}

	@Override
	public void onResume() {
		super.onResume();
		currentPoint = getPointForType(settings.getType());
		// With no usable stored point, partial and non-strict settings start a type 6 point and
		// keep pointType; all other settings start a type 4 point and reset pointType to 4.
		boolean shouldLoadDefault = currentPoint == null || currentPoint.isEmpty();

		if (settings.isPartial() && !settings.isStrict() && shouldLoadDefault) {
			currentPoint = new Point();
			currentPoint.setTyp(6);
		} else if (shouldLoadDefault) {
			currentPoint = new Point();
			pointType = 4;
			currentPoint.setTyp(4);
		}

		// The listeners are removed before the fields are refilled, so the programmatic setText
		// calls cannot start a search. Removing them also keeps each resume from adding a second
		// copy of the same listener.
		locationInput.removeTextChangedListener(this);
		stopInput.removeTextChangedListener(this);
		// Single-field mode: the stop field is hidden, and the location field shows the full point
		// text and offers the IME search action.
		if (settings.isEnabled()) {
			stopInput.setVisibility(View.GONE);
			setLocationText(currentPoint.getPointText());
			locationInput.setHint(settings.getCode());
			locationInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			locationInput.setOnKeyListener(this);
			locationInput.addTextChangedListener(this);
		} else {
			setLocationText(currentPoint.getOrtText());
			locationInput.setHint(settings.getCode());
			locationInput.setOnKeyListener(this);
			locationInput.addTextChangedListener(this);
			stopInput.setHint(getTypeHint(currentPoint.getTyp()));
			setStopText(currentPoint.getPoint());
			stopInput.setOnKeyListener(this);
			stopInput.addTextChangedListener(this);
			stopInput.setVisibility(View.VISIBLE);
		}
		typeButton.setImageResource(currentPoint.getIcon());
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			// The database is queried only when no entries are present yet; strict settings always
			// query type 6, other settings query the current pointType.
			if (points.size() == 0) {
				points = replacePoints(DatabaseHelper.getInstance(activity).getPoints(AuskunftResponseHandler.getPv(), "", "",
						settings.isStrict() ? 6 : pointType, AuskunftResponseHandler.getUsage()));
			}
			showPoints(points);
			setHeaderTitle(settings.getNote());
			registerForContextMenu(pointList);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		final SystemEventListener eventListener = getSystemEventListener();
		if (eventListener != null) {
			eventListener.onFragmentStopped();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelPendingSearch();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_ortsaufl, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The submit item is only handled when the superclass did not already consume the
		// selection.
		boolean result = super.onOptionsItemSelected(item);
		if (!result && item.getItemId() == R.id.menu_item_Weiter) {
			submit();
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(final View v) {
		int curtype = 4;
		int reftype = 0;
		if (v.getId() == R.id.btnTypSelection) {
			// Cycles the point type: 4 goes to 1, 1 goes to 2, 2 goes to 6 with partial settings
			// or 4 otherwise, and 6 goes to 4. For example, with pointType 1 the next type is 2
			// and the label is lbl_poi.
			switch (pointType) {
			case 4:
				curtype = 1;
				reftype = R.string.lbl_adresse;

				break;

			case 2:
				curtype = settings.isPartial() ? 6 : 4;
				reftype = settings.isPartial() ? R.string.adr_hst_poi : R.string.lbl_haltestelle;
				break;

			case 6:
				curtype = 4;
				reftype = R.string.lbl_haltestelle;
				break;

			case 1:
				curtype = 2;
				reftype = R.string.lbl_poi;
				break;
			default:
				reftype = 0;
				break;
			}
			final String message = getString(R.string.lbl_input) + " " + getString(reftype);
			// The toast naming the newly expected kind of input appears only when the stop field
			// already holds text.
			if (this.stopInput.getText().toString().length() != 0) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}

			// The point's stop text is cleared and the point saved to the handler before the list
			// is reloaded from the database for the new type.
			currentPoint.setTyp(curtype);
			currentPoint.setPoint("");
			pointType = curtype;
			stopInput.setHint(getTypeHint(currentPoint.getTyp()));
			typeButton.setImageResource(currentPoint.getIcon());
			savePoint(currentPoint);

			showPoints(replacePoints(DatabaseHelper.getInstance(getActivity()).getPoints(
					AuskunftResponseHandler.getPv(), "", "", pointType, AuskunftResponseHandler.getUsage())));

		} else if (v.getId() == R.id.btnLocalize) {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				((LocationRequester) activity).deliverLocation(new LocationFetcher.LocationListener() {
					@Override
					public void onLocationReceived(final Location location) {
						if (location == null) {
							// Without Location we cannot proceed
							DialogFactory.ErrorDialogs.showNoGpsDialog(AuskunftFragment.this.getActivity());
						} else {
							final Point pointFromLocation = new Point(location, AuskunftResponseHandler.getPv());
							// Hidden settings send the request for the located point right away;
							// otherwise it is stored as start (type 1) or destination and the
							// result screen opens.
							if (settings.isHidden()) {
								launchRequest(pointFromLocation);
							} else if (settings.getType() == 1) {
								AuskunftResponseHandler.setStart(pointFromLocation);
								showFragment();
							} else {
								AuskunftResponseHandler.setZiel(pointFromLocation);
								showFragment();
							}
						}
					}


				});
			}
		} else if (v.getId() == R.id.btn_OA_Weiter) {
			submit();
		}
	}

	@Override
	public void onPointChosen(final Point chosenPoint) {
		// A null choice is passed on unchanged, and only a non-null point receives the current PV.
		if (chosenPoint != null) {
			chosenPoint.setPV(AuskunftResponseHandler.getPv());
		}
		if (settings.getType() == 1) {
			AuskunftResponseHandler.setStart(chosenPoint, settings);
			// When the handler reports the point as set after storing it, the result screen opens,
			// but only if the point text is not blank. Otherwise a request is sent for the point
			// after its texts were copied into the fields.
			if (AuskunftResponseHandler.isStartSet()) {
				showResultIfNotEmpty(applyPoint(chosenPoint));
			} else {
				launchRequest(applyPoint(chosenPoint));
			}
		} else {
			AuskunftResponseHandler.setZiel(chosenPoint, settings);
			if (AuskunftResponseHandler.isZielSet()) {
				showResultIfNotEmpty(applyPoint(chosenPoint));
			} else {
				launchRequest(applyPoint(chosenPoint));
			}
		}
	}

	@Override
	public void onPointReady(final Point point) {
		// A long press only fills the fields and reveals the next button; no search or request is
		// started.
		applyPoint(point);
		nextButton.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean result = false;
		// && binds tighter than ||, so the event is consumed for key-down of ENTER or of SEARCH
		// only; key-up events return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER || //
				event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SEARCH) {
			result = true;
		}
		// In the stop field, a search is only started when a location text is present.
		if (result && v.getId() == R.id.inputHst) {
			final Point inputPoint = getInputPoint();
			if (StringUtils.isNotEmpty(inputPoint.getOrtText())) {
				startSearch();
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
			}
		}
		// The location field starts a search through the keyboard only in single-field mode.
		if (settings.isEnabled() && result && v.getId() == R.id.inputOrt) {
			final Point inputPoint = getInputPoint();
			if (StringUtils.isNotEmpty(inputPoint.getPointText())) {
				startSearch();
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
			}
		}

		return result;
	}

	@NonNull
	private Point getInputPoint() {
		// For settings types 1 and 2, the shared stored point is changed in place, not copied.
		// Each call overwrites its location and stop texts with the current field contents.
		final Point storedPoint = getPointForType(settings.getType());
		Point inputPoint = storedPoint;
		if (inputPoint == null) {
			inputPoint = new Point();
		}
		inputPoint.setOrtText(locationInput == null ? "" : locationInput.getText().toString());
		inputPoint.setPoint(stopInput.getText().toString());
		// A stored point loses its external id here; a newly created point is left as it is.
		if (storedPoint != null) {
			inputPoint.setExtId(null);
		}
		// Type 6 is never written to the point, so in that case the point keeps its own type.
		if (pointType != 6) {
			inputPoint.setTyp(pointType);
		}
		return inputPoint;
	}

	@Override
	public void afterTextChanged(final Editable editable) {
		AppLog.debug(TAG, "afterTextChanged: " + editable);
		// setLocationText and setStopText store the new text as the field's tag first. A change
		// whose text equals either tag was therefore made by code, so it only clears both tags and
		// starts no search. For example, setLocationText("Ulm") sets the tag to "Ulm", and the
		// resulting "Ulm" callback is ignored.
		final boolean oldInputChanged = editable != null //
				&& !editable.toString().equals(locationInput.getTag())
				&& !editable.toString().equals(stopInput.getTag());
		if (oldInputChanged) {
			cancelPendingSearch();
			final IdlingHost idlingHost = getIdlingHost();
			// The idle flag stays false until onSearchResults sets it back to true.
			if (idlingHost != null && idlingHost.getIdle() != null) {
				idlingHost.getIdle().setIdleState(false);
			}
			// Three characters are needed before a search is scheduled. For example, "Ber" clears
			// the stored start or destination and schedules a search after autocompleteWaitMs,
			// while "Be" only hides the progress.
			if (!StringUtils.isEmpty(editable.toString()) && editable.toString().length() >= 3) {
				clearResults();
				handler.postDelayed(searchRunnable, autocompleteWaitMs);
			} else {
				hideProgress();
			}
		} else {
			stopInput.setTag(null);
			locationInput.setTag(null);
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
	}

	@Override
	public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
	}

	@Override
	public void onProgress(final String text) {
		showLoading();
	}

	@Override
	public void onResult(final String text) {
		// A non-empty pending message means the request failed. The fallback asks for a start
		// first only in single-field mode, for a destination (type 2), while no start is set yet.
		final String message = AuskunftResponseHandler.takePendingMessage();
		if (message.length() != 0) {
			AppLog.error(TAG, message);

			final ErrorDialogModel.ErrorDialogBuilder builder = new ErrorDialogModel.ErrorDialogBuilder()
					.setContext(getActivity()).setTitle(text).setMessage(message);
			if (settings.isEnabled() && !AuskunftResponseHandler.isStartSet() && settings.getType() == 2) {
				DialogFactory.ErrorDialogs.showErrorDialog(builder
						.setFallbackMessage(getString(R.string.err_bitte_erst_start))
						.build());
			} else {
				DialogFactory.ErrorDialogs.showErrorDialog(
						builder.setFallbackMessage(getString(R.string.err_keine_Ergebnisse))
								.build());
			}
		} else {
			List<Point> result;
			if (settings.getType() == 1) {
				result = AuskunftResponseHandler.getStartPoints();
			} else {
				result = AuskunftResponseHandler.getZielPoints();
			}
			final int resultsCount = result.size();
			final List<Point> vector = replacePoints(result);
			// With exactly one hit whose point text is not blank, the result screen opens
			// directly; with zero hits an error dialog is shown, and every other case lists the
			// points.
			switch (resultsCount) {
			case 0: // Keine ergibnisse
				DialogFactory.ErrorDialogs
						.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity())
								.setTitle(text).setMessage(message)
								.setFallbackMessage(getString(R.string.err_keine_Ergebnisse)).build());
				break;
			case 1: // APP hat einen exakten Treffer
				if (result.get(0).getPointText().replaceAll("\\s+", "").length() != 0) {
					showFragment();
				} else {
					showPoints(vector);
				}
				break;
			default:
				showPoints(vector);
			}
		}
		// The tracking parameters are logged once and then reset to empty ones, so the next result
		// is not logged with stale data.
		AnalyticsEvents.logViewSearchResults(text, message, trackingParams);
		trackingParams = new SearchParams.Builder().build();
	}

	@Override
	public void onSearchResults(final Vector<Point> resultList) {
		final List<Point> vector = replacePoints(resultList);
		pointList.setAdapter(new PointAdapter(vector, this));
		hideProgress();
		// The error view is shown exactly when the search returned no points.
		errorView.setVisibility(pointList.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
		final IdlingHost idlingHost = getIdlingHost();
		if (idlingHost != null && idlingHost.getIdle() != null) {
			idlingHost.getIdle().setIdleState(true);
		}
	}

	public void showFragment() {
		super.showFragment(createResultFragment());
	}

	/**
	 * @return the {@link Fragment} that contains the result.
	 */
	protected abstract Fragment createResultFragment();

	private void showLoading() {
		pointList.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
	}

	@Override
	public void hideProgress() {
		super.hideProgress();
		pointList.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
	}

	/**
	 * Removes a pending delayed search.
	 */
	private void cancelPendingSearch() {
		handler.removeCallbacks(searchRunnable);
	}

	/**
	 * @param vector the {@link List} of {@link Point} filled after the search
	 */
	private void showPoints(final List<Point> vector) {
		if (pointList == null) {
			AppLog.error(TAG, "finalizeList - m_list is null ");
		} else {
			if (!vector.isEmpty()) {
				errorView.setVisibility(View.GONE);
			}
			final Context context = getContext();
			if (context != null) {
				pointList.setAdapter(new PointAdapter(vector, this));
				// The next button is shown only while the list is empty, so typed input can still
				// be submitted.
				nextButton.setVisibility(pointList.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * When the next button or menu item is clicked
	 *
	 * @see #onClick(View)
	 */
	private void submit() {
		// In single-field mode the full point text is required; in two-field mode the location
		// text is required.
		final Point inputPoint = getInputPoint();
		if (settings.isEnabled()) {
			if (StringUtils.isNotEmpty(inputPoint.getPointText())) {
				startSearch();
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (StringUtils.isNotEmpty(inputPoint.getOrtText())) {
				startSearch();
			} else {
				Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Starts the actual search after a search point was chosen
	 *
	 * @param selectedPoint
	 * 		the selected {@link Point} that will be used for the request
	 */
	private void launchRequest(final Point selectedPoint) {
		// Nothing happens while the stop field is visible but empty.
		if (stopInput.getVisibility() != View.VISIBLE || !StringUtils.isEmpty(stopInput.getText().toString())) {
			// A monitor request is made only for point type 3 with sticky settings, and it uses
			// the monitor process action.
			final boolean isMonitor = //
					selectedPoint.getTyp() == 3 && settings.isSticky();
			final String action = isMonitor ? "generic.HaltestellenMonitorProzess" : "generic.AuskunftProzess";
			final RequestTask action_taskTwo = new RequestTask(this, action);

			final int type = resolveType(selectedPoint, isMonitor);

			// Type 6 is sent as 4. For example, with partial settings resolveType gives 6 and the
			// point goes out as type 4.
			selectedPoint.setTyp(type == 6 ? 4 : type);

			if (settings.isSticky()) {
				AuskunftResponseHandler.setSendDummyParams(false);
			}
			final AusknftProzessRequest dataOajobTwo = AuskunftResponseHandler.buildRequest(new AusknftRequestBuilder.Builder()
					.setOrigin(getProcessType()).setStart(selectedPoint).setMode(settings.getType())
					.setOrtHst(settings.isEnabled()).setResolver(settings).build());
			// The request may carry no tracking data, so empty parameters are used instead, which
			// keeps onResult from logging null.
			trackingParams = dataOajobTwo.getTrackedParams();
			if (trackingParams == null) {
				trackingParams = new SearchParams.Builder().build();
			}
			action_taskTwo.execute(new String[] { dataOajobTwo.toString(), null, null });
			showLoading();
		}
	}

	/**
	 * Resolves the point type used for the request.
	 *
	 * @param selectedPoint
	 * 		The currently selected {@link Point}
	 * @param isMonitor
	 * 		{@code true} if its search request is made as monitor(sticky).
	 * @return the type of {@code selectedPoint} for a monitor request, otherwise the type given by the settings.
	 */
	private int resolveType(final Point selectedPoint, final boolean isMonitor) {
		// A monitor request keeps the point's own type. Otherwise partial settings force 6, strict
		// settings use pointType, and all other settings keep the point's type.
		int type = selectedPoint.getTyp();
		if (!isMonitor) {
			if (settings.isPartial()) {
				type = 6;
			} else if (settings.isStrict()) {
				type = pointType;
			}
		}
		return type;
	}

	/**
	 * Clears the current list and replaces it with a copy of the given points.
	 *
	 * @param newPoints
	 * 		The {@link List} of {@link Point} to display
	 * @return the new item list
	 */
	private List<Point> replacePoints(final List<Point> newPoints) {
		// Clearing the old list also empties it for any adapter that still displays it.
		points.clear();
		points = new Vector<Point>(newPoints);
		return points;
	}

	/**
	 * Removes the currently selected start point from the current list
	 */
	protected void removeSelectedPoint() {
		final Iterator<Point> iterator = points.iterator();
		while (iterator.hasNext()) {
			final Point point = iterator.next();
			// Only the first entry equal to the handler's current start is removed.
			final Point selectedPoint = AuskunftResponseHandler.getStart();
			if (point.equals(selectedPoint)) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * Writes the texts of the given point into the input fields.
	 * With a single input field only the point text is shown,
	 * otherwise location and stop are filled.
	 *
	 * @param point
	 * 		The selected {@link Point}
	 * @return the point with updated data
	 */
	private Point applyPoint(final Point point) {
		final boolean enabled = settings.isEnabled();
		if (enabled) {
			setLocationText(point.getPointText());
		} else {
			// In two-field mode the listeners are detached around setText. In single-field mode
			// the tag that setLocationText sets keeps afterTextChanged from searching.
			if (locationInput != null) {
				locationInput.removeTextChangedListener(this);
				setLocationText(point.getOrtText());
				locationInput.addTextChangedListener(this);
			}
			if (!StringUtils.isEmpty(point.getPoint())) {
				stopInput.removeTextChangedListener(this);
				setStopText(point.getPoint());
				stopInput.addTextChangedListener(this);
			} else {
				// Without own point text the point takes the current input
				point.setPoint(stopInput.getText().toString());
			}
		}
		return point;
	}

	/**
	 * Returns the hint of the stop {@link EditText} for the given point type.
	 *
	 * @param pointType
	 * 		The current point type.
	 * @return the hint to the given point type.
	 */
	private String getTypeHint(final int pointType) {
		String hint = "";
		switch (pointType) {
		case 4:
			hint = settings.getCity();
			break;

		case 1:
			hint = settings.getStreet();
			break;

		case 2:
			hint = settings.getDistrict();
			break;

		case 6:
			// Type 6 uses a fixed string resource, while types 4, 1, 2 and all others take their
			// hint from the settings.
			hint = getString(R.string.adr_hst_poi);
			break;
		default:
			hint = settings.getLabel();
		}
		return hint;
	}

	/**
	 * Prepares for the actual search.
	 */
	private void startSearch() {
		if (canSearch()) {
			// onProgress switches to the loading view; the SearchTask later reports its results
			// through onSearchResults.
			this.onProgress("");
			final Point inputPoint = getInputPoint();
			inputPoint.setPV(AuskunftResponseHandler.getPv());
			new SearchTask(this, settings.isSticky(), //
					inputPoint, getActiveKvp(), readAsvFromManifest()).execute((String[]) null);
		} else {
			this.hideProgress();
		}
	}

	/**
	 * @return the "AuskunftssystemVerantwortlicher" meta data value of the application, or 0
	 */
	private int readAsvFromManifest() {
		int asv = 0;
		try {
			final Context context = AppContext.getContext();
			final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Without any meta-data the bundle is null, the NullPointerException is caught, and 0
			// is returned, the same as for a missing key.
			final Bundle bundle = ai.metaData;
			if (bundle.containsKey("AuskunftssystemVerantwortlicher")) {
				asv = bundle.getInt("AuskunftssystemVerantwortlicher");
			}
		} catch (final Exception e) {
			AppLog.debug(TAG, "getASV: " + e);
		}
		return asv;
	}

	/**
	 * Validates if the search can be executed
	 *
	 * @return {@code true} if the location input has at least two characters and,
	 * when both fields are used, the stop input too.
	 */
	private boolean canSearch() {
		boolean result = false;
		// Length greater than 1 means at least two characters, so "Ko" passes and "K" does not.
		// Single-field or cached settings check only the location field; otherwise both fields
		// must pass.
		final boolean containsAtLeast2Chars = locationInput.getText().length() > 1;
		if (settings.isEnabled() || settings.isCached()) {
			result = containsAtLeast2Chars;
		} else {
			final boolean hasAtLeast2Chars = stopInput.getText().length() > 1;
			result = hasAtLeast2Chars && containsAtLeast2Chars ? true : false;
		}
		return result;
	}

	/**
	 * Saves the given point as start or destination
	 *
	 * @param point
	 * 		{@link Point} to save
	 */
	private void savePoint(final Point point) {
		if (settings.getType() == 1) {
			AuskunftResponseHandler.setStart(point);
		} else {
			AuskunftResponseHandler.setZiel(point);
		}
	}

	/**
	 * Prepares the {@link EditText} for display (street)
	 *
	 * @param text
	 * 		The new text
	 */
	private void setStopText(final String text) {
		// The tag must be set before the text, because setText calls afterTextChanged
		// synchronously and the tag check happens there.
		stopInput.setTag(text);
		stopInput.setText(text);
	}

	/**
	 * Prepares the {@link EditText} for display (Location)
	 *
	 * @param text
	 * 		The new text
	 */
	private void setLocationText(final String text) {
		locationInput.setTag(text);
		locationInput.setText(text);
	}

	/**
	 * Returns the stored start or destination point, or a new point for any other type.
	 *
	 * @param type
	 * 		The point type to search for
	 * @return the stored point or a new Point
	 */
	private Point getPointForType(final int type) {
		final Point result;
		// Only types 1 and 2 return the shared handler point, which can be null; every other type
		// gets a new, unstored Point.
		switch (type) {
		case 1:
			result = AuskunftResponseHandler.getStart();
			break;
		case 2:
			result = AuskunftResponseHandler.getZiel();
			break;
		default:
			result = new Point();
		}
		return result;
	}

	/**
	 * The process type to execute.
	 *
	 * @return dependent on data. Currently one of ort, hsm, vba
	 */
	private String getProcessType() {
		if (settings.isFallback()) {
			return "ort";
		} else {
			if (settings.isHidden()) {
				return "hsm";
			} else {
				return "vba";
			}
		}
	}

	/**
	 * Shows the next fragment if the point has a point text
	 *
	 * @param point
	 * 		The currently selected point
	 */
	private void showResultIfNotEmpty(final Point point) {
		// Whitespace is stripped first, so a point text of "  " counts as empty and nothing opens.
		if (point.getPointText().replaceAll("\\s+", "").length() != 0) {
			showFragment();
		}
	}

	/**
	 * Empties the results upon entering new search after a change.
	 */
	private void clearResults() {
		final int type = settings.getType();
		// Type 1 resets the stored start and type 2 the stored destination; other types leave both
		// as they are.
		switch (type) {
		case 1:
			AuskunftResponseHandler.resetStart();
			break;
		case 2:
			AuskunftResponseHandler.resetZiel();
		default:
		}
	}

}

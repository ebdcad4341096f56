/*
 * Shows the stored favorites as a list, sorted by a mode picked in a spinner and kept in
 * preferences, and opens a favorite by its type, either on tap or from a long-press popup menu.
 * Opening a favorite always starts a region switch through ItemLauncher, with this fragment as the
 * callback. When pendingAction is 1, onFinished continues to the parameter selection screen. Types
 * 2 and 4 instead fill the shared AuskunftResponseHandler state and show its screen 14 or 22
 * directly. selectedItem holds the chosen favorite between these steps and is set to null once it
 * has been used.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ListPopupDialogs;
import de.norlalin.htd.android.lib.dialog.DialogFactory.OldTariffDialogs;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationHandler;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.ItemLauncher;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as both click listeners of the list and as the Callback whose onFinished runs after a
 * region switch started by openItem.
 */
public class FavoritesFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Callback {

	/** Liste der Favoriten */
	private ListView listView = null;
	/**
	 * Holds the list as currently shown, so the positions that click handlers receive index
	 * straight into it; it is replaced on every load.
	 */
	private List<KvpRecord2> favorites = null;

	/** ausgewaehlte Favoriten */
	private KvpRecord2 selectedItem = null;

	/** welche Aktion nach Abschluss von onFinished ausgefuehrt wird */
	private int pendingAction = 0;

	/** Sortierung anhand von Sortierfeld */
	private int sortMode = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		super.onCreateView(inflater, container, state);
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_favoriten, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View screen, @Nullable Bundle state) {
		super.onViewCreated(screen, state);

		listView = (ListView) screen.findViewById(R.id.main_listview);

		Spinner sortPicker = (Spinner) screen
				.findViewById(R.id.sort_list_picker);

		// The saved mode is read before the spinner is wired up so that setSelection below can
		// restore it.
		sortMode = PrefsHelper.getSortMode();

		Context ctx = getContext();
		// The favorites are loaded only through the spinner listener, so the list is filled only
		// when a context is available here.
		if (ctx != null) {
			ArrayAdapter<CharSequence> adapter =
					ArrayAdapter.createFromResource(ctx, R.array.sort_list,
							R.layout.simple_spinner_custom_item);

			sortPicker.setAdapter(adapter);
			sortPicker.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						@Override public void onItemSelected(AdapterView<?> parent, View v,
								final int position, long id) {

							// The spinner position doubles as the sort mode: 0 sorts by name, 1 by
							// date, 2 by manual order, and any other value loads all favorites.
							// loadFavorites stores the mode in the field, so the next line saves
							// the new value.
							loadFavorites(position);
							PrefsHelper.setSortMode(sortMode);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			// Selecting the restored position makes the spinner report onItemSelected, which
			// performs the first load.
			sortPicker.setSelection(sortMode);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.menu_Favoriten));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long arg3) {

		BaseFragment nextFrag = null;

		// position is valid here only because the listeners are removed while the placeholder is
		// shown.
		selectedItem = favorites.get(position);
		switch (selectedItem.getType()) {

			// Type 1 keeps selectedItem and defers the rest to onFinished through pendingAction.
			case 1: {
				pendingAction = 1;
				openItem(selectedItem);
				break;
			}

			// Types 2 and 4 leave nothing pending for onFinished, so selectedItem is cleared right
			// away.
			case 2: {
				openItem(selectedItem);
				AuskunftResponseHandler.applyFavoriteOutbound(selectedItem);
				nextFrag = AuskunftResponseHandler.createScreen(14);
				selectedItem = null;
				break;
			}

			case 4: {
				openItem(selectedItem);
				AuskunftResponseHandler.applyFavoriteReturn(selectedItem);
				AuskunftResponseHandler.setDateTime(Calendar.getInstance());
				AuskunftResponseHandler.setRestrictFlag(true);
				nextFrag = AuskunftResponseHandler.createScreen(22);
				selectedItem = null;
				break;
			}

			// Any other type only clears the selection and opens nothing.
			default:
				selectedItem = null;
		}

		if (nextFrag != null) {
			super.showFragment(nextFrag);
		}
	}

	private void reloadList() {
		loadFavorites(sortMode);
	}

	/**
	 * The parameter shadows the field; copying it into the field keeps reloadList and the popup's
	 * move entries on the same mode.
	 */
	private void loadFavorites(int sortMode) {
		this.sortMode = sortMode;

		switch (sortMode) {
			case 0:
				favorites = (List) DatabaseHelper.getInstance(getActivity())
						.getFavoritesByName();
				break;
			case 1:
				favorites = (List) DatabaseHelper.getInstance(getActivity())
						.getFavoritesByDate();
				break;
			case 2:
				favorites = (List) DatabaseHelper.getInstance(getActivity())
						.getFavoritesByManualOrder();
				break;
			default:
				favorites = (List) DatabaseHelper.getInstance(getActivity())
						.getAllFavorites();
				break;
		}

		// When nothing is stored, the list shows placeholder rows instead. The click listeners are
		// detached so that favorites.get is never called with a placeholder position.
		if (favorites.size() == 0) {
			ensureEntriesPlaceholder();
			SimpleAdapter adapter =
					new SimpleAdapter(getActivity(), entries,
							R.layout.menu_row_text_only, new String[] {"title"},
							new int[] {R.id.txt_title});

			listView.setAdapter(adapter);
			listView.setFocusable(false);
			listView.setOnItemClickListener(null);
			listView.setOnItemLongClickListener(null);
		} else {
			FavoritesAdapter adapter =
					new FavoritesAdapter(getActivity(), favorites,
							R.layout.favoriten_listitem);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {

		// Kept in the field because the popup listener and handleMenuAction read it later.
		selectedItem = favorites.get(position);

		ListPopupDialogs.showListPopup(getActivity(),
				buildPopupItems(selectedItem.getType(), position,
						favorites.size()), new PopupItemListener() {
					@Override
					public void onItemSelected(String title, String value) {
						// The chosen entry is passed on as its display string, and
						// handleMenuAction matches it against string resources.
						handleMenuAction(value, selectedItem.getType());
					}
				});
		return true;
	}

	/**
	 * Startet den Favoriten ueber den ItemLauncher.
	 */
	private void openItem(KvpRecord2 item) {
		// Passing this as the Callback makes onFinished run once the region switch completes.
		ItemLauncher launcher = new ItemLauncher(getActivity(), this);

		launcher.switchRegion(item.getKvpId());
	}

	@Override
	public void onFinished() {
		AppLog.error("FavoritesFragment", "onHtdRegionChanged");
		FragmentActivity activity = getActivity();

		if (activity != null) {
			// The cast requires the host activity to implement NavigationHandler; any other
			// activity throws ClassCastException here.
			NavigationHandler navHandler =
					(NavigationHandler) activity;
			navHandler.setActiveButton(R.id.btn_Favoriten);
			setHeaderTitle(getString(R.string.menu_Favoriten));

			AppConfig2.apply(activity);

			((NavigationHandler) activity).refreshNavigation();

			AuskunftResponseHandler.reset();

			switch (pendingAction) {
				case 1:
					// When check on the stored XML returns 0, the current selection is serialized
					// with its valid-from date into ticket arguments. Any other result shows the
					// old-tariff dialog, deletes the favorite and reloads the list.
					if (FragmentNavigator.getSelection().check(selectedItem.getXmlData())
							== 0) {
						BaseFragment frag = ParamSelector.selectParamFragment(
								TicketArguments.toBundle(new TicketArguments.Builder()
										.setCurrTicket(FragmentNavigator.getSelection().serialize())
										.setValidFromDate(
												FragmentNavigator.getSelection().getValidFrom())
										.build()), null);

						super.showFragment(frag);
					} else {
						OldTariffDialogs.showOldTariffDialog(activity);
						DatabaseHelper.getInstance(activity).deleteFavorite(selectedItem.getRecordId());
						reloadList();
					}
					break;

			}

			// Cleared so that a later region switch does not repeat the ticket step.
			pendingAction = 0;
		}
	}

	@Override
	protected String getScreenName() {
		return "FavoritesFragment";
	}

	/**
	 * The order of entries is fixed: type-specific entries first, then the move entries, and
	 * delete always comes last.
	 */
	private List<PopupItem> buildPopupItems(int type, int position,
											int listSize) {
		List<PopupItem> list = new ArrayList<PopupItem>();

		switch (type) {
			case 4:
			case 1:
				list.add(new PopupItem(getString(R.string.polish_command_select)));
				break;
			case 2:
				list.add(new PopupItem(getString(R.string.sel_gespeichertes_erg)));
				list.add(new PopupItem(getString(R.string.sel_aktuelle_zeit)));

				// This fills AuskunftResponseHandler start and destination from the favorite so the GPS check
				// below can see them. It is a side effect on shared state, not only on the list.
				AuskunftResponseHandler.applyFavoriteOutbound(selectedItem);

				if (AuskunftResponseHandler.getStart().isGps() || AuskunftResponseHandler.getZiel().isGps()) {
					list.add(new PopupItem(getString(R.string.sel_aktueller_ort)));
				}

				break;
		}

		// Move entries appear only in manual order (mode 2) and never past an edge. For example,
		// with 3 items at position 0, "up" is left out and "down" is added because 0 < 2.
		if (sortMode == 2 && position > 0) {
			list.add(new PopupItem(getString(R.string.lbl_nach_oben)));
		}
		if (sortMode == 2 && position < listSize - 1) {
			list.add(new PopupItem(getString(R.string.lbl_nach_unten)));
		}

		list.add(new PopupItem(getString(R.string.polish_command_delete)));

		return list;
	}

	/**
	 * Delete, up and down are tested first, so they apply to every type before any type-specific
	 * branch runs.
	 */
	private void handleMenuAction(String selectedTitle, int type) {
		final FragmentActivity activity = getActivity();

		if (getString(R.string.polish_command_delete).equals(selectedTitle)) {
			DatabaseHelper.getInstance(activity).deleteFavorite(selectedItem.getRecordId());
			reloadList();
			selectedItem = null;
		} else if (getString(R.string.lbl_nach_oben).equals(selectedTitle)) {
			DatabaseHelper.getInstance(activity).moveFavoriteUp(selectedItem);
			reloadList();
			selectedItem = null;
		} else if (getString(R.string.lbl_nach_unten).equals(selectedTitle)) {
			DatabaseHelper.getInstance(activity).moveFavoriteDown(selectedItem);
			reloadList();
			selectedItem = null;
		} else if (type == 1) {
			// As on a tap, type 1 waits for onFinished to open the ticket flow.
			if (getString(R.string.polish_command_select).equals(selectedTitle)) {
				pendingAction = 1;
				openItem(selectedItem);
			}

		} else if (type == 2) {
			openItem(selectedItem);
			AuskunftResponseHandler.applyFavoriteOutbound(selectedItem);

			// The stored-result entry leaves AuskunftResponseHandler as the favorite set it.
			if (!getString(R.string.sel_gespeichertes_erg)
					.equals(selectedTitle)) {
				// The host activity must implement LocationRequester. Once a location arrives, it
				// replaces the start if the start's text equals the current-location label, and
				// otherwise the destination.
				if (getString(R.string.sel_aktueller_ort).equals(selectedTitle)) {
					AuskunftResponseHandler.applyFavoriteOutbound(selectedItem);

					if (activity != null) {
						((LocationRequester) activity)
								.deliverLocation(new LocationFetcher.LocationListener() {
									@Override
									public void onLocationReceived(
											Location location) {
										// A null location only shows the no-GPS dialog and leaves
										// the handler state unchanged.
										if (location == null) {
											ErrorDialogs.showNoGpsDialog(getActivity());
										} else {
											int cityId = AuskunftResponseHandler.getStart().getPV();
											// The city id comes from the start; if the start's is
											// 0, the destination's is used instead. For example, a
											// start of 0 and a destination of 5 give a point with
											// city 5.
											if (cityId == 0) {
												cityId = AuskunftResponseHandler.getZiel().getPV();
											}
											Point point = new Point(location, cityId);

											if (AuskunftResponseHandler.getStart().getPoint().compareTo(activity.getString(R.string.aktueller_Ort))
													== 0) {
												AuskunftResponseHandler.setStart(point);
											} else {
												AuskunftResponseHandler.setZiel(point);
											}
											AuskunftResponseHandler.setDateTime(Calendar.getInstance());
											AuskunftResponseHandler.clearVerbindungen();
										}
									}
								});
					}
				} else {
					// Only the current-time entry resets the date to now; other entries keep the
					// stored date. The connections are cleared in either case.
					if (!getString(R.string.sel_aktualisieren).equals(selectedTitle)
							&& getString(R.string.sel_aktuelle_zeit).equals(selectedTitle)) {
						AuskunftResponseHandler.setDateTime(Calendar.getInstance());
					}

					AuskunftResponseHandler.clearVerbindungen();
				}
			}

			// Every type-2 entry ends on screen 14, including the stored-result entry, which skips
			// the branch above.
			super.showFragment(AuskunftResponseHandler.createScreen(14));
			selectedItem = null;

		} else if (type == 4) {
			// Same steps as tapping a type-4 favorite: fill the return trip, set the time to now,
			// set the restrict flag and show screen 22.
			openItem(selectedItem);
			AuskunftResponseHandler.applyFavoriteReturn(selectedItem);
			AuskunftResponseHandler.setDateTime(Calendar.getInstance());
			AuskunftResponseHandler.setRestrictFlag(true);
			super.showFragment(AuskunftResponseHandler.createScreen(22));
			selectedItem = null;
		}
	}
}

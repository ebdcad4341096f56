/*
 * Shows the regions handed in through the fragment arguments and switches the app's active region
 * when one is tapped or picked from a long-press menu. onStart copies the container's entries into
 * items, and onResume binds them to the list through onFinished and creates a RegionUpdater that
 * reports back through onUpdateFinished. selectRegion stores the new org id and resets sync state
 * and cached data. It then either applies the region's offline brand data at once and checks for
 * updates, or has the updater download the region. onResult handles a finished organisation-list
 * request: one region is saved and selected at once, several are only saved, and none shows an
 * error.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.analytics.util.ParamUtils;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.NetworkCallback;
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

import java.util.ArrayList;
import java.util.List;

public class RegionSelectionFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		NetworkCallback, UpdateListener {

	/**
	 * liste der regionen
	 */
	private ListView listView = null;

	/**
	 * anzuzeigende elemente
	 */
	private ArrayList<Object> items = new ArrayList<Object>();

	/**
	 * Entry the long-press popup acts on; set in onItemLongClick, read by handlePopupAction and
	 * set back to null after any popup action.
	 */
	private OrgListEntry<?> selectedEntry = null;

	/**
	 * Header title, taken from the container name in onStart and applied again in onResume,
	 * selectRegion and onResult.
	 */
	private String title = "";

    /**
     * Created anew in every onResume; selectRegion and handlePopupAction call it, so they rely on
     * onResume having run first.
     */
    private RegionUpdater updater = null;

	
	@Override
	public void onStart() {
		super.onStart();
		// The locate table layout is hidden on this screen; only the list is used.
		final View locateView = findViewByIdSafe(R.id.locate_tablelayout);
		locateView.setVisibility(View.GONE);
		// The arguments must carry an OrgListContainer under "keyOrgListEntryContainer"; if the
		// key is absent the container is null and getName throws.
		final OrgListContainer container = (OrgListContainer) getArguments().getSerializable("keyOrgListEntryContainer");
		title = container.getName();
		// Cleared before filling so a restart of the fragment does not append the entries a second
		// time.
		items.clear();
		items.addAll(container.getEntries());
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setHeaderTitle(title);
		// Binds the list before the updater exists, so the rows show even though no update has run
		// yet.
		onFinished();
        // A new updater bound to the current display, with this fragment as the listener that
        // receives onUpdateFinished.
        updater = new RegionUpdater(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null, true, false);
        updater.setListener(this);
	}

	/**
	 * Builds a new RegionAdapter over items on every call and reattaches both listeners; it is
	 * called after items or a region's offline state change, so the rows reflect the change.
	 */
	private void onFinished() {
		AppLog.info("RegionswahlSub", "finalizeList");

		final RegionAdapter regionAdapter = new RegionAdapter(this
				.getActivity(), items, R.layout.menu_row);
		listView.setAdapter(regionAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void selectRegion(OrgListEntry<?> region) {
		// The org id is set before the event is tagged, so the following download or update check
		// targets the new region.
		AppVersion.setOrgId(Integer.valueOf(region.getOrgId()));
        updater.setEvent(RegionUpdater.UpdateEvent.REGION_CHANGED);

		// Sync state goes back to UNKNOWN and the LogPay cache is emptied on every region change,
		// whichever branch follows.
		AppState.setSyncState(AppState.SyncState.UNKNOWN);
		LogPayManager.getInstance().clearCache();

		final FragmentActivity activity = getActivity();
		// A detached fragment has no activity; then only the org id, update event, sync state and
		// cache reset above take effect.
		if (activity != null) {
			// With offline data the settings are reloaded, the brand data replaced, the active kvp
			// stored and the header refreshed before the update check. Without it, downloadRegion
			// gets AppVersion.getOrgId(), which is the id just set above.
			if (region.isDataOfflineAvailable()) {
				FragmentNavigator.setSettings(AppConfig.load(activity));
				FragmentNavigator.getSettings(activity).setBrandData(region.getData());
				PrefsHelper.setActiveKvp(activity, region.getOrgId());
				onFinished();
				AppConfig2.apply(activity);
				((HeaderActions)activity).refreshBrand();
				setHeaderTitle(title);
				setTitle("RegionswahlSub");
                updater.checkForUpdates();
			} else {
                updater.downloadRegion(AppVersion.getOrgId());
            }

            // Runs on both branches, so the offline branch applies AppConfig2 twice; the back
            // stack is then cleared and the buy button made active.
            AppConfig2.apply(activity);
            ((NavigationHandler)activity).clearBackStack();
            ((NavigationHandler)activity).setActiveButton(R.id.btn_Kaufen);
			AuskunftResponseHandler.reset();

			// Logs the choice as a select-content event with the region's name and org id combined
			// by ParamUtils.
			AnalyticsEvents.logSelectContent("region", ParamUtils.formatFraction(region.getName(), region.getOrgId()));
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView<?>, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes items directly, the same list the adapter was built from.
		selectRegion((OrgListEntry<?>)items.get(position));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norlalin.htd.android.lib.BaseFragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.frag_list_filter, container, false);
		listView = (ListView) view.findViewById(R.id.main_listview);
		return view;
	}

	@Override
	public void onResult(String process) {
		AppLog.info("RegionswahlSub", "onDataAvailable(" + process + ")");
		// An empty last error counts as success; any text means the request failed.
		String err = AppState.getLastError();

		final FragmentActivity activity = getActivity();
		if (activity != null) {
			if (err.length() == 0) {
				// verarbeitung
				if (process.compareTo("generic.ListOrganisationProzess") == 0) {
					List<OrgListEntry> regionen = AppState.getOrgList();
					// No regions: an error dialog with the no-region fallback text is shown, and
					// items ends up empty below.
					if (regionen.size() == 0) {
						DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
								.setContext(getActivity())
								.setTitle("generic.DownloadProzess")
								.setMessage(err)
								.setFallbackMessage(getString(R.string.err_keine_region))
								.build());
					} else if (regionen.size() == 1) {
						final DatabaseHelper db = DatabaseHelper.getInstance(activity);
						db.saveOrgList(regionen);
						selectRegion(regionen.get(0));
					} else {
						final DatabaseHelper db = DatabaseHelper.getInstance(activity);
						db.saveOrgList(regionen);
					}

					// items is replaced with the downloaded list in all three cases, including the
					// empty one.
					items.clear();
					items.addAll(regionen);
				} else {
					((NavigationHandler) activity).clearBackStack();
				}
				onFinished();
			} else {
				DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
						.setContext(getActivity())
						.setTitle("generic.DownloadProzess")
						.setMessage(err)
						.setFallbackMessage(getString(R.string.msg_Timeout))
						.build());
			}
			// Title and the regions button are restored whether the request succeeded or not.
			setHeaderTitle(title);
			((NavigationHandler) activity).setActiveButton(R.id.btn_Regionen);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only OrgListEntry rows open the popup; returning true consumes the long press so no
		// click follows.
		final Object selection = this.items.get(position);
		if (selection instanceof OrgListEntry<?>) {
			selectedEntry = (OrgListEntry<?>)selection;
			DialogFactory.ListPopupDialogs.showListPopup(getActivity(), buildPopupItems(selectedEntry), new PopupItemListener() {
				@Override
				public void onItemSelected(String title, String action) {
					handlePopupAction(action);
				}
			});
		}
		return true;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_update, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the item first; only unhandled items are checked here.
        boolean processed = super.onOptionsItemSelected(item);
        if (!processed) {
            if (item.getItemId() == R.id.menu_item_UpdateList) {
                processed = true;
                // The update-list menu item opens RegionSelectFragment.
                showFragment(new RegionSelectFragment());
            }
        }
        return processed;

    }

    @Override
    protected String getScreenName() {
        return "RegionswahlSub";
    }

    @Override
    public void onUpdateFinished(RegionUpdater.UpdateEvent updateEvent) {
        String err = AppState.getLastError();
        final FragmentActivity activity = getActivity();

        if (activity != null) {

            // On success the brand is refreshed and, if a navigator is present, its back-stack
            // mode is set to the home button.
            if (err.length() == 0) {
                ((HeaderActions) activity).refreshBrand();

                final Navigator navigator = getNavigationHost();
                if (navigator != null) {
                    navigator.setBackStackMode(R.id.btn_Home);
                }
            } else {
                DialogFactory.ErrorDialogs.showErrorDialog(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setTitle("generic.DownloadProzess")
                        .setMessage(err)
                        .setFallbackMessage(getString(R.string.msg_Timeout))
                        .build());
            }
        }
    }

    /**
     * The choices depend on offline data and whether the region is active. Active with offline
     * data: refresh, update list. Other with offline data: select, refresh, delete, update list.
     * No offline data: select, update list. Delete is never offered for the active region.
     */
    private List<PopupItem> buildPopupItems(OrgListEntry<?> region) {
		final List<PopupItem> items = new ArrayList<PopupItem>();
		if (region.isDataOfflineAvailable()) {
			if (region.getOrgId() == AppVersion.getOrgId()) {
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
	 * Matches by display text against the same string resources used in buildPopupItems.
	 */
	private void handlePopupAction(String action) {
		if (getString(R.string.polish_command_delete).equals(action)) {
			// Delete only marks the region's data as not offline available in the database,
			// rebuilds the list and opens RegionSelectFragment.
			DatabaseHelper.getInstance(getActivity()).setDataOfflineAvailable(selectedEntry.getOrgId(), false);
			onFinished();
			showFragment(new RegionSelectFragment());
		} else if (getString(R.string.polish_command_select).equals(action)) {
			selectRegion(selectedEntry);
		} else if (getString(R.string.menu_Aktualisieren).equals(action)) {
            // Refresh sets the org id and event as selectRegion does, but skips the state resets
            // and goes straight to the download.
            AppVersion.setOrgId(Integer.valueOf(selectedEntry.getOrgId()));
            updater.setEvent(RegionUpdater.UpdateEvent.REGION_CHANGED);
            updater.downloadRegion(selectedEntry.getOrgId());
		} else if (getString(R.string.regliste_aktualisieren).equals(action)) {
			showFragment(new RegionSelectFragment());
		}
		// Cleared after every action, including text that matches no branch.
		selectedEntry = null;
	}
}

/*
 * Runs region refresh jobs and receives the answers to its own requests as their NetworkCallback.
 * update, checkForUpdates and downloadRegion store the target KVP and the force and activate flags
 * in fields, then start a request. onResult picks the next step from the finished process name and
 * AppState's error text. An org-list answer is saved and may chain into a download of the same
 * KVP. A call made while a job runs overwrites the fields that job's onResult reads.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.view.Display;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.PrefsHelper;

/**
 * Keeps the region list and the offline data of a region current. update() refreshes the list
 * (with listUpdate) and the region's data when it is marked for update or forced; downloadRegion
 * and checkForUpdates download a region's data and make it the active region. Each job ends with
 * one callback call and, if set, the listener's onUpdateFinished with the event set last.
 */
public class RegionUpdater implements NetworkCallback {

	public enum UpdateEvent { REGION_CHANGED }

	private final Activity activity;
	private final UpdateCallback callback;
	private final boolean showProgress;
	private final boolean listUpdate;
	private UpdateListener listener;
	private UpdateEvent event;
	private int kvp;
	private boolean force;
	private boolean activate;

	public RegionUpdater(Activity activity, Display display, UpdateCallback callback, boolean showProgress, boolean listUpdate) {
		this.activity = activity;
		this.callback = callback;
		this.showProgress = showProgress;
		this.listUpdate = listUpdate;
	}

	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	public void setEvent(UpdateEvent event) {
		this.event = event;
	}

	/**
	 * With listUpdate, onResult decides on the download once the list arrives. Otherwise the
	 * stored entry decides here: a KVP with no stored entry, or one neither forced nor marked,
	 * ends at once with finish(""), which reports success.
	 */
	public void update(int kvp, boolean force) {
		this.kvp = kvp;
		this.force = force;
		KvpEntry entry = DatabaseHelper.getInstance(activity).getKvp(kvp);
		if (listUpdate) {
			// The null payload makes AppState keep the answer as the org list, not as a search
			// result.
			HttpRequestStarter.start(RequestFactory.createOrgListRequest(this, null).showProgress(showProgress).build());
		} else if (entry != null && (force || entry.isUpdateMarked())) {
			downloadData(kvp, false, true);
		} else {
			finish("");
		}
	}

	/**
	 * Asks for newer data of the active region.
	 */
	public void checkForUpdates() {
		KvpEntry entry = DatabaseHelper.getInstance(activity).getKvp(AppVersion.getOrgId());
		// The download is forced when the active region has no stored entry or is marked. Because
		// activate is true, a success re-applies the active region's configuration.
		downloadData(AppVersion.getOrgId(), true, entry == null || entry.isUpdateMarked());
	}

	public void downloadRegion(int orgId) {
		downloadData(orgId, true, true);
	}

	private void downloadData(int orgId, boolean activate, boolean force) {
		this.kvp = orgId;
		// Both downloads that update starts pass false, so refreshing a region never switches the
		// active one.
		this.activate = activate;
		DataUpdater.download(activity, this, orgId, 0, force, showProgress);
	}

	@Override
	public void onProgress(String message) {
		AppState.setProgress(DialogFactory.ProgressDialogs.showUpdatingDialog(activity));
	}

	@Override
	public void hideProgress() {
		AppState.hideProgress();
	}

	@Override
	public void onResult(String processName) {
		String error = AppState.getLastError();
		// The list branch is taken only on success; a failed list request falls through to finish
		// with its error. The chained download returns early, so finish runs once, when the
		// download answers.
		if (error.length() == 0 && processName.equals("generic.ListOrganisationProzess")) {
			DatabaseHelper.getInstance(activity).saveOrgList(AppState.getOrgList());
			KvpEntry entry = DatabaseHelper.getInstance(activity).getKvp(kvp);
			if (entry != null && (force || entry.isUpdateMarked())) {
				downloadData(kvp, false, true);
				return;
			}
		} else if (error.length() == 0 && activate) {
			// The order matters: the org id and the preference are set before AppConfig.load,
			// which reads the KVP of AppVersion.getOrgId().
			AppVersion.setOrgId(kvp);
			PrefsHelper.setActiveKvp(activity, kvp);
			FragmentNavigator.setSettings(AppConfig.load(activity));
			AppConfig2.apply(activity);
		}
		finish(error);
	}

	/**
	 * The callback sees success only for empty error text. The listener gets whatever event
	 * setEvent last set (null if it never ran), whatever the outcome.
	 */
	private void finish(String error) {
		if (callback != null) {
			if (error.length() == 0) {
				callback.onDataUpdateDone();
			} else {
				callback.onError(error);
			}
		}
		if (listener != null) {
			listener.onUpdateFinished(event);
		}
	}
}

package de.norlalin.htd.android.lib.update;

import android.content.Context;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;

/**
 * Downloads the data of a region with generic.DownloadProzess; AppState stores each answer, and
 * the active region's AppConfig is loaded again.
 * Every job ends with one call of the callback: onDataUpdateDone, or onError with the error text.
 */
public class DataUpdater implements NetworkCallback {

	private final Context context;
	private final UpdateCallback callback;
	private boolean forceUpdate = false;
	private boolean showProgress = true;

	public DataUpdater(Context context, UpdateCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * Tariff structure, tariff data and station data: three callbacks.
	 */
	public void updateAll() {
		updateTariffStructure(false);
		updateTariffData(false);
		updateStationData(false);
	}

	/**
	 * Downloads the region's data document (AppConfig's input) when the server holds another
	 * version than the stored one, or always when forced. type names the part the caller needs
	 * (0 all, 1 tariff structure, 2 tariff data, 3 station data); the document comes whole.
	 */
	public void startUpdate(int kvp, int type, boolean force) {
		download(context, this, kvp, type, force || forceUpdate, showProgress);
	}

	/** Version "0" (forced, or nothing stored) always gets the document. */
	static void download(Context context, NetworkCallback callback, int kvp, int type, boolean force, boolean showProgress) {
		KvpEntry entry = DatabaseHelper.getInstance(context).getKvp(kvp);
		String version = force || entry == null ? "0" : entry.getVersion();
		HttpRequestStarter.start(new RequestParams.RequestBuilder()
				.setCallback(callback)
				.setProcess("generic.DownloadProzess")
				.setData("<downloadKvpData kvpId=\"" + kvp + "\" type=\"" + type + "\" version=\"" + version + "\"/>")
				.setAnonymous()
				.showProgress(showProgress)
				.build());
	}

	public void updateTariffStructure(boolean force) {
		startUpdate(AppVersion.getOrgId(), 1, force);
	}

	public void updateTariffData(boolean force) {
		startUpdate(AppVersion.getOrgId(), 2, force);
	}

	public void updateStationData(boolean force) {
		startUpdate(AppVersion.getOrgId(), 3, force);
	}

	@Override
	public void onProgress(String message) {
		AppState.setProgress(DialogFactory.ProgressDialogs.showUpdatingDialog(context));
	}

	@Override
	public void hideProgress() {
		AppState.hideProgress();
	}

	@Override
	public void onResult(String processName) {
		String error = AppState.getLastError();
		if (error.length() == 0) {
			FragmentNavigator.setSettings(AppConfig.load(context));
		}
		if (callback != null) {
			if (error.length() == 0) {
				callback.onDataUpdateDone();
			} else {
				callback.onError(error);
			}
		}
	}
}

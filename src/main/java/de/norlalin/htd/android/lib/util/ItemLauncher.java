package de.norlalin.htd.android.lib.util;

import android.app.Activity;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.update.RegionUpdater;
import de.norlalin.htd.android.lib.update.UpdateCallback;

/**
 * Makes a region the active one, from its stored data or, without it, after downloading it,
 * and then calls the callback's onFinished (also when the download failed; AppState holds the
 * error).
 */
public class ItemLauncher implements UpdateCallback {

    private final Activity activity;
    private final Callback callback;
    private boolean showProgress = true;

    public ItemLauncher(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void switchRegion(int kvp) {
        KvpEntry entry = DatabaseHelper.getInstance(activity).getKvp(kvp);
        if (entry != null && StringUtils.isNotEmpty(entry.getData())) {
            PrefsHelper.setActiveKvp(activity, kvp);
            FragmentNavigator.setSettings(AppConfig.load(activity));
            AppConfig2.apply(activity);
            callback.onFinished();
        } else {
            download(kvp);
        }
    }

    /**
     * Switches to the region; stored data of another version than {@code version} is marked
     * for the next update.
     */
    public void switchRegion(int kvp, String version) {
        KvpEntry entry = DatabaseHelper.getInstance(activity).getKvp(kvp);
        if (entry != null && !version.equals(entry.getVersion())) {
            DatabaseHelper.getInstance(activity).markForUpdate(kvp);
        }
        switchRegion(kvp);
    }

    /**
     * Loads the region's data anew (it lacks the tariff of PV {@code pv}) and switches to it.
     */
    public void launchForPv(int kvp, String pv) {
        AppLog.info("ItemLauncher", "tariff of PV " + pv + " missing, loading region " + kvp);
        download(kvp);
    }

    private void download(int kvp) {
        new RegionUpdater(activity, activity.getWindowManager().getDefaultDisplay(), this, showProgress, false)
                .downloadRegion(kvp);
    }

    @Override
    public void onDataUpdateDone() {
        // the region is loaded anew: its tariff version is the active one
        PrefsHelper.getPreferences().edit()
                .putString("ACTIVE_TM_VERSION", AppConfig.getInstance(activity).getTariffVersion()).apply();
        callback.onFinished();
    }

    @Override
    public void onError(String message) {
        callback.onFinished();
    }
}

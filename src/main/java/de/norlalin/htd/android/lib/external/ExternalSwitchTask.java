/*
 * Handles an external request to switch to the region given by the connector's initial kvp, then
 * refreshes local data in a fixed sequence. execute shows a progress dialog and switches the
 * region, passing an extra empty argument when the stored tariff structure version differs from
 * the configured one. onFinished then starts a data update. Each onDataUpdateDone call advances
 * updateStep through tariff structure, tariff data and station data updates. After that it
 * dismisses the progress dialog and returns result 1 to the activity, while onError returns result
 * 2 at any point.
 */
package de.norlalin.htd.android.lib.external;

import android.app.Dialog;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.update.DataUpdater;
import de.norlalin.htd.android.lib.update.UpdateCallback;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.ItemLauncher;
import de.norlalin.htd.android.lib.util.PrefsHelper;

public class ExternalSwitchTask implements UpdateCallback, Callback {
    private static final String TAG = ExternalSwitchTask.class.getSimpleName();

    private HTDHiddenActivity activity = null;

    private ExternalConnector connector = null;

    private int kvp = 0;

    private Dialog progressDialog = null;

    /**
     * Counts completed update callbacks: 0 to 2 select the next update, and 3 or more means the
     * chain is finished.
     */
    private int updateStep = 0;

    public ExternalSwitchTask(final HTDHiddenActivity activity, final ExternalConnector connector) {
        this.activity = activity;
        this.connector = connector;
        kvp = connector.getInitialKvp();
    }

    public void execute() {
        AppLog.error(TAG, "execute");
        progressDialog = DialogFactory.ProgressDialogs.showWorkingDialog(activity);
        AppLog.verbose(TAG, "Switch to Org: " + kvp);

        final ItemLauncher launcher = new ItemLauncher(activity, this);
        // The launcher's own progress display is turned off because this task already shows a
        // working dialog.
        launcher.setShowProgress(false);

        final SharedPreferences prefs = PrefsHelper.getPreferences();
        final String tarifStrukturVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");

        final String newVersion = AppConfig.getInstance(activity).getTarifStrukturVersion();

        AppLog.error(TAG, "compare: " + newVersion + " - " + tarifStrukturVersion);

        // An empty stored version, as on a first run, or any difference from the configured
        // version takes the update branch.
        if (tarifStrukturVersion.length() == 0 || newVersion.compareTo(tarifStrukturVersion) != 0) {
            // Update
            AppLog.error(TAG, "neue Struktur");
            final SharedPreferences.Editor preferencesEditor = prefs.edit();
            preferencesEditor.putString("TARIF_STRUKTUR_VERSION", newVersion);
            // commit writes synchronously, so the new version is stored before the region switch
            // starts.
            preferencesEditor.commit();

            launcher.switchRegion(kvp, "");
        } else {
            AppLog.error(TAG, "alte Struktur");

            launcher.switchRegion(kvp);
        }
    }

    @Override
    public void onFinished() {
        AppLog.error(TAG, "onHtdRegionChanged");

        DataUpdater dataUpdater = new DataUpdater(this.activity, this);
        // Uses the kvp captured from the connector at construction; its completion arrives in
        // onDataUpdateDone with updateStep still 0.
        dataUpdater.startUpdate(kvp, 0, false);
    }

    @Override
    public void onDataUpdateDone() {
        AppLog.info(TAG, "onDataUpdateDone: " + updateStep);

        DataUpdater dataUpdater = new DataUpdater(this.activity, this);

        // A fresh DataUpdater is created per callback, so the step counter here is the only state
        // carried between steps.
        switch (updateStep) {
            case 0:
                updateStep++;
                dataUpdater.updateTariffStructure(false);
                break;
            case 1:
                updateStep++;
                dataUpdater.updateTariffData(false);
                break;
            case 2:
                updateStep++;
                dataUpdater.updateStationData(false);
                break;
            // Reached on the fourth callback, after station data, and ends the task with result 1.
            default:
                dismissProgress();

                connector.setResult(1);
                activity.returnResult(connector);
                break;
        }
    }

    @Override
    public void onError(final String message) {
        dismissProgress();

        connector.setResult(2);
        activity.returnResult(connector);
    }

    /**
     * Exceptions from dismiss are swallowed so the result is still returned to the activity
     * afterwards.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}

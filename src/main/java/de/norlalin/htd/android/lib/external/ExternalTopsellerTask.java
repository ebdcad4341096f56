/*
 * Answers an external request for topseller products after switching to the connector's kvp
 * region. switchOrg starts the switch, and onFinished picks a path. With a two- or three-element
 * coordinate it sends a GIS topseller query whose reply arrives in onResult, which keeps only
 * topsellers matching the returned filters. Without one it returns every configured topseller at
 * once. Both paths put entries into a map keyed by entry id plus one, set result 1 (or 2 on a
 * reported error) and hand the connector back through activity.returnResult.
 */
package de.norlalin.htd.android.lib.external;

import android.app.Dialog;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.RequestTask;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Entry;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.ItemLauncher;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TopsellerFilter;

import java.util.HashMap;
import java.util.List;

public class ExternalTopsellerTask implements NetworkCallback, Callback {
    private static final String TAG = ExternalTopsellerTask.class.getSimpleName();

    private Dialog progressDialog;

    private int kvp = 0;

    private HTDHiddenActivity activity = null;

    private ExternalConnector connector = null;

    /**
     * Expected as latitude then longitude; a third element is accepted but not sent.
     */
    private double[] geoCoordinate = null;

    public ExternalTopsellerTask(final HTDHiddenActivity activity, final ExternalConnector connector) {
        this.kvp = connector.getInitialKvp();
        this.geoCoordinate = connector.getGeoCoordinate();
        this.activity = activity;
        this.connector = connector;
    }

    public void switchOrg() {
        AppLog.verbose(TAG, "Switch to Org: " + kvp);

        new ItemLauncher(activity, this).switchRegion(kvp);
    }

    @Override
    public void onFinished() {
        // Only indexes 0 and 1 are read below, so a length of 2 or 3 is enough. Null or any other
        // length falls back to the unfiltered list.
        if (geoCoordinate != null && geoCoordinate.length >= 2 && geoCoordinate.length <= 3) {
            AppState.getLastError();
            final RequestTask requestTask = new RequestTask(this, "generic.GisServiceProcess");
            final String gisReq = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";
            // Each $NAME$ placeholder is replaced by literal text; for example kvp 12 turns
            // kvpId="$KVP$" into kvpId="12".
            final String xmlresponse = gisReq.replace("$KVP$", String.valueOf(kvp)).replace("$PV$", String.valueOf(AuskunftResponseHandler.getPv())).replace("$LATITUDE$", String.valueOf(geoCoordinate[0])).replace("$LONGITUDE$", String.valueOf(geoCoordinate[1]));

            // The reply comes back through the NetworkCallback methods of this object, ending in
            // onResult.
            requestTask.execute(new String[]{xmlresponse, null, null});
        } else {
            // Fallback path: no query is sent and every configured topseller is returned, with key
            // = entry id + 1.
            connector.setResult(1);

            AppConfig settings = FragmentNavigator.getSettings(activity);
            HashMap<Integer, String> tsList = new HashMap<Integer, String>();

            for (Screen2Entry entry : settings.getTopsellers()) {
                tsList.put(entry.getId() + 1, entry.getTitle());
            }

            connector.setTopsellers(tsList);

            activity.returnResult(connector);
        }
    }

    @Override
    public void onProgress(final String message) {
        // Each call shows a new working dialog and keeps only the latest in progressDialog, which
        // hideProgress dismisses.
        this.progressDialog = DialogFactory.ProgressDialogs.showWorkingDialog(activity);
    }

    @Override
    public void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onResult(final String reply) {
        AppLog.verbose(TAG, "finishForResult!");

        // An empty last error counts as success; any error text yields result 2 and no topseller
        // map is set.
        if (!StringUtils.isNotEmpty(AppState.getLastError())) {
            List<TopsellerFilter> tsFilter = AppState.getTopsellerFilters();

            AppConfig settings = FragmentNavigator.getSettings(activity);
            HashMap<Integer, String> tsList = new HashMap<Integer, String>();

            // An entry is kept when both its area mask at index 1 and its quality mask at index 5
            // match the same filter. For example, area 3 and quality 1 require masks 4 (1 << 2)
            // and 1 (1 << 0).
            for (Screen2Entry entry : settings.getTopsellers()) {
                for (TopsellerFilter tf : tsFilter) {
                    // the filter values are 1-based bit positions within the entry's masks
                    if (entry.getFilterValues()[1] == (1 << (int) (tf.getArea() - 1L)) && entry.getFilterValues()[5] == (1 << (int) (tf.getQuality() - 1L))) {
                        AppLog.info(TAG, "addTopseller: " + entry.getTitle());

                        // An entry matching several filters is put again under the same key, so it
                        // still appears once.
                        tsList.put(entry.getId() + 1, entry.getTitle());
                    }
                }
            }

            connector.setResult(1);
            connector.setTopsellers(tsList);
        } else {
            connector.setResult(2);
        }

        activity.returnResult(connector);
    }
}

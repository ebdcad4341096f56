package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.os.Bundle;

import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.external.ExternalSwitchTask;
import de.norlalin.htd.android.lib.external.ExternalTopsellerTask;
import de.norlalin.htd.android.lib.util.AppContext;

/**
 * Entry without a screen for other apps: runs the start function of the EXTERNAL_CONNECTOR extra
 * and returns the connector (result 1 = done, 2 = failed) as the activity result.
 * 50 switches to the connector's region and updates its data, 70 lists the top sellers, all
 * others (11, 31, 60, 80, 99) run FragmentNavigator.handleConnector off the UI thread.
 */
public class HTDHiddenActivity extends BaseActivity {

    public static final int SWITCH_REGION = 50;
    public static final int TOPSELLER_LIST = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setContext(this);
        AnalyticsHub.init(this);

        final ExternalConnector connector = (ExternalConnector) getIntent().getSerializableExtra("EXTERNAL_CONNECTOR");

        if (connector.getStartFunction() == SWITCH_REGION) {
            new ExternalSwitchTask(this, connector).execute();
        } else if (connector.getStartFunction() == TOPSELLER_LIST) {
            new ExternalTopsellerTask(this, connector).switchOrg();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ExternalConnector result = FragmentNavigator.handleConnector(getApplicationContext(), connector);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            returnResult(result);
                        }
                    });
                }
            }).start();
        }
    }

    public void returnResult(ExternalConnector connector) {
        setResult(connector.getResult(), new Intent().putExtra("EXTERNAL_CONNECTOR", connector));
        finish();
    }
}

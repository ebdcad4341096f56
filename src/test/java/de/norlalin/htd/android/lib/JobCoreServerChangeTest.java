package de.norlalin.htd.android.lib;

import android.widget.CheckBox;

import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: the app configuration (from the settings of a region that shows it) lists the servers; a server added
 * there and picked takes the requests from then on; an empty entry is not added; test mode is stored.
 */
public class JobCoreServerChangeTest extends JobTestSupport {

    @Test
    public void addedServer_picked_takesTheRequests() throws Exception {
        StandInServer second = StandInServer.start(0);
        try {
            startApp(launch(TALHEIM));
            go(R.id.btn_Konto);
            await(() -> shown() instanceof SettingsFragment);
            clickText(host.getString(R.string.title_app_cfg));
            assertTrue(shown() instanceof ServerChangeFragment);

            int servers = list().getCount();
            click(R.id.login_server_add);
            assertEquals(servers, list().getCount());
            type(R.id.login_server_input, second.getUrl());
            click(R.id.login_server_add);
            assertEquals(servers + 1, list().getCount());
            clickText(second.getUrl());

            ((CheckBox) view(R.id.login_test_mode)).setChecked(true);
            assertTrue(PrefsHelper.isTestModeEnabled());

            server.register("generic.ListOrganisationProzess", r -> {
                throw new StandInServer.Failure(1, "Nicht mehr dieser Server.");
            });
            go(R.id.btn_Regionen);
            type(R.id.frag_list_edittext, "Talheim");
            click(R.id.btn_suche);
            assertEquals(1, list().getCount());
        } finally {
            second.stop();
        }
    }
}

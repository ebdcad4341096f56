package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.widget.ListView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host shows the main menu, runs the splash, which updates the data of the initial
 * region through the server, and gets its result.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    private static final String DOCUMENT = "{\"version\":\"1.0.0\",\"title\":\"Nord\"}";

    private StandInServer server;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = ShellTestSupport.freshDatabase();
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
        server.register("generic.DownloadProzess", r -> "1.0.0".equals(((Element) r.data.getFirstChild()).getAttribute("version")) ? ""
                : "<version>1.0.0</version><tarifStrukturVersion>1</tarifStrukturVersion><data>" + StandInServer.escape(DOCUMENT) + "</data>");
        server.register("generic.ListOrganisationProzess",
                r -> "<listOrganisation><organisation id=\"3\" name=\"Nordverbund\"/></listOrganisation>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void start_splashLoadsTheInitialRegion_thenTheMainMenuShows() throws Exception {
        HTDActivity[] host = new HTDActivity[1];
        ShadowActivity.IntentForResult forResult = ShellTestSupport.startHost(
                new Intent().putExtra("setInitialKvp", 3), host);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, forResult.intent).setup().get();
        ShellTestSupport.await(splash::isFinishing);
        assertEquals(1, shadowOf(splash).getResultCode());
        assertEquals(3, PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1));
        assertEquals(DOCUMENT, db.getKvp(3).getData());
        assertEquals("Nordverbund", db.getKvp(3).getName());

        shadowOf(host[0]).receiveResult(forResult.intent, 1, shadowOf(splash).getResultIntent());
        assertTrue(ShellTestSupport.shown(host[0]) instanceof MainMenuFragment);
        ListView menu = (ListView) host[0].findViewById(R.id.main_listview);
        assertTrue(menu.getAdapter().getCount() > 0);
    }
}

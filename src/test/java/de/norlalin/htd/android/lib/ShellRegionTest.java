package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Region selection: a search shows its hits (not the whole list), and a tap on a hit downloads
 * that region, makes it the active one and goes home.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellRegionTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.freshDatabase();
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
        server.register("generic.ListOrganisationProzess", r -> r.dataXml.contains("<search>")
                ? "<listOrganisation><organisation id=\"7\" name=\"Suedverbund\"/></listOrganisation>"
                : "<listOrganisation><organisation id=\"3\" name=\"Nordverbund\"/><organisation id=\"7\" name=\"Suedverbund\"/></listOrganisation>");
        server.register("generic.DownloadProzess", r -> "<version>1.0.0</version><data>{}</data>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchHit_isSelected() throws Exception {
        final HTDActivity[] host = new HTDActivity[1];
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(new Intent(), host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());

        host[0].setBackStackMode(R.id.btn_Regionen);
        final View page = ShellTestSupport.shown(host[0]).getView();
        final ListView list = (ListView) page.findViewById(R.id.main_listview);
        ShellTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        ((EditText) page.findViewById(R.id.frag_list_edittext)).setText("Sued");
        page.findViewById(R.id.btn_suche).performClick();
        ShellTestSupport.await(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, 0);
        ShellTestSupport.await(() -> ShellTestSupport.shown(host[0]) instanceof MainMenuFragment);
        assertEquals(7, PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1));
    }
}

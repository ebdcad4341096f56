package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help rows open their pages; the app config page picks and adds servers and switches the test mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private final HTDActivity[] host = new HTDActivity[1];

    @Before
    public void setUp() throws Exception {
        DatabaseHelper db = ShellTestSupport.freshDatabase();
        db.saveKvpData(3, "1.0.0", "{}");
        PrefsHelper.setActiveKvp(RuntimeEnvironment.getApplication(), 3);
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(new Intent(), host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());
    }

    private ListView list() {
        return (ListView) ShellTestSupport.shown(host[0]).getView().findViewById(R.id.main_listview);
    }

    @Test
    public void helpRowOpensItsPage() {
        host[0].setBackStackMode(R.id.btn_Hilfe);
        assertTrue(ShellTestSupport.shown(host[0]) instanceof HelpFragment);
        list().performItemClick(null, 0, 0);

        WebView page = (WebView) ShellTestSupport.shown(host[0]).getView().findViewById(R.id.webView1);
        assertEquals(ServerUrls.HelpUrls.getFaqUrl(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void appConfigPicksAndAddsServers_andSwitchesTestMode() {
        host[0].setBackStackMode(R.string.title_app_cfg);
        assertTrue(ShellTestSupport.shown(host[0]) instanceof ServerChangeFragment);
        int servers = list().getCount();
        ((EditText) host[0].findViewById(R.id.login_server_input)).setText("127.0.0.1:8080");
        host[0].findViewById(R.id.login_server_add).performClick();
        ListView list = list();
        assertEquals(servers + 1, list.getCount());

        list.performItemClick(null, servers, servers);
        assertEquals("http://127.0.0.1:8080", PrefsHelper.getPreferences().getString("serverUrl", ""));
        assertEquals("http://127.0.0.1:8080/portals/x", ServerUrls.buildPortalUrl("/x"));
        ((CheckBox) host[0].findViewById(R.id.login_test_mode)).setChecked(true);
        assertTrue(PrefsHelper.isTestModeEnabled());
    }
}

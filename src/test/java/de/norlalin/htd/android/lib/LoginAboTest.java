package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.wswabo.AboMenuFragment;
import de.norlalin.htd.android.lib.wswabo.AboTransferRequestedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Subscription: the menu enables its rows (my tickets, new, transfer, change, cancel) by the
 * contract status; a requested transfer shows its info screen; start function 64 opens the portal.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAboTest {

    private final HTDActivity[] host = new HTDActivity[1];
    private StandInServer server;
    private String status;
    private boolean ticketPresent;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper db = ShellTestSupport.freshDatabase();
        db.saveKvpData(3, "1.0.0", "{}");
        PrefsHelper.setActiveKvp(RuntimeEnvironment.getApplication(), 3);
        db.setValue("uid", "01701234567");
        db.setValue("key", "K");
        LogPayManager.getInstance().clearCache();
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
        server.register("web.FetchOrganisationFeaturesProcess",
                r -> "<logpay>false</logpay><aboAvailable>true</aboAvailable><aboActive>false</aboActive>");
        server.register("abo.GetAboContractStatusProcess", r -> "<getAboContractStatusProcessResponse><status>OK</status>"
                + "<subscriptionStatus>" + status + "</subscriptionStatus><wswAboTicketPresent>" + ticketPresent
                + "</wswAboTicketPresent><ticketType>Ticket1000</ticketType></getAboContractStatusProcessResponse>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void launch(int startWithFragment) {
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(
                new Intent().putExtra("startWithFragment", startWithFragment), host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());
    }

    private ListView menu() {
        return (ListView) ShellTestSupport.shown(host[0]).getView().findViewById(R.id.main_listview);
    }

    private String rows() {
        ListAdapter adapter = menu().getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.append(adapter.isEnabled(i) ? 'x' : '-');
        }
        return rows.toString();
    }

    private void openMenu(String status, boolean ticketPresent, String expectedRows) throws Exception {
        this.status = status;
        this.ticketPresent = ticketPresent;
        host[0].setBackStackMode(R.string.lbl_abo);
        ShellTestSupport.await(() -> ShellTestSupport.shown(host[0]) instanceof AboMenuFragment && rows().equals(expectedRows));
    }

    @Test
    public void menuRowsFollowTheContractStatus_requestedTransferShowsItsInfo() throws Exception {
        launch(10);
        openMenu("ACTIVE", true, "x--xx");
        openMenu("NOT_ACTIVE", false, "-xx--");
        openMenu("CANCELLED", true, "xxx--");
        openMenu("TRANSFER_REQUESTED", false, "--x--");

        menu().performItemClick(null, 2, 2);
        assertEquals(AboTransferRequestedFragment.class, ShellTestSupport.shown(host[0]).getClass());
        host[0].findViewById(R.id.abo_info_ok).performClick();
        assertEquals(AboMenuFragment.class, ShellTestSupport.shown(host[0]).getClass());
    }

    @Test
    public void startFunction64_checksTheFeature_thenOpensTheOrderPortal() throws Exception {
        launch(64);
        ShellTestSupport.await(() -> ShellTestSupport.shown(host[0]) instanceof AboFragment
                && ServerUrls.AboUrls.getOrderUrl().equals(shadowOf((WebView) host[0].findViewById(R.id.webView1)).getLastLoadedUrl()));
    }
}

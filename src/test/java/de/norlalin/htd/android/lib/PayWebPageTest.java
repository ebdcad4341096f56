package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.webkit.WebView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.htd.android.lib.logpay.settings.ValueCallback2;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LogPay page's result links: confirm and cancel go to the server with the customer id and leave
 * the page; the direct payment's result reaches its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PayWebPageTest {

    /** A page below the payment page. */
    public static class Page extends BaseFragment {
        @Override
        protected String getScreenName() {
            return "Page";
        }
    }

    private final HTDActivity[] host = new HTDActivity[1];
    private final List<String> requests = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper db = ShellTestSupport.freshDatabase();
        db.saveKvpData(3, "1.0.0", "{}");
        PrefsHelper.setActiveKvp(RuntimeEnvironment.getApplication(), 3);
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
        db.setValue("uid", "U1");
        db.setValue("key", server.issueKey("U1"));
        EncryptionManager.getInstance().loadCredentials();
        StandInServer.Handler record = r -> {
            requests.add(r.act + " " + r.dataXml);
            return "";
        };
        server.register("generic.ConfirmCustomerProcess", record);
        server.register("logpay.CancelCustomerProcess", record);
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(new Intent(), host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());
        PrefsHelper.getPreferences().edit().putString("ID_TO_SEND", "K1").apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shows the two pages and the payment page above them; follows a link on it. */
    private boolean follow(Page first, Page second, PaymentWebViewFragment payment, String url) {
        host[0].showFragment(first);
        host[0].showFragment(second);
        host[0].showFragment(payment);
        ShellTestSupport.shown(host[0]);
        WebView webView = payment.getView().findViewById(R.id.webView1);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void confirmLink_confirmsTheCustomer_andLeavesPageAndAddScreen() throws Exception {
        final Page first = new Page();
        assertTrue(follow(first, new Page(), PaymentWebViewFragment.newInstance("http://127.0.0.1/pay", "POSTCC"),
                "http://127.0.0.1/confirm?kundeId=K1&orgName=VRR"));

        ShellTestSupport.await(() -> ShellTestSupport.shown(host[0]) == first);
        assertEquals("[generic.ConfirmCustomerProcess <kundeId>K1</kundeId><orgName>vrr</orgName>]", requests.toString());
        assertFalse(PrefsHelper.getPreferences().contains("ID_TO_SEND"));
    }

    @Test
    public void cancelLink_cancelsTheCustomer_andGoesBack() throws Exception {
        final Page second = new Page();
        assertTrue(follow(new Page(), second, PaymentWebViewFragment.newInstance("http://127.0.0.1/pay", "POSTDD"),
                "http://127.0.0.1/cancel?kundeId=K1"));

        ShellTestSupport.await(() -> ShellTestSupport.shown(host[0]) == second);
        assertEquals("[logpay.CancelCustomerProcess <kundeId>K1</kundeId>]", requests.toString());
        assertFalse(PrefsHelper.getPreferences().contains("ID_TO_SEND"));
    }

    @Test
    public void directPaymentResult_reachesItsListener_andLeavesThePage() throws Exception {
        final Page second = new Page();
        final List<Boolean> results = new ArrayList<>();
        PaymentWebViewFragment payment = PaymentWebViewFragment.newInstanceForUrl("http://127.0.0.1/ccd");
        payment.setPaymentListener(new ValueCallback2<Boolean>() {
            @Override
            public void onResult(Boolean paid) {
                results.add(paid);
            }
        });
        follow(new Page(), second, payment, "http://127.0.0.1/CCDPFail.html?paymethod_type=POSTCC");

        ShellTestSupport.await(() -> ShellTestSupport.shown(host[0]) == second);
        assertEquals("[false]", results.toString());
        assertTrue(requests.isEmpty());
    }
}

package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.task.PaymentTaskCallback;
import de.norlalin.htd.android.lib.task.RegisterPaymentTask;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * Mobile billing: a registered account's payment type is read from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PayMobileBillingTest {

    private final HTDActivity[] host = new HTDActivity[1];
    private final List<String> calls = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper db = ShellTestSupport.freshDatabase();
        db.saveKvpData(3, "1.0.0", "{}");
        PrefsHelper.setActiveKvp(RuntimeEnvironment.getApplication(), 3);
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
        server.register("web.RegisterProzess", r -> {
            calls.add("request " + r.alias + " " + r.dataXml);
            return "<bezahlverfahren>BEZ_MNO_BILLING</bezahlverfahren>";
        });
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(new Intent(), host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void paymentTask_readsTheAccountsPaymentType() throws Exception {
        new RegisterPaymentTask(new PaymentTaskCallback() {
            @Override
            public void onFinished() {
                calls.add("none");
            }

            @Override
            public void onPaymentTypeChanged(String paymentType) {
                calls.add(paymentType);
            }

            @Override
            public void onRegistrationError(String errorCode) {
                calls.add("error " + errorCode);
            }
        }, "U1", new Dialog(host[0])).execute();
        ShellTestSupport.await(() -> calls.size() == 2);

        assertEquals("request U1 <regData><kvp>3</kvp><type>0</type><step>0</step><anzBoniPruef>0</anzBoniPruef><bezahlverfahren/></regData>",
                calls.get(0));
        assertEquals("BEZ_MNO_BILLING", calls.get(1));
    }
}

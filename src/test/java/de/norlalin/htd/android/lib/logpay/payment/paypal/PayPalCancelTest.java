package de.norlalin.htd.android.lib.logpay.payment.paypal;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A PayPal checkout gets its client token from the ticket server, then the billing stand-in cancels
 * it: the working dialogs close and no nonce (no payment) reaches the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPalCancelTest {

    private StandInServer server;
    private final List<String> tokenRequests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
        server.register("paypal.GenerateClientTokenProcess", r -> {
            tokenRequests.add(r.dataXml);
            return "<clientToken>token-" + r.data.getTextContent() + "</clientToken>";
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checkout_endsCancelled_withoutNonce() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<PayPalAccountNonce> nonces = new ArrayList<>();

        PayPalHelper.startPayPal(activity, new PayPalRequest("2.80").intent("authorize").userAction("commit").currencyCode("EUR"),
                new PayPalHelper.PayPalNonceListener() {
                    @Override
                    public void onNonceCreated(PayPalAccountNonce nonce) {
                        nonces.add(nonce);
                    }
                }, "CHECKOUT");
        for (int i = 0; i < 400 && ShadowDialog.getShownDialogs().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, tokenRequests.size());
        // the token request's progress dialog and the one covering the PayPal flow
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertTrue(nonces.isEmpty());
    }
}

package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.htd.android.lib.logpay.settings.AddPaymentFragment;
import de.norlalin.htd.android.lib.logpay.settings.PaymentMethodsFragment;
import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.network.XmlParser;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The limits on adding payment methods: five direct debits, five cards, one prepaid account and each
 * PayPal kind once.
 */
@RunWith(RobolectricTestRunner.class)
public class PayAddLimitsTest {

    private final HTDActivity[] host = new HTDActivity[1];
    private StandInServer server;
    private String methods;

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
        server.register("web.FetchPaymentMethodsProcess", r -> methods);
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(new Intent(), host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());
        reply("web.FetchOrganisationFeaturesProcess", "<logpay>true</logpay><paypal>true</paypal><aboActive>true</aboActive>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void reply(String act, String data) {
        AppState.handleResponse(XmlParser.parse("<mserviceResponse error=\"0\"><error></error><processes><process act=\""
                + act + "\"><data>" + data + "</data></process></processes></mserviceResponse>"), new MserviceRequest(act, "", null, "u", null, false));
    }

    /** count methods of that type, ids from first on */
    private static String methods(String type, int first, int count) {
        StringBuilder xml = new StringBuilder();
        for (int i = first; i < first + count; i++) {
            xml.append("<paymentMethod><id>").append(i).append("</id><type>").append(type).append("</type></paymentMethod>");
        }
        return xml.toString();
    }

    private static String response(String content) {
        return "<fetchPaymentMethodsResponse><accountBalanceValue>0,00</accountBalanceValue>" + content + "</fetchPaymentMethodsResponse>";
    }

    private static final String PAYPAL_BOTH = "<containsPPMethod>true</containsPPMethod><paypalPaymentMethods>"
            + "<paymentMethod><id>P1</id><billingAgreement>false</billingAgreement></paymentMethod>"
            + "<paymentMethod><id>P2</id><billingAgreement>true</billingAgreement><paypalEmail>a@b.de</paypalEmail></paymentMethod>"
            + "</paypalPaymentMethods>";

    @Test
    public void addScreen_offersOnlyWhatIsBelowItsLimit() {
        reply("web.FetchPaymentMethodsProcess", response(methods("POSTCC", 1, 5) + methods("POSTDD", 6, 4) + methods("PREPAY", 10, 1)
                + "<containsPPMethod>true</containsPPMethod><paypalPaymentMethods><paymentMethod><id>P1</id>"
                + "<billingAgreement>false</billingAgreement></paymentMethod></paypalPaymentMethods>"));

        host[0].showFragment(new AddPaymentFragment());
        ListView list = ShellTestSupport.shown(host[0]).getView().findViewById(R.id.payment_list);

        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            offered.add(list.getAdapter().getItem(i));
        }
        assertEquals("[" + host[0].getString(R.string.lbl_bez_lev) + ", " + host[0].getString(R.string.lbl_paypal) + "]",
                offered.toString());
    }

    @Test
    public void addButton_withEveryLimitReached_showsTheLimitMessage_otherwiseTheChoice() throws Exception {
        methods = response(methods("POSTCC", 1, 5) + methods("POSTDD", 6, 5) + PAYPAL_BOTH);
        host[0].showFragment(new PaymentMethodsFragment());
        final ListView list = ShellTestSupport.shown(host[0]).getView().findViewById(R.id.payment_list);
        ShellTestSupport.await(() -> list.getAdapter() != null);

        ShellTestSupport.shown(host[0]).getView().findViewById(R.id.button_action).performClick();
        assertTrue(ShellTestSupport.shown(host[0]) instanceof PaymentMethodsFragment);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(host[0].getString(R.string.lbl_out_limit_payments_methods), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        reply("web.FetchPaymentMethodsProcess", response(methods("POSTCC", 1, 4) + methods("POSTDD", 6, 5) + PAYPAL_BOTH));
        ShellTestSupport.shown(host[0]).getView().findViewById(R.id.button_action).performClick();
        assertTrue(ShellTestSupport.shown(host[0]) instanceof AddPaymentFragment);
    }
}

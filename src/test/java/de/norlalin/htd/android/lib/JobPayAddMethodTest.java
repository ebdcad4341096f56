/*
 * Adds payment methods from the account's payment list and checks both the app's screens and the
 * server's payment record. openAddScreen logs in, opens the payment methods and taps the action
 * button to reach the add screen. The payment page is driven without a browser: submit is given
 * the loaded URL and form data, and its returned link, or a link picked from a fetched page by
 * href, is handed to the WebView through follow. account() and add() read and extend the server's
 * record as a DOM element, before or between screens, so the app sees the changed data when it
 * asks next.
 */
package de.norlalin.htd.android.lib;

import android.widget.ListView;

import de.norlalin.htd.android.lib.logpay.settings.AddPaymentFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChangeUserDataFragment;
import de.norlalin.htd.android.lib.logpay.settings.PaymentMethodsFragment;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.server.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 31: adding a payment method: the add screen offers what is below the limits, the LogPay page (on the
 * stand-in) takes the data and its confirm link stores the method (generic.ConfirmCustomerProcess); a new
 * customer goes through logpay.CheckoutCustomerMethodProcess, the cancel link through logpay.CancelCustomerProcess.
 */
public class JobPayAddMethodTest extends JobPaySupport {

    private void openAddScreen() throws Exception {
        startApp();
        login(USER, PIN);
        openAccount();
        clickText(host.getString(R.string.item_payment_methods));
        click(R.id.button_action);
        assertTrue(shown() instanceof AddPaymentFragment);
    }

    private Element account() {
        // The returned element is changed in place by add and by the missing-address test before
        // the app loads the account.
        return server.data.find("payment", "msisdn", USER);
    }

    @Test
    public void directDebit_enteredOnTheLogPayPage_isStoredAndListed() throws Exception {
        openAddScreen();
        clickText(host.getString(R.string.lbl_bez_lev));
        assertTrue(shown() instanceof PaymentWebViewFragment);

        String confirm = submit(shadowOf(webView()).getLastLoadedUrl(), "holder=Max+Mustermann&iban=DE02120300000000202051");
        // follow reports whether the link was taken; the confirm link must bring the app back to
        // the payment list.
        assertTrue(follow(webView(), confirm));

        assertTrue(shown() instanceof PaymentMethodsFragment);
        // The list is reloaded after the confirm, so the test waits until it shows four rows
        // including the new direct debit.
        await(() -> ((ListView) host.findViewById(R.id.payment_list)).getAdapter().getCount() == 4);
        // The server keeps the IBAN masked, with only its first four and last four characters in
        // clear.
        assertTrue(StandInData.xml(account()).contains("<iban>DE02********2051</iban>"));
    }

    @Test
    public void newCustomer_cancelsOnThePage_thenAddsACardThroughTheCheckout() throws Exception {
        // Marking the user as not yet registered with the provider sends the card through the
        // new-customer checkout; the attribute must read true once it is done.
        server.data.find("users", "msisdn", USER).setAttribute("logpay", "false");
        openAddScreen();
        clickText(host.getString(R.string.lbl_bez_kk));
        String page = shadowOf(webView()).getLastLoadedUrl();
        // ID_TO_SEND must exist while the page is open and be removed both after cancelling and
        // after the finished checkout.
        assertTrue(PrefsHelper.getPreferences().contains("ID_TO_SEND"));
        assertTrue(follow(webView(), href(get(page), "Abbrechen")));
        assertTrue(shown() instanceof AddPaymentFragment);
        assertFalse(PrefsHelper.getPreferences().contains("ID_TO_SEND"));

        clickText(host.getString(R.string.lbl_bez_kk));
        follow(webView(), submit(shadowOf(webView()).getLastLoadedUrl(), "holder=Max+Mustermann&pan=5500+0000+0000+0004&expiry=11/29"));
        assertTrue(shown() instanceof PaymentMethodsFragment);
        assertEquals("true", server.data.find("users", "msisdn", USER).getAttribute("logpay"));
        assertTrue(StandInData.xml(account()).contains("<issuer>Mastercard</issuer>"));
        assertFalse(PrefsHelper.getPreferences().contains("ID_TO_SEND"));
    }

    @Test
    public void missingAddress_opensTheAddressForm() throws Exception {
        // Removing adresse from userData before the app starts makes the direct debit choice open
        // the address form instead of the page.
        Element userData = (Element) account().getElementsByTagName("userData").item(0);
        userData.removeChild(userData.getElementsByTagName("adresse").item(0));
        openAddScreen();
        clickText(host.getString(R.string.lbl_bez_lev));
        assertTrue(shown() instanceof ChangeUserDataFragment);
        assertTrue(screenText().contains(host.getString(R.string.msg_missing_address)));
    }

    @Test
    public void limits_onlyWhatIsBelowItsLimitIsOffered_noneLeftGivesTheLimitMessage() throws Exception {
        // Four POSTCC entries with ids 10 to 13 are added; with them the card is no longer offered
        // while direct debit still is.
        StringBuilder methods = new StringBuilder();
        for (int i = 10; i < 14; i++) {
            methods.append("<paymentMethod><id>").append(i).append("</id><type>POSTCC</type></paymentMethod>");
        }
        add(methods.toString());
        openAddScreen();
        assertFalse(screenText().contains(host.getString(R.string.lbl_bez_kk)));
        assertTrue(screenText().contains(host.getString(R.string.lbl_bez_lev)));

        // The same four as POSTDD, with ids 20 to 23 after replacing "<id>1", plus id 29, together
        // with a replaced third list, leave nothing below its limit.
        add(methods.toString().replace("POSTCC", "POSTDD").replace("<id>1", "<id>2")
                + "<paymentMethod><id>29</id><type>POSTDD</type></paymentMethod>");
        add("<paypalPaymentMethods><paymentMethod><id>30</id><billingAgreement>false</billingAgreement></paymentMethod></paypalPaymentMethods>");
        // The add screen was built from the earlier data, so the test returns to the list and taps
        // add again, which must keep the list and show the limit message.
        host.onBackPressed();
        assertTrue(shown() instanceof PaymentMethodsFragment);
        click(R.id.button_action);
        assertTrue(shown() instanceof PaymentMethodsFragment);
        assertTrue(dialogText().contains(host.getString(R.string.lbl_out_limit_payments_methods)));
    }

    /** More methods in the stand-in's account (a new PayPal list replaces the old one). */
    private void add(String xml) throws Exception {
        Element account = account();
        // Wrapping the text in a root element x lets several sibling elements parse as one
        // document.
        Node list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<x>" + xml + "</x>"))).getDocumentElement();
        for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
            // An existing list of this name is expected and is removed, so the incoming one takes
            // its place rather than adding a second.
            if (n.getNodeName().equals("paypalPaymentMethods")) {
                account.removeChild(account.getElementsByTagName("paypalPaymentMethods").item(0));
            }
            // importNode copies each child into the account's document, so the parsed list is left
            // unchanged and the loop can keep walking its siblings.
            account.appendChild(account.getOwnerDocument().importNode(n, true));
        }
    }
}

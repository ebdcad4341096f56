/*
 * Lists the logged-in customer's payment methods, deletes the card, then tries to remove and top
 * up the funded prepaid account. openMethods logs in and opens the list. rows counts the entries
 * of the ListView's adapter, so a count taken after a refresh follows the server's payment record.
 */
package de.norlalin.htd.android.lib;

import android.widget.ListView;

import de.norlalin.htd.android.lib.logpay.settings.PaymentMethodsFragment;

import org.junit.Test;

import standin.server.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 30: the logged-in customer's payment methods (web.FetchPaymentMethodsProcess) on the account page; one is
 * deleted (web.DeletePaymentMethodProcess); a funded prepaid account can't be; its top-up on the LogPay page is
 * declined (billing answers unpaid).
 */
public class JobPayMethodsTest extends JobPaySupport {

    private void openMethods() throws Exception {
        startApp();
        login(USER, PIN);
        openAccount();
        clickText(host.getString(R.string.item_payment_methods));
        assertTrue(shown() instanceof PaymentMethodsFragment);
    }

    private int rows() {
        return ((ListView) host.findViewById(R.id.payment_list)).getAdapter().getCount();
    }

    @Test
    public void list_thenDeleteTheCard() throws Exception {
        openMethods();
        assertEquals(3, rows());
        // The prepaid row shows the balance label, a space, the amount with a decimal comma and
        // the euro sign.
        assertTrue(screenText().contains(host.getString(R.string.text_balance) + " 12,50\u20ac"));

        // The masked card row is selected, the action button tapped and the confirmation accepted;
        // the second button1 closes the success dialog.
        clickText("************1111");
        click(R.id.button_action);
        click(android.R.id.button1);
        assertTrue(dialogText().contains(host.getString(R.string.msg_payment_deleted)));
        click(android.R.id.button1);

        assertTrue(shown() instanceof PaymentMethodsFragment);
        // The list refreshes after the deletion, so the test waits for two rows, then checks no
        // POSTCC entry is left on the server.
        await(() -> rows() == 2);
        assertFalse(screenText().contains("************1111"));
        assertFalse(StandInData.xml(server.data.find("payment", "msisdn", USER)).contains("POSTCC"));
    }

    @Test
    public void fundedPrepaidAccount_cannotBeRemoved_topUpIsDeclined() throws Exception {
        openMethods();
        clickText(host.getString(R.string.text_balance) + " 12,50\u20ac");
        // The remove button is disabled while the prepaid account holds money.
        assertFalse(view(R.id.button_action).isEnabled());

        click(R.id.button_refill);
        assertTrue(shown() instanceof PaymentWebViewFragment);
        follow(webView(), submit(shadowOf(webView()).getLastLoadedUrl(), "amount=10"));
        assertTrue(dialogText().contains("Die Zahlung wurde abgelehnt."));
        // After the declined top-up of 10 the server's balance must still be 12,50 EUR.
        assertEquals("12,50 EUR", server.data.find("users", "msisdn", USER).getAttribute("balance"));
    }
}

package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 32: a logged-in LogPay customer buys with the stored card (logpay.LogpayTicketPurchaseProcess); the server
 * asks for 3-D Secure, whose page the app shows in a dialog; its result goes back with
 * logpay.LogpayPspDataConfirmProcess. Billing answers unpaid unless the test makes it pay.
 */
public class JobPayPurchaseTest extends JobPaySupport {

    /** Catalogue, Einzelticket A for an adult: the product page pays with the stored card. */
    private void chooseTicket() throws Exception {
        choose("Einzel- und Tagestickets", "Einzelticket", "A", "Erwachsener");
        assertTrue(shown() instanceof ProduktReadyFragment);
        await(() -> screenText().contains("VISA *1111") && view(R.id.btn_Kaufen).isEnabled());
    }

    /** Buy, the PIN: returns the 3-D Secure page shown. */
    private String buyWithTheStoredCard() throws Exception {
        click(R.id.button_with_progress);
        await(() -> view(R.id.input_pin_dialog) != null);
        type(R.id.input_pin_dialog, PIN);
        click(android.R.id.button1);
        await(() -> view(R.id.webView1) != null);
        return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void storedCard_threeDSecureReleased_paidByTheTest_showsTheTicket() throws Exception {
        final String[] released = new String[1];
        server.register("logpay.LogpayPspDataConfirmProcess", r -> {
            released[0] = r.dataXml;
            return "<preis>2,80</preis><waehrung>EUR</waehrung><berechtigungen><berechtigung><ticketID>T-3DS</ticketID>"
                    + "<beschreibung>#01=Einzelticket#03=Preisstufe A</beschreibung><sekundaerKvp>6013</sekundaerKvp><gebietsGueltigkeit>1"
                    + "</gebietsGueltigkeit><zeitGueltigkeit>1</zeitGueltigkeit><nutzerTyp>1</nutzerTyp><komfort>1</komfort><qualitaet>1</qualitaet>"
                    + "</berechtigung></berechtigungen>";
        });
        startApp();
        login(USER, PIN);
        chooseTicket();
        String page = buyWithTheStoredCard();
        assertTrue(page.contains("************1111"));
        // turned: the host is made anew, the dialog shows the page again and still answers
        host = controller.recreate().get();
        assertEquals(page, shadowOf(webView()).getLastLoadDataWithBaseURL().data);

        String release = href(page, "Freigeben");
        assertTrue(follow(webView(), release));
        await(() -> shown() instanceof BoughtTicketsFragment);
        assertEquals("<pspData><status>SUCCESS</status><payId>" + release.substring(release.indexOf("payId=") + 6)
                + "</payId></pspData>", released[0]);
        assertEquals("T-3DS", db.getTickets().get(0).getTicketId());
    }

    @Test
    public void threeDSecureCancelled_thenReleasedUnpaid_showsTheServersAnswers() throws Exception {
        startApp();
        login(USER, PIN);
        chooseTicket();
        String page = buyWithTheStoredCard();
        follow(webView(), href(page, "Abbrechen"));
        assertTrue(dialogText().contains("3-D-Secure-Prüfung abgebrochen"));
        click(android.R.id.button1);

        Thread.sleep(1000); // the buy button takes one tap a second
        page = buyWithTheStoredCard();
        follow(webView(), href(page, "Freigeben"));
        assertTrue(dialogText().contains("Die Zahlung wurde abgelehnt."));
        assertTrue(shown() instanceof ProduktReadyFragment);
        assertTrue(db.getTickets().isEmpty());
    }
}

/*
 * Buys a single ticket as a guest through direct card payment. openCardForm chooses the product
 * and opens the card form; fill completes every field, ticks both consents and submits, and it can
 * be called again on the same form with another e-mail. The card page is then driven through
 * submit and follow, as in the other payment tests. The result is read from the dialog, the local
 * ticket store and, in the first test, the purchase request captured by a registered server
 * handler.
 */
package de.norlalin.htd.android.lib;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import de.norlalin.htd.android.lib.logpay.payment.CcDirectPaymentFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 33: without an account the product page offers direct payment; the card form sends the customer's data
 * (logpay.CheckoutLogpayDirectPaymentProcess), the card is entered on the LogPay page, then the ticket is bought
 * (logpay.LogpayTicketPurchaseProcess with the direct payment id). Billing answers unpaid unless the test pays.
 */
public class JobPayDirectTest extends JobPaySupport {

    /** Catalogue, Einzelticket A for an adult, the direct card row: the card form. */
    private void openCardForm() throws Exception {
        startApp();
        choose("Einzel- und Tagestickets", "Einzelticket", "A", "Erwachsener");
        assertTrue(shown() instanceof ProduktReadyFragment);
        await(() -> screenText().contains(host.getString(R.string.lbl_bez_kk)));
        clickText(host.getString(R.string.lbl_bez_kk));
        assertTrue(shown() instanceof CcDirectPaymentFragment);
    }

    private void fill(String email) throws Exception {
        ((Spinner) view(R.id.spinner_anrede)).setSelection(1);
        type(R.id.edit_firstname, "Jonas");
        type(R.id.edit_lastname, "Weber");
        pickDate(R.id.edit_birth_date, 1990, 7, 1);
        type(R.id.edit_number, "01719990001");
        type(R.id.edit_email, email);
        ((CheckBox) view(R.id.agb_accept_terms)).setChecked(true);
        ((CheckBox) view(R.id.accept_tariff)).setChecked(true);
        click(R.id.button_action);
    }

    @Test
    public void cardEnteredOnTheLogPayPage_buysTheTicket_paidByTheTest() throws Exception {
        // A one-element array, because the lambda can only capture an effectively final variable
        // yet must hand back the request body it receives.
        final String[] bought = new String[1];
        server.register("logpay.LogpayTicketPurchaseProcess", r -> {
            bought[0] = r.dataXml;
            // The answer carries one entitlement with ticket id T-CCD, which must become the first
            // ticket in the database.
            return "<preis>2,80</preis><waehrung>EUR</waehrung><berechtigungen><berechtigung><ticketID>T-CCD</ticketID>"
                    + "<beschreibung>#01=Einzelticket</beschreibung><gebietsGueltigkeit>1</gebietsGueltigkeit><zeitGueltigkeit>1"
                    + "</zeitGueltigkeit><nutzerTyp>1</nutzerTyp><komfort>1</komfort><qualitaet>1</qualitaet></berechtigung></berechtigungen>";
        });
        openCardForm();
        fill("jonas@example.org");
        assertTrue(shown() instanceof PaymentWebViewFragment);

        String paid = submit(shadowOf(webView()).getLastLoadedUrl(), "holder=Jonas+Weber&pan=4111111111111111&expiry=10/28");
        follow(webView(), paid);
        await(() -> shown() instanceof BoughtTicketsFragment);
        // The captured purchase must carry the direct payment id, whose value is expected to start
        // with P.
        assertTrue(bought[0].contains("<logpayCreditCardDirectPaymentId>P"));
        assertEquals("T-CCD", db.getTickets().get(0).getTicketId());
    }

    @Test
    public void wrongEmail_isMarked_cancelledCard_buysNothing_enteredCard_isDeclinedUnpaid() throws Exception {
        openCardForm();
        // A malformed address keeps the form open with the e-mail error visible, so fill is
        // repeated on the same form.
        fill("jonas-at-example");
        assertEquals(View.VISIBLE, view(R.id.email_error).getVisibility());

        fill("jonas@example.org");
        // The page's Abbrechen link must lead back to the card form without a purchase.
        follow(webView(), href(get(shadowOf(webView()).getLastLoadedUrl()), "Abbrechen"));
        assertTrue(shown() instanceof CcDirectPaymentFragment);

        fill("jonas@example.org");
        // No purchase handler is registered here, and after the card is entered the payment must
        // be declined with no ticket stored.
        follow(webView(), submit(shadowOf(webView()).getLastLoadedUrl(), "holder=Jonas+Weber&pan=4111111111111111&expiry=10/28"));
        await(() -> dialogText().contains("Die Zahlung wurde abgelehnt."));
        assertTrue(db.getTickets().isEmpty());
    }
}

package de.norlalin.htd.android.lib;

import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.w3c.dom.Element;

import standin.server.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 18: the purchase with PIN and AGB confirmation (billing answers unpaid: declined); job 19: with billing
 * made to pay here, the ticket is listed in the bought tickets and shown in detail.
 */
public class JobPurchaseBuyTest extends JobTestSupport {

    /** To the single ticket of area B for an adult, then "buy" with this PIN; the AGB dialog follows. */
    private void buy(String pin) throws Exception {
        choose("Einzelticket", "B", "Erwachsener");
        assertEquals("3,80 EUR", price());
        click(R.id.button_with_progress);
        type(R.id.input_pin_dialog, pin);
        click(android.R.id.button1);
    }

    /** Taps "buy" again (the button drops a tap within a second of the last) and enters the PIN. */
    private void buyAgain(String pin) throws InterruptedException {
        Thread.sleep(1000);
        click(R.id.button_with_progress);
        type(R.id.input_pin_dialog, pin);
        click(android.R.id.button1);
    }

    private void acceptAgb(boolean accept) throws InterruptedException {
        ((CheckBox) view(R.id.agb_confirmed)).setChecked(accept);
        click(android.R.id.button1);
    }

    @Test
    public void wrongPinThenDeclined() throws Exception {
        startTalheim();
        buy("9999");
        acceptAgb(true);
        assertTrue(dialogText().contains("Die PIN ist falsch."));
        click(android.R.id.button1);
        buyAgain(TALHEIM_PIN);
        assertTrue(dialogText().contains("Die Zahlung wurde abgelehnt."));
        assertTrue(db.getTickets().isEmpty());
    }

    @Test
    public void agbNotConfirmedSendsNothing() throws Exception {
        startTalheim();
        buy(TALHEIM_PIN);
        acceptAgb(false);
        assertEquals("", dialogText());
        assertEquals("", db.getValue("agbs"));
        buyAgain(TALHEIM_PIN);
        assertTrue(dialogText().contains(host.getString(R.string.menu_AGB)));
    }

    @Test
    public void paidTicketIsListedAndShown() throws Exception {
        server.register("generic.TicketErwerbsProzess", r -> {
            server.data.user(r);
            Element ticket = (Element) r.data.getElementsByTagName("ticket").item(0);
            String price = StandInData.text(ticket, "price");
            return "<preis>" + price + "</preis><waehrung>EUR</waehrung><berechtigungen><berechtigung><ticketID>T-4711"
                    + "</ticketID><beschreibung>#01=Einzelticket#03=Preisstufe B</beschreibung><formattedPreis>" + price
                    + " EUR</formattedPreis><sekundaerKvp>" + TALHEIM + "</sekundaerKvp><pv>" + TALHEIM + "</pv>"
                    + "</berechtigung></berechtigungen>";
        });
        startTalheim();
        buy(TALHEIM_PIN);
        acceptAgb(true);
        assertTrue(shown() instanceof BoughtTicketsFragment);
        assertEquals(1, ((ListView) view(R.id.main_listview)).getCount());
        clickText("Einzelticket Preisstufe B");
        assertTrue(shown() instanceof TicketDetailFragment);
        assertEquals("Einzelticket Preisstufe B", text(R.id.detail_title));
        assertTrue(text(R.id.detail_price).endsWith("3,80 EUR"));
        assertTrue(text(R.id.detail_ticket_id).contains("T-4711"));
    }
}

/*
 * Exercises the subscription menu with two accounts from the server's user data: USER in REGION,
 * who has an abo, and NEW_USER in region 57, who has none. openMenu starts the app, logs in and
 * opens the menu. rows() reduces the menu to one x or - per row, and status() reads the contract
 * status the server stores, so each action is checked both on screen and on the server.
 * newContract walks the abo purchase screens up to the declined payment and serves both the
 * new-contract and the change tests.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.wswabo.AboChipCardConfirmFragment;
import de.norlalin.htd.android.lib.wswabo.AboChipCardInputFragment;
import de.norlalin.htd.android.lib.wswabo.AboItemsFragment;
import de.norlalin.htd.android.lib.wswabo.AboMenuFragment;
import de.norlalin.htd.android.lib.wswabo.AboTicketDateFragment;
import de.norlalin.htd.android.lib.wswabo.AboTransferRequestedFragment;

import org.junit.Test;

import standin.server.StandInServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 41: the subscription menu from the main menu, its rows by the contract status the stand-in keeps per account
 * (abo.GetAboContractStatusProcess): the abo ticket (abo.LoadSubscriptionTicketProcess), cancel, transfer to a
 * chip card, a new contract through the abo screens and price (abo.NewAboContractProcess: billing declines); the
 * abo portal (page 660) from the account page.
 */
public class JobLoginAboTest extends JobTestSupport {

    /** An account without a subscription (users.xml) in the region whose catalogue starts with the abo (57). */
    private static final String NEW_USER = "01522223333", NEW_PIN = "2468";

    private void openMenu(String msisdn, String pin) throws Exception {
        // The region follows the account: USER gets REGION, and any other account gets 57.
        startApp(launch(msisdn.equals(USER) ? REGION : 57));
        login(msisdn, pin);
        clickText(host.getString(R.string.lbl_abo));
        assertTrue(shown() instanceof AboMenuFragment);
    }

    /** The rows enabled (x) and disabled (-): my tickets, new, transfer, change, cancel. */
    private String rows() throws Exception {
        // One character per adapter position in menu order, so "x--xx" means my tickets, change
        // and cancel are enabled.
        ListAdapter adapter = ((ListView) shown().getView().findViewById(R.id.main_listview)).getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.append(adapter.isEnabled(i) ? 'x' : '-');
        }
        return rows.toString();
    }

    private static String firstOfNextMonth() {
        // Adds one month, then sets the day to 1. From 31 January, add gives the end of February
        // and set gives 01.02, so month-end dates still land in the next month.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, 1);
        date.set(Calendar.DATE, 1);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(date.getTime());
    }

    private String status(String msisdn) {
        // Reads the status attribute of the account's abo record; find returns null for an account
        // without one, as the new-contract test checks.
        return server.data.find("abo", "msisdn", msisdn).getAttribute("status");
    }

    @Test
    public void activeAbo_showsItsTicket() throws Exception {
        openMenu(USER, PIN);
        // Active abo: my tickets, change and cancel are enabled.
        assertEquals("x--xx", rows());
        clickText(host.getString(R.string.lbl_show_my_tickets));

        assertTrue(shown() instanceof TicketDetailFragment);
        // The ticket is shown with its id and barcode, and it is also stored locally under the
        // same id.
        assertTrue(text(R.id.detail_ticket_id).startsWith(host.getString(R.string.lbl_ticket_id) + " ABO-6013-1001\n"));
        assertEquals("ABO6013100101701234567", text(R.id.detail_barcode));
        assertEquals("ABO-6013-1001", db.getTicketById("ABO-6013-1001").getTicketId());
    }

    @Test
    public void statusNotLoaded_transferWaitsForIt() throws Exception {
        // Loading the status fails, so the menu has no status. The failure may open a dialog,
        // which is dismissed if present.
        server.register("abo.GetAboContractStatusProcess", r -> {
            throw new StandInServer.Failure(1, "Der Vertragsstatus ist nicht verfügbar.");
        });
        openMenu(USER, PIN);
        if (dialog() != null) {
            dialog().dismiss();
        }
        // Without a status, transfer leaves the menu where it is.
        clickText(host.getString(R.string.lbl_transfer_abo));
        assertTrue(shown() instanceof AboMenuFragment);
    }

    @Test
    public void cancel_afterTheTerms_menuThenCancelled() throws Exception {
        openMenu(USER, PIN);
        clickText(host.getString(R.string.lbl_cancel_abo));
        assertEquals("Ticket1000", text(R.id.ticket_name));
        // Terminate stays disabled until the terms box is ticked.
        assertFalse(view(R.id.btn_terminate).isEnabled());
        ((CheckBox) view(R.id.cb_accept_agb)).setChecked(true);
        click(R.id.btn_terminate);

        // The confirmation names the first of next month as the end date.
        assertTrue(dialogText().contains(host.getString(R.string.msg_abo_cancel_done, firstOfNextMonth())));
        click(android.R.id.button1);
        assertTrue(shown() instanceof AboMenuFragment);
        // After cancelling, the server holds CANCELLED and the rows flip to my tickets, new and
        // transfer enabled.
        assertEquals("CANCELLED", status(USER));
        assertEquals("xxx--", rows());
    }

    @Test
    public void transferToAChipCard_thenRequested() throws Exception {
        openMenu(NEW_USER, NEW_PIN);
        // NEW_USER: only new and transfer are enabled.
        assertEquals("-xx--", rows());
        clickText(host.getString(R.string.lbl_transfer_abo));
        click(R.id.btn_abo_subs_accept);
        // "1234" is rejected with an error on the field, and the input screen stays; "98765432101"
        // goes on to confirmation.
        type(R.id.abo_chip_cart_input, "1234");
        click(R.id.abo_chip_cart_send);
        assertTrue(shown() instanceof AboChipCardInputFragment);
        assertEquals(host.getString(R.string.err_chip_card_number_invalid), ((TextView) view(R.id.abo_chip_cart_input)).getError());

        type(R.id.abo_chip_cart_input, "98765432101");
        click(R.id.abo_chip_cart_send);
        assertTrue(shown() instanceof AboChipCardConfirmFragment);
        click(R.id.abo_info_ok);
        assertTrue(shown() instanceof AboMenuFragment);
        // The request sets TRANSFER_REQUESTED and leaves only transfer enabled, which then opens
        // the requested screen instead of the input.
        assertEquals("TRANSFER_REQUESTED", status(NEW_USER));
        assertEquals("--x--", rows());
        clickText(host.getString(R.string.lbl_transfer_abo));
        assertTrue(shown() instanceof AboTransferRequestedFragment);
    }

    /** From the abo start screen: Ticket1000, Preisstufe B, the first of next month, its price, bought with the PIN. */
    private void newContract(String pin) throws Exception {
        click(R.id.button_next);
        assertTrue(shown() instanceof AboItemsFragment);
        clickText("Ticket1000");
        assertEquals(host.getString(R.string.abo_ticket_1000_hint), text(R.id.ticket_text));
        click(R.id.button_next);
        // After choosing Ticket1000, only its image is visible and Ticket2000's is not.
        assertTrue(view(R.id.image_ticket1000).isShown() && !view(R.id.image_ticket2000).isShown());
        clickText("Preisstufe B");
        click(R.id.button_next);
        assertTrue(shown() instanceof AboTicketDateFragment);
        clickText(firstOfNextMonth());
        click(R.id.button_next);

        assertTrue(shown() instanceof ProduktReadyFragment);
        // The server prices this contract at 76,00 EUR. The buy button asks for the PIN in a
        // dialog.
        assertTrue(text(R.id.preis).contains("76,00 EUR"));
        click(R.id.button_with_progress);
        type(R.id.input_pin_dialog, pin);
        click(android.R.id.button1);
        // The server's billing declines, so the purchase ends with this message.
        assertTrue(dialogText().contains("Die Zahlung wurde abgelehnt."));
    }

    @Test
    public void newContract_throughTheAboScreens_isDeclined() throws Exception {
        openMenu(NEW_USER, NEW_PIN);
        clickText(host.getString(R.string.lbl_new_abo));
        newContract(NEW_PIN);
        // The declined order leaves no abo record for NEW_USER.
        assertNull(server.data.find("abo", "msisdn", NEW_USER));
    }

    @Test
    public void change_cancelsTheOldAbo_thenANewContract() throws Exception {
        openMenu(USER, PIN);
        // Change first cancels the current abo through the same terms screen, then goes on into
        // the new-contract screens.
        clickText(host.getString(R.string.lbl_change_abo));
        ((CheckBox) view(R.id.cb_accept_agb)).setChecked(true);
        click(R.id.btn_terminate);
        click(android.R.id.button1);
        assertEquals("CANCELLED", status(USER));
        newContract(PIN);
    }

    @Test
    public void portalFromTheAccountPage_ordersWithoutAnActiveAbo() throws Exception {
        startApp();
        login(USER, PIN);
        openAccount();
        clickText(host.getString(R.string.title_abo_management));

        assertTrue(shown() instanceof AboFragment);
        // The account page's abo entry opens AboFragment with the order URL from ServerUrls.
        assertEquals(ServerUrls.AboUrls.getOrderUrl(), shadowOf((WebView) view(R.id.webView1)).getLastLoadedUrl());
    }
}

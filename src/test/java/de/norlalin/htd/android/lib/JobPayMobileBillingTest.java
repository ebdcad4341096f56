/*
 * Starts as a guest in the TALHEIM region, picks a ticket and opens the older payment selector,
 * then checks registration and the mobile billing number check. openPaymentSelector waits for the
 * buy button before tapping it, and openMobileBilling builds on it. A new number goes through the
 * PIN request screen with both consents ticked and ends at the login with the number carried over.
 * The server must then hold a users record for it carrying the region number as pkvp.
 */
package de.norlalin.htd.android.lib;

import android.widget.CheckBox;

import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.payment.CheckMobileNumberFragment;
import de.norlalin.htd.android.lib.logpay.payment.PaymentSelectFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.ui.RequestPinFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 35: in a region without LogPay the buy button of a guest opens the old payment selector; mobile billing
 * checks the number (web.RegisterProzess): a new number goes on to the PIN request (web.RequestPINProcess) and
 * then the login, a known number straight to the login.
 */
public class JobPayMobileBillingTest extends JobPaySupport {

    /** Region 6097 (no LogPay), Einzelticket B for an adult, buy: the payment selector. */
    private void openPaymentSelector() throws Exception {
        startApp(launch(TALHEIM));
        choose("Einzelticket", "B", "Erwachsener");
        assertTrue(shown() instanceof ProduktReadyFragment);
        // The tap on button_with_progress comes only after btn_Kaufen reports enabled.
        await(() -> view(R.id.btn_Kaufen).isEnabled());
        click(R.id.button_with_progress);
        assertTrue(shown() instanceof PaymentSelectFragment);
    }

    private void openMobileBilling() throws Exception {
        openPaymentSelector();
        clickText(host.getString(R.string.lbl_mobile_billing));
        assertTrue(shown() instanceof CheckMobileNumberFragment);
    }

    @Test
    public void newRegistration_opensTheDefaultRegistrationAddress() throws Exception {
        openPaymentSelector();
        clickText(host.getString(R.string.polish_command_registrieren));
        // Registration leaves the app: the next started activity must open the server's root URL
        // with a trailing slash.
        assertEquals(server.getUrl() + "/", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void newNumber_requestsAPin_thenTheLogin() throws Exception {
        openMobileBilling();
        type(R.id.htd_frag_request_pin_telefonnummer, "01724445556");
        click(R.id.htd_frag_request_pin_btn);
        assertTrue(shown() instanceof RequestPinFragment);
        // The number typed on the check screen must arrive on the PIN request screen, which uses
        // the same field id.
        assertEquals("01724445556", text(R.id.htd_frag_request_pin_telefonnummer));

        ((CheckBox) view(R.id.htd_frag_request_pin_accept_terms)).setChecked(true);
        ((CheckBox) view(R.id.htd_frag_request_pin_accept_tariff)).setChecked(true);
        click(R.id.htd_frag_request_pin_btn);
        assertTrue(shown() instanceof LoginFragment);
        assertEquals("01724445556", text(R.id.inputMob));
        assertEquals(String.valueOf(TALHEIM), server.data.find("users", "msisdn", "01724445556").getAttribute("pkvp"));
    }

    @Test
    public void knownNumber_goesToTheLogin_wrongNumber_isRefused() throws Exception {
        openMobileBilling();
        // A four-digit number is refused with a dialog, which is closed before the retry on the
        // same screen.
        type(R.id.htd_frag_request_pin_telefonnummer, "0172");
        click(R.id.htd_frag_request_pin_btn);
        assertTrue(dialogText().contains("Die Rufnummer ist ungültig."));
        click(android.R.id.button1);

        // A number the server already knows skips the PIN request and lands on the login with the
        // number filled in.
        type(R.id.htd_frag_request_pin_telefonnummer, TALHEIM_USER);
        click(R.id.htd_frag_request_pin_btn);
        assertTrue(shown() instanceof LoginFragment);
        assertEquals(TALHEIM_USER, text(R.id.inputMob));
    }
}

package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import de.norlalin.htd.android.lib.logpay.payment.paypal.PayPalVaultFragment;
import de.norlalin.htd.android.lib.logpay.settings.PaymentMethodsFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 34: PayPal through Braintree. The client token comes from the server (paypal.GenerateClientTokenProcess),
 * then the Braintree stand-in ends every PayPal flow cancelled (unpaid): storing a billing agreement in the
 * settings and paying at the product page leave nothing behind; PayPal express needs no PayPal flow and is stored.
 */
public class JobPayPayPalTest extends JobPaySupport {

    /** The working dialogs of the token request and of the PayPal flow were shown and are all closed. */
    private void awaitPayPalFlowCancelled() throws Exception {
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    private String paypal() {
        return StandInData.xml(server.data.find("payment", "msisdn", USER)).replaceAll(".*(<paypalPaymentMethods.*)", "$1");
    }

    @Test
    public void settings_billingAgreementEndsCancelled_expressIsStoredAndListed() throws Exception {
        startApp();
        login(USER, PIN);
        openAccount();
        clickText(host.getString(R.string.item_payment_methods));
        click(R.id.button_action);
        clickText(host.getString(R.string.lbl_paypal));
        assertTrue(shown() instanceof PayPalVaultFragment);

        ShadowDialog.reset();
        ((SwitchCompat) view(R.id.switch_vault)).setChecked(true);
        click(R.id.btn_add);
        awaitPayPalFlowCancelled();
        assertTrue(shown() instanceof PayPalVaultFragment);
        assertEquals("<paypalPaymentMethods/></account>", paypal());

        ((SwitchCompat) view(R.id.switch_vault)).setChecked(false);
        click(R.id.btn_add);
        assertTrue(shown() instanceof PaymentMethodsFragment);
        await(() -> ((ListView) host.findViewById(R.id.payment_list)).getAdapter().getCount() == 4);
        assertTrue(paypal().contains("<billingAgreement>false</billingAgreement>"));
    }

    @Test
    public void productPage_payPalCheckoutEndsCancelled_nothingBought() throws Exception {
        startApp();
        login(USER, PIN);
        choose("Einzel- und Tagestickets", "Einzelticket", "A", "Erwachsener");
        await(() -> screenText().contains("VISA *1111") && view(R.id.btn_Kaufen).isEnabled());

        ShadowDialog.reset();
        clickText(host.getString(R.string.checkout_paypal));
        awaitPayPalFlowCancelled();
        assertTrue(shown() instanceof ProduktReadyFragment);
        assertTrue(db.getTickets().isEmpty());
    }
}

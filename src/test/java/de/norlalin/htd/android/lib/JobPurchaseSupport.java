package de.norlalin.htd.android.lib;

import android.content.Intent;

import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;

import static org.junit.Assert.assertTrue;

/**
 * Base of the purchase job tests: the catalogue opened from the main menu, rows tapped in turn, the price the
 * product-ready screen shows.
 */
public abstract class JobPurchaseSupport extends JobTestSupport {

    /** A region without LogPay (stubs/standin/data/regions.xml) and its account, who buys with the PIN. */
    protected static final int TALHEIM = 6097;
    protected static final String TALHEIM_USER = "01605550100", TALHEIM_PIN = "2580";

    protected void startTalheim() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN).putExtra("setInitialKvp", TALHEIM));
        login(TALHEIM_USER, TALHEIM_PIN);
    }

    /** Opens the catalogue from the main menu and taps these rows in turn, closing the information shown. */
    protected void choose(String... rows) throws InterruptedException {
        clickText(host.getString(R.string.menu_TicketErwerb));
        for (String row : rows) {
            clickText(row);
            while (dialog() != null) {
                click(android.R.id.button1);
            }
        }
    }

    /** The price shown on the product-ready screen, e.g. "3,80 EUR". */
    protected String price() throws Exception {
        assertTrue(shown() instanceof ProduktReadyFragment);
        return text(R.id.preis).replace(host.getString(R.string.lbl_Preis), "").trim();
    }
}

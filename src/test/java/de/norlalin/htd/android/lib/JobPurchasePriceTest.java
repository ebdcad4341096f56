/*
 * Drives the catalogue from the main menu to the product-ready screen and checks the price it
 * shows. Each test starts the app anew on the fresh server, database and state that JobTestSupport
 * sets up. The route ticket is reached by typing three stops, one page at a time, and then
 * answering a choice for its price level. The group ticket is reached by picking a class that the
 * region does not sell. When the server refuses, the error dialog's text is checked and the price
 * field stays empty.
 */
package de.norlalin.htd.android.lib;

import android.widget.SeekBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 17: the price inquiry on the product-ready screen: a choice the stand-in asks for first, an error answer to
 * the choice, a product it does not sell.
 */
public class JobPurchasePriceTest extends JobTestSupport {

    /**
     * Both stops and the via point go through the same input and Weiter button. Because click()
     * settles, the next typed text lands on the page that follows.
     */
    private void typeAndGo(String text) throws InterruptedException {
        type(R.id.inputIdent, text);
        click(R.id.btn_Weiter);
    }

    @Test
    public void openChoiceIsAskedThenPriced() throws Exception {
        startApp();
        choose("Strecken", "Ticket mit Reiseweg");
        typeAndGo("Lindenau Markt");
        typeAndGo("Steinfeld");
        typeAndGo("Birkhausen");
        // After the third stop, the server's answer opens a choice screen first instead of the
        // price.
        assertEquals("Bitte wählen", text(R.id.text_title));
        clickText("Preisstufe B");
        // price() also asserts that the product-ready screen is shown, so the choice of level B
        // leads straight there.
        assertEquals("5,70 EUR", price());
        assertEquals("Standard B", text(R.id.tv_param_area));
        assertEquals("Lindenau Markt", text(R.id.tv_param_start));
        assertEquals("Steinfeld", text(R.id.tv_param_ziel));
    }

    @Test
    public void classNotSoldIsUnavailable() throws Exception {
        startApp();
        choose("Gruppen und Plus", "Gruppenticket", "A");
        ((SeekBar) view(R.id.sbUserType0)).setProgress(3);
        click(R.id.btn_weiter);
        clickText("1. Klasse");
        // dialogText() joins all visible texts of the top dialog with line breaks, so contains()
        // matches the message wherever it stands.
        assertTrue(dialogText().contains(host.getString(R.string.msg_TicketNotAvailable)));
        // The product-ready screen is still shown, but no price was set, so only the label is
        // stripped and the result is empty.
        assertEquals("", price());
    }

    @Test
    public void areaBelowTheRouteIsRefused() throws Exception {
        startApp();
        choose("Strecken", "Ticket mit Reiseweg");
        typeAndGo("Lindenau Markt");
        typeAndGo("Steinfeld");
        typeAndGo("Birkhausen");
        clickText("Preisstufe A");
        // The refusal names the whole route, start, destination and via point, as typed, and the
        // lowest level it allows.
        assertTrue(dialogText().contains("Für Lindenau Markt - Steinfeld - Birkhausen gilt mindestens Preisstufe B."));
        assertEquals("", price());
    }
}

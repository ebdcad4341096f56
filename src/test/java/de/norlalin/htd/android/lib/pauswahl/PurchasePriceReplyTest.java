/*
 * Handles a PreisAuskunftProzess reply through AppState.handleResponse and reads the PriceInquiry
 * that AppState then holds. The test checks that the total price, not the base price, is shown,
 * that the service fee and the permission pairs are read, that #br# in the tariff info becomes a
 * newline, and which screen values the set element fixes.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.network.XmlParser;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInquiry;
import de.norlalin.htd.android.lib.util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The price reply as the product-ready screen reads it: a price, a choice to make first, or values the
 * server fixes on the ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasePriceReplyTest {

    /**
     * Wraps the data in an mserviceResponse with a matching process act and request, then returns
     * what getPriceInfo holds after handling.
     */
    private static PriceInquiry reply(String data) {
        AppState.handleResponse(XmlParser.parse("<mserviceResponse error=\"0\"><error></error><processes><process act=\""
                        + "generic.PreisAuskunftProzess\"><data>" + data + "</data></process></processes></mserviceResponse>"),
                new MserviceRequest("generic.PreisAuskunftProzess", "<fbe/>", null, "u", null, false));
        return AppState.getPriceInfo();
    }

    @Test
    public void priceReply_givesTheShownPriceFeesAndNotes() {
        PriceInquiry price = reply("<available>true</available><preis>2,50</preis><total_price>2,80</total_price>"
                + "<waehrung>EUR</waehrung><servicefee_mno>0,30</servicefee_mno><vfdtext></vfdtext>"
                + "<berechtigungen><berechtigung>#21=3#22=10</berechtigung></berechtigungen><tarifinfo>Zeile 1#br#Zeile 2</tarifinfo>"
                + "<set><area>2</area><qual>1</qual></set>");

        assertTrue(price.isAvailable());
        // total_price 2,80 is shown, not preis 2,50. The dotted form swaps the comma for a dot:
        // "2,80" becomes "2.80".
        assertEquals("2,80", price.getTotalPrice());
        assertEquals("2.80", price.getTotalPriceDotted());
        // The reply includes servicefee_mno 0,30, so a service fee is reported.
        assertTrue(price.hasServiceFee());
        // "#21=3#22=10" is split into key and value pairs, so key "22" maps to "10".
        assertEquals("10", price.getPermissionMaps().iterator().next().get("22"));
        assertEquals("Zeile 1\nZeile 2", price.getTariffInfo());
        // The reply has no selection element, so getSelection gives null.
        assertNull(price.getSelection());
        assertEquals(2, price.getScreenSet().area);
        assertEquals(1, price.getScreenSet().quality);
        // The set element fixes area 2 and quality 1. It has no time element, and time reads -1.
        assertEquals(-1, price.getScreenSet().time);
    }
}

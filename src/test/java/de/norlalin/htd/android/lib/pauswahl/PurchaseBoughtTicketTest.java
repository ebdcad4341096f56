/*
 * In setUp a TicketErwerbsProzess reply goes through AppState.handleResponse, which stores its
 * berechtigung as a ticket in a fresh database. The test loads that ticket by id, turns it back
 * into XML and checks it against a pauswahl Ticket selection built on the tariff that
 * PurchaseTestSupport loads. A check result of 0 and the display map show that the stored ticket
 * fits the current tariff.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.JobTestSupport;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.network.XmlParser;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.AppVersion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * A purchase reply: its tickets are stored, and a stored ticket gives back a selection that fits the tariff.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseBoughtTicketTest {

    /**
     * The description packs fields as #NN=value pairs. The test relies on the ones for price
     * level, ticket name and start stop.
     */
    private static final String REPLY = "<preis>2,80</preis><waehrung>EUR</waehrung><berechtigungen><berechtigung>"
            + "<ticketID>T-17</ticketID><beschreibung>#01=Einzelticket#03=Preisstufe B#05=Hauptbahnhof#21=1#22=4</beschreibung>"
            + "<formattedPreis>2,80 EUR</formattedPreis><barcode>QR1</barcode><berechtigungsDate>2024-05-01 08:00</berechtigungsDate>"
            + "<sekundaerKvp>7</sekundaerKvp><pv>2000</pv><gebietsGueltigkeit>2</gebietsGueltigkeit>"
            + "<zeitGueltigkeit>1</zeitGueltigkeit><nutzerTyp>1</nutzerTyp><komfort>1</komfort><qualitaet>1</qualitaet>"
            + "</berechtigung></berechtigungen>";

    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = JobTestSupport.freshDatabase();
        // The tariff must be loaded before the test builds its selection, which reads it.
        PurchaseTestSupport.loadTariff();
        // The reply is wrapped in an mserviceResponse whose process act matches the request name,
        // and is handled together with that request.
        AppState.handleResponse(XmlParser.parse("<mserviceResponse error=\"0\"><error></error><processes><process act=\""
                        + "generic.TicketErwerbsProzess\"><data>" + REPLY + "</data></process></processes></mserviceResponse>"),
                new MserviceRequest("generic.TicketErwerbsProzess", "<fbe/>", null, "u", null, false));
    }

    @Test
    public void boughtTicket_givesAFavouriteSelectionOfTheCurrentTariff() {
        // Set before the selection is built, to 7, the same value as sekundaerKvp in the reply.
        AppVersion.setOrgId(7);
        de.norlalin.htd.android.lib.pauswahl.obj.Ticket selection = new de.norlalin.htd.android.lib.pauswahl.obj.Ticket();

        // A result of 0 means the selection accepted the ticket's XML.
        assertEquals(0, selection.check(db.getTicketById("T-17").toXml()));
        // Display entries 1 and 2 read B and Einzel; the description holds these as Preisstufe B
        // and Einzelticket.
        assertEquals("B", selection.toDisplayMap().get(1)[1]);
        assertEquals("Einzel", selection.toDisplayMap().get(2)[1]);
        // The start stop from #05=Hauptbahnhof is kept with a trailing #.
        assertEquals("Hauptbahnhof#", selection.fromHst);
    }
}

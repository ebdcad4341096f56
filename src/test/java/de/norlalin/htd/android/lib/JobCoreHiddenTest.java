/*
 * Drives the screenless entry activity with an ExternalConnector and checks the connector it hands
 * back. The functions covered are storing a bought ticket, listing and preparing favorites,
 * deleting data, activating a user, switching region and listing topsellers. run() is the single
 * path: it launches the activity with the connector as an extra, waits until the activity
 * finishes, settles and reads the returned connector. It also asserts that the connector's result
 * matches the activity's result code. Several tests reuse one connector object for a second run,
 * so fields set for the first call are still set in the second.
 */
package de.norlalin.htd.android.lib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: other apps call the entry without a screen; it runs the start function of the connector and returns the
 * connector with its result (1 done, 2 failed) and answer.
 */
public class JobCoreHiddenTest extends JobTestSupport {

    private ExternalConnector run(ExternalConnector connector) throws Exception {
        // The connector goes in and comes back under the same extra key.
        final HTDHiddenActivity activity = Robolectric.buildActivity(HTDHiddenActivity.class,
                new Intent().putExtra("EXTERNAL_CONNECTOR", connector)).setup().get();
        // The activity finishes only after its function has run, so waiting on isFinishing, then
        // settle(), comes before reading the result.
        await(activity::isFinishing);
        settle();
        ExternalConnector result = (ExternalConnector) shadowOf(activity).getResultIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
        // The connector's own result and the activity's result code must agree, 1 or 2 in the
        // cases below.
        assertEquals(result.getResult(), shadowOf(activity).getResultCode());
        return result;
    }

    @Test
    public void boughtTicket_isStoredAndAnnounced_unreadableIsRefused() throws Exception {
        // A purchase answer with one entitlement whose ticketID is EXT-1; the connector carries it
        // Base64-encoded without line breaks.
        String reply = "<data><preis>2,90</preis><waehrung>EUR</waehrung><berechtigungen><berechtigung><ticketID>EXT-1"
                + "</ticketID><beschreibung>#01=Einzelticket#03=Preisstufe A</beschreibung><formattedPreis>2,90 EUR"
                + "</formattedPreis><sekundaerKvp>6013</sekundaerKvp><pv>6013</pv></berechtigung></berechtigungen></data>";
        ExternalConnector connector = connector(11);
        connector.setTicketkaufResponse(Base64.encodeToString(reply.getBytes("UTF-8"), Base64.NO_WRAP));
        // Stays set for the second run below, so that run differs only in its unreadable payload.
        connector.setConfirmTicket(true);
        assertEquals(1, run(connector).getResult());
        assertEquals("EXT-1", db.getTicketById("EXT-1").getTicketId());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the stored ticket.
        assertEquals(1, shadowOf(notifications).size());

        // Text that is not the expected XML makes the same connector fail with result 2.
        connector.setTicketkaufResponse(Base64.encodeToString("kein Ticket".getBytes("UTF-8"), Base64.NO_WRAP));
        assertEquals(2, run(connector).getResult());
    }

    /**
     * Builds a favorite of the given type for REGION with a minimal ticket XML, stores it and
     * returns the id the database assigned, which the tests pass to the connector.
     */
    private int favorite(int type, String name) {
        KvpRecord2 record = new KvpRecord2.KvpRecordBuilder().withType(type).withKvpId(REGION).withDisplayName(name)
                .withDescription("").withVersion("1").withCreationDate(1L).build();
        record.setXmlData("<ticket typ=\"NORMAL\" agb=\"0\" dateMode=\"0\" flags=\"0,0,0\" cats=\"99\" users=\"\">"
                + "<fromHst></fromHst><toHst></toHst><price></price></ticket>");
        db.addFavorite(record);
        return db.getFavoriteId(record);
    }

    @Test
    public void favorites_syncAndPrepare() throws Exception {
        int ticket = favorite(1, "Einzelticket#A");
        favorite(4, "Lindenau Marktplatz");

        ExternalConnector sync = run(connector(60));
        assertEquals(1, sync.getResult());
        // Only the type-1 favorite comes back, keyed by its id, and its display name
        // Einzelticket#A is returned as the part before '#'.
        assertEquals(Collections.singletonMap(ticket, "Einzelticket"), sync.getFavoriten());

        ExternalConnector prepare = connector(31);
        prepare.setFavorit(ticket);
        assertEquals(1, run(prepare).getResult());
        // An id that was never stored makes the same preparation fail.
        prepare.setFavorit(9999);
        assertEquals(2, run(prepare).getResult());
    }

    @Test
    public void deleteData_keepsRegionAndStructureVersion() throws Exception {
        SharedPreferences prefs = PrefsHelper.getPreferences();
        // commit() writes synchronously, so the values are in place before the activity runs.
        prefs.edit().putInt("ACTIVE_KVP", REGION).putString("TARIF_STRUKTUR_VERSION", "7").putString("STORED_PIN", "1234").commit();
        favorite(1, "Einzelticket#A");

        assertEquals(1, run(connector(80)).getResult());
        // Deleting keeps the active region and the tariff structure version but removes the stored
        // PIN and all favorites.
        assertEquals(REGION, prefs.getInt("ACTIVE_KVP", -1));
        assertEquals("7", prefs.getString("TARIF_STRUKTUR_VERSION", ""));
        assertEquals("", prefs.getString("STORED_PIN", ""));
        assertTrue(db.getAllFavorites().isEmpty());
    }

    @Test
    public void activateUser_logsTheAccountIn_needsNumberAndPin() throws Exception {
        ExternalConnector connector = connector(99);
        connector.setMsisdn(USER);
        // The number alone is refused; the PIN is then added to the same connector, which succeeds
        // and logs the account in.
        assertEquals(2, run(connector).getResult());

        connector.setPin(PIN);
        assertEquals(1, run(connector).getResult());
        assertTrue(db.isLoggedIn());
    }

    @Test
    public void switchRegion_loadsItsData() throws Exception {
        ExternalConnector connector = connector(HTDHiddenActivity.SWITCH_REGION);
        connector.setInitialKvp(TALHEIM);
        assertEquals(1, run(connector).getResult());
        assertEquals(TALHEIM, PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1));
        assertTrue(db.getKvp(TALHEIM).getData().contains("Stadtverkehr Talheim"));
    }

    @Test
    public void topsellers_ofTheRegion_orNearThePosition() throws Exception {
        ExternalConnector connector = connector(HTDHiddenActivity.TOPSELLER_LIST);
        connector.setInitialKvp(REGION);
        // Without coordinates the region's list has 4 entries; a position added to the same
        // connector, which still names REGION, narrows it to the two entries near 51.30, 9.50.
        assertEquals(4, run(connector).getTopsellers().size());

        connector.setGeoCoordinate(new double[]{51.30, 9.50});
        ExternalConnector near = run(connector);
        assertEquals(1, near.getResult());
        Map<Integer, String> expected = new HashMap<>();
        expected.put(1, "Einzelticket A");
        expected.put(2, "Einzelticket A Plus");
        assertEquals(expected, near.getTopsellers());
    }
}

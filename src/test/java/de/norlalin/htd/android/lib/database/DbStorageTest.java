/*
 * Exercises DatabaseHelper storage of bought tickets, the organisation list, per-region offline
 * data, the active-region lookup and clearAll. Tickets are built by parsing a berechtigung element
 * through the Ticket constructor, and regions through XmlUtil.fromXml on an organisation element,
 * so the field mapping of both is covered as well. The org list and the kvp data share rows:
 * saveKvpData sets the version and offline flag that getOrgEntries reports, and a later reload of
 * the list keeps them.
 */
package de.norlalin.htd.android.lib.database;

import de.norlalin.htd.android.lib.JobTestSupport;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbStorageTest {

    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = JobTestSupport.freshDatabase();
    }

    /**
     * Only ticketID and barcode vary. The description "#21=2#22=3" is read back as section 1 = 2
     * and section 2 = 3, and "#br#" in tarifinfo comes back as a newline.
     */
    private static Ticket ticket(String id, String barcode) throws Exception {
        String xml = "<berechtigung><ticketID>" + id + "</ticketID><beschreibung>Einzelfahrt#21=2#22=3</beschreibung>"
                + "<barcode>" + barcode + "</barcode><sekundaerKvp>5</sekundaerKvp><pv>3</pv><nutzerTyp>1</nutzerTyp>"
                + "<gueltigkeitsBeginn>2024-05-01 10:00</gueltigkeitsBeginn><tarifinfo>A#br#B</tarifinfo>"
                + "<is_External>true</is_External></berechtigung>";
        return new Ticket(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
    }

    /**
     * Each region gets a registration URL containing its id, so the test can tell which region a
     * URL came from.
     */
    private static OrgListEntry region(int id, String name) {
        return (OrgListEntry) XmlUtil.fromXml(OrgListEntry.class, "<organisation id=\"" + id + "\" name=\"" + name
                + "\" urlregister=\"https://reg.example/" + id + "/register.flow\" listsToShowIn=\"NRW#Rheinland\"/>");
    }

    @Test
    public void boughtTicketIsReadBackAndReplacedByTicketId() throws Exception {
        db.saveTicket(ticket("T1", "OLD"));
        db.saveTicket(ticket("T2", "B2"));
        // A second save with ticket id T1 replaces the first row instead of adding one, so two
        // tickets remain and T1 now carries barcode NEW.
        db.saveTicket(ticket("T1", "NEW"));

        assertEquals(2, db.getTickets().size());
        Ticket read = db.getTicketById("T1");
        assertEquals("NEW", read.getBarcode());
        assertEquals("Einzelfahrt#21=2#22=3", read.getDescription());
        assertEquals(2, read.getSection1());
        assertEquals(3, read.getSection2());
        assertEquals(5, read.getKvpId());
        assertEquals(3, read.getPvId());
        assertEquals(1, read.getUserType());
        // The XML has no area element, and the area id reads back as -1.
        assertEquals(-1, read.getAreaId());
        assertEquals("A\nB", read.getTariffInfo());
        assertEquals("2024-05-01 10:00", read.getPurchaseTime());
        assertTrue(read.isExternal());
        // An id that was never saved gives null rather than an exception.
        assertNull(db.getTicketById("T3"));
    }

    @Test
    public void orgListKeepsOfflineDataAcrossReloads() {
        db.saveOrgList(Arrays.asList(region(7, "Köln"), region(3, "Bonn")));
        db.saveKvpData(7, "2.1", "<brand/>");
        // Reloading the list changes the name of region 7; the version and offline flag saved on
        // the line before must survive this.
        db.saveOrgList(Arrays.asList(region(7, "Köln (Verbund)"), region(3, "Bonn")));

        List<OrgListEntry> entries = db.getOrgEntries(7);
        assertEquals(2, entries.size());
        // Bonn comes first although Köln was saved first, so the result does not follow save
        // order.
        assertEquals("Bonn", entries.get(0).getName());
        OrgListEntry koeln = entries.get(1);
        assertEquals("Köln (Verbund)", koeln.getName());
        assertEquals("https://reg.example/7/register.flow", koeln.getRegURL());
        assertEquals("NRW#Rheinland", koeln.getListToShowIn());
        assertEquals("2.1", koeln.getVersion());
        assertTrue(koeln.isDataOfflineAvailable());
        // The registration URL from the org list is also readable through the kvp record of the
        // same id.
        assertEquals("https://reg.example/7/register.flow", db.getKvp(7).getRegistrationUrl());

        // Region 3 has no kvp data, yet after markForUpdate getKvp(3) returns a record with the
        // mark set.
        db.markForUpdate(3);
        assertTrue(db.getKvp(3).isUpdateMarked());
        db.setDataOfflineAvailable(7, false);
        // Turning the offline flag off for region 7 also sets its update mark, as the next line
        // shows.
        assertFalse(db.getOrgEntry(7).isDataOfflineAvailable());
        assertTrue(db.getKvp(7).isUpdateMarked());
        db.saveKvpData(7, "2.2", "<brand/>");
        // Saving new data for region 7 clears the update mark again.
        assertFalse(db.getKvp(7).isUpdateMarked());
        // Id 8 was never listed or saved, so no record exists.
        assertNull(db.getKvp(8));
    }

    @Test
    public void regionIdNeedsTheActiveRegionsOfflineData() {
        db.saveOrgList(Arrays.asList(region(7, "Köln")));
        PrefsHelper.getPreferences().edit().putInt("ACTIVE_KVP", 7).commit();
        // The active region 7 is listed but has no offline data yet, so the lookup gives 0. It
        // gives 7 only after saveKvpData for that id.
        assertEquals(0, db.getRegionId());
        db.saveKvpData(7, "1", "<brand/>");
        assertEquals(7, db.getRegionId());
    }

    @Test
    public void clearAllKeepsTheRegions() throws Exception {
        db.saveKvpData(7, "1", "<brand/>");
        db.setValue("uid", "0170");
        db.saveTicket(ticket("T1", "B"));
        KvpRecord2 favorite = new KvpRecord2.KvpRecordBuilder().withKvpId(7).withType(4).withDisplayName("Dom")
                .withDescription("").withVersion("1").build();
        favorite.setXmlData("<favorit/>");
        db.addFavorite(favorite);

        // clearAll empties stored values, tickets and favourites but leaves the region data saved
        // at the start of the test.
        db.clearAll();

        // A cleared key reads back as an empty string, not null.
        assertEquals("", db.getValue("uid"));
        assertTrue(db.getTickets().isEmpty());
        assertTrue(db.getAllFavorites().isEmpty());
        assertEquals("<brand/>", db.getKvp(7).getData());
    }
}

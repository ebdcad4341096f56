/*
 * Checks the list queries of DatabaseHelper on a fresh database per test. Saved points come back
 * with the most recently saved stop first and no repeats. A repeated message is stored once and
 * keeps its read flag. Request history is kept once per request for each kvp id and type. Saving a
 * line plan of the same kvp id and name replaces the earlier row. The order of saves inside each
 * test is what the assertions on order and counts depend on.
 */
package de.norlalin.htd.android.lib.database;

import de.norlalin.htd.android.lib.JobTestSupport;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbListsTest {

    /**
     * Replaced in setUp before every test, so rows saved by one test never reach another.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = JobTestSupport.freshDatabase();
    }

    /**
     * Builds a stop with typ 4, pv 2 and usage 2. Equal arguments give points that the later
     * assertEquals compares as equal.
     */
    private static Point stop(String ort, String name, String id) {
        return new Point.PointBuilder().withOrtText(ort).withTyp(4).withPv(2).withUsage(2)
                .withHaltestelleText(name).withHaltestelleId(id).withNr("1").build();
    }

    @Test
    public void usedPointsComeBackNewestFirstWithoutRepeats() {
        db.savePoint(stop("Köln", "Dom", "900"));
        db.savePoint(stop("Köln", "Neumarkt", "901"));
        // Dom is saved a second time, so the stop list holds two entries, not three, and Dom moves
        // to the front.
        db.savePoint(stop("Köln", "Dom", "900"));
        Point address = new Point.PointBuilder().withOrtText("Köln").withTyp(1).withPv(2).withUsage(2)
                .withStrasseHausnummerText("Ring 1").build();
        db.savePoint(address);

        // With 4 in the fourth argument only the two typ-4 stops come back; the typ-1 address is
        // left out.
        List<Point> stops = db.getPoints(2, "", "", 4, 2);
        assertEquals(2, stops.size());
        assertEquals(stop("Köln", "Dom", "900"), stops.get(0));
        // The stop id is read back through getExtId, and the point text joins place and stop name
        // with a space: "Köln" and "Dom" give "Köln Dom".
        assertEquals("900", stops.get(0).getExtId());
        assertEquals("Köln Dom", stops.get(0).getPointText());
        // With 6 instead of 4 the address is included too: two stops plus the address make 3.
        assertEquals(3, db.getPoints(2, "", "", 6, 2).size());
        // Changing the last argument from 2 to 1, or the first from 2 to 3, matches none of the
        // saved points.
        assertTrue(db.getPoints(2, "", "", 6, 1).isEmpty());
        assertTrue(db.getPoints(3, "", "", 6, 2).isEmpty());
    }

    @Test
    public void newsReadFlagIsStored() {
        db.addMessage(new Message("Fahrplan", "Neuer Fahrplan ab Montag", false));
        // The same title and body a second time add no row, so one message is listed.
        db.addMessage(new Message("Fahrplan", "Neuer Fahrplan ab Montag", false));
        assertEquals(1, db.getMessages().size());

        // The flag is set on a fetched object with no separate save, yet the next getMessages call
        // returns it as read.
        db.getMessages().get(0).setRead(true);
        Message read = db.getMessages().get(0);
        assertTrue(read.isRead());
        assertEquals("Neuer Fahrplan ab Montag", read.getBody());

        db.deleteMessage(read);
        assertTrue(db.getMessages().isEmpty());
    }

    @Test
    public void requestHistoryKeepsEachRequestOnce() {
        db.insert(new KvpRecord(7, 2, "<aa><start>A</start><ziel>B</ziel></aa>"));
        db.insert(new KvpRecord(7, 2, "<aa><start>C</start><ziel>D</ziel></aa>"));
        // This repeats the first request, so the type-2 history holds two entries and this one is
        // listed first.
        db.insert(new KvpRecord(7, 2, "<aa><start>A</start><ziel>B</ziel></aa>"));
        // Type 4 is a separate history: it is untouched by the type-2 deletion below and still
        // counts 1.
        db.insert(new KvpRecord(7, 4, "<aa><start>A</start><ankunft>true</ankunft></aa>"));

        List<KvpRecord> requests = db.getRequests(7, 2);
        assertEquals(2, requests.size());
        assertEquals("<aa><start>A</start><ziel>B</ziel></aa>", requests.get(0).getXmlData());

        db.deleteRequest(requests.get(0));
        assertEquals(1, db.getRequests(7, 2).size());
        assertEquals(1, db.getRequests(7, 4).size());
    }

    @Test
    public void linePlanListIsReplacedPerPlan() {
        db.saveDocument(new Document(7, "01_Linie_1", "pdf"), true);
        Document plan = new Document(7, "01_Linie_1", "pdf");
        // Same kvp id and name as the line above, so this second object replaces the first row.
        db.saveDocument(plan, true);
        // Kvp id 8 is stored apart and does not appear in getLinePlans(7).
        db.saveDocument(new Document(8, "02_Linie_2", "pdf"), true);

        List<Document> plans = db.getLinePlans(7);
        assertEquals(1, plans.size());
        // The display name drops the leading number and turns underscores into spaces:
        // "01_Linie_1" becomes "Linie 1".
        assertEquals("Linie 1", plans.get(0).getDisplayName());
        // Compared in whole seconds, so the stored creation time only has to match the second plan
        // object to the second.
        assertEquals(plan.getCreated().getTime() / 1000, plans.get(0).getCreated().getTime() / 1000);
    }
}

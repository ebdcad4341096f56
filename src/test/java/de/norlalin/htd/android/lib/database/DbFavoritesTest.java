/*
 * Tests the favourites table of DatabaseHelper on a fresh database, without starting the app.
 * Records are built with a region, a type, a name and a creation date. They are added, then read
 * back through the getters. Those getters decide the sort order, what counts as a duplicate,
 * deletion by region and type, and whether a stored ticket favourite can still be used.
 */
package de.norlalin.htd.android.lib.database;

import de.norlalin.htd.android.lib.JobTestSupport;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbFavoritesTest {

    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        db = JobTestSupport.freshDatabase();
    }

    /**
     * Each record's XML is just its name in a favorit element. That is enough for lookups, but it
     * is no serialized ticket selection.
     */
    private static KvpRecord2 favorite(int kvp, int type, String name, long date) {
        KvpRecord2 record = new KvpRecord2.KvpRecordBuilder().withKvpId(kvp).withType(type)
                .withDisplayName(name).withDescription("Abfahrt").withVersion("1.0.0").withCreationDate(date).build();
        record.setXmlData("<favorit>" + name + "</favorit>");
        return record;
    }

    private static List<String> names(List<KvpRecord2> favorites) {
        List<String> names = new ArrayList<>();
        for (KvpRecord2 favorite : favorites) {
            names.add(favorite.getDisplayName());
        }
        return names;
    }

    /**
     * Reads the record back from the database, so it carries the record id and position the moves
     * and lookups need. Returns null when no name matches.
     */
    private KvpRecord2 stored(String name) {
        for (KvpRecord2 favorite : db.getAllFavorites()) {
            if (favorite.getDisplayName().equals(name)) {
                return favorite;
            }
        }
        return null;
    }

    @Test
    public void sortsByNameDateAndManualOrder() {
        db.addFavorite(favorite(1, 4, "bahnhof", 2000));
        db.addFavorite(favorite(1, 4, "Alte Post", 3000));
        db.addFavorite(favorite(1, 4, "Zoo", 1000));

        // Sorting by name ignores case: "bahnhof" comes before "Zoo", although 'Z' sorts before
        // 'b' in plain character order.
        assertEquals("[Alte Post, bahnhof, Zoo]", names(db.getFavoritesByName()).toString());
        // Sorting by date puts the newest first: 3000, then 2000, then 1000.
        assertEquals("[Alte Post, bahnhof, Zoo]", names(db.getFavoritesByDate()).toString());
        // The manual order starts as the order of insertion.
        assertEquals("[bahnhof, Alte Post, Zoo]", names(db.getFavoritesByManualOrder()).toString());

        // Each move swaps the favourite with its neighbour. Zoo is moved up past Alte Post, then
        // bahnhof is moved down past Zoo.
        db.moveFavoriteUp(stored("Zoo"));
        assertEquals("[bahnhof, Zoo, Alte Post]", names(db.getFavoritesByManualOrder()).toString());
        db.moveFavoriteDown(stored("bahnhof"));
        assertEquals("[Zoo, bahnhof, Alte Post]", names(db.getFavoritesByManualOrder()).toString());
        // at either end nothing moves
        db.moveFavoriteUp(stored("Zoo"));
        db.moveFavoriteDown(stored("Alte Post"));
        assertEquals("[Zoo, bahnhof, Alte Post]", names(db.getFavoritesByManualOrder()).toString());
        // a new favourite goes to the end of the manual order
        db.addFavorite(favorite(1, 4, "Dom", 4000));
        assertEquals("[Zoo, bahnhof, Alte Post, Dom]", names(db.getFavoritesByManualOrder()).toString());
    }

    @Test
    public void favouriteButtonTogglesByLookup() {
        KvpRecord2 built = favorite(1, 2, "Bahnhof#Zoo", 1000);
        // An unstored record gives -1 as its id.
        assertFalse(db.isFavorite(built));
        assertEquals(-1, db.getFavoriteId(built));

        assertTrue(db.addFavorite(built));
        // built again later: same region, type and name, other time
        KvpRecord2 again = favorite(1, 2, "Bahnhof#Zoo", 5000);
        assertTrue(db.isFavorite(again));
        // addFavorite refuses a duplicate and returns false. The match is on region, type and
        // name, so a different creation date does not make a new entry.
        assertFalse(db.addFavorite(again));
        assertEquals(1, db.getAllFavorites().size());
        // another region or type is another favourite
        assertFalse(db.isFavorite(favorite(2, 2, "Bahnhof#Zoo", 1000)));
        assertFalse(db.isFavorite(favorite(1, 4, "Bahnhof#Zoo", 1000)));

        int id = db.getFavoriteId(again);
        KvpRecord2 read = db.getFavorite(id);
        assertEquals("<favorit>Bahnhof#Zoo</favorit>", read.getXmlData());
        assertEquals(2, read.getType());
        assertEquals(1, read.getKvpId());

        db.deleteFavorite(id);
        assertFalse(db.isFavorite(again));
        assertNull(db.getFavorite(id));
    }

    @Test
    public void tariffUpdateDeletesOnlyTheRegionsTicketFavourites() {
        db.addFavorite(favorite(1, 1, "Einzelfahrt", 1000));
        db.addFavorite(favorite(2, 1, "Tageskarte", 1000));
        db.addFavorite(favorite(1, 2, "Bahnhof#Zoo", 1000));

        // deleteFavorites(1) removes type 1 favourites of region 1 only. Region 2's ticket and
        // region 1's type 2 entry stay.
        db.deleteFavorites(1);

        assertEquals("[Tageskarte, Bahnhof#Zoo]", names(db.getAllFavorites()).toString());
    }

    @Test
    public void processFavoriteDropsTicketFavouritesThatNoLongerFit() {
        db.addFavorite(favorite(1, 4, "Bahnhof", 1000));
        // "<favorit>Einzelfahrt</favorit>" is no stored selection
        db.addFavorite(favorite(1, 1, "Einzelfahrt", 1000));
        int ticketId = stored("Einzelfahrt").getRecordId();

        KvpRecord2 fits = favorite(1, 1, "Tageskarte", 1000);
        fits.setXmlData(new Ticket().serialize());
        db.addFavorite(fits);

        // A type 4 favourite passes without any ticket check.
        assertTrue(db.processFavorite(stored("Bahnhof").getRecordId()));
        assertTrue(db.processFavorite(stored("Tageskarte").getRecordId()));
        // An unknown id gives false.
        assertFalse(db.processFavorite(999));
        // The type 1 favourite whose XML is not a serialized Ticket gives false and is deleted
        // from the table.
        assertFalse(db.processFavorite(ticketId));
        assertNull(db.getFavorite(ticketId));
    }
}

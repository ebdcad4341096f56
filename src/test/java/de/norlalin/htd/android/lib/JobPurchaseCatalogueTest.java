package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.pauswahl.AreaSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductOverviewFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.TicketSelectionFragment;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 14: the catalogue (groups, products, product information, tariff version check); job 22: the product
 * overview of start function 12.
 */
public class JobPurchaseCatalogueTest extends JobTestSupport {

    @Test
    public void groupProductAndItsInformation() throws Exception {
        startApp();
        choose();
        assertTrue(shown() instanceof TicketSelectionFragment);
        assertEquals(5, list().getCount());
        clickText("Einzel- und Tagestickets");
        assertTrue(shown() instanceof ProductSelectionFragment);
        assertEquals(3, list().getCount());
        clickText("Einzelticket");
        // The information dialog is shown while the area list is already the current screen behind
        // it.
        assertTrue(dialogText().contains("Das Einzelticket gilt 90 Minuten"));
        assertTrue(shown() instanceof AreaSelectionFragment);
        assertEquals(3, list().getCount());
    }

    @Test
    public void updatedTariffDropsTheTicketFavourites() throws Exception {
        startApp();
        KvpRecord2 favourite = new KvpRecord2.KvpRecordBuilder().withKvpId(REGION).withType(1).withDisplayName("Einzel").withDescription("A")
                .withVersion("0.9.0").build();
        favourite.setXmlData("<ticket/>");
        db.addFavorite(favourite);
        // commit writes synchronously, so the version is in place before choose() reads it.
        PrefsHelper.getPreferences().edit().putString("ACTIVE_TM_VERSION", "0.9.0").commit();
        choose();
        assertTrue(db.getAllFavorites().isEmpty());
        assertEquals(host.getString(R.string.title_Tarifupdate), db.getMessages().get(0).getTitle());
        assertEquals(5, list().getCount());

        // the product screen checks the version too
        db.addFavorite(favourite);
        // Both are seeded again, because the group list's check already deleted the favourite.
        PrefsHelper.getPreferences().edit().putString("ACTIVE_TM_VERSION", "0.9.0").commit();
        clickText("Einzel- und Tagestickets");
        assertTrue(db.getAllFavorites().isEmpty());
        assertTrue(shown() instanceof ProductSelectionFragment);
    }

    @Test
    public void startFunction12ListsTheProducts() throws Exception {
        // The extra startWithFragment 12 makes the app open on the product overview instead of the
        // home screen.
        startApp(launch(REGION).putExtra("startWithFragment", 12));
        assertTrue(shown() instanceof ProductOverviewFragment);
        assertEquals(9, list().getCount());
        clickText("Tagesticket");
        assertTrue(dialogText().contains("Das Tagesticket gilt bis 3 Uhr"));
        click(android.R.id.button1);
        // a product without an information text shows none
        clickText("Streckenticket");
        assertEquals("", dialogText());
    }
}

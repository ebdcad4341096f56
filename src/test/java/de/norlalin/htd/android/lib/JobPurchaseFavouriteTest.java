/*
 * Tests ticket favourites in the Talheim region. On the product-ready screen, btn_als_favorit
 * saves the current selection. On a favourite reopened from the list, the same button removes it,
 * and db.getAllFavorites confirms each step. A hand-built favourite with version 0.9.0 and
 * parameter 1 set to 8 is refused when opened and deleted from the database. After that, the first
 * row of the list is no longer a favourite record.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 20: a ticket favourite added on the product-ready screen, listed in the favourites, reopened with the same
 * selection and removed again; a favourite the tariff no longer has is refused and deleted.
 */
public class JobPurchaseFavouriteTest extends JobTestSupport {

    @Test
    public void savedListedReopenedRemoved() throws Exception {
        startTalheim();
        choose("Tagesticket", "A", "Kind");
        click(R.id.btn_als_favorit);
        assertEquals(1, db.getAllFavorites().size());
        go(R.id.btn_Favoriten);
        clickText("Tag - Stadtverkehr Talheim");
        assertTrue(shown() instanceof ProduktReadyFragment);
        // The reopened selection is priced again (child day ticket A, 3,50 EUR), and its user
        // parameter is restored as Kind.
        assertEquals("3,50 EUR", price());
        assertEquals("Kind", text(R.id.tv_param_1_user_title));
        // On the reopened favourite, the same button now removes it.
        click(R.id.btn_als_favorit);
        assertTrue(db.getAllFavorites().isEmpty());
    }

    @Test
    public void oldTariffFavouriteIsDeleted() throws Exception {
        startTalheim();
        // The list shows "Zone D#D" as "Zone D - Stadtverkehr Talheim".
        KvpRecord2 favourite = new KvpRecord2.KvpRecordBuilder().withKvpId(TALHEIM).withType(1)
                .withDisplayName("Zone D#D").withDescription("Erwachsener").withVersion("0.9.0").build();
        favourite.setXmlData("<ticket typ=\"NORMAL\" agb=\"1\" dateMode=\"0\" flags=\"0,0,0\" cats=\"\" users=\"\">"
                + "<param nr=\"1\" value=\"8\" set=\"true\"></param></ticket>");
        db.addFavorite(favourite);
        clickText(host.getString(R.string.menu_Favoriten));
        clickText("Zone D - Stadtverkehr Talheim");
        assertTrue(dialogText().contains(host.getString(R.string.err_favorit_alte_tarifversion)));
        assertTrue(db.getAllFavorites().isEmpty());
        // The first row of the list is no longer a KvpRecord2.
        assertFalse(list().getItemAtPosition(0) instanceof KvpRecord2);
    }
}

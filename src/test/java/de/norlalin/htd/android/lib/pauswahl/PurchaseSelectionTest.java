/*
 * Checks that a ticket selection survives its XML form. A filled Ticket is serialised and read
 * back into an empty Ticket through check. The copy is then compared by its values and by the
 * labels toDisplayMap takes from the test tariff, which the setup loads before each test.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The selection: serialised to the ticket XML and restored (favourites) only while it fits the tariff.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseSelectionTest {

    @Before
    public void setUp() {
        PurchaseTestSupport.loadTariff();
    }

    private static Ticket selection() {
        Ticket ticket = new Ticket();
        ticket.setCategories(new int[]{3, 10, 6, 99});
        ticket.setAgbType(4);
        ticket.setSingleFilter(0, 1);
        ticket.setSingleFilter(1, 3);
        ticket.setParamValue(1, 2);
        ticket.setParamValue(2, 8);
        ticket.setSingleFilter(3, 3);
        ticket.setPassengerCounts(new Vector<>(Arrays.asList(2, 1)));
        // The text holds <, > and &, so the XML writer must escape them and the reader must
        // restore them.
        ticket.filterValues[10] = "K-AB <1> & Co";
        ticket.paramSet[10] = true;
        return ticket;
    }

    @Test
    public void selection_survivesItsXml_andFitsTheTariff() {
        String xml = selection().serialize();

        Ticket restored = new Ticket();
        assertEquals(0, restored.check(xml));
        // Serialising the restored ticket must give the same string, so nothing is lost or
        // reordered on the way.
        assertEquals(xml, restored.serialize());
        assertArrayEquals(new int[]{3, 10, 6, 99}, restored.getCategories());
        assertEquals(4, restored.getAgbType());
        assertEquals("K-AB <1> & Co", restored.filterValues[10]);
        // 19 is the service value the tariff gives the product named Strecke, which entry 2 of the
        // display map shows.
        assertEquals(19, restored.serviceFlags);
        assertEquals("B", restored.toDisplayMap().get(1)[1]);
        assertEquals("Strecke", restored.toDisplayMap().get(2)[1]);
        // The counts 2 and 1 give the tariff's plural Erwachsene for two and the singular Kind for
        // one.
        assertEquals("Erwachsene#2;Kind#1;", restored.toDisplayMap().get(3)[1]);
    }
}

/*
 * Asks ParamSelector.selectParamFragment for the next screen, given a list of pending parameter
 * numbers and an abo flag, and checks which fragment comes back. The Ticket registered with
 * FragmentNavigator is the state the selector reads, so the tests change its filters and values
 * directly to make the selector skip parameters or choose a different screen. Each test starts
 * from a new Ticket on the tariff loaded in setUp.
 */
package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.wswabo.AboItemsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ParamSelector: the screen it picks for each parameter kind, and the parameters it passes over.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseParamSelectorTest {

    private Ticket ticket;

    @Before
    public void setUp() {
        PurchaseTestSupport.loadTariff();
        ticket = new Ticket();
        // Registers the same Ticket the tests then change, so the selector sees those changes.
        FragmentNavigator.setSelection(ticket);
    }

    /**
     * Builds the arguments bundle from the pending parameter numbers. A false abo flag is passed
     * as null rather than false.
     */
    private static BaseFragment next(boolean abo, int... params) {
        return ParamSelector.selectParamFragment(TicketArguments.toBundle(new TicketArguments.Builder()
                .setNextParams(params).setAbo(abo ? true : null).build()), null);
    }

    @Test
    public void listParams_getTheirListScreens_unlessOneValueIsLeft() {
        assertTrue(next(false, 1) instanceof AreaSelectionFragment);
        assertTrue(next(false, 2) instanceof ParamScreenTwo);
        // Parameter 2 gets the abo item list instead of its usual screen when the abo flag is set.
        assertTrue(next(true, 2) instanceof AboItemsFragment);
        assertTrue(next(false, 3) instanceof ParamScreenThree);
        assertTrue(next(false, 4) instanceof ComfortSelectionFragment);
        assertTrue(next(false, 5) instanceof KvpParamScreen);
        assertTrue(next(false, 10) instanceof ParamScreenTen);

        ticket.setSingleFilter(4, 3);
        ticket.filters[5] = 2;
        // Parameter 4 still gets its screen after setSingleFilter(4, 3). Its arguments carry the
        // remaining parameters [5, 99] on to the next step.
        BaseFragment screen = next(false, 4, 5, 99);
        assertTrue(screen instanceof ComfortSelectionFragment);
        assertArrayEquals(new int[]{5, 99}, TicketArguments.fromBundle(screen.getArguments()).getNextParams());
        // With filters[5] at 2, parameter 5 is passed over and [5, 99] leads straight to the
        // product-ready screen.
        assertTrue(next(false, 5, 99) instanceof ProduktReadyFragment);
        assertEquals(2, ticket.filters[5]);
        // Passing over parameter 5 marks it as set and leaves its filter value at 2.
        assertTrue(ticket.paramSet[5]);
    }

    @Test
    public void areaWithPriceLevels_asksTheLevelOrTheRoute() {
        ticket.setParamValue(1, 1);
        // With area value 1, parameter 11 is passed over and the product-ready screen follows.
        assertTrue(next(false, 11, 99) instanceof ProduktReadyFragment);

        ticket.setParamValue(1, 2);
        // With area value 2 and no route given, parameter 11 shows the standard price screen.
        assertTrue(next(false, 11) instanceof StandardPriceScreen);
        ticket.filterValues[7] = "Essen#Hbf";
        ticket.paramSet[7] = true;
        ticket.filterValues[8] = "Bochum#Hbf";
        ticket.paramSet[8] = true;
        // Once values 7 and 8 are both set and marked, the same parameter leads to the price-level
        // screen instead.
        assertTrue(next(false, 11) instanceof PriceLevelFragment);
    }
}

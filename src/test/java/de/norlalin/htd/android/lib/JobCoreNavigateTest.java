/*
 * Logs in, then opens the screen of each ROWS entry twice, once from the main menu and once from
 * the drawer, and finally ends the app from the main menu. ROWS must follow the menu order,
 * because index i is used for both lists and is checked against the menu item's title. slide()
 * runs after opening the drawer and after choosing an item, because the drawer's movement only
 * advances as the window is drawn.
 */
package de.norlalin.htd.android.lib;

import android.support.v4.widget.DrawerLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ListView;

import de.norlalin.htd.android.lib.pauswahl.TicketSelectionFragment;
import de.norlalin.htd.android.lib.wswabo.AboMenuFragment;

import org.junit.Test;

import java.util.Map;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: every main-menu row and every drawer row (opened with the header button) reaches its screen (logged
 * in, so the abo menu stays); "Beenden" ends the app.
 */
public class JobCoreNavigateTest extends JobTestSupport {

    /**
     * Pairs of title string and expected fragment class; the position in the array is the row
     * position in both the main menu and the drawer.
     */
    private static final Object[][] ROWS = {
            {R.string.menu_TicketErwerb, TicketSelectionFragment.class},
            {R.string.menu_Favoriten, FavoritesFragment.class},
            {R.string.menu_main_tickets, BoughtTicketsFragment.class},
            {R.string.menu_VBA, AuskunftFragment.class},
            {R.string.menu_Linienplaene, LinePlanListFragment.class},
            {R.string.menu_Informationen, NewsListFragment.class},
            {R.string.menu_Regionswechsel, RegionSelectFragment.class},
            {R.string.menu_main_account, de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.class},
            {R.string.lbl_abo, AboMenuFragment.class},
            {R.string.menu_service_title, ServiceOverviewFragment.class},
            {R.string.menu_main_help, HelpFragment.class},
            {R.string.menu_server_change, ServerChangeFragment.class}};

    /** Lets the drawer's slide run to its end (it moves when the window is drawn). */
    private void slide() {
        // Idles one second of main-looper time, draws the decor view onto a 400 by 800 bitmap so
        // the drawer moves, then runs what the drawing queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyRowAndDrawerItem_reachesItsScreen() throws Exception {
        startApp();
        login(USER, PIN);
        ListView drawerList = (ListView) host.findViewById(R.id.drawer_list);
        DrawerLayout drawer = (DrawerLayout) host.findViewById(R.id.drawer_layout);
        // The drawer holds one row more than ROWS.
        assertEquals(ROWS.length + 1, drawerList.getCount());

        for (int i = 0; i < ROWS.length; i++) {
            final Class<?> screen = (Class<?>) ROWS[i][1];
            String title = host.getString((Integer) ROWS[i][0]);

            go(R.id.btn_Home);
            ListView menu = (ListView) host.findViewById(R.id.main_listview);
            // Main menu items are maps with a title key; checking it guards the pairing of index
            // and screen.
            assertEquals(title, ((Map<?, ?>) menu.getItemAtPosition(i)).get("title"));
            menu.performItemClick(null, i, i);
            // The screen change is awaited rather than asserted at once.
            await(() -> screen.isInstance(shown()));

            go(R.id.btn_Home);
            click(R.id.header_title);
            slide();
            assertTrue(drawer.isDrawerOpen(drawerList));
            drawerList.performItemClick(null, i, i);
            await(() -> screen.isInstance(shown()));
            slide();
            // The row's title is the failure message, naming the row whose drawer stayed open.
            assertTrue(title, !drawer.isDrawerOpen(drawerList));
        }

        go(R.id.btn_Home);
        clickText(host.getString(R.string.menu_main_finish));
        assertTrue(host.isFinishing());
    }
}

/*
 * Reacts to a tap on a navigation menu row by reading that row's "title" and "action" entries,
 * clearing the analytics screen record and routing the action code to a destination through the
 * Navigator. Most codes go through navigateTo, which always asks for a cleared back stack. Codes
 * 11, 17 and 18 instead hand a fragment straight to the Navigator. After routing, the drawer is
 * closed if one was supplied and is currently open.
 */
package de.norlalin.htd.android.lib;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerItemClickListener implements AdapterView.OnItemClickListener {

    private static final String TAG = DrawerItemClickListener.class.getName();
    /**
     * Row maps in the same order as the adapter rows, because onItemClick indexes this list by the
     * clicked position.
     */
    private ArrayList<HashMap<String, Object>> items;
    /**
     * The drawer and drawerList may both be null, as when MainMenuFragment uses this listener for
     * a plain list; the closing step at the end is then skipped.
     */
    private DrawerLayout drawer;
    private ListView drawerList;
    private Navigator navigator;

    DrawerItemClickListener(Navigator navigator, ArrayList<HashMap<String, Object>> items, DrawerLayout drawer, ListView drawerList) {
        this.navigator = navigator;
        this.drawer = drawer;
        this.drawerList = drawerList;
        this.items = items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        HashMap<String, Object> item = items.get(position);
        String title = (String) item.get("title");
        // The "action" entry must hold an Integer, since the cast and unboxing fail for any other
        // value, including a missing entry.
        int action = (Integer) item.get("action");

        // clean analytics screens
        AnalyticsHub.getInstance().clearScreens();

        // Process action specific actions
        switch (action) {
            case 0: // Home
                navigateTo(R.id.btn_Home);
                break;
            case 1: // Tickets kaufen
                navigateTo(R.id.btn_TicketKauf);
                break;
            case 2: // Favoriten
                navigateTo(R.id.btn_Favoriten);
                break;
            case 3: // Tickets anzeigen
                navigateTo(R.id.btn_GekaufteTickets);
                break;
            case 4:
                navigateTo(R.id.btn_Indiv);
                break;
            case 5: // Auskunft
                navigateTo(R.id.btn_Auskunft);
                break;
            case 6:
                navigateTo(R.id.btn_Regionen);
                break;
            case 7: // Konto
                navigateTo(R.id.btn_Konto);
                break;
            case 8: // Mitteilungen
                navigateTo(R.id.btn_Mitteilungen);
                break;
            case 9: // Hilfe
                navigateTo(R.id.btn_Hilfe);
                break;

            case 10:
                navigateTo(R.id.btn_ExtRegionen);
                break;

            case 11: // Linienplaene
                // Shows the line plan list directly, without clearing the back stack, and tags it
                // with the btn_Auskunft index.
                navigator.showFragmentWithOptions(new LinePlanListFragment(), new Switch2FragmentsArguments.Builder().setIndex(R.id.btn_Auskunft).build());
                break;

            case 12: // Facebook
                // Targets are not only view ids: codes 12, 13 and 19 pass string resource ids, so
                // the Navigator receives whichever resource id identifies the destination.
                navigateTo(R.string.menu_Facebook);
                break;

            case 13: // Twitter
                navigateTo(R.string.menu_Twitter);
                break;

            case 14: // Weitere
                navigateTo(R.id.btn_Mehr);
                break;

            case 15:
                navigateTo(R.id.btn_Finish);
                break;

            case 17:
                navigator.showFragment(new ServiceOverviewFragment());
                break;

            case 18:
                navigator.showFragmentWithOptions(new ServerChangeFragment(), new Switch2FragmentsArguments.Builder().setIndex(R.string.menu_server_change).build());
                break;

            case 19: // Abo
                navigateTo(R.string.lbl_abo);
                break;

            default:
                // A code without a case, such as 16 or anything above 19, is only logged together
                // with the row title. No navigation happens, but the drawer is still closed below.
                AppLog.error(TAG, "undefined action (" + title + "): " + action);
        }

        if (drawer != null && drawerList != null && drawer.isDrawerOpen(drawerList)) {
            drawer.closeDrawer(drawerList);
        }
    }

    /**
     * Navigate to the given target.
     *
     * @param navigationTarget Id of the navigation target.
     */
    private void navigateTo(int navigationTarget) {
        // Clear the back stack before navigating
        Switch2FragmentsArguments args = new Switch2FragmentsArguments.Builder()
                .setClearBackstack(true)
                .build();
        // Wraps the arguments into a Bundle, so every menu jump made through this helper starts
        // from an empty back stack.
        navigator.navigate(navigationTarget, Switch2FragmentsArguments.toBundle(args));
    }
}

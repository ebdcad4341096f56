/*
 * Turns a fixed table of string id, drawable id and action number into the row maps a list reads,
 * in table order. The titles are resolved through the given context on each call, so they follow
 * that context's resources.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of the main menu and the drawer: "title", "icon" (drawable id) and "action" (the
 * DrawerItemClickListener action).
 */
public final class MenuItemFactory {

    /**
     * One row per menu entry, in list order: index 0 is a string resource, 1 a drawable resource
     * and 2 the action number. The action numbers are not consecutive, so look them up rather than
     * counting rows.
     */
    private static final int[][] ITEMS = {
            {R.string.menu_TicketErwerb, R.drawable.ic_ticket_new, 1},
            {R.string.menu_Favoriten, R.drawable.ic_fav, 2},
            {R.string.menu_main_tickets, R.drawable.ic_ticket1000, 3},
            {R.string.menu_VBA, R.drawable.ic_verbindungen, 5},
            {R.string.menu_Linienplaene, R.drawable.ic_plan, 11},
            {R.string.menu_Informationen, R.drawable.ic_post, 8},
            {R.string.menu_Regionswechsel, R.drawable.ic_region_ext, 6},
            {R.string.menu_main_account, R.drawable.ic_konto, 7},
            {R.string.lbl_abo, R.drawable.ic_ticket2000, 19},
            {R.string.menu_service_title, R.drawable.icm_servicepoint, 17},
            {R.string.menu_main_help, R.drawable.ic_info, 9},
            {R.string.menu_server_change, R.drawable.ic_menu_preferences, 18},
            {R.string.menu_main_finish, R.drawable.ic_logout, 15}};

    public static ArrayList<HashMap<String, Object>> createMainMenuItems(Context context) {
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        for (int[] item : ITEMS) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("title", context.getString(item[0]));
            row.put("icon", item[1]);
            // Icon and action are stored boxed as Integer, so readers must cast to Integer.
            row.put("action", item[2]);
            items.add(row);
        }
        return items;
    }
}

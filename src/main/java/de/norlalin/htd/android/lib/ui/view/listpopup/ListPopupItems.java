package de.norlalin.htd.android.lib.ui.view.listpopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ListPopupItems {

    /**
     * One item per entry: the key is the id, the value the title.
     */
    public static List<PopupItem> fromMap(Map<String, String> map) {
        List<PopupItem> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            items.add(new PopupItem(entry.getKey(), entry.getValue()));
        }
        return items;
    }
}

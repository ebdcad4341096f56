/*
 * Sorts string maps: the entries are copied to a list, sorted with a comparator (by default by
 * value with a German collator) and put into a LinkedHashMap, which keeps that order.
 */
package de.norlalin.htd.android.lib.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MapUtils {

    /** By value, in German alphabetical order. */
    public static final Comparator<Map.Entry<String, String>> DEFAULT_ORDER = new Comparator<Map.Entry<String, String>>() {
        private final Collator collator = Collator.getInstance(Locale.GERMANY);

        @Override
        public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
            return collator.compare(a.getValue(), b.getValue());
        }
    };

    /** A copy of the map in the comparator's order. */
    public static Map<String, String> sort(Map<String, String> map, Comparator<Map.Entry<String, String>> order) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        // The sort is stable, so entries with equal values keep the input map's iteration order.
        Collections.sort(entries, order);
        // Insertion order is iteration order here; a HashMap would lose the sort.
        Map<String, String> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}

/*
 * A serializable named group of region entries. It compares by name, ignoring case, with another
 * group, and with a single entry it also compares by name unless that entry is the active
 * region's.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of regions in the region list; sorted among the entries by name, after the
 * active region.
 */
public class OrgListContainer implements Serializable, Comparable<Object> {

    private String name;
    /**
     * Region id whose entry this group sorts after; 0 until set.
     */
    private int activeKvp;
    private final List<OrgListEntry> entries = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActiveKvp(int activeKvp) {
        this.activeKvp = activeKvp;
    }

    public void addEntry(OrgListEntry entry) {
        entries.add(entry);
    }

    public List<OrgListEntry> getEntries() {
        return entries;
    }

    @Override
    public int compareTo(Object other) {
        if (other instanceof OrgListEntry) {
            OrgListEntry<?> entry = (OrgListEntry<?>) other;
            // Returning 1 puts this group after the active entry, e.g. with activeKvp 7 and an
            // entry of org 7; other entries go by name.
            return entry.getOrgId() == activeKvp ? 1 : name.compareToIgnoreCase(entry.getName());
        }
        return name.compareToIgnoreCase(((OrgListContainer) other).getName());
    }
}

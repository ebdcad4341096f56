package de.norlalin.htd.android.lib.util;

import android.location.Location;
import android.support.annotation.NonNull;

import de.norlalin.htd.android.lib.client.dao.Region;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.xml.region.RegionMatch;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A container class which wraps multiple information related to a
 * KVP. It contains information about e.g. KVP name, region matches
 * and the lists it is shown in.
 * 
 * 
 * @param <T> type of the objects this entry is compared with
 */
@Root(name = "organisation", strict = false)
public class OrgListEntry<T> extends Region implements Serializable,
        Comparable<T> {

    /**
     * The separator used to split the individual lists an OrgList
     * is visible in.
     */
    private static final String SHOW_IN_LIST_SEPARATOR = "#";

    private static final long serialVersionUID = 1L;

    /**
     * Stays null when the XML has no matches element.
     */
    @ElementList(entry = "match", name = "matches", required = false)
    private List<RegionMatch> matches;
    @Attribute(name = "urlregister", required = false)
    private String m_regURL = "";
    @Attribute(name = "listsToShowIn", required = false)
    private String m_showInList = "";
    @Attribute(name = "is_external", required = false)
    private boolean m_isExternal = false;
    @Attribute(name = "assortmentDescr", required = false)
    private String m_assortmentDescr = "";
    /**
     * These four fields carry no XML annotation, so they are filled only through the constructors
     * and setters.
     */
    private String m_ver = "0";
    private String m_Data = "";
    private String m_busStop = "";
    /**
     * With the default -1, an entry whose orgId is -1 counts as active in compareTo.
     */
    private int m_activeKVP = -1;

    /**
     * The default constructor is required by the underlying
     * simpleframework xml serialization library and is therefore
     * private.
     */
    @SuppressWarnings("unused")
    private OrgListEntry() {
    };

    /**
     * Bus stop and the active KVP id keep their defaults here.
     */
    public OrgListEntry(KvpEntry obj) {
        name = obj.getName();
        m_regURL = obj.getRegistrationUrl();
        orgId = obj.getOrgId();
        m_ver = obj.getVersion();
        m_Data = obj.getData();
        m_showInList = obj.getListsToShowIn();
        m_assortmentDescr = obj.getAssortmentDescr();
        // Only the exact, case-sensitive text "true" gives true. Null, "TRUE" or anything else
        // gives false.
        m_isExternal = obj.getIsExternal() != null ? Boolean.TRUE.toString().equals(
                obj.getIsExternal()) : false;
    }

    /**
     * Version and data keep their defaults "0" and "" here.
     */
    private OrgListEntry(Draft builder) {
        orgId = builder.orgId;
        name = builder.name;
        m_regURL = builder.regUrl;
        m_showInList = builder.showInList;
        m_isExternal = builder.external;
        m_assortmentDescr = builder.assortmentDescr;
    }

    final static public class Draft {
        private int orgId;
        private String name;
        private String regUrl;
        private String showInList;
        private boolean external;
        private String assortmentDescr;
    }

    public String getVersion() {
        return m_ver;
    }

    public String getRegURL() {
        return m_regURL;
    }

    /**
     * Offline data counts as available as soon as the data string is non-empty.
     */
    public boolean isDataOfflineAvailable() {
        return StringUtils.isNotEmpty(getData());
    }

    public String getData() {
        return m_Data;
    }

    public Vector<String> getListToShowInVector() {
        return StringUtils.tokenize(m_showInList, SHOW_IN_LIST_SEPARATOR);
    }

    public String getListToShowIn() {

        // A null is normalised to "" so getGroup can always split the result.
        if (m_showInList == null) {
            m_showInList = "";
        }
        return m_showInList;

    }

    /**
     * Allows to set the individual lists an OrgList is visible
     * in.
     * 
     * @param l the lists, separated by {@code #}
     */
    public void setListToShowIn(String l) {
        m_showInList = l;
    }

    @Override
    public Collection<String> getGroup() {
        final String l = getListToShowIn();
        // Group is derived from the lists string only while it is still null. For example, "a#b"
        // gives the fixed-size list [a, b]. A group already set through setGroup wins.
        if (group == null && !StringUtils.isEmpty(l)) {
            group = Arrays.asList(l.split(SHOW_IN_LIST_SEPARATOR));
        }
        return super.getGroup();
    }

    // Comparable
    @Override
    public int compareTo(@NonNull T compObj) {
        final int compareTo;
        // The active KVP always sorts first. Only this entry's own m_activeKVP is consulted for
        // both sides, so every entry in a sorted list needs the same value set.
        if (this.orgId == m_activeKVP) {
            compareTo = -1;
        }
        else {
            String name;
            if (compObj instanceof OrgListEntry<?>) {
                final OrgListEntry<?> eintrag = (OrgListEntry<?>) compObj;
                name = eintrag.getName();
                // The other entry is the active KVP, so this one sorts after it whatever the names
                // are.
                if (eintrag.getOrgId() == m_activeKVP) {
                    return 1;
                }
            }
            else if (compObj instanceof OrgListContainer) {
                name = ((OrgListContainer) compObj).getName();
            }
            else {
                // Any other type compares as an empty name. This entry then sorts after it unless
                // its own name is empty too.
                name = "";
            }
            // Names are compared ignoring case, so "abc" sorts before "ABD".
            compareTo = this.name.compareToIgnoreCase(name);
        }
        return compareTo;
    }

    public void setIsActive(boolean isActive) {
        this.active = isActive;
    }

    /**
     * Sets the org id of the active KVP, which is sorted first.
     * 
     * @param kvp The active KVP org id
     */
    public void setActiveKVP(int kvp) {
        this.m_activeKVP = kvp;
    }

    /**
     * In contrast to isExternal(), this method returns String
     * representation of the underlying boolean value.
     * 
     * @return The String representation of isExternal,
     *         {@code "true"} and {@code "false"} respectively.
     */
    public String isExternalStr() {
        return Boolean.toString(m_isExternal);
    }

    /**
     * @return Returns <tt>true</tt> if current organization's data
     *         is external or <tt>false</tt>
     */
    public boolean isExternal() {
        return m_isExternal;
    }

    /**
     * @return The orgs assortment description
     */
    public String getAssortmentDescr() {
        return m_assortmentDescr;
    }

    // region Deprecated Setters
    @Deprecated
    public void setOrgId(int o) {
        orgId = o;
    }

    @Deprecated
    public void setName(String n) {
        name = n;
    }

    @Deprecated
    public void setGroup(Collection<String> g) {
        group = g;
    }

    @Deprecated
    public void setIcon(String i) {
        icon = i;
    }

    @Deprecated
    public void setGeofence(Collection<Location> g) {
        geofence = g;
    }
    // endregion

    public Region getRegion() {
        // Returns this same object, not a copy.
        return this;
    }

    public String getBusStop() {
        return this.m_busStop;
    }

    public void setBusStop(String busStop) {
        this.m_busStop = busStop;
    }

}

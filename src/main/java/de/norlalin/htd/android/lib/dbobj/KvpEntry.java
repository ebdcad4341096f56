package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

/**
 * One row of the kvp table: a region (organisation) with its offline data blob.
 */
public class KvpEntry {

    private final int orgId;
    private final String name;
    private final String registrationUrl;
    private final String version;
    private final String data;
    private final String listsToShowIn;
    private final String assortmentDescr;
    private final String isExternal;
    private final boolean updateMarked;

    public KvpEntry(Cursor c) {
        orgId = c.getInt(c.getColumnIndex("id"));
        name = c.getString(c.getColumnIndex("name"));
        registrationUrl = c.getString(c.getColumnIndex("regurl"));
        version = c.getString(c.getColumnIndex("ver"));
        data = c.getString(c.getColumnIndex("data"));
        listsToShowIn = c.getString(c.getColumnIndex("lists"));
        assortmentDescr = c.getString(c.getColumnIndex("assortment"));
        isExternal = c.getString(c.getColumnIndex("external"));
        updateMarked = c.getInt(c.getColumnIndex("upd")) == 1;
    }

    public int getOrgId() {
        return orgId;
    }

    public String getName() {
        return name;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The region's offline data (brand and configuration), "" when none is stored.
     */
    public String getData() {
        return data;
    }

    public String getListsToShowIn() {
        return listsToShowIn;
    }

    public String getAssortmentDescr() {
        return assortmentDescr;
    }

    public String getIsExternal() {
        return isExternal;
    }

    /**
     * True after markForUpdate or setDataOfflineAvailable(id, false), until new data is saved.
     */
    public boolean isUpdateMarked() {
        return updateMarked;
    }
}

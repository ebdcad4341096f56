/*
 * Represents an organisation region. Only orgId and name are bound from XML, from the optional
 * attributes "id" and "name".
 */
package de.norlalin.htd.android.lib.client.dao;

import android.location.Location;

import java.util.Collection;

import org.simpleframework.xml.Attribute;

public class Region extends de.norlalin.htd.android.lib.xml.XmlEntity {

    @Attribute(name = "id", required = false)
    protected int orgId = 0;

    @Attribute(name = "name", required = false)
    protected String name = "";

    /**
     * group, icon, geofence and active have no XML binding and no setter in this class. They keep
     * these defaults unless a subclass assigns them, and the getters return them as stored,
     * possibly null.
     */
    protected Collection<String> group = null;

    protected String icon = null;

    protected Collection<Location> geofence = null;

    protected boolean active = false;

    public Region() {
    }

    public int getOrgId() {
        return orgId;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getGroup() {
        return group;
    }

    public String getIcon() {
        return icon;
    }

    public Collection<Location> getGeofence() {
        return geofence;
    }

    public boolean isActive() {
        return active;
    }
}

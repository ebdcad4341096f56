/*
 * Models a location usable as a journey point. Simple XML binds it from a "point" element and
 * ignores unknown children; it can also be built directly from an Android Location. The int type
 * code ties the two static helpers together: getTypByTagName derives a code from a tag name, and
 * getIcon maps a code to a drawable. The getters for city and point replace empty values with "",
 * which getPointText relies on when composing its label.
 */
package de.norlalin.htd.android.lib.client.dao;

import android.location.Location;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.produktParameter.Nr;
import de.norlalin.htd.android.lib.location.LocationXml;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "point", strict = false)
public class PointData extends XmlEntity {

    /**
     * Prefixes are checked in this order: "haltestelle" or "hst" gives 4, "adresse" gives 1, "poi"
     * gives 2, and anything else gives 0. For example, "hstAbfahrt" yields 4. A null tag throws
     * NullPointerException.
     */
    public static int getTypByTagName(final String tag) {
        int typ = 0;
        if (tag.startsWith("haltestelle") || tag.startsWith("hst")) {
            typ = 4;
        } else if (tag.startsWith("adresse")) {
            typ = 1;
        } else if (tag.startsWith("poi")) {
            typ = 2;
        }
        return typ;
    }

    /**
     * Codes 0 to 6 each map to a drawable. Any other code returns 0, the null resource id.
     */
    public static int getIcon(final int typ) {
        int iconId = 0;
        switch (typ) {

            case 0:
                iconId = R.drawable.ic_eintrag;
                break;
            case 1:
                iconId = R.drawable.ic_adresse;
                break;
            case 2:
                iconId = R.drawable.ic_poi;
                break;
            case 3:
                iconId = R.drawable.ic_orten;
                break;
            case 4:
                iconId = R.drawable.ic_haltestelle;
                break;
            case 5:
                iconId = R.drawable.ic_ort;
                break;
            case 6:
                iconId = R.drawable.ic_any;
                break;
        }
        return iconId;
    }

    @Element(name = "ortText", required = false)
    protected String city;
    @Element(name = "point", required = false)
    protected String pointName;
    @Element(name = "typ", required = false)
    protected int type = 0;
    @Element(name = "nr", required = false)
    protected Nr tariff;
    @Element(name = "id", required = false)
    protected String extId;

    @Element(name = "platform", required = false)
    protected String platform;

    @Element(name = "loc", required = false)
    protected LocationXml location = null;

    /**
     * This field, pointUsage and the four Calendars carry no XML annotation. The id stays -1
     * unless the full constructor sets it.
     */
    protected long id = -1;

    @Element(name="ipsConnectionId" ,required = false)
    protected Boolean ipsConnectionId;

    protected int pointUsage = 0;

    protected Calendar validFrom;
    protected Calendar validUntil;
    protected Calendar modifiedAt;
    protected Calendar expiresAt;

    public PointData() {
        validFrom = null;
        validUntil = null;
        modifiedAt = null;
        expiresAt = null;
    }

    /**
     * tariff is always wrapped in a new Nr, even when the string is null. loc is wrapped in a
     * LocationXml, and a null loc stays null.
     */
    public PointData(String city, String point, Location loc, long id, int typ, String tariff, String extId, int pointUsage) {
        super();
        validFrom = null;
        validUntil = null;
        modifiedAt = null;
        expiresAt = null;
        this.city = city;
        this.pointName = point;
        this.type = typ;
        this.id = id;
        this.tariff = new Nr(tariff);
        this.extId = extId;
        this.pointUsage = pointUsage;
        this.location = loc != null ? new LocationXml(loc) : null;
    }


    /**
     * Goes through StringUtils.isEmpty so callers never receive null here; setCity may still store
     * null.
     */
    public String getCity() {
        return StringUtils.isEmpty(this.city) ? "" : this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPoint() {
        return StringUtils.isEmpty(this.pointName) ? "" : this.pointName;
    }

    public void setPoint(String point) {
        this.pointName = point;
    }

    public int getType() {
        return type;
    }

    public void setType(int typ) {
        this.type = typ;
    }

    public long getId() {
        return id;
    }

    public String getExtId() {
        return extId;
    }

    /**
     * Returns the stored LocationXml, which is a Location subtype.
     */
    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location loc) {
        this.location = loc != null ? new LocationXml(loc) : null;
    }

    public int getPointUsage() {
        return this.pointUsage;
    }

    public void setPointUsage(int pointUsage) {
        this.pointUsage = pointUsage;
    }

    /**
     * If the point name already starts with the city, it is returned as is; otherwise the city is
     * prefixed, so city "Kiel" with point "Hbf" gives "Kiel Hbf". An empty city matches every
     * string, so the point alone is returned.
     */
    public String getPointText() {
        String p = getPoint();
        if (!p.startsWith(getCity())) {
            p = getCity() + " " + p;
        }
        return p;
    }

    /**
     * Yields "" when there is no tariff, otherwise the text form of its universal type.
     */
    public String getTariffAssignment() {
        return this.tariff == null ? "" : String.valueOf(this.tariff.getUniversalTyp());
    }

    /**
     * Tests the raw fields, not the getters. It is true only when there is no location and both
     * city and point are null or zero length.
     */
    public boolean isEmpty() {
        boolean e = location == null;
        e = e && (this.city == null || this.city.length() == 0);
        e = e && (this.pointName == null || this.pointName.length() == 0);
        return e;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean isValidForConnectionRequest() {
        return true;
    }

    /**
     * A missing XML value reads as false.
     */
    public boolean getIpsConnectionId() {
        return this.ipsConnectionId == null ? false : this.ipsConnectionId;
    }

    public void setIpsConnectionId(Boolean ipsConnectionId) {
        this.ipsConnectionId = ipsConnectionId;
    }
}

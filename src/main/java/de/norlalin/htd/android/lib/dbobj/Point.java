/*
 * Models one trip point that Simple XML fills from a pointxml element and that a database row
 * fills through the Cursor constructor, which reads the same columns toContentValues writes. The
 * XML fields hold repeated lists or single strings for each kind of place. The derived getters
 * getPoint, getPointText and getExtId pick the first non-empty value in a fixed order of kinds,
 * and getTyp picks a kind by which fields are present, so callers seldom read raw fields. getTyp
 * and getLocation compute a value when none is stored, and getLocation and getIcon also write
 * their result back into fields. Points are also made by PointBuilder, by the copy constructor, by
 * copy() or by gpsRemoved(), and are saved through DatabaseHelper.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.produktParameter.Nr;
import de.norlalin.htd.android.lib.client.dao.PointData;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.hsm.Koordinaten;
import de.norlalin.htd.android.lib.location.LocationXml;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.FragmentNavigator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A point (stop, address, point of interest or GPS position) that can be read from XML or from the database.
 */
@Root(name = "pointxml",strict = false)
@SuppressLint("DefaultLocale")
public class Point extends PointData implements Cloneable {
    /**
     * Nullable; getPV() and getPv() both read a missing value as 0, so equals, hashCode and
     * toContentValues never see null.
     */
    @Element(name="pv",required = false)
    protected Integer pv;
    /**
     * Drawable resource id; every constructor first sets the default fz_typ_00, and getIcon()
     * overwrites it from the current type on each call.
     */
    protected int icon;
    /**
     * Kept as raw strings; getTimeStampIst and getTimeStampSoll parse them through DateFormatter
     * on each call and cache no Calendar.
     */
    @Element(name = "datumZeit",required = false)
    private String datumZeit;
    @Element(name = "datumZeitSoll",required = false)
    private String datumZeitSoll;
    /**
     * Inline lists collect every repeated XML entry. The value getters in this class read only
     * element 0, and whole lists move only between Point objects in the copy constructor and
     * updateFromItem.
     */
    @ElementList(entry = "haltestelleText", required = false,name = "haltestelleText",inline = true)
    private List<String> haltestelleText;
    @ElementList(entry = "haltestelleId", required = false,name = "haltestelleId",inline = true)
    private List<String> haltestelleId;
    @ElementList(entry = "ortHaltestelleText", required = false,name = "ortHaltestelleText" ,inline = true)
    private List<String> ortHaltestelleText;
    @ElementList(entry = "ortHaltestelleId", required = false,name = "ortHaltestelleId",inline = true)
    private List<String> ortHaltestelleId;
    @ElementList(entry = "strasseHausnummerText", required = false,name = "strasseHausnummerText",inline = true)
    private List<String> strasseHausnummerText;
    @ElementList(entry = "strasseHausnummerId", required = false,name = "strasseHausnummerId",inline = true)
    private List<String> strasseHausnummerId;
    @ElementList(entry = "ortStrasseHausnummerText", required = false,name = "ortStrasseHausnummerText",inline = true)
    private List<String> ortStrasseHausnummerText;
    @ElementList(entry = "ortStrasseHausnummerId", required = false,name = "ortStrasseHausnummerId",inline = true)
    private List<String> ortStrasseHausnummerId;
    /**
     * getLocation reads only the first entry, taking X as longitude and Y as latitude; no database
     * column holds these.
     */
    @ElementList(entry = "koordinaten", required = false,name = "koordinaten",inline = true)
    private List<Koordinaten> koordinaten;
    @Element(name = "poiText", required = false)
    private String poiText;
    @Element(name = "poiId", required = false)
    private String poiId;
    @Element(name = "ortPoiText", required = false)
    private String ortPoiText;
    @Element(name = "ortPoiId", required = false)
    private String ortPoiId;
    @Element(name = "adresseText", required = false)
    private String adresseText;
    @Element(name = "adresseId", required = false)
    private String adresseId;
    /**
     * In this class the Von and Nach fields feed no display text or id; apart from storage and
     * copying they matter only as content when getTyp derives a type.
     */
    @Element(name = "ortHstVon", required = false)
    private String ortHstVon;
    @Element(name = "ortPoiVon", required = false)
    private String ortPoiVon;
    @Element(name = "ortAdresseVon", required = false)
    private String ortAdresseVon;
    @Element(name = "ortHstNach", required = false)
    private String ortHstNach;
    @Element(name = "ortPoiNach", required = false)
    private String ortPoiNach;
    @Element(name = "ortAdresseNach", required = false)
    private String ortAdresseNach;

    /**
     * Leaves every field unset, so type is 0 and getTyp derives the kind from whatever fields are
     * filled later.
     */
    public Point() {
        this.icon = R.drawable.fz_typ_00;
    }

    /**
     * Expects every column that toContentValues writes, plus id, in the row, each looked up by
     * name. The stored ptyp becomes type, and from then on it overrides any derivation in getTyp.
     */
    public Point(Cursor c) {
        this.icon = R.drawable.fz_typ_00;
        id = c.getLong(c.getColumnIndex("id"));
        this.pv = (c.getInt(c.getColumnIndex("id_pv")));
        city = c.getString(c.getColumnIndex("ort"));
        pointName = c.getString(c.getColumnIndex("point"));
        type = c.getInt(c.getColumnIndex("ptyp"));
        extId = c.getString(c.getColumnIndex("extid"));
        // Nr is built from the stored universal type string; getUniversalTyp gives it back when
        // the row is written again.
        tariff = new Nr(c.getString(c.getColumnIndex("nr")));
        // The icon is chosen only after type has been read, because getIcon(int) takes the type.
        this.icon = this.getIcon(type);
        pointUsage = c.getInt(c.getColumnIndex("usage"));

        this.setHaltestelleText(c.getString(c.getColumnIndex("haltestelleText")));
        this.setHaltestelleId(c.getString(c.getColumnIndex("haltestelleId")));
        // This value and the Strasse Hausnummer values below are passed as lists, so a null column
        // value leaves the field null, as the Haltestelle text and id setters above do.
        this.setOrtHaltestelleText(listOrNull(c.getString(c.getColumnIndex("ortHaltestelleText"))));
        this.setOrtHaltestelleId(c.getString(c.getColumnIndex("ortHaltestelleId")));
        this.setOrtHstVon(c.getString(c.getColumnIndex("ortHstVon")));
        this.setOrtHstNach(c.getString(c.getColumnIndex("ortHstNach")));

        this.setStrasseHausnummerText(listOrNull(c.getString(c.getColumnIndex("strasseHausnummerText"))));
        this.setStrasseHausnummerId(listOrNull(c.getString(c.getColumnIndex("strasseHausnummerId"))));
        this.setOrtStrasseHausnummerText(listOrNull(c.getString(c.getColumnIndex("ortStrasseHausnummerText"))));
        this.setOrtStrasseHausnummerId(listOrNull(c.getString(c.getColumnIndex("ortStrasseHausnummerId"))));
        this.setAdresseText(c.getString(c.getColumnIndex("adresseText")));
        this.setAdresseId(c.getString(c.getColumnIndex("adresseId")));
        this.setOrtAdresseVon(c.getString(c.getColumnIndex("ortAdresseVon")));
        this.setOrtAdresseNach(c.getString(c.getColumnIndex("ortAdresseNach")));

        this.setPoiText(c.getString(c.getColumnIndex("poiText")));
        this.setPoiId(c.getString(c.getColumnIndex("poiId")));
        this.setOrtPoiText(c.getString(c.getColumnIndex("ortPoiText")));
        this.setOrtPoiId(c.getString(c.getColumnIndex("ortPoiId")));
        this.setOrtPoiVon(c.getString(c.getColumnIndex("ortPoiVon")));
        this.setOrtPoiNach(c.getString(c.getColumnIndex("ortPoiNach")));

        this.setDatumZeit(c.getString(c.getColumnIndex("datumZeit")));
        this.setDatumZeitSoll(c.getString(c.getColumnIndex("datumZeitSoll")));

        this.setPlatform(c.getString(c.getColumnIndex("platform")));
        // toContentValues stores 1 or 0; any positive value reads back as true, and zero or a
        // negative value reads back as false.
        ipsConnectionId = c.getInt(c.getColumnIndex("ipsConnectionId")) > 0;

    }

    /**
     * Builds a coordinate point from a device position. The name comes from a string resource, so
     * FragmentNavigator.getAppContext() must already return a context, and city is "" so
     * getPointText adds no Ort.
     */
    public Point( Location location , int pv) {
        this.icon = R.drawable.fz_typ_00;
        this.location = new LocationXml(location);
        this.pv = pv;
        city = "";
        pointName = FragmentNavigator.getAppContext().getString(R.string.aktueller_Ort);
        type = 3; // 3 = Koordinaten
        // Set after type so the coordinate icon replaces the default; a later getIcon() call still
        // recomputes it from type 3 through getIcon(int).
        this.icon = R.drawable.ic_koordinaten;

        // An empty Nr keeps tariff non-null, so getUniversalTyp does not take its null-tariff
        // branch.
        this.tariff = new Nr();
        this.pointUsage = 2;
    }

    /**
     * Copies only the base PointData values and sets none of the XML lists or texts, so getTyp
     * returns the copied type or 0, and getExtId falls back to the copied extId.
     */
    @Deprecated
    public Point(PointData daoPv) {
        this.icon = R.drawable.fz_typ_00;
        extId = daoPv.getExtId();
        id = daoPv.getId();
        location = new LocationXml(daoPv.getLocation());
        tariff = new Nr(daoPv.getTariffAssignment());
        city = daoPv.getCity();
        platform = daoPv.getPlatform();
        pointName = daoPv.getPoint();
        pointUsage = daoPv.getPointUsage();
        type = daoPv.getType();

    }

    /**
     * Takes every value straight from the builder without copying, so lists and the location given
     * to the builder stay shared with the built point.
     */
    protected Point(PointBuilder builder) {
        this.icon = R.drawable.fz_typ_00;
        city = builder.ortText;
        setPoint(builder.point);
        tariff = builder.nr;
        // A builder with no withTyp call leaves typ 0, so getTyp derives the kind; for example
        // withHaltestelleText("Markt") alone gives type 4.
        setTyp(builder.typ);
        setId(builder.id);
        location = builder.location;
        setExtId(builder.extId);
        setPlatform(builder.platform);
        ipsConnectionId = builder.ipsConnected;
        setUsage(builder.usage);
        validFrom = builder.timeStampIst;
        validUntil = builder.timeStampSoll;
        modifiedAt = builder.timeStampFirst;
        expiresAt = builder.timeStampLast;
        this.pv = builder.pv;
        this.icon = builder.icon;
        this.datumZeit = builder.datumZeit;
        this.datumZeitSoll = builder.datumZeitSoll;
        this.haltestelleText = builder.haltestelleText;
        this.haltestelleId = builder.haltestelleId;
        this.ortHaltestelleText = builder.ortHaltestelleText;
        this.ortHaltestelleId = builder.ortHaltestelleId;
        this.strasseHausnummerText = builder.strasseHausnummerText;
        this.strasseHausnummerId = builder.strasseHausnummerId;
        this.ortStrasseHausnummerText = builder.ortStrasseHausnummerText;
        this.ortStrasseHausnummerId = builder.ortStrasseHausnummerId;
        this.koordinaten = builder.koordinaten;
        this.poiText = builder.poiText;
        this.poiId = builder.poiId;
        this.ortPoiText = builder.ortPoiText;
        this.ortPoiId = builder.ortPoiId;
        this.adresseText = builder.adresseText;
        this.adresseId = builder.adresseId;
        this.ortHstVon = builder.ortHstVon;
        this.ortPoiVon = builder.ortPoiVon;
        this.ortAdresseVon = builder.ortAdresseVon;
        this.ortHstNach = builder.ortHstNach;
        this.ortPoiNach = builder.ortPoiNach;
        this.ortAdresseNach = builder.ortAdresseNach;
    }

    /**
     * Copies through getters, so derived values become stored ones: getTyp() fixes the derived
     * type and getExtId() the first id found. For example a source with type 0 and only
     * haltestelleText gives a copy with type 4 stored. setOrtText(getOrtText()) turns a null city
     * into "".
     */
    public Point(Point point) {
        this.icon = R.drawable.fz_typ_00;
        this.setPV(point.getPv());
        this.setOrtText(point.getOrtText());
        this.setPoint(point.getPoint());
        this.setTyp(point.getTyp());
        this.setId(point.getId());
        // point.getIcon() first recomputes the source's icon from its type, so the copy gets the
        // icon for that type rather than one set earlier by setIcon.
        this.setIcon(point.getIcon());
        // getUniversalTyp gives "" when the source has no tariff, and setNr always builds a new
        // Nr, so the copy never has a null tariff.
        this.setNr(point.getUniversalTyp());
        this.setExtId(point.getExtId());
        this.setUsage(point.getUsage());
        // Calling getLocation() on the source creates and stores a location in it when it had
        // none, built from its first Koordinaten.
        this.setLocation(point.getLocation());
        this.setPlatform(point.getPlatform());

        // The getters return List here, so overload resolution picks the List setters and the copy
        // shares the source's lists instead of duplicating them.
        this.setHaltestelleText(point.getHaltestelleText());
        this.setHaltestelleId(point.getHaltestelleId());
        this.setOrtHaltestelleText(point.getOrtHaltestelleText());
        this.setOrtHaltestelleId(point.getOrtHaltestelleId());

        this.setOrtStrasseHausnummerText(point.getOrtStrasseHausnummerText());
        this.setOrtStrasseHausnummerId(point.getOrtStrasseHausnummerId());
        this.setStrasseHausnummerText(point.getStrasseHausnummerText());
        this.setStrasseHausnummerId(point.getStrasseHausnummerId());
        this.setKoordinaten(point.getKoordinaten());

        this.setDatumZeit(point.getDatumZeit());
        this.setDatumZeitSoll(point.getDatumZeitSoll());

        this.setPoiText(point.getPoiText());
        this.setPoiId(point.getPoiId());
        this.setOrtPoiId(point.getOrtPoiId());
        this.setOrtPoiText(point.getOrtPoiText());

        this.setAdresseText(point.getAdresseText());
        this.setAdresseId(point.getAdresseId());

        this.setOrtHstVon(point.getOrtHstVon());
        this.setOrtPoiVon(point.getOrtPoiVon());
        this.setOrtAdresseVon(point.getOrtAdresseVon());

        this.setOrtHstNach(point.getOrtHstNach());
        this.setOrtPoiNach(point.getOrtPoiNach());
        this.setOrtAdresseNach(point.getOrtAdresseNach());

        this.setIpsConnectionId(point.getIpsConnectionId());

    }

    /**
     * copy() relies on this override; since Point implements Cloneable, the call to super.clone()
     * can succeed.
     */
    @Override protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    /**
     * Makes it easier to create instances
     */
    public static class PointBuilder {

        /**
         * Each field keeps its Java default (null or 0) until its with-method is called; build()
         * passes them all to Point(PointBuilder) unchanged.
         */
        private String ortText;
        private String point;
        /**
         * Stays null unless withNr is called; getUniversalTyp on the built point then returns "".
         */
        private Nr nr;
        /**
         * 0 means no stored type, which lets getTyp derive one from the content.
         */
        private int typ;
        private long id;
        private LocationXml location;
        private String extId;
        private int usage;
        private Calendar timeStampIst;
        private Calendar timeStampSoll;
        private Calendar timeStampFirst;
        private Calendar timeStampLast;
        /**
         * Boxed so that an unset pv stays null; getPV() reads that as 0.
         */
        private Integer pv;
        private String platform;
        private Boolean ipsConnected;
        private int icon;
        private String datumZeit;
        private String datumZeitSoll;
        /**
         * The with-methods fill these through Arrays.asList, giving fixed-size lists backed by the
         * argument array; add or remove on them throws UnsupportedOperationException.
         */
        private List<String> haltestelleText;
        private List<String> haltestelleId;
        private List<String> ortHaltestelleText;
        private List<String> ortHaltestelleId;
        private List<String> strasseHausnummerText;
        private List<String> strasseHausnummerId;
        private List<String> ortStrasseHausnummerText;
        private List<String> ortStrasseHausnummerId;
        private List<Koordinaten> koordinaten;
        private String poiText;
        private String poiId;
        private String ortPoiText;
        private String ortPoiId;
        private String adresseText;
        private String adresseId;
        private String ortHstVon;
        private String ortPoiVon;
        private String ortAdresseVon;
        private String ortHstNach;
        private String ortPoiNach;
        private String ortAdresseNach;

        /**
         * Sets the Ort text.
         *
         * @param ortText the Ort text
         *
         * @return builder
         */
        public PointBuilder withOrtText(String ortText) {
            this.ortText = ortText;
            return this;
        }
        /**
         * Sets Universaltyp
         *
         * @param nr the tariffNumber as String representation.
         *
         * @return builder
         */
        public PointBuilder withNr(String nr) {
            // Each call replaces the tariff with a new Nr built from the string.
            this.nr = new Nr(nr);
            return this;
        }
        /**
         * Sets the type.
         *
         * @param typ the point type
         *
         * @return builder
         */
        public PointBuilder withTyp(int typ) {
            this.typ = typ;
            return this;
        }
        /**
         * Sets the location object.
         *
         * @param location the {@link LocationXml}.
         *
         * @return builder
         */
        public PointBuilder withLocation(LocationXml location) {
            this.location = location;
            return this;
        }
        /**
         * Sets the usage.
         *
         * @param usage a hint on how this point object is used
         *
         * @return builder
         */
        public PointBuilder withUsage(int usage) {
            this.usage = usage;
            return this;
        }
        /**
         * Sets the PV value.
         *
         * @param pv PV value
         *
         * @return builder
         */
        public PointBuilder withPv(int pv) {
            // The int is boxed, so after this call pv is never null.
            this.pv = pv;
            return this;
        }

        /**
         * Sets the Haltestelle texts.
         *
         * @param texts the Haltestellen names.
         *
         * @return builder
         */
        public PointBuilder withHaltestelleText(String... texts) {
            // With no arguments this stores an empty list. That still counts as Haltestelle
            // content for getTyp, which checks only for null, while getFirstHaltestelleText
            // returns "".
            haltestelleText = Arrays.asList(texts);
            return this;
        }
        /**
         * Sets the Haltestelle ids.
         *
         * @param ids the Haltestellen ids.
         *
         * @return builder
         */
        public PointBuilder withHaltestelleId(String... ids) {
            haltestelleId = Arrays.asList(ids);
            return this;
        }
        /**
         * Sets the Ort Haltestelle ids.
         *
         * @param ids Ort Haltestellen ids .
         *
         * @return builder
         */
        public PointBuilder withOrtHaltestelleId(String... ids) {
            ortHaltestelleId = Arrays.asList(ids);
            return this;
        }
        /**
         * Sets the Strasse Hausnummer texts.
         *
         * @param texts Strasse Hausnummer texts.
         *
         * @return builder
         */
        public PointBuilder withStrasseHausnummerText(String... texts) {
            strasseHausnummerText = Arrays.asList(texts);
            return this;
        }
        /**
         * Sets the Strasse Hausnummer ids.
         *
         * @param ids Strasse Hausnummer ids.
         *
         * @return builder
         */
        public PointBuilder withStrasseHausnummerId(String... ids) {
            strasseHausnummerId = Arrays.asList(ids);
            return this;
        }
        /**
         * Sets the point of interest text.
         *
         * @param poiText Point of interest text.
         *
         * @return builder
         */
        public PointBuilder withPoiText(String poiText) {
            this.poiText = poiText;
            return this;
        }
        /**
         * Sets the point of interest id.
         *
         * @param poiId Point of interest id.
         *
         * @return builder
         */
        public PointBuilder withPoiId(String poiId) {
            this.poiId = poiId;
            return this;
        }

        /**
         * Creates a point
         *
         * @return the point
         */
        public Point build() {

            // build() can be called more than once; each Point it returns shares the builder's
            // list and location objects with the others.
            return new Point(this);
        }

    }

    /**
     * Equal if Ort, point, type and PV match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Point point = (Point) o;
        // city is compared raw, so null and "" differ here although getOrtText shows both as "".
        // The name goes through getPoint(), so fallback names count, and getTyp() compares derived
        // types.
        if (!(city != null ? city.equals(point.city) : point.city == null)
                || !(getPoint() != null ? getPoint().equals(point.getPoint()) : point.getPoint() == null)
                || getTyp() != point.getTyp()) {
            return false;
        }
        // A missing PV reads as 0 on both sides, as in hashCode.
        return getPV().equals(point.getPV());
    }

    @Override
    public int hashCode() {
        // Uses the same four values as equals, with getPoint() and getTyp() derived the same way,
        // so points that are equal hash alike.
        int result = city != null ? city.hashCode() : 0;
        result = 31 * result + (getPoint() != null ? getPoint().hashCode() : 0);
        result = 31 * result + (getPV() != null ? getPV().hashCode() : 0);
        result = 31 * result + getTyp();
        return result;
    }

    public String getDatumZeit() {
        return this.datumZeit;
    }

    private void setDatumZeit(String datumZeit) {
        this.datumZeit = datumZeit;
    }

    public String getDatumZeitSoll() {
        return this.datumZeitSoll;
    }

    private void setDatumZeitSoll(String datumZeitSoll) {
        this.datumZeitSoll = datumZeitSoll;
    }

    /**
     * First Haltestelle text, or an empty string.
     */
    public String getFirstHaltestelleText() {
        // Returns "" rather than null, so getPointText, getPoint and getFirstOrtHaltestelleText
        // can test it directly.
        return  haltestelleText != null && !haltestelleText.isEmpty()?haltestelleText.get(0):"";
    }

    private List<String> getHaltestelleText() {
        return this.haltestelleText;
    }

    public void setHaltestelleText(List<String> hstText) {
        this.haltestelleText = hstText;
    }

    public void setHaltestelleText(String hstText) {
        // A single String becomes a one-element list; a null String clears the list instead of
        // storing a list that holds null.
        haltestelleText = hstText == null?null:Arrays.asList(hstText);
    }

    public String getFirstHaltestelleId() {
        return haltestelleId!= null && !haltestelleId.isEmpty() ?haltestelleId.get(0):"";
    }

    private List<String> getHaltestelleId() {
        return this.haltestelleId;
    }

    private void setHaltestelleId(List<String> hstId) {
        this.haltestelleId = hstId;
    }

    public void setHaltestelleId(String hstId) {
        haltestelleId = hstId == null?null:Arrays.asList(hstId);
    }

    private List<Koordinaten> getKoordinaten() {
        return this.koordinaten;
    }

    private Koordinaten getFirstKoordinaten() {
        // Returns null when there are no Koordinaten, and getLocation then leaves its new location
        // without coordinates.
        return koordinaten != null && !koordinaten.isEmpty()?koordinaten.get(0):null;
    }

    private void setKoordinaten(List<Koordinaten> koord) {
        this.koordinaten = koord;
    }

    public String getPoiText() {
        return this.poiText;
    }

    private void setPoiText(String poiText) {
        this.poiText = poiText;
    }

    public String getAdresseText() {
        return this.adresseText;
    }

    private void setAdresseText(String adresseText) {
        this.adresseText = adresseText;
    }

    /**
     * Full display text of the point, built from the first available part.
     */
    @Override
    public String getPointText() {
        // A null or empty city becomes "", so the concatenations below never print "null";
        // getSpace adds the separating space only when there is an Ort.
        String ort=StringUtils.isEmpty(getOrtText())?"":getOrtText();
        String delim=getSpace(ort);

        // The first non-empty branch wins. Texts that already include the Ort are returned as they
        // are, and the others get the Ort and a space in front. For example, city "Mitte" with
        // only strasseHausnummerText ["Weg 1"]: the first branch generates "Mitte Weg 1". With
        // city "" it yields "", and the second branch returns "Weg 1". With nothing but city
        // "Mitte" set, the last branch returns "Mitte " with a trailing space.
        return !TextUtils.isEmpty(getFirstOrtStrasseHausnummerText())?getFirstOrtStrasseHausnummerText():         // Ort und Strasse und Hausnummer
        !TextUtils.isEmpty(getFirstStrasseHausnummerText())?(ort + delim + getFirstStrasseHausnummerText()):    // Ort + Strasse und Hausnummer
        !TextUtils.isEmpty(getFirstOrtHaltestelleText())?getFirstOrtHaltestelleText():                          // Ort und Haltestelle
        !TextUtils.isEmpty(getFirstHaltestelleText())?(ort + delim + getFirstHaltestelleText()):                // Ort + Haltestelle
        !TextUtils.isEmpty(getAdresseText())?getAdresseText():                                                  // Adresse
        !StringUtils.isEmpty(getOrtPoiText())?getOrtPoiText():                                                  // Ort und Point of interest , POI
        !TextUtils.isEmpty(getPoiText())?(StringUtils.isEmpty(ort)?getPoiText():ort + delim + getPoiText()):    // Ort + Point of interest , POI
        StringUtils.isEmpty(getPoint())?(ort + delim ):getPoint();
    }

    /**
     * Point name, falling back to the Haltestelle, Strasse Hausnummer or POI text.
     */
    @Override
    public String getPoint() {
        String point;
        // Fallback order is pointName, then the first Haltestelle text, the first Strasse
        // Hausnummer text and the POI text; if all are empty, pointName itself comes back even
        // when null, which toContentValues turns into "".
        if(!StringUtils.isEmpty(pointName)){
            point =  pointName;
        }else {
            point = getFirstHaltestelleText();
            String strasse = getFirstStrasseHausnummerText();
            String poi = getPoiText();

            if (StringUtils.isEmpty(point)) {
                if (!StringUtils.isEmpty(strasse)) {
                    point = strasse;
                } else if (!StringUtils.isEmpty(poi)) {
                    point = poi;
                }else{
                    point =  pointName;
                }
            }
        }
        return point;
    }

    public Calendar getTimeStampIst() {
        return DateFormatter.parse(datumZeit);
    }

    public Calendar getTimeStampSoll() {
        return DateFormatter.parse(datumZeitSoll);
    }

    /**
     * Returns the location, creating it from the first Koordinaten if not set yet.
     */
    @Override
    public Location getLocation() {
        // Creates a LocationXml marked with the network provider when none is stored and keeps it
        // in the field, so every later call returns that same object and the result is never null.
        if (location != null) {
            return location;
        } else {
            location = new LocationXml(LocationManager.NETWORK_PROVIDER);
            Koordinaten coord = getFirstKoordinaten();
            if (coord != null) {
                // The location is already stored before parsing, so a coordinate
                // Double.parseDouble cannot read throws NumberFormatException and leaves the
                // stored location without coordinates.
                location.setLongitude(Double.parseDouble(coord.getX()));
                location.setLatitude(Double.parseDouble(coord.getY()));
            }
            return location;
        }
    }

    public Integer getPV() {
        // Boxed twin of getPv(); both map null to 0.
        return pv == null ? 0 : pv;
    }

    public void setPV(Integer pv) {
        this.pv = pv;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * First non-empty id of Ort Haltestelle, Haltestelle, Ort Strasse Hausnummer, Strasse Hausnummer, POI,
     * Adresse, Ort POI, then the stored ext id.
     */
    @Override
    public String getExtId() {
        // The stored extId applies only when no list or field supplies an id, and the result is ""
        // when nothing is set. For example, ortHaltestelleId null, haltestelleId ["123"] and extId
        // "9" give "123".
        return (!StringUtils.isEmpty(getFirstOrtHaltestelleId())?getFirstOrtHaltestelleId(): (!StringUtils.isEmpty(getFirstHaltestelleId())?getFirstHaltestelleId():(!StringUtils.isEmpty(getFirstOrtStrasseHausnummerId())? getFirstOrtStrasseHausnummerId(): (!StringUtils.isEmpty(getFirstStrasseHausnummerId())? getFirstStrasseHausnummerId(): (!StringUtils.isEmpty(poiId)?poiId: (!StringUtils.isEmpty(adresseId)?adresseId: (!StringUtils.isEmpty(ortPoiId)?ortPoiId:(!StringUtils.isEmpty(extId)? extId:"") )))))));
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public int getIcon() {
        // Overwrites the field with the icon for the current, possibly derived, type, so a value
        // from setIcon or from a constructor lasts only until this call.
        icon = this.getIcon(getTyp());
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setNr(String universalNr) {
        // Always replaces tariff with a new Nr, even for an empty string.
        this.tariff = new Nr(universalNr);
    }

    public String getUniversalTyp() {
        // Never returns null: it gives "" when there is no tariff or when the tariff has no
        // universal type.
        return this.tariff!=null&&!StringUtils.isEmpty(this.tariff.getUniversalTyp())?this.tariff.getUniversalTyp():"";
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    public String getOrtText() {
        // Maps null to "", so callers can concatenate the result without a check.
        return StringUtils.isEmpty(city)? "": city;
    }

    public void setOrtText(String ortText) {
        this.city = ortText;
    }

    private List<String> getOrtHaltestelleText() {
        return this.ortHaltestelleText;
    }

    /**
     * First Ort Haltestelle text, generated from Ort and Haltestelle text if missing.
     */
    public String getFirstOrtHaltestelleText() {
        // Unlike most getFirst methods, this returns null, not "", when there is neither an Ort
        // Haltestelle text nor a Haltestelle text.
        String ortHaltestelleText=getOrtHaltestelleText() != null && !getOrtHaltestelleText().isEmpty() ?getOrtHaltestelleText().get(0):null;
        // For example, city "Mitte", haltestelleText ["Markt"] and no ortHaltestelleText give
        // "Mitte Markt"; with city "" the result is "Markt".
        return StringUtils.isEmpty(ortHaltestelleText) && !StringUtils.isEmpty(getFirstHaltestelleText())?generateOrtHaltestelleText():ortHaltestelleText;

    }



    /**
     * Creates an Ort Haltestelle text from ort plus haltestelle text.
     *
     * @return
     *         If ort was an empty string the haltestelle text (or the point if that is empty) is returned.
     */
    @NonNull private String generateOrtHaltestelleText() {
        String ort      = getOrtText();
        String haltestelle  = StringUtils.isEmpty(getFirstHaltestelleText())?getPoint():getFirstHaltestelleText();
        // With an empty Ort the Haltestelle text is returned alone, so the result never starts
        // with a bare space.
        return !StringUtils.isEmpty(ort)?ort +getSpace(ort)+ haltestelle:haltestelle;
    }

    private void setOrtHaltestelleText(List<String> ortHtText) {
        this.ortHaltestelleText = ortHtText;
    }

    private void setOrtHaltestelleText(String... ortHtText) {
        this.ortHaltestelleText = ortHtText==null?null:Arrays.asList(ortHtText);
    }

    public int getTyp() {
        // Passes this point, so the stored type and the content checks read the same object.
        return getTyp(this);
    }

    /**
     * Stored type, or derived from the given point's data: 4 Haltestelle, 2 POI, 1 Adresse, else 0.
     */
    public int getTyp(Point point) {
        // The stored type is read from this object and the content from the argument. Any non-zero
        // stored type wins, and only 0 triggers derivation.
        if(type!=0){
            return type;
        } else if(isHaltestelleContains(point)){
            return 4;
        } else if(isPoiContains(point)){
            return 2;
        }else if(isAdresseContains(point) || isStrasseHausnummer(point)){
            return 1;
        }
        return 0;
    }

    public void setTyp(int typ) {
        this.type = typ;
    }

    public int getUsage() {
        return this.pointUsage;
    }

    public void setUsage(int usage) {
        this.pointUsage = usage;
    }

    public int getPv() {
        return pv==null?0:pv;
    }

    private List<String> getOrtHaltestelleId() {
        return this.ortHaltestelleId;
    }

    public String getFirstOrtHaltestelleId() {
        // Returns null when absent, unlike the Strasse Hausnummer id getters, which return "".
        return getOrtHaltestelleId() != null && !getOrtHaltestelleId().isEmpty()?getOrtHaltestelleId().get(0):null;
    }

    private void setOrtHaltestelleId(List<String> ortHtId) {
        this.ortHaltestelleId = ortHtId;
    }

    private void setOrtHaltestelleId(String ortHtId) {
        this.ortHaltestelleId = ortHtId==null?null:Arrays.asList(ortHtId);
    }

    private List<String> getOrtStrasseHausnummerText() {
        return this.ortStrasseHausnummerText;
    }

    /**
     * First Ort Strasse Hausnummer text, generated from Ort and Strasse Hausnummer text if missing.
     */
    public String getFirstOrtStrasseHausnummerText() {
        String ortStrasseHausnummerText=getOrtStrasseHausnummerText() != null && !getOrtStrasseHausnummerText().isEmpty()?getOrtStrasseHausnummerText().get(0):"";
        // Returns "", never null, when neither text exists. When the Ort is empty the generated
        // text is also "", so getPointText moves on to its next branch.
        return StringUtils.isEmpty(ortStrasseHausnummerText)&& !StringUtils.isEmpty(getFirstStrasseHausnummerText())?generateOrtStrasseHausnummerText():ortStrasseHausnummerText;
    }

    /**
     * Creates an Ort Strasse Hausnummer text; empty if the Ort is empty.
     */
    @NonNull
    private String generateOrtStrasseHausnummerText() {
        String ort      = getOrtText();
        String haltestelle  = StringUtils.isEmpty(getFirstStrasseHausnummerText())?getPoint():getFirstStrasseHausnummerText();
        // Unlike generateOrtHaltestelleText, an empty Ort gives "" here instead of the bare street
        // text; getPointText adds the street text itself in its next branch.
        return StringUtils.isEmpty(ort)?"":ort +getSpace(ort)+ haltestelle;
    }

    /**
     * Separator to put after a text.
     *
     * @param text  text to be checked
     *
     * @return      an empty string if text is empty, else a space.
     */
    @NonNull
    private String getSpace(String text) {
            return StringUtils.isEmpty(text)?"":" ";
    }

    private void setOrtStrasseHausnummerText(List<String> ortShText) {
        this.ortStrasseHausnummerText = ortShText;
    }

    private void setOrtStrasseHausnummerText(String... ortShText) {
        // A single null String reaches this varargs method as a one-element array that holds null,
        // so the null check catches only a null array. The Cursor constructor passes a List from
        // listOrNull, which selects the List overload instead.
        this.ortStrasseHausnummerText = ortShText==null?null:Arrays.asList(ortShText);
    }

    private List<String> getOrtStrasseHausnummerId() {
        return this.ortStrasseHausnummerId;
    }

    public String getFirstOrtStrasseHausnummerId() {
        return getOrtStrasseHausnummerId() != null && !getOrtStrasseHausnummerId().isEmpty()?getOrtStrasseHausnummerId().get(0):"";
    }

    private void setOrtStrasseHausnummerId(List<String> ortShId) {
        this.ortStrasseHausnummerId = ortShId;
    }

    private void setOrtStrasseHausnummerId(String... ortShId) {
        this.ortStrasseHausnummerId = ortShId==null?null:Arrays.asList(ortShId);
    }

    private List<String> getStrasseHausnummerText() {
        return this.strasseHausnummerText;
    }

    public String getFirstStrasseHausnummerText() {
        return getStrasseHausnummerText() != null && !getStrasseHausnummerText().isEmpty()?getStrasseHausnummerText().get(0):"";
    }

    private void setStrasseHausnummerText(List<String> ortShText) {
        this.strasseHausnummerText = ortShText;
    }

    private void setStrasseHausnummerText(String... ortShText) {
        this.strasseHausnummerText = ortShText==null?null:Arrays.asList(ortShText);
    }

    private List<String> getStrasseHausnummerId() {
        return this.strasseHausnummerId;
    }

    public String getFirstStrasseHausnummerId() {
        return getStrasseHausnummerId() != null && !getStrasseHausnummerId().isEmpty()?getStrasseHausnummerId().get(0):"";
    }

    private void setStrasseHausnummerId(List<String> shId) {
        this.strasseHausnummerId = shId;
    }

    private void setStrasseHausnummerId(String... shId) {
        this.strasseHausnummerId = shId==null?null:Arrays.asList(shId);
    }

    public String getPoiId() {
        return this.poiId;
    }

    private void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public String getOrtPoiText() {
        return this.ortPoiText;
    }

    private void setOrtPoiText(String ortPoiText) {
        this.ortPoiText = ortPoiText;
    }

    public String getOrtPoiId() {
        return this.ortPoiId;
    }

    private void setOrtPoiId(String ortPoiId) {
        this.ortPoiId = ortPoiId;
    }

    public String getOrtHstVon() {
        return this.ortHstVon;
    }

    public void setOrtHstVon(String ortHts) {
        this.ortHstVon = ortHts;
    }

    public String getOrtPoiVon() {
        return this.ortPoiVon;
    }

    private void setOrtPoiVon(String ortPoiVon) {
        this.ortPoiVon = ortPoiVon;
    }

    public String getOrtAdresseVon() {
        return this.ortAdresseVon;
    }

    private void setOrtAdresseVon(String ortAdresseVon) {
        this.ortAdresseVon = ortAdresseVon;
    }

    public String getOrtHstNach() {
        return this.ortHstNach;
    }

    public void setOrtHstNach(String ortHstNachh) {
        this.ortHstNach = ortHstNachh;
    }

    public String getOrtPoiNach() {
        return this.ortPoiNach;
    }

    private void setOrtPoiNach(String ortPoiNach) {
        this.ortPoiNach = ortPoiNach;
    }

    public String getOrtAdresseNach() {
        return this.ortAdresseNach;
    }

    private void setOrtAdresseNach(String ortAdresseNach) {
        this.ortAdresseNach = ortAdresseNach;
    }

    public String getAdresseId() {
        return this.adresseId;
    }

    private void setAdresseId(String addressId) {
        this.adresseId = addressId;
    }

    /**
     * Reads only the stored type, and getTyp never derives 3, so only a point given type 3 (as the
     * Location constructor does) counts as GPS.
     */
    public boolean isGps() {
        return type == 3;
    }

    /**
     * The row the Cursor constructor reads back; lists keep their first entry, id is left to the
     * database.
     */
    public ContentValues toContentValues() {
        // Keys must match the columns the Cursor constructor reads. Derived values go in as stored
        // ones: ptyp gets getTyp(), extid gets getExtId() and point gets getPoint(). Koordinaten
        // and location have no column, so a point read back has neither.
        ContentValues v = new ContentValues();
        v.put("id_pv", getPv());
        v.put("ort", getOrtText());
        v.put("point", StringUtils.isEmpty(getPoint()) ? "" : getPoint());
        // A derived type written here comes back through the Cursor constructor as the stored
        // type, which then overrides derivation in getTyp.
        v.put("ptyp", getTyp());
        v.put("extid", getExtId());
        v.put("nr", getUniversalTyp());
        v.put("usage", pointUsage);
        // first() gives null for a null or empty list, and the Cursor constructor turns null back
        // into a null list, so an empty list does not survive the round trip.
        v.put("haltestelleText", first(haltestelleText));
        v.put("haltestelleId", first(haltestelleId));
        v.put("ortHaltestelleText", first(ortHaltestelleText));
        v.put("ortHaltestelleId", first(ortHaltestelleId));
        v.put("ortHstVon", ortHstVon);
        v.put("ortHstNach", ortHstNach);
        v.put("strasseHausnummerText", first(strasseHausnummerText));
        v.put("strasseHausnummerId", first(strasseHausnummerId));
        v.put("ortStrasseHausnummerText", first(ortStrasseHausnummerText));
        v.put("ortStrasseHausnummerId", first(ortStrasseHausnummerId));
        v.put("adresseText", adresseText);
        v.put("adresseId", adresseId);
        v.put("ortAdresseVon", ortAdresseVon);
        v.put("ortAdresseNach", ortAdresseNach);
        v.put("poiText", poiText);
        v.put("poiId", poiId);
        v.put("ortPoiText", ortPoiText);
        v.put("ortPoiId", ortPoiId);
        v.put("ortPoiVon", ortPoiVon);
        v.put("ortPoiNach", ortPoiNach);
        v.put("datumZeit", datumZeit);
        v.put("datumZeitSoll", datumZeitSoll);
        v.put("platform", platform);
        // A null ipsConnectionId is written as 0, like false.
        v.put("ipsConnectionId", ipsConnectionId != null && ipsConnectionId ? 1 : 0);
        return v;
    }

    private static String first(List<String> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static List<String> listOrNull(String value) {
        // A null string gives null rather than a one-element list that holds null.
        return value == null ? null : Arrays.asList(value);
    }

    public void saveToDB() {
        // Needs FragmentNavigator.getAppContext() to return a context; DatabaseHelper.savePoint
        // does the actual saving.
        DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).savePoint(this);
    }

    /**
     * Copy of this point without location.
     */
    public Point gpsRemoved() {
        // Built with the copy constructor, so the copy carries that constructor's stored type and
        // extId and shares the lists. The copy constructor also stores a location in this point if
        // it had none.
        Point removed = new Point(this);
        removed.setLocation(null);
        return removed;
    }

    public void updateFromItem(Point item) {
        // Takes the item's derived name, derived id, tariff, location and ids; this point's texts,
        // Ort, type and PV stay as they were.
        pointName = item.getPoint();
        extId = item.getExtId();
        // getFirstOrtHaltestelleId may return null, which the String overload turns into a null
        // list.
        setOrtHaltestelleId(item.getFirstOrtHaltestelleId());
        setHaltestelleId(item.getFirstHaltestelleId());
        // These getters return "" when empty, and the varargs setters then store [""] rather than
        // null. The fields become non-null, so isStrasseHausnummer holds for this point
        // afterwards.
        setOrtStrasseHausnummerId(item.getFirstOrtStrasseHausnummerId());
        setStrasseHausnummerId(item.getFirstStrasseHausnummerId());
        tariff = new Nr(item.getUniversalTyp());
        // item.getLocation() stores a location in the item when it had none; this point gets a new
        // LocationXml built from it.
        location = item.getLocation() == null ? null : new LocationXml(item.getLocation());
        // These List calls run after the first-element calls above and replace their results, so
        // both Haltestelle id fields end up sharing the item's whole lists, or null.
        setHaltestelleId(item.getHaltestelleId());
        setOrtHaltestelleId(item.getOrtHaltestelleId());
    }


    /**
     * Creates a shallow copy via clone().
     *
     * @return a copy of this instance or null
     */
    public Point copy(){
        Point ret = null;
        try {
            ret = (Point) this.clone();
        } catch (CloneNotSupportedException e) {
            // not reached, Point implements Cloneable
        }
        return ret;
    }

    /**
     * Evaluates whether the point contains street and house number definitions or not
     *
     * @return true if contains, false if not.
     */
    private boolean isStrasseHausnummer(Point point) {
        // Non-null is enough, so a list holding only "" counts as Strasse Hausnummer data.
        return point.ortStrasseHausnummerId != null ||
                point.ortStrasseHausnummerText != null ||
                point.strasseHausnummerText != null ||
                point.strasseHausnummerId != null;
    }

    /**
     * Evaluates whether the point contains address definitions or not
     *
     * @return true if contains, false if not.
     */
    private boolean isAdresseContains(Point point) {
        // Covers only the Adresse fields; getTyp ORs this with isStrasseHausnummer to decide on
        // type 1.
        return point.adresseId != null ||
                point.adresseText != null ||
                point.ortAdresseNach != null ||
                point.ortAdresseVon != null;
    }

    /**
     * Evaluates whether the point contains point of interest definitions or not
     *
     * @return true if contains, false if not.
     */
    private boolean isPoiContains(Point point) {
        // getTyp checks this after the Haltestelle check, so POI data yields type 2 only when no
        // Haltestelle field is set.
        return point.poiId != null ||
                point.poiText != null ||
                point.ortPoiId != null ||
                point.ortPoiText != null ||
                point.ortPoiVon != null ||
                point.ortPoiNach != null;
    }

    /**
     * Evaluates whether the point contains Haltestelle definitions or not
     *
     * @return true if contains, false if not.
     */
    private boolean isHaltestelleContains(Point point) {
        // getTyp checks this first, so Haltestelle data outranks POI and address data.
        return point.haltestelleText != null ||
                point.haltestelleId != null ||
                point.ortHaltestelleText != null ||
                point.ortHaltestelleId != null ||
                point.ortHstVon != null ||
                point.ortHstNach != null;
    }

}

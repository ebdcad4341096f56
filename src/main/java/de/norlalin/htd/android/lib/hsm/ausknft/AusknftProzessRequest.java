/*
 * Describes a trip query as an XML document whose root is inf. Its optional elements cover the
 * origin and the destination (each with three position values, an id and a type), dates and times,
 * a fare level, area, qual and comf codes, an arrival flag, live data and nested Optionen. Callers
 * fill an AusknftProzessRequestBuilder and call build, which passes the builder to a private
 * constructor that copies each field. The position values are read through getters that turn a
 * missing position into an empty string, and getTrackedParams feeds the decoded places into
 * analytics search parameters.
 */
package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.hsm.TripDescription;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * No strict=false is set here, unlike on Optionen and Praeferenzen, so the framework's default
 * strict mode applies. Reading XML that has an element not mapped below fails instead of skipping
 * that element.
 */
@Root(name = "inf")
public class AusknftProzessRequest extends XmlEntity {

    /**
     * Every element is optional. A field that is still null is written as no element, and a
     * missing element leaves the field null when the XML is read.
     */
    @Element(name = "rqp", required=false)
    private String rqp;

    @Element(name = "orgPv", required=false)
    private Integer orgPv;

    @Element(name = "orgId", required=false)
    private Integer orgId;

    /**
     * ortVon, hstVon and ortHstVon are the origin's three positions. getTrackedParams maps them to
     * from name, from place and from fallback.
     */
    @Element(name = "ortVon", required=false)
    private AusknftPosition ortVon;

    @Element(name = "hstVon", required=false)
    private AusknftPosition hstVon;

    @Element(name = "ortHstVon", required=false)
    private AusknftPosition ortHstVon;

    @Element(name = "idVon", required=false)
    private String idVon;

    @Element(name = "vonTyp", required=false)
    private Integer vonTyp;

    /**
     * ortNach, hstNach and ortHstNach mirror the origin fields for the destination and map to to
     * name, to place and to fallback.
     */
    @Element(name = "ortNach", required=false)
    private AusknftPosition ortNach;

    @Element(name = "hstNach", required=false)
    private AusknftPosition hstNach;

    @Element(name = "ortHstNach", required=false)
    private AusknftPosition ortHstNach;

    @Element(name = "idNach", required=false)
    private String idNach;

    @Element(name = "nachTyp", required=false)
    private Integer nachTyp;

    @Element(name = "datum", required=false)
    private String datum;

    @Element(name = "datumZeitFrueher", required=false)
    private String datumZeitFrueher;

    @Element(name = "datumZeitSpaeter", required=false)
    private String datumZeitSpaeter;

    @Element(name = "ersteFahrt", required=false)
    private String ersteFahrt;

    @Element(name = "letzteFahrt", required=false)
    private String letzteFahrt;

    @Element(name = "preisstufe", required=false)
    private Integer preisstufe;

    @Element(name = "zeit", required=false)
    private String zeit;

    @Element(name = "ref", required=false)
    private String ref;

    @Element(name = "auskunftsSystemVerantwortlicher", required=false)
    private Integer auskunftsSystemVerantwortlicher;

    @Element(name = "area", required=false)
    private Long area;

    @Element(name = "qual", required=false)
    private Long qual;

    @Element(name = "comf", required=false)
    private Long comf;

    @Element(name = "isArrival", required=false)
    private Boolean isArrival;

    @Element(name = "liveData", required=false)
    private Boolean liveData;

    @Element(name = "optionen", required=false)
    private Optionen optionen;

    /**
     * Used only by the XML framework, which fills the fields from parsed XML.
     */
    private AusknftProzessRequest() {
        //no action need
    }

    /**
     * Copies field by field, so later setter calls on the same builder leave this request
     * unchanged. Position and Optionen objects are still shared by reference with the builder.
     */
    private AusknftProzessRequest(AusknftProzessRequestBuilder ausknftProzessRequestBuilder) {
        this.rqp = ausknftProzessRequestBuilder.rqp;
        this.orgPv = ausknftProzessRequestBuilder.orgPv;
        this.orgId = ausknftProzessRequestBuilder.orgId;
        this.ortVon = ausknftProzessRequestBuilder.ortVon;
        this.hstVon = ausknftProzessRequestBuilder.hstVon;
        this.ortHstVon = ausknftProzessRequestBuilder.ortHstVon;
        this.idVon = ausknftProzessRequestBuilder.idVon;
        this.vonTyp = ausknftProzessRequestBuilder.vonTyp;
        this.ortNach = ausknftProzessRequestBuilder.ortNach;
        this.hstNach = ausknftProzessRequestBuilder.hstNach;
        this.ortHstNach = ausknftProzessRequestBuilder.ortHstNach;
        this.idNach = ausknftProzessRequestBuilder.idNach;
        this.nachTyp = ausknftProzessRequestBuilder.nachTyp;
        this.datum = ausknftProzessRequestBuilder.datum;
        this.datumZeitFrueher = ausknftProzessRequestBuilder.datumZeitFrueher;
        this.datumZeitSpaeter = ausknftProzessRequestBuilder.datumZeitSpaeter;
        this.ersteFahrt = ausknftProzessRequestBuilder.ersteFahrt;
        this.letzteFahrt = ausknftProzessRequestBuilder.letzteFahrt;
        this.preisstufe = ausknftProzessRequestBuilder.preisstufe;
        this.zeit = ausknftProzessRequestBuilder.zeit;
        this.ref = ausknftProzessRequestBuilder.ref;
        this.auskunftsSystemVerantwortlicher = ausknftProzessRequestBuilder.auskunftsSystemVerantwortlicher;
        this.area = ausknftProzessRequestBuilder.area;
        this.qual = ausknftProzessRequestBuilder.qual;
        this.comf = ausknftProzessRequestBuilder.comf;
        this.isArrival = ausknftProzessRequestBuilder.isArrival;
        this.liveData = ausknftProzessRequestBuilder.liveData;
        this.optionen = ausknftProzessRequestBuilder.optionen;
    }

    /**
     * Uses the decoded getters, so a missing position becomes an empty string rather than null.
     * For example, a request built with only setOrtVon("A") and setOrtNach("B") gives the decoded
     * "A" and "B" as names and empty strings for both places and both fallbacks.
     */
    public SearchParams getTrackedParams(){
        TripDescription tripDescription = new TripDescription.TripDescriptionBuilder()
                .setFromName(getOrtVonDecoded())
                .setFromPlace(getHstVonDecoded())
                .setToName(getOrtNachDecoded())
                .setToPlace(getHstNachDecoded())
                .setToFallback(getOrtHstNachDecoded())
                .setFromFallback(getOrtHstVonDecoded()).build();
        // The trip description's text becomes the only search term of the returned parameters.
        return
                new SearchParams.Builder().withSearchTerm(tripDescription.describe()).build();
    }

    public String getRqp() {
        return rqp;
    }

    public Integer getOrgPv() {
        return orgPv;
    }

    public Integer getOrgId() {
        return orgId;
    }

    /**
     * Every position getter follows this pattern: an absent position yields an empty string, and
     * otherwise the value goes through StringCodec.
     */
    public String getOrtVonEncoded() {
        return ortVon == null ? "" : ortVon.getValueEncoded();
    }

    /**
     * Yields 0 when no origin position is set; otherwise it returns the position's needFromTo
     * attribute.
     */
    public Integer getOrtVonNeedFromTo() {
        return ortVon == null ? 0 : ortVon.getNeedFromTo();
    }

    public String getOrtVonDecoded() {
        return ortVon == null ? "" : ortVon.getValueDecoded();
    }

    public String getHstVonEncoded() {
        return hstVon == null ? "" : hstVon.getValueEncoded();
    }

    public String getHstVonDecoded() {
        return hstVon == null ? "" : hstVon.getValueDecoded();
    }

    public String getOrtHstVonEncoded() {
        return ortHstVon == null ? "" : ortHstVon.getValueEncoded();
    }

    public String getOrtHstVonDecoded() {
        return ortHstVon == null ? "" : ortHstVon.getValueDecoded();
    }

    public String getIdVon() {
        return idVon;
    }

    public Integer getVonTyp() {
        return vonTyp;
    }

    public String getOrtNachEncoded() {
        return ortNach == null ? "" : ortNach.getValueEncoded();
    }

    public String getOrtNachDecoded() {
        return ortNach == null ? "" : ortNach.getValueDecoded();
    }

    public String getHstNachEncoded() {
        return hstNach == null ? "" : hstNach.getValueEncoded();
    }

    public String getHstNachDecoded() {
        return hstNach == null ? "" : hstNach.getValueDecoded();
    }

    public String getOrtHstNachEncoded() {
        return ortHstNach == null ? "" : ortHstNach.getValueEncoded();
    }

    public String getOrtHstNachDecoded() {
        return ortHstNach == null ? "" : ortHstNach.getValueDecoded();
    }

    public String getIdNach() {
        return idNach;
    }

    public Integer getNachTyp() {
        return nachTyp;
    }

    public String getDatum() {
        return datum;
    }

    public String getDatumZeitFrueher() {
        return datumZeitFrueher;
    }

    public String getZeit() {
        return zeit;
    }

    public Integer getAuskunftsSystemVerantwortlicher() {
        return auskunftsSystemVerantwortlicher;
    }

    public Long getArea() {
        return area;
    }

    public Long getQual() {
        return qual;
    }

    public Long getComf() {
        return comf;
    }

    /**
     * Maps an unset or absent flag to false, so callers always get a primitive answer.
     */
    public boolean isArrival() {
        return Boolean.TRUE.equals(isArrival);
    }

    /**
     * Unlike isArrival, this passes the boxed value through, so it is null when live data was
     * never set or was missing from the XML.
     */
    public Boolean isLiveData() {
        return liveData;
    }

    public Optionen getOptionen() {
        return optionen;
    }

    /**
     * All fields start null. Each setter returns the builder so calls can be chained in any order,
     * and the last call for a field wins. Calling build again yields a separate request that
     * shares any position and Optionen objects with the first.
     */
    public static final class AusknftProzessRequestBuilder {
        private String rqp;
        private Integer orgPv;
        private Integer orgId;
        private AusknftPosition ortVon;
        private AusknftPosition hstVon;
        private AusknftPosition ortHstVon;
        private String idVon;
        private Integer vonTyp;
        private AusknftPosition ortNach;
        private AusknftPosition hstNach;
        private AusknftPosition ortHstNach;
        private String idNach;
        private Integer nachTyp;
        private String datum;
        private String datumZeitFrueher;
        private String datumZeitSpaeter;
        private String ersteFahrt;
        private String letzteFahrt;
        private Integer preisstufe;
        private String zeit;
        private String ref;
        private Integer auskunftsSystemVerantwortlicher;
        private Long area;
        private Long qual;
        private Long comf;
        private Boolean isArrival;
        private Boolean liveData;
        private Optionen optionen;

        public AusknftProzessRequestBuilder () {
            //no action needed
        }

        public AusknftProzessRequestBuilder setRqp(String rqp) {
            this.rqp = rqp;
            return this;
        }

        /**
         * Primitive parameters are boxed, so once a setter like this is called its element is
         * always written. setPreisstufe and setIsArrival take boxed values and can reset their
         * field to null.
         */
        public AusknftProzessRequestBuilder setOrgPv(int orgPv) {
            this.orgPv = orgPv;
            return this;
        }

        public AusknftProzessRequestBuilder setOrgId(int orgId) {
            this.orgId = orgId;
            return this;
        }

        /**
         * Wraps the text in a new position whose needFromTo is null. A null argument still creates
         * a position, so getOrtVonEncoded then goes to StringCodec instead of returning the empty
         * string.
         */
        public AusknftProzessRequestBuilder setOrtVon(String ortVon) {
            this.ortVon = new AusknftPosition(ortVon);
            return this;
        }

        /**
         * Use this overload to send a needFromTo attribute with the origin place.
         */
        public AusknftProzessRequestBuilder setOrtVon(AusknftPosition ortVon) {
            this.ortVon = ortVon;
            return this;
        }

        /**
         * hstVon only has this String setter, so a built request never carries needFromTo on it.
         */
        public AusknftProzessRequestBuilder setHstVon(String hstVon) {
            this.hstVon = new AusknftPosition(hstVon);
            return this;
        }

        public AusknftProzessRequestBuilder setOrtHstVon(AusknftPosition ortHstVon) {
            this.ortHstVon = ortHstVon;
            return this;
        }

        public AusknftProzessRequestBuilder setOrtHstVon(String ortHstVon) {
            this.ortHstVon = new AusknftPosition(ortHstVon);
            return this;
        }

        public AusknftProzessRequestBuilder setIdVon(String idVon) {
            this.idVon = idVon;
            return this;
        }

        public AusknftProzessRequestBuilder setVonTyp(int vonTyp) {
            this.vonTyp = vonTyp;
            return this;
        }

        public AusknftProzessRequestBuilder setOrtNach(AusknftPosition ortNach) {
            this.ortNach = ortNach;
            return this;
        }

        public AusknftProzessRequestBuilder setOrtNach(String ortNach) {
            this.ortNach = new AusknftPosition(ortNach);
            return this;
        }

        /**
         * Like setHstVon, this is the only setter for hstNach, so that position never carries
         * needFromTo.
         */
        public AusknftProzessRequestBuilder setHstNach(String hstNach) {
            this.hstNach = new AusknftPosition(hstNach);
            return this;
        }

        public AusknftProzessRequestBuilder setOrtHstNach(AusknftPosition ortHstNach) {
            this.ortHstNach = ortHstNach;
            return this;
        }

        public AusknftProzessRequestBuilder setOrtHstNach(String ortHstNach) {
            this.ortHstNach = new AusknftPosition(ortHstNach);
            return this;
        }

        public AusknftProzessRequestBuilder setIdNach(String idNach) {
            this.idNach = idNach;
            return this;
        }

        public AusknftProzessRequestBuilder setNachTyp(int nachTyp) {
            this.nachTyp = nachTyp;
            return this;
        }

        public AusknftProzessRequestBuilder setDatum(String datum) {
            this.datum = datum;
            return this;
        }

        public AusknftProzessRequestBuilder setDatumZeitFrueher(String datumZeitFrueher) {
            this.datumZeitFrueher = datumZeitFrueher;
            return this;
        }

        public AusknftProzessRequestBuilder setDatumZeitSpaeter(String datumZeitSpaeter) {
            this.datumZeitSpaeter = datumZeitSpaeter;
            return this;
        }

        public AusknftProzessRequestBuilder setErsteFahrt(String ersteFahrt) {
            this.ersteFahrt = ersteFahrt;
            return this;
        }

        public AusknftProzessRequestBuilder setLetzteFahrt(String letzteFahrt) {
            this.letzteFahrt = letzteFahrt;
            return this;
        }

        public AusknftProzessRequestBuilder setPreisstufe(Integer preisstufe) {
            this.preisstufe = preisstufe;
            return this;
        }

        public AusknftProzessRequestBuilder setZeit(String zeit) {
            this.zeit = zeit;
            return this;
        }

        public AusknftProzessRequestBuilder setRef(String ref) {
            this.ref = ref;
            return this;
        }

        public AusknftProzessRequestBuilder setAuskunftsSystemVerantwortlicher(int auskunftsSystemVerantwortlicher) {
            this.auskunftsSystemVerantwortlicher = auskunftsSystemVerantwortlicher;
            return this;
        }

        public AusknftProzessRequestBuilder setArea(long area) {
            this.area = area;
            return this;
        }

        public AusknftProzessRequestBuilder setQual(long qual) {
            this.qual = qual;
            return this;
        }

        public AusknftProzessRequestBuilder setComf(long comf) {
            this.comf = comf;
            return this;
        }

        public AusknftProzessRequestBuilder setIsArrival(Boolean isArrival) {
            this.isArrival = isArrival;
            return this;
        }

        public AusknftProzessRequestBuilder setLiveData(boolean liveData) {
            this.liveData = liveData;
            return this;
        }

        public AusknftProzessRequestBuilder setOptionen(Optionen optionen) {
            this.optionen = optionen;
            return this;
        }

        /**
         * Does not validate anything, so a request with no origin or destination builds without
         * error.
         */
        public AusknftProzessRequest build() {
            return new AusknftProzessRequest(this);
        }
    }
}

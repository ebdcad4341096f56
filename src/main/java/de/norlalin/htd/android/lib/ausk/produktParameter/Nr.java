package de.norlalin.htd.android.lib.ausk.produktParameter;

/**
 * The type Nr.
 */
@org.simpleframework.xml.Root(name = "nr", strict = false)
public class Nr extends de.norlalin.htd.android.lib.xml.XmlEntity {

    /**
     * Optional in the XML, so it may be null after parsing.
     */
    @org.simpleframework.xml.Element(name = "universalTyp", required = false)
    private String universalTyp;

    /**
     * Instantiates a new Nr.
     */
    public Nr() {
    }

    /**
     * Instantiates a new Nr.
     *
     * @param universalTyp the universal typ
     */
    public Nr(String universalTyp) {
        this.universalTyp = universalTyp;
    }

    /**
     * Gets universal typ.
     *
     * @return the universal typ
     */
    public String getUniversalTyp() {
        return universalTyp;
    }

    /**
     * Compares only universalTyp. Two instances with null values are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Nr nr = (Nr) o;

        return getUniversalTyp() != null ? getUniversalTyp().equals(nr.getUniversalTyp()) : nr.getUniversalTyp() == null;
    }

    /**
     * Null hashes to 0, keeping this consistent with equals.
     */
    @Override
    public int hashCode() {
        return getUniversalTyp() != null ? getUniversalTyp().hashCode() : 0;
    }
}

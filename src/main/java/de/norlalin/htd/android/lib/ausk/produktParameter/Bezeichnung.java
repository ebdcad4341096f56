/*
 * XML-mapped value holding an optional parameter number and text. With strict set to false, Simple
 * XML ignores unknown child elements, and an absent parameterNr stays 0. Equality and hashing
 * combine both fields, and a null text matches only another null text.
 */
package de.norlalin.htd.android.lib.ausk.produktParameter;

/**
 * The type Bezeichnung.
 */
@org.simpleframework.xml.Root(name = "bezeichnung", strict = false)
public class Bezeichnung extends de.norlalin.htd.android.lib.xml.XmlEntity {

    @org.simpleframework.xml.Element(name = "parameterNr", required = false)
    private int parameterNr;

    @org.simpleframework.xml.Element(name = "parameterText", required = false)
    private String parameterText;

    /**
     * The serializer instantiates this type through the no-argument constructor before filling the
     * fields by reflection.
     */
    private Bezeichnung() {
    }

    /**
     * Instantiates a new Bezeichnung.
     *
     * @param parameterNr   the parameter nr
     * @param parameterText the parameter text
     */
    public Bezeichnung(int parameterNr, String parameterText) {
        this.parameterNr = parameterNr;
        this.parameterText = parameterText;
    }

    /**
     * Gets parameter nr.
     *
     * @return the parameter nr
     */
    public int getParameterNr() {
        return parameterNr;
    }

    /**
     * Gets parameter text.
     *
     * @return the parameter text
     */
    public String getParameterText() {
        return parameterText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof makes a subclass instance never equal to
        // a Bezeichnung.
        if (o == null || getClass() != o.getClass()) return false;

        Bezeichnung that = (Bezeichnung) o;

        if (getParameterNr() != that.getParameterNr()) return false;
        return getParameterText() != null ? getParameterText().equals(that.getParameterText()) : that.getParameterText() == null;
    }

    @Override
    public int hashCode() {
        // Example: number 3 with text null hashes to 31 * 3 + 0 = 93, which matches equals
        // treating null texts as equal.
        int result = getParameterNr();
        result = 31 * result + (getParameterText() != null ? getParameterText().hashCode() : 0);
        return result;
    }
}

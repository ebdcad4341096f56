/*
 * XML-mapped product parameter made of a Bezeichnung, a Gebiet, start and ziel points, and a
 * repeated list of via points. The accessors hide absent parts: a missing Bezeichnung or Gebiet
 * reads as number 0, and a missing via list reads as empty. Instances come either from the
 * serializer through the private no-argument constructor or from a Parts holder. Equality and
 * hashing cover all five parts.
 */
package de.norlalin.htd.android.lib.ausk.produktParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Produkt parameter.
 */
@org.simpleframework.xml.Root(name = "produktParameter", strict = false)
public class ProduktParameter extends de.norlalin.htd.android.lib.xml.XmlEntity {
    @org.simpleframework.xml.Element(name = "bezeichnung", required = false)
    private Bezeichnung bezeichnung;

    @org.simpleframework.xml.Element(name = "gebiet", required = false)
    private Gebiet gebiet;

    @org.simpleframework.xml.Element(name = "start", required = false)
    private de.norlalin.htd.android.lib.dbobj.Point start;

    @org.simpleframework.xml.Element(name = "ziel", required = false)
    private de.norlalin.htd.android.lib.dbobj.Point ziel;

    /**
     * With inline set to true, each via point is a repeated via element directly under
     * produktParameter, with no wrapping list element.
     */
    @org.simpleframework.xml.ElementList(entry = "via", inline = true, required = false, name = "via")
    private List<de.norlalin.htd.android.lib.dbobj.Point> via;

    private ProduktParameter() {
    }

    /**
     * References are copied as they are, so the via list object is shared with the Parts holder.
     */
    private ProduktParameter(Parts p) {
        this.bezeichnung = p.bezeichnung;
        this.gebiet = p.gebiet;
        this.start = p.start;
        this.ziel = p.ziel;
        this.via = p.via;
    }

    /**
     * Gets gebiet param nr.
     *
     * @return the gebiet param nr
     */
    public int getGebietParamNr() {
        // Returns 0 when the gebiet element was absent, so callers cannot tell that case from an
        // explicit 0.
        return gebiet == null ? 0 : gebiet.getParameterNr();
    }

    /**
     * Gets time param nr.
     *
     * @return the time param nr
     */
    public int getTimeParamNr() {
        // The value comes from the Bezeichnung's parameter number, and is 0 when that element is
        // absent.
        return bezeichnung == null ? 0 : bezeichnung.getParameterNr();
    }

    /**
     * Gets start.
     *
     * @return the start
     */
    public de.norlalin.htd.android.lib.dbobj.Point getStart() {
        return start;
    }

    /**
     * Gets ziel.
     *
     * @return the ziel
     */
    public de.norlalin.htd.android.lib.dbobj.Point getZiel() {
        return ziel;
    }

    /**
     * Gets via.
     *
     * @return the via
     */
    public List<de.norlalin.htd.android.lib.dbobj.Point> getVia() {
        // A new empty list is returned on each call when via is null, so adding to it does not
        // change this object.
        return this.via != null ? this.via : new ArrayList<de.norlalin.htd.android.lib.dbobj.Point>();
    }

    public Bezeichnung getBezeichnung() {
        return bezeichnung;
    }

    public Gebiet getGebiet() {
        return gebiet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProduktParameter that = (ProduktParameter) o;

        if (bezeichnung != null ? !bezeichnung.equals(that.bezeichnung) : that.bezeichnung != null)
            return false;
        if (gebiet != null ? !gebiet.equals(that.gebiet) : that.gebiet != null) return false;
        if (getStart() != null ? !getStart().equals(that.getStart()) : that.getStart() != null)
            return false;
        if (getZiel() != null ? !getZiel().equals(that.getZiel()) : that.getZiel() != null)
            return false;
        // Because getVia substitutes an empty list, an object without via elements equals one with
        // an empty via list.
        return getVia() != null ? getVia().equals(that.getVia()) : that.getVia() == null;
    }

    @Override
    public int hashCode() {
        int result = bezeichnung != null ? bezeichnung.hashCode() : 0;
        result = 31 * result + (gebiet != null ? gebiet.hashCode() : 0);
        result = 31 * result + (getStart() != null ? getStart().hashCode() : 0);
        result = 31 * result + (getZiel() != null ? getZiel().hashCode() : 0);
        // A missing via list hashes like an empty list, which keeps hashCode consistent with
        // equals.
        result = 31 * result + (getVia() != null ? getVia().hashCode() : 0);
        return result;
    }

    /**
     * Holder passed to the private constructor; as a nested class, its private fields are readable
     * by ProduktParameter.
     */
    public static final class Parts {
        private Bezeichnung bezeichnung;
        private Gebiet gebiet;
        private de.norlalin.htd.android.lib.dbobj.Point start;
        private de.norlalin.htd.android.lib.dbobj.Point ziel;
        private List<de.norlalin.htd.android.lib.dbobj.Point> via;
    }
}

/*
 * Holds three string-valued route preferences, schnelleVerbindungen, kurzeVerbindungen and
 * wenigUmstiege, as the praeferenzen element nested inside Optionen. PraeferenzenBuilder collects
 * the values and build copies them into a new instance through a private constructor. The XML
 * framework uses the no-arg constructor when reading, and getters expose each value, which is null
 * when unset.
 */
package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false makes the framework skip unknown child elements when reading.
 */
@Root(name = "praeferenzen", strict=false)
public class Praeferenzen extends XmlEntity {

    @Element(name = "schnelleVerbindungen", required=false)
    private String schnelleVerbindungen;

    @Element(name = "kurzeVerbindungen", required=false)
    private String kurzeVerbindungen;

    @Element(name = "wenigUmstiege", required=false)
    private String wenigUmstiege;

    /**
     * Used only by the XML framework when it reads a praeferenzen element.
     */
    private Praeferenzen() {
        //no action needed
    }

    private Praeferenzen(PraeferenzenBuilder praeferenzenBuilder) {
        this.schnelleVerbindungen = praeferenzenBuilder.schnelleVerbindungen;
        this.kurzeVerbindungen = praeferenzenBuilder.kurzeVerbindungen;
        this.wenigUmstiege = praeferenzenBuilder.wenigUmstiege;
    }

    public String getSchnelleVerbindungen() {
        return  schnelleVerbindungen;
    }

    public String getKurzeVerbindungen() {
        return  kurzeVerbindungen;
    }

    public String getWenigUmstiege() {
        return  wenigUmstiege;
    }

    /**
     * Every value starts null. A preference that is never set produces no element in the written
     * XML.
     */
    public static final class PraeferenzenBuilder {
        private String schnelleVerbindungen;
        private String kurzeVerbindungen;
        private String wenigUmstiege;

        public PraeferenzenBuilder setSchnelleVerbindungen(String schnelleVerbindungen) {
            this.schnelleVerbindungen = schnelleVerbindungen;
            return this;
        }

        public PraeferenzenBuilder setKurzeVerbindungen(String kurzeVerbindungen) {
            this.kurzeVerbindungen = kurzeVerbindungen;
            return this;
        }

        public PraeferenzenBuilder setWenigUmstiege(String wenigUmstiege) {
            this.wenigUmstiege = wenigUmstiege;
            return this;
        }

        public Praeferenzen build() {
            return new Praeferenzen(this);
        }
    }

}

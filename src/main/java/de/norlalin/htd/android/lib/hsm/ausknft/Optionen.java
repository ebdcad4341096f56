/*
 * Carries the routing options of a trip query as the nested optionen element: a maximum number of
 * changes, a fahrradmitnahme string, Praeferenzen, Transportmittel and
 * Mobilitaetseinschraenkungen. Instances come from OptionenBuilder.build, which copies the
 * builder's fields through a private constructor, or from the XML framework through the no-arg
 * constructor. The class has no getters, so its values are reached only through XML serialization.
 */
package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.hsm.Mobilitaetseinschraenkungen;
import de.norlalin.htd.android.lib.hsm.Transportmittel;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false makes the framework skip unknown child elements when reading, instead of failing.
 */
@Root(name = "optionen", strict=false)
public class Optionen extends XmlEntity {

    /**
     * Null until setMaxAnzUmstiege is called, and while it is null the element is not written.
     */
    @Element(name = "maxAnzUmstiege", required=false)
    private Integer maxAnzUmstiege;

    @Element(name = "fahrradmitnahme", required=false)
    private String fahrradmitnahme;

    @Element(name = "praeferenzen", required=false)
    private Praeferenzen praeferenzen;

    @Element(name = "transportmittel", required=false)
    private Transportmittel transportmittel;

    @Element(name = "mobilitaetseinschraenkungen", required=false)
    private Mobilitaetseinschraenkungen mobilitaetseinschraenkungen;

    /**
     * Used only by the XML framework when it reads an optionen element.
     */
    private Optionen() {
        //no action needed
    }

    private Optionen(OptionenBuilder optionenBuilder) {
        this.maxAnzUmstiege = optionenBuilder.maxAnzUmstiege;
        this.fahrradmitnahme = optionenBuilder.fahrradmitnahme;
        this.praeferenzen = optionenBuilder.praeferenzen;
        this.transportmittel = optionenBuilder.transportmittel;
        this.mobilitaetseinschraenkungen = optionenBuilder.mobilitaetseinschraenkungen;
    }

    /**
     * Fields start null, and each one that is never set produces no element. Setters return the
     * builder for chaining.
     */
    public static final class OptionenBuilder {
        private Integer maxAnzUmstiege;
        private String fahrradmitnahme;
        private Praeferenzen praeferenzen;
        private Transportmittel transportmittel;
        private Mobilitaetseinschraenkungen mobilitaetseinschraenkungen;

        /**
         * The primitive argument is boxed, so after this call the element is always present.
         */
        public OptionenBuilder setMaxAnzUmstiege(int maxAnzUmstiege) {
            this.maxAnzUmstiege = maxAnzUmstiege;
            return this;
        }

        public OptionenBuilder setFahrradmitnahme(String fahrradmitnahme) {
            this.fahrradmitnahme = fahrradmitnahme;
            return this;
        }

        public OptionenBuilder setPraeferenzen(Praeferenzen praeferenzen) {
            this.praeferenzen = praeferenzen;
            return this;
        }

        public OptionenBuilder setTransportmittel(Transportmittel transportmittel) {
            this.transportmittel = transportmittel;
            return this;
        }

        public OptionenBuilder setMobilitaetseinschraenkungen(Mobilitaetseinschraenkungen mobilitaetseinschraenkungen) {
            this.mobilitaetseinschraenkungen = mobilitaetseinschraenkungen;
            return this;
        }

        public Optionen build() {
            return new Optionen(this);
        }
    }
}

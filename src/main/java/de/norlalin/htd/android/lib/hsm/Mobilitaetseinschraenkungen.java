/*
 * Holds eight optional text settings, read from a mobilitaetseinschraenkungen element or set
 * through the nested Builder, and reports through isEmpty whether any of them is missing. The
 * Builder collects the values with chained setters, and build() copies them into a new instance.
 * The fields have no getters here.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "mobilitaetseinschraenkungen", strict = false)
public class Mobilitaetseinschraenkungen extends XmlEntity {

    /**
     * All eight values are kept as raw strings exactly as read or set; this class does no parsing
     * or validation.
     */
    @Element(name = "keineTreppe", required = false)
    private String keineTreppe;

    @Element(name = "keineRolltreppe", required = false)
    private String keineRolltreppe;

    @Element(name = "niederflurfahrzeug", required = false)
    private String niederflurfahrzeug;

    @Element(name = "sehrLangsamGehen", required = false)
    private String sehrLangsamGehen;

    @Element(name = "langsamGehen", required = false)
    private String langsamGehen;

    @Element(name = "schnellGehen", required = false)
    private String schnellGehen;

    @Element(name = "einstiegMitKleinerStufe", required = false)
    private String einstiegMitKleinerStufe;

    @Element(name = "einstiegOhneStufe", required = false)
    private String einstiegOhneStufe;


    /**
     * Private constructor for instances that Simple XML creates.
     */
    private Mobilitaetseinschraenkungen() {
    }

    private Mobilitaetseinschraenkungen(final Builder builder) {
        keineTreppe = builder.keineTreppe;
        keineRolltreppe = builder.keineRolltreppe;
        niederflurfahrzeug = builder.niederflurfahrzeug;
        sehrLangsamGehen = builder.sehrLangsamGehen;
        langsamGehen = builder.langsamGehen;
        schnellGehen = builder.schnellGehen;
        einstiegMitKleinerStufe = builder.einstiegMitKleinerStufe;
        einstiegOhneStufe = builder.einstiegOhneStufe;
    }

    public boolean isEmpty() {
        // Returns true as soon as StringUtils.isEmpty reports any one field as empty, stopping at
        // the first such field; it returns false only when all eight pass. For example, an
        // instance built with only setKeineTreppe called yields true.
        boolean nullOrEmpty = StringUtils.isEmpty(keineTreppe)
                || StringUtils.isEmpty(keineRolltreppe)
                || StringUtils.isEmpty(niederflurfahrzeug)
                || StringUtils.isEmpty(sehrLangsamGehen)
                || StringUtils.isEmpty(langsamGehen)
                || StringUtils.isEmpty(schnellGehen)
                || StringUtils.isEmpty(einstiegMitKleinerStufe)
                || StringUtils.isEmpty(einstiegOhneStufe);
        return nullOrEmpty;
    }


    /**
     * The setters can be called in any order and any number of times, with the last value winning;
     * fields that are never set stay null.
     */
    public static final class Builder {

        private String keineTreppe;
        private String keineRolltreppe;
        private String niederflurfahrzeug;
        private String sehrLangsamGehen;
        private String langsamGehen;
        private String schnellGehen;
        private String einstiegMitKleinerStufe;
        private String einstiegOhneStufe;

        public Builder() {

        }

        public Builder setKeineTreppe(String keineTreppe) {
            this.keineTreppe = keineTreppe;
            return this;
        }

        public Builder setKeineRolltreppe(String keineRolltreppe) {
            this.keineRolltreppe = keineRolltreppe;
            return this;
        }

        public Builder setNiederflurfahrzeug(String niederflurfahrzeug) {
            this.niederflurfahrzeug = niederflurfahrzeug;
            return this;
        }

        public Builder setSehrLangsamGehen(String sehrLangsamGehen) {
            this.sehrLangsamGehen = sehrLangsamGehen;
            return this;
        }

        public Builder setLangsamGehen(String langsamGehen) {
            this.langsamGehen = langsamGehen;
            return this;
        }

        public Builder setSchnellGehen(String schnellGehen) {
            this.schnellGehen = schnellGehen;
            return this;
        }

        public Builder setEinstiegMitKleinerStufe(String einstiegMitKleinerStufe) {
            this.einstiegMitKleinerStufe = einstiegMitKleinerStufe;
            return this;
        }

        public Builder setEinstiegOhneStufe(String einstiegOhneStufe) {
            this.einstiegOhneStufe = einstiegOhneStufe;
            return this;
        }

        /**
         * Each call creates a new instance from the current builder values, so one Builder can
         * produce several instances.
         */
        public Mobilitaetseinschraenkungen build() {
            return new Mobilitaetseinschraenkungen(this);
        }
    }
}

/*
 * Maps an ort element through Simple XML to place and stop texts, a stop id, coordinates and one
 * nested item, ignoring unknown children.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ort", strict = false)
public class Ort extends XmlEntity {

    @Element(name = "ortText", required = false)
    private String ortText;

    @Element(name = "haltestelleText", required = false)
    private String haltestelleText;

    /**
     * This is a primitive long, so an absent element leaves 0.
     */
    @Element(name = "haltestelleId", required = false)
    private long haltestelleId;

    @Element(name = "koordinaten", required = false)
    private Koordinaten koordinaten;

    /**
     * A single AuskunftItem rather than a list, unlike the item lists of AuskunftPoint.
     */
    @Element(name = "item", required = false)
    private AuskunftItem item;


    private Ort() {
    }

    private Ort(final Builder builder) {
        ortText = builder.ortText;
        haltestelleText = builder.haltestelleText;
        haltestelleId = builder.haltestelleId;
        koordinaten = builder.koordinaten;
        item = builder.item;
    }


    public static final class Builder {

        private String ortText;
        private String haltestelleText;
        private long haltestelleId;
        private Koordinaten koordinaten;
        private AuskunftItem item;

        public Builder() {

        }


    }
}

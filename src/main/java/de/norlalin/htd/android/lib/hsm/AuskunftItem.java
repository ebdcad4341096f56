/*
 * Maps an item XML element through Simple XML to a stop text, a stop id and coordinates, ignoring
 * unknown children.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "item", strict = false)
public final class AuskunftItem extends XmlEntity {

    @Element(name = "haltestelleText", required = false)
    private String haltestelleText;

    /**
     * This is a primitive long, so an absent haltestelleId element leaves 0 rather than null.
     */
    @Element(name = "haltestelleId", required = false)
    private long haltestelleId;

    @Element(name = "koordinaten", required = false)
    private Koordinaten koordinaten;


    /**
     * Private constructor for instances that Simple XML creates.
     */
    private AuskunftItem() {
    }

    private AuskunftItem(final Builder builder) {
        haltestelleText = builder.haltestelleText;
        haltestelleId = builder.haltestelleId;
        koordinaten = builder.koordinaten;
    }


    public static final class Builder {

        private String haltestelleText;
        private long haltestelleId;
        private Koordinaten koordinaten;
    }
}

/*
 * Point subtype bound to the itemMitOrt XML element, adding no fields. Its Builder overrides build
 * so code holding a plain PointBuilder still receives a MitOrtPoint, while buildMitOrtPoint
 * returns the concrete type.
 */
package de.norlalin.htd.android.lib.dbobj;

import org.simpleframework.xml.Root;

@Root(name = "itemMitOrt", strict = false)
public class MitOrtPoint extends Point {

    public MitOrtPoint() {
    }

    private MitOrtPoint(Builder builder) {
        super(builder);
    }

    public static final class Builder extends PointBuilder {

        @Override
        public Point build() {
            return buildMitOrtPoint();
        }

        public MitOrtPoint buildMitOrtPoint() {
            return new MitOrtPoint(this);
        }
    }
}

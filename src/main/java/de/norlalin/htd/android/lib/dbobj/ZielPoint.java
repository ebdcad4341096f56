/*
 * Point subtype bound to the ziel XML element, adding no fields. Like StartPoint, it can be
 * created empty, copied from another Point, or made by its Builder, whose build and buildZielPoint
 * both return a ZielPoint.
 */
package de.norlalin.htd.android.lib.dbobj;

import org.simpleframework.xml.Root;

@Root(name = "ziel", strict = false)
public final class ZielPoint extends Point {

    public ZielPoint() {
    }

    public ZielPoint(Point point) {
        super(point);
    }

    public ZielPoint(Builder builder) {
        super(builder);
    }

    public static final class Builder extends PointBuilder {

        @Override
        public Point build() {
            return buildZielPoint();
        }

        public ZielPoint buildZielPoint() {
            return new ZielPoint(this);
        }
    }
}

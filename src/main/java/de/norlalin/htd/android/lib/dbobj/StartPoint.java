/*
 * Point subtype bound to the start XML element, adding no fields. It can be created empty for the
 * serializer, copied from another Point, or made by its Builder, whose build and buildStartPoint
 * both return a StartPoint.
 */
package de.norlalin.htd.android.lib.dbobj;

import org.simpleframework.xml.Root;

@Root(name = "start", strict = false)
public final class StartPoint extends Point {

    public StartPoint() {
    }

    public StartPoint(Point point) {
        super(point);
    }

    public StartPoint(Builder builder) {
        super(builder);
    }

    public static final class Builder extends PointBuilder {

        @Override
        public Point build() {
            return buildStartPoint();
        }

        public StartPoint buildStartPoint() {
            return new StartPoint(this);
        }
    }

}

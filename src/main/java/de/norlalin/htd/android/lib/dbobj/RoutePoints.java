/*
 * XML form of a stored route with root element aa: an optional start point, an optional ziel point
 * and an optional ankunft flag, which stays false when that element is missing.
 * KvpRecord.getPoints parses its stored XML into this package-private class and reads all three
 * values.
 */
package de.norlalin.htd.android.lib.dbobj;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "aa", strict = false)
class RoutePoints extends XmlEntity {

    @Element(name = "start", required = false)
    private Point start;

    @Element(name = "ziel", required = false)
    private Point ziel;

    @Element(name = "ankunft", required = false)
    private boolean ankunft;

    private RoutePoints() {
    }

    public Point getStart() {
        return start;
    }

    public Point getZiel() {
        return ziel;
    }

    public boolean isAnkunft() {
        return ankunft;
    }
}

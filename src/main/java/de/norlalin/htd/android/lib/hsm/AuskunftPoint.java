/*
 * Extends Point with three optional inline lists read from XML: ort points, itemMitOrt points and
 * item points. Instances come from Simple XML, from the two public constructors that take ort
 * points, or from the nested Builder, which passes itself to the Point constructor as a
 * PointBuilder.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.dbobj.MitOrtPoint;
import de.norlalin.htd.android.lib.dbobj.OrtPoint;
import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AuskunftPoint extends Point {

    @ElementList(name = "ort", inline = true, required = false)
    private List<OrtPoint> ortPoint;

    @ElementList(entry = "itemMitOrt", name = "itemMitOrt", inline = true, required = false)
    private List<MitOrtPoint> itemMitOrt;

    @ElementList(entry = "item", name = "item", inline = true, required = false)
    private List<Point> item;

    private AuskunftPoint() {
    }

    /**
     * Wraps the single ort point in a new one-element list.
     */
    public AuskunftPoint(final OrtPoint ortPoint) {
        List<OrtPoint> newOrtPointList = new ArrayList<>();
        newOrtPointList.add(ortPoint);
        this.ortPoint = newOrtPointList;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show through getOrtPointList.
     */
    public AuskunftPoint(final List<OrtPoint> ortPoint) {
        this.ortPoint = ortPoint;
    }

    private AuskunftPoint(Builder builder) {
        super(builder);
        ortPoint = builder.ortPoint;
        itemMitOrt = builder.itemMitOrt;
        item = builder.item;
    }

    public List<OrtPoint> getOrtPointList() {
        return ortPoint;
    }

    public List<MitOrtPoint> getItemMitOrt() {
        return itemMitOrt;
    }


    public static final class Builder extends Point.PointBuilder {

        private List<OrtPoint> ortPoint;
        private List<MitOrtPoint> itemMitOrt;
        private List<Point> item;

        public Builder() {

        }


        /**
         * Overrides the Point-typed build of PointBuilder, while buildAuskunftPoint returns the
         * same kind of object typed as AuskunftPoint, with no cast needed.
         */
        @Override
        public Point build() {
            return buildAuskunftPoint();
        }

        public AuskunftPoint buildAuskunftPoint() {
            return new AuskunftPoint(this);
        }
    }
}

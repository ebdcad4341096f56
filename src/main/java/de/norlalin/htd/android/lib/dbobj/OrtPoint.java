/*
 * Point subtype bound to the ort XML element that also carries a list of nested points. The
 * serializer fills that list from item elements written directly inside ort. The Builder's build
 * returns an OrtPoint through buildOrtPoint and passes its items list to the constructor.
 */
package de.norlalin.htd.android.lib.dbobj;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ort", strict = false)
public class OrtPoint extends Point {

    @ElementList(entry = "item", inline = true, name = "item", required = false)
    private List<Point> item;

    private OrtPoint() {
    }

    private OrtPoint(Builder builder) {
        super(builder);
        this.item = builder.items;
    }

    /**
     * Null when the element had no item children.
     */
    public List<Point> getItemList() {
        return item;
    }

    public static final class Builder extends PointBuilder {

        private List<Point> items;

        @Override
        public Point build() {
            return buildOrtPoint();
        }

        public OrtPoint buildOrtPoint() {
            return new OrtPoint(this);
        }
    }
}

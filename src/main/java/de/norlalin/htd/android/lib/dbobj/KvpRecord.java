/*
 * Wraps one stored database row of a route query: the row id, KVP id, type and an XML text.
 * getPoints parses that XML into a start and a destination point and, as a side effect, updates
 * the arrival flag. isArrival therefore reflects the stored XML only after getPoints has run;
 * before that it keeps its initial true.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.database.Cursor;

import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

public class KvpRecord {
    private int id;
    private int kvpId;
    private int type;
    private String xmlData;
    private boolean abfahrt;

    public KvpRecord(int kvpId, int aType, String data) {
        this.id = 0;
        this.kvpId = 0;
        this.type = 0;
        this.xmlData = "";
        this.abfahrt = true; // Flag true = Ankunftszeit
        // The defaults above are overwritten at once by the arguments; the row id stays 0 for
        // records built this way.
        this.kvpId = kvpId;
        this.type = aType;
        this.xmlData = data;
    }

    public KvpRecord(Cursor c) {
        this.id = 0;
        this.kvpId = 0;
        this.type = 0;
        this.xmlData = "";
        this.abfahrt = true; // Flag true = Ankunftszeit
        // Only id, id_kvp, typ and xml_data are read; the arrival flag is not a column and stays
        // true here.
        this.id = c.getInt(c.getColumnIndex("id"));
        this.kvpId = c.getInt(c.getColumnIndex("id_kvp"));
        this.type = c.getInt(c.getColumnIndex("typ"));
        this.xmlData = c.getString(c.getColumnIndex("xml_data"));
    }

    public int getType() {
        return this.type;
    }

    public int getKvpId() {
        return kvpId;
    }

    public String getXmlData() {
        return this.xmlData;
    }

    public Point[] getPoints() {
        List<Point> points;
        // the stored XML uses <ort>, the mapped point reads <ortText>
        String xmlDataMod = xmlData.replace("ort>", "ortText>");
        // The tag rename covers opening and closing tags, so <ort>X</ort> becomes
        // <ortText>X</ortText>. A null parse result makes getPoints return null and leaves the
        // arrival flag unchanged.
        RoutePoints rp = (RoutePoints) XmlUtil.fromXml(RoutePoints.class, xmlDataMod);
        Point[] result = null;
        if (rp != null) {
            abfahrt = rp.isAnkunft();
            points = new ArrayList<>(2);
            points.add(rp.getStart());
            points.add(rp.getZiel());
            // The array has two slots, start then destination; either may be null when its element
            // was absent.
            result = points.toArray(new Point[2]);
        }
        return result;
    }

    public boolean isArrival() {
        return this.abfahrt;
    }
}

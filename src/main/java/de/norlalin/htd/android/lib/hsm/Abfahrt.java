/*
 * Binds one "abfahrt" XML element into a departure with time, earlier time, realtime flag, vehicle
 * and stop, skipping unknown children. Every element is optional, so missing times reach
 * XmlUtil.toCalendar as null, and a missing vehicle or stop is returned as null.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.Fahrzeug;
import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One departure of the departure monitor. Date strings are kept raw and parsed only when a getter
 * is called.
 */
@Root(name = "abfahrt", strict = false)
public class Abfahrt {

    @Element(name = "datumZeit", required = false)
    protected String dateTime;

    @Element(name = "datumZeitFruehereFahrt", required = false)
    protected String earlierDateTime;

    @Element(name = "istEchtzeitauskunft", required = false)
    protected boolean realtime;

    /**
     * getVehicle returns this Fahrzeug as a Vehicle, so Fahrzeug is a Vehicle subtype.
     */
    @Element(name = "fahrzeug", required = false)
    protected Fahrzeug vehicle;

    @Element(name = "haltestelle", required = false)
    protected Point stop;

    public Abfahrt() {
    }

    public Calendar getDateTime() {
        return XmlUtil.toCalendar(dateTime);
    }

    /**
     * Only the string is stored, so changing a returned Calendar never alters this departure.
     */
    public Calendar getEarlierDateTime() {
        return XmlUtil.toCalendar(earlierDateTime);
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public Point getStopPoint() {
        return stop;
    }

}

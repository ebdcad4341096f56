/*
 * Android Location subclass that Simple XML reads and writes as a loc element with optional lat,
 * long and alt children. The annotated fields mirror the Location's coordinates: constructors fill
 * both, and after reading, the commit hook copies the fields into the Location.
 */
package de.norlalin.htd.android.lib.location;

import android.location.Location;
import android.support.annotation.Keep;

import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * XML enabled wrapper around android.location.Location
 */
@Root(name = "loc", strict = false)
@Keep
public class LocationXml extends Location {

    /**
     * Coordinate holder taken only by the private constructor.
     */
    public static final class Coordinates {
        private double latitude;
        private double longitude;
        private double altitude;
    }

    /**
     * Serialized copies of the coordinates; toString writes these rather than the Location's
     * values, so setLatitude and similar calls after construction do not reach the XML.
     */
    @Element(name = "lat", required = false)
    private double latitude = 0.0;
    @Element(name = "long", required = false)
    private double longitude = 0.0;
    @Element(name = "alt", required = false)
    private double altitude = 0.0;

    /**
     * No-argument constructor for the XML reader; the provider is fixed to favorit and coordinates
     * stay 0.0 until the commit hook runs.
     */
    public LocationXml() {
        super("favorit");
    }

    public LocationXml(Location l) {
        super(l);
        latitude = l.getLatitude();
        longitude = l.getLongitude();
        altitude = l.getAltitude();
    }
    
    private LocationXml(Coordinates coordinates) {
        super("favorit");
        setLatitude(coordinates.latitude);
        latitude = coordinates.latitude;
        setLongitude(coordinates.longitude);
        longitude = coordinates.longitude;
        setAltitude(coordinates.altitude);
        altitude = coordinates.altitude;
    }

	public LocationXml(String provider) {
		super(provider);
	}

    /**
     * After reading from XML the read values become the Location's own.
     */
    @Commit
    private void applyCoordinates() {
        setLatitude(latitude);
        setLongitude(longitude);
        setAltitude(altitude);
    }

    @Override
    public String toString() {
        return XmlUtil.toXml(this);
    }
}

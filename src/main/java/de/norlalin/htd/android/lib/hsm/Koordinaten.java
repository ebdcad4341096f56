package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Position of a place: x is the longitude, y the latitude.
 */
@Root(name = "koordinaten", strict = false)
public class Koordinaten extends XmlEntity {

	@Element(name = "x", required = false)
	private String x;

	@Element(name = "y", required = false)
	private String y;

	public String getX() {
		return x;
	}

	public String getY() {
		return y;
	}
}

/*
 * Binds a loc element holding an optional gps position and an optional integer destination. Unlike
 * the other roots here it is strict, so Simple XML fails when it reads an unknown child under loc.
 */
package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.location.LocationXml;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "loc")
public class ResolvePointLocation extends XmlEntity {

	/**
	 * The field is named location but is exposed as getGps, matching the gps element it maps.
	 */
	@Element(name = "gps", required = false)
	private LocationXml location;

	@Element(name = "destination", required = false)
	private Integer destination;

	private ResolvePointLocation() {
	}

	private ResolvePointLocation(Builder builder) {
		this.location = builder.gps;
		this.destination = builder.destination;
	}

	public LocationXml getGps() {
		return location;
	}

	public Integer getDestination() {
		return destination;
	}

	public static final class Builder {

		private LocationXml gps;

		private Integer destination;

	}
}

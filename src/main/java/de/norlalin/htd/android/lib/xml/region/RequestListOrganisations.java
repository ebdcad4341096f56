/*
 * Request body serialized as a listOrganisations element with optional gps and search children.
 * Builder.build passes the builder's fields through the setters. Because both elements are
 * optional, a null field is left out of the written XML rather than causing an error.
 */
package de.norlalin.htd.android.lib.xml.region;

import de.norlalin.htd.android.lib.location.LocationXml;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "listOrganisations", strict = false)
public class RequestListOrganisations extends XmlEntity {

	@Element(name = "gps", required = false)
	private LocationXml gps;

	@Element(name = "search", required = false)
	private String search;

	/**
	 * Simple XML uses this constructor when reading; the builder path goes through the setters.
	 */
	private RequestListOrganisations() {
	}

	private RequestListOrganisations(Builder builder) {
		setGps(builder.gps);
		setSearch(builder.search);
	}

	public void setGps(LocationXml gps) {
		this.gps = gps;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public static final class Builder {

		private LocationXml gps;
		private String search;

		public RequestListOrganisations build() {
			return new RequestListOrganisations(this);
		}
	}
}

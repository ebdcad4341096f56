/*
 * Binds a listOrganisation XML element to a list of OrgListEntry values read with Simple XML,
 * skipping unknown children because the root is not strict. The getter swaps a missing list for a
 * new empty one, so callers never get null.
 */
package de.norlalin.htd.android.lib.xml.region;

import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "listOrganisation", strict = false)
public class ListOrganisation extends XmlEntity {

	/**
	 * Inline, so each organisation element sits directly under the root with no wrapper element;
	 * if there are none, the field stays null until the getter runs.
	 */
	@ElementList(inline = true, name = "organisation", entry = "organisation", required = false)
	private List<OrgListEntry> organisationList;

	private ListOrganisation() {
	}

	private ListOrganisation(Builder builder) {
		this.organisationList = builder.organisationList;
	}

	public List<OrgListEntry> getOrganisationList() {
		if (organisationList == null) {
			organisationList = new ArrayList<OrgListEntry>();
		}
		return organisationList;
	}

	public static final class Builder {

		private List<OrgListEntry> organisationList;

	}
}

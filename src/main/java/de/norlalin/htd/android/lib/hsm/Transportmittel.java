/*
 * Maps a transportmittel element whose item children are listed inline;
 * ItemTransportmittel.getListByCodeArr can build the list passed to the public constructor.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "transportmittel", strict = false)
public class Transportmittel extends XmlEntity {


	@ElementList(entry = "item", name = "item", inline = true, required = false)
	private List<ItemTransportmittel> itemsList;

	private Transportmittel() {

	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes by the caller show through
	 * getItemsList.
	 */
	public Transportmittel(final List<ItemTransportmittel> transportmittelItemsList) {
		this.itemsList = transportmittelItemsList;
	}

	private Transportmittel(final Builder builder) {
		itemsList = builder.itemsList;
	}

	public List<ItemTransportmittel> getItemsList() {
		return itemsList;
	}


	public static final class Builder {

		private List<ItemTransportmittel> itemsList;

		public Builder() {

		}

	}
}

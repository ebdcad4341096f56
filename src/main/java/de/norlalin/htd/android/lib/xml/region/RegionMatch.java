/*
 * Holds the text content of a match element; the value is null when that text is absent.
 */
package de.norlalin.htd.android.lib.xml.region;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name="match", strict = false)
public class RegionMatch extends XmlEntity {

	@Text(required = false)
	private String value;
	
	/**
	 * Simple XML uses this no-argument constructor when reading.
	 */
	private RegionMatch() {}
	
	public RegionMatch(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
}

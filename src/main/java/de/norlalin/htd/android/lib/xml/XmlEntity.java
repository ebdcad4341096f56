package de.norlalin.htd.android.lib.xml;

import de.norlalin.htd.android.lib.xml.util.XmlUtil;

/**
 * Base of the simple-xml classes: toString() gives the object as XML.
 */
public abstract class XmlEntity {

	@Override
	public String toString() {
		return XmlUtil.toXml(this);
	}
}

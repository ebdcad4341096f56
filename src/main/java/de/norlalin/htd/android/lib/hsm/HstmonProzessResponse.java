/*
 * Maps an hstmonProzessResponse element holding an abfahrtsmonitor child, read through Simple XML
 * and exposed by getAbfahrtsmonitor.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "hstmonProzessResponse", strict = false)
public class HstmonProzessResponse extends XmlEntity {

    @Element(name = "abfahrtsmonitor", required = false)
    private AbfahrtsMonitor abfahrtsmonitor;

    /**
     * Private constructor for instances that Simple XML creates.
     */
    private HstmonProzessResponse() {
    }

    private HstmonProzessResponse(final Builder builder) {
        abfahrtsmonitor = builder.abfahrtsmonitor;
    }


    public AbfahrtsMonitor getAbfahrtsmonitor() {
        return abfahrtsmonitor;
    }


    public static final class Builder {

        private AbfahrtsMonitor abfahrtsmonitor;

        public Builder() {

        }

    }
}

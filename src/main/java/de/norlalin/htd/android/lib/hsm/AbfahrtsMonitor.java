/*
 * Maps an abfahrtsmonitor XML element through Simple XML to a start point, a list of departures
 * and a disturbance message. strict = false lets unknown child elements pass without error.
 */
package de.norlalin.htd.android.lib.hsm;

import java.util.List;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "abfahrtsmonitor", strict = false)
public class AbfahrtsMonitor extends XmlEntity {

    @Element(name = "start", required = false)
    private AuskunftPoint start;

    /**
     * inline = true means the abfahrt elements sit directly under the root, with no wrapper
     * element.
     */
    @ElementList(entry = "abfahrt", name = "abfahrt", inline = true, required = false)
    private List<Abfahrt> abfahrt;

    @Element(name = "disturbanceMessage", required = false)
    private String disturbanceMessage;


    /**
     * This public no-argument constructor gives Simple XML an instance to fill.
     */
    public AbfahrtsMonitor() {
    }

    private AbfahrtsMonitor(final Builder builder) {
        start = builder.start;
        abfahrt = builder.abfahrt;
        disturbanceMessage = builder.disturbanceMessage;
    }

    public AuskunftPoint getStart() {
        return start;
    }

    /**
     * Returns the field as deserialization left it, with no empty-list default.
     */
    public List<Abfahrt> getAbfahrt() {
        return abfahrt;
    }

    public String getDisturbanceMessage() {
        return disturbanceMessage;
    }


    public static final class Builder {

        private AuskunftPoint start;
        private List<Abfahrt> abfahrt;
        private String disturbanceMessage;

    }
}

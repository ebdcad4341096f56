/*
 * Maps a psaProzessResponse element whose routen wrapper holds route entries, exposed as a list.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "psaProzessResponse", strict = false)
public class PsaProzessResponse extends XmlEntity {


    @ElementList(entry = "route", name = "routen", required = false)
    private List<Route> routeList;


    private PsaProzessResponse() {
    }

    private PsaProzessResponse(final Builder builder) {
        routeList = builder.routeList;
    }


    public List<Route> getRouteList() {
        // Returns the field as it is; unlike AuskunftProzessResponse.getVerbindungList, it
        // supplies no empty list when routen is absent.
        return routeList;
    }


    public static final class Builder {

        private List<Route> routeList;

        public Builder() {

        }

    }
}

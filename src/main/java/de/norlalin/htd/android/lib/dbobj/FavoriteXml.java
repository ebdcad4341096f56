/*
 * Maps a saved favorite to and from XML with the Simple framework: an optional params element and
 * an optional verbindungen list of verbindung entries, with unknown elements ignored. Instances
 * come either from the serializer through the private no-argument constructor or from Builder,
 * which hands both fields over as given. getVerbindungen never returns null.
 */
package de.norlalin.htd.android.lib.dbobj;

import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "favorit", strict = false)
public class FavoriteXml extends XmlEntity {

    @Element(name = "params", required = false)
    SearchParams params;
    @ElementList(entry = "verbindung", name = "verbindungen", required = false)
    List<Verbindung> verbindungen;

    /**
     * Left for the serializer, which creates the object reflectively before filling the annotated
     * fields.
     */
    private FavoriteXml() {
    }

    private FavoriteXml(Builder builder) {
        this.params = builder.params;
        this.verbindungen = builder.verbindungen;
    }

    public SearchParams getParams() {
        return this.params;
    }

    public List<Verbindung> getVerbindungen() {
        // When no list was set or parsed, each call returns a new empty list, so items added to it
        // are not kept in this object.
        return this.verbindungen == null ? new ArrayList<>() : this.verbindungen;
    }

    public static final class Builder {
        private SearchParams params;
        private List<Verbindung> verbindungen;

        public Builder setParams(SearchParams params) {
            this.params = params;
            return this;
        }

        public Builder setVerbindungen(List<Verbindung> verbindungen) {
            this.verbindungen = verbindungen;
            return this;
        }

        public FavoriteXml build() {
            return new FavoriteXml(this);
        }
    }
}

/*
 * Maps an auskunftProzessResponse element to a request id, three from texts and three to texts, an
 * info text, a wrapped list of connections, and start and destination points. Only getKvpid and
 * getVerbindungList substitute defaults for absent elements; the other getters return the fields
 * as they are.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "auskunftProzessResponse", strict = false)
public final class AuskunftProzessResponse extends XmlEntity {

    /**
     * Boxed, so a missing element leaves null, which getKvpid turns into 0.
     */
    @Element(name = "kvpid", required = false)
    private Integer kvpid;

    @Element(name = "ortVon", required = false)
    private String ortVon;

    @Element(name = "hstVon", required = false)
    private String hstVon;

    @Element(name = "ortHstVon", required = false)
    private String ortHstVon;

    @Element(name = "ortNach", required = false)
    private String ortNach;

    @Element(name = "hstNach", required = false)
    private String hstNach;

    @Element(name = "ortHstNach", required = false)
    private String ortHstNach;

    @Element(name = "infoText", required = false)
    private String infoText;

    /**
     * Not inline: the verbindung entries are read from inside a verbindungen wrapper element.
     */
    @ElementList(entry = "verbindung", name = "verbindungen", required = false)
    private List<Verbindung> verbindungList;

    /**
     * start and ziel use AuskunftPoint, so each can carry lists of ort, itemMitOrt and item
     * points.
     */
    @Element(name = "start", required = false)
    private AuskunftPoint start;

    @Element(name = "ziel", required = false)
    private AuskunftPoint ziel;


    private AuskunftProzessResponse() {
    }

    private AuskunftProzessResponse(final Builder builder) {
        kvpid = builder.kvpid;
        ortVon = builder.ortVon;
        hstVon = builder.hstVon;
        ortHstVon = builder.ortHstVon;
        ortNach = builder.ortNach;
        hstNach = builder.hstNach;
        ortHstNach = builder.ortHstNach;
        infoText = builder.infoText;
        verbindungList = builder.verbindungList;
        start = builder.start;
        ziel = builder.ziel;
    }


    public int getKvpid() {
		// An absent kvpid reads as 0, so callers cannot tell it apart from a real 0.
		return (kvpid == null) ? 0 : kvpid;
    }

    public String getOrtVon() {
        return ortVon;
    }

    public String getHstVon() {
        return hstVon;
    }

    public String getOrtNach() {
        return ortNach;
    }

    public String getHstNach() {
        return hstNach;
    }

    public String getOrtHstNach() {
        return ortHstNach;
    }

    public List<Verbindung> getVerbindungList() {
		// An absent list yields a new empty list on each call, so items added to that list are not
		// stored in this response.
		return (verbindungList == null) ? new ArrayList<Verbindung>() : verbindungList;
    }

    public AuskunftPoint getStart() {
        return start;
    }

    public AuskunftPoint getZiel() {
        return ziel;
    }

    public String getOrtHstVon() {
        return ortHstVon;
    }

    public String getInfoText() {
        return infoText;
    }


    public static final class Builder {

        private Integer kvpid;
        private String ortVon;
        private String hstVon;
        private String ortHstVon;
        private String ortNach;
        private String hstNach;
        private String ortHstNach;
        private String infoText;
        private List<Verbindung> verbindungList;
        private AuskunftPoint start;
        private AuskunftPoint ziel;

    }
}

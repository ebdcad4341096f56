/*
 * XML mapping of one connection result: title, detail, its legs, product parameters, via text and
 * date-time strings for the earlier and later trips. getFrueher and getSpaeter parse those strings
 * with DateFormatter on each call instead of caching. getTeilstrecken substitutes an empty list
 * when no legs were sent. Values come from parsing or the private builder constructor and have no
 * setters afterwards.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "verbindung", strict = false)
public class Verbindung extends XmlEntity {

    @Element(required = false, name = "titel")
    private String titel;

    @Element(required = false, name = "detail")
    private String detail;

    /**
     * This list is not inline, so legs must sit inside a teilstrecken wrapper element, each as a
     * teilstrecke entry.
     */
    @ElementList(required = false, name = "teilstrecken", entry = "teilstrecke")
    private List<Teilstrecke> teilstrecken;

    @Element(required = false, name = "produktParameter")
    private ProduktParameter produktParameter = null;

    @Element(required = false, name = "datumZeitFruehereFahrt")
    private String datumZeitFruehereFahrt;

    @Element(required = false, name = "datumZeitSpaetereFahrt")
    private String datumZeitSpaetereFahrt;

    @Element(required = false, name = "vias")
    private String vias;

    private Verbindung() {

    }

    private Verbindung(VerbindungBuilder builder) {
        titel = builder.titel;
        detail = builder.detail;
        teilstrecken = builder.teilstrecken;
        produktParameter = builder.produktParameter;
        datumZeitFruehereFahrt = builder.datumZeitFruehereFahrt;
        datumZeitSpaetereFahrt = builder.datumZeitSpaetereFahrt;
        vias = builder.vias;
    }

    /**
     * The string is parsed on every call, not cached.
     */
    public Calendar getFrueher() {
        return DateFormatter.parse(datumZeitFruehereFahrt);
    }

    public Calendar getSpaeter() {
        return DateFormatter.parse(datumZeitSpaetereFahrt);
    }

    /**
     * getTitle and getTitel both return the same titel field.
     */
    public String getTitle() {
        return titel;
    }

    public List<Teilstrecke> getTeilstrecken() {
        // Returns a new empty list when absent, so additions to it do not reach this connection.
        return ((teilstrecken == null) ? new ArrayList<>() : teilstrecken);
    }

    public String getTitel() {
        return titel;
    }

    public String getDetail() {
        return detail;
    }

    public ProduktParameter getProduktParameter() {
        return produktParameter;
    }

    public String getDatumZeitFruehereFahrt() {
        return datumZeitFruehereFahrt;
    }

    public String getDatumZeitSpaetereFahrt() {
        return datumZeitSpaetereFahrt;
    }

    public String getVias() {
        return vias;
    }

    public static final class VerbindungBuilder {
        private String titel;
        private String detail;
        private List<Teilstrecke> teilstrecken;
        private ProduktParameter produktParameter;
        private String datumZeitFruehereFahrt;
        private String datumZeitSpaetereFahrt;
        private String vias;
    }
}

/*
 * One leg of a connection as mapped from a teilstrecke element: start and end points, optional via
 * stops, info and up to three alternative vehicle elements. The four time getters copy the real
 * and planned timestamps from the points on first use and keep them in unmapped fields. getVehicle
 * turns whichever vehicle element is present into its Vehicle subtype, building a Fahrzeug with a
 * computed duration when none was sent. zwischenhalteVisible is an in-memory view flag set through
 * showZwischenhalte.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "teilstrecke", strict = false)
public class Teilstrecke extends XmlEntity {

    @Element(required = false, name = "fahrzeug")
    protected Fahrzeug fahrzeug = null;

    @Element(required = false, name = "fussweg")
    private Vehicle fussweg = null;

    @Element(required = false, name = "unbekannt")
    private Vehicle unbekannt = null;

    @Element(required = false, name = "von")
    private Point von;

    @Element(required = false, name = "nach")
    private Point nach;

    /**
     * With inline=true, via entries sit directly inside teilstrecke without a wrapping list
     * element.
     */
    @ElementList(required = false, inline = true, name = "via", entry = "via")
    private List<Point> zwischenhalte;

    @Element(required = false, name = "infoText")
    protected String infoText;

    @Element(required = false, name = "info")
    protected Info info;

    /**
     * Caches filled by the time getters. They carry no annotation, so parsing leaves them null.
     */
    protected Calendar startTimeReal = null;
    protected Calendar startTimePlan = null;
    protected Calendar zielTimeReal = null;
    protected Calendar zielTimePlan = null;

    @Element(required = false, name = "istEchtzeitauskunft")
    protected boolean echtzeitauskunft = false;

    protected boolean zwischenhalteVisible = false;

    private Teilstrecke() {
    }

    private Teilstrecke(TeilstreckeBuilder builder) {
        von = builder.start;
        nach = builder.ziel;
        zwischenhalte = builder.zwischenhalte;
        fahrzeug = builder.fahrzeug;
        fussweg = builder.fussweg;
        unbekannt = builder.unbekannt;
        infoText = builder.infoText;
        info = builder.info;
    }

    public Point getStart() {
        return von;
    }

    public Point getZiel() {
        return nach;
    }

    public Calendar getTimeStartReal() {
        // Requires von, which unlike nach is not null-checked. A null timestamp isn't kept, so the
        // point is asked again on the next call.
        if (startTimeReal == null) {
            startTimeReal = von.getTimeStampIst();
        }
        return startTimeReal;
    }

    public Calendar getTimeStartPlan() {
        if (startTimePlan == null) {
            startTimePlan = von.getTimeStampSoll();
        }
        return startTimePlan;
    }

    public Calendar getTimeZielReal() {
        if (zielTimeReal == null) {
            if (nach != null) {
                zielTimeReal = nach.getTimeStampIst();
            }
        }
        return zielTimeReal;
    }

    /**
     * Stays null when nach is missing.
     */
    public Calendar getTimeZielPlan() {
        if (zielTimePlan == null && nach != null) {
            zielTimePlan = nach.getTimeStampSoll();
        }
        return zielTimePlan;
    }

    public String getInfoText() {
        return infoText;
    }

    public Info getInfo() {
        return info;
    }

    /**
     * Priority is unbekannt, then fussweg, then fahrzeug. Unbekannt and Fussweg are new wrappers
     * on every call. A missing fahrzeug is built once, with the leg duration when both times are
     * known, and kept.
     */
    public Vehicle getVehicle() {
        Vehicle vehicle;

        if (unbekannt != null) {
            vehicle = new Unbekannt(unbekannt);
        } else if (fussweg != null) {
            vehicle = new Fussweg(fussweg);
        } else {
            // The built Fahrzeug is kept in the field, so later calls return the same instance
            // without recomputing its duration.
            if (fahrzeug == null) {
                fahrzeug = new Fahrzeug();
                if (getTimeZielReal() != null && getTimeStartReal() != null) {
                    fahrzeug.setDuration(getDurationMinutes());
                }
            }

            vehicle = fahrzeug;
        }

        return vehicle;

    }

    public List<Point> getZwischenhalte() {
        // Returns a fresh empty list when none was parsed, so additions to it are not kept by the
        // leg.
        return ((zwischenhalte != null) ? zwischenhalte : new ArrayList<>());
    }

    public boolean isEchtzeitauskunft() {
        return echtzeitauskunft;

    }

    public void showZwischenhalte(boolean isVisible) {
        zwischenhalteVisible = isVisible;
    }

    public boolean isShowZwischenhalte() {
        return zwischenhalteVisible;
    }

    protected int getDurationMinutes() {
        // The millisecond difference of the real times is truncated to whole minutes: 10:00:00 to
        // 10:47:59 gives 47. Both times must be non-null, which getVehicle checks before calling.
        return (int) ((getTimeZielReal().getTimeInMillis() - getTimeStartReal().getTimeInMillis()) / 60000);
    }

    public static final class TeilstreckeBuilder {
        private Point start;
        private Point ziel;
        private List<Point> zwischenhalte;
        private Fahrzeug fahrzeug;
        private Vehicle fussweg;
        private Vehicle unbekannt;
        private String infoText;
        private Info info;
    }
}

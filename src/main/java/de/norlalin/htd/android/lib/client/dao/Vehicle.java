/*
 * Describes the vehicle of a journey leg. Simple XML binds it from optional elements for type
 * text, type code, line, direction and info text. The int type code drives the rest: getText picks
 * a short prefix, getTypTextID a string resource, and getIcon and getSmallIcon a drawable. Some of
 * these choices also depend on the org id returned by AppVersion.getOrgId. Instances come from XML
 * binding, the no-argument constructor, copying another Vehicle, or a Builder's values.
 */
package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;

public class Vehicle extends XmlEntity {

    /**
     * Codes 1, 2 and 4 get "Linie ", 3 gets "S-Bahn ", and all others get "". The trailing space
     * lets a line name follow directly, e.g. "S-Bahn " + "S1".
     */
    public static String getText(final int typ) {
        String text = "";
        switch (typ) {
            case 1:
            case 2:
            case 4:
                text = "Linie ";
                break;
            case 3:
                text = "S-Bahn ";
                break;
        }
        return text;
    }

    public static class Builder {

        private String typeText;
        private int typeCode;
        private String line;
        private String direction;

    }

    /**
     * Vordefinierte ID's der Fahrzeugtypen
     */
    public static final int ID_SITZEN_BLEIBEN = -2;
    public static final int ID_FUSSWEG = -1;
    public static final int ID_BLIND = 0;
    public static final int ID_BUS = 1;
    public static final int ID_U_BAHN = 2;
    public static final int ID_S_BAHN = 3;
    public static final int ID_STRASSEN_BAHN = 4;
    public static final int ID_SCHNELL_BUS = 10;
    public static final int ID_UEBERLAND_BUS = 11;
    public static final int ID_REGIO_BAHN = 19;
    public static final int ID_FAEHRE = 50;
    public static final int ID_RUF_BUS = 51;

    /**
     * Each element is optional, so a missing one leaves the default shown. A typeCode of 0 equals
     * ID_BLIND.
     */
    @Element(name = "fahrzeugtypText", required = false)
    protected String typeText = "";

    @Element(name = "fahrzeugtypCode", required = false)
    protected int typeCode = 0;

    @Element(name = "linieText", required = false)
    protected String line = "";

    @Element(name = "richtungText", required = false)
    protected String direction = "";

    @Element(name = "infoText", required = false)
    protected String infoText = "";

    public Vehicle() {
    }

    /**
     * Takes the four values held by a Builder; infoText keeps its default.
     */
    private Vehicle(Builder builder) {
        typeText = builder.typeText;
        typeCode = builder.typeCode;
        line = builder.line;
        direction = builder.direction;
    }

    /**
     * Copies type text, type code, line and direction from v, which must not be null.
     */
    public Vehicle(Vehicle v) {
        this.typeText = v.typeText;
        this.typeCode = v.typeCode;
        this.line = v.line;
        this.direction = v.direction;
    }

    public String getTypeText() {
        return this.typeText;
    }

    public int getTypeCode() {
        return this.typeCode;
    }

    public String getDirection() {
        return this.direction;
    }

    public String getLine() {
        return this.line;
    }

    /**
     * Resolves typeCode to a string resource id. Any code not listed, including ID_FUSSWEG and
     * ID_SITZEN_BLEIBEN, falls to the default walking text, so code 7 or -2 both give
     * fzg_typ_fussweg.
     */
    public int getTypTextID() {
        int id;
            /*
             Fahrzeugtypen:
             00	Unbekannt
             01	Bus
             02	U-Bahn
             03	S-Bahn
             04	Strassenbahn
             10	Schnellbus
             11	Ueberlandbus
             19	RegionalBahn
             50	Faehre
             51	Bedarfsverkehr
             sonst	Fussweg
               */
        switch (this.typeCode) {
            case ID_BLIND:
                id = R.string.fzg_typ_unbekannt;
                break;
            case ID_BUS:
                id = R.string.fzg_typ_bus;
                break;
            case ID_U_BAHN:
                id = R.string.fzg_typ_ubahn;
                break;
            case ID_S_BAHN:
                id = R.string.fzg_typ_sbahn;
                break;
            case ID_STRASSEN_BAHN:
                id = R.string.fzg_typ_tram;
                break;
            case ID_REGIO_BAHN:
                id = R.string.fzg_typ_regio;
                break;
            case ID_SCHNELL_BUS:
                id = R.string.fzg_typ_schnell;
                break;
            case ID_UEBERLAND_BUS:
                id = R.string.fzg_typ_ueberlandbus;
                break;
            case ID_FAEHRE:
                id = R.string.fzg_typ_faehre;
                break;
            case ID_RUF_BUS:
                id = R.string.fzg_typ_bedarf;
                break;
            default:
                id = R.string.fzg_typ_fussweg;
                break;
        }
        return id;
    }

    /**
     * Maps typeCode to a full-size drawable. Unlike getTypTextID, the negative codes ID_FUSSWEG
     * and ID_SITZEN_BLEIBEN have their own icons here. AppVersion.getOrgId is read on every call
     * rather than cached.
     */
    public int getIcon() {
        switch (this.typeCode) {
            case ID_BLIND:
                // ID_BLIND and unknown codes share one rule: org 6013 or 6097 shows fz_typ_10, and
                // any other org shows fz_typ_00.
                return (AppVersion.getOrgId() == 6013) || (AppVersion.getOrgId() == 6097) ? R.drawable.fz_typ_10 : R.drawable.fz_typ_00;

            case ID_BUS:
                return R.drawable.fz_typ_01;
            case ID_U_BAHN:
                return R.drawable.fz_typ_02;
            case ID_S_BAHN:
                return R.drawable.fz_typ_03;
            case ID_STRASSEN_BAHN:
                return R.drawable.fz_typ_04;
            case ID_RUF_BUS:
                return R.drawable.fz_typ_51;
            case ID_SCHNELL_BUS:
                return R.drawable.fz_typ_10;
            case ID_UEBERLAND_BUS:
                return R.drawable.fz_typ_11;
            case ID_FAEHRE:
                return R.drawable.fz_typ_50;
            case ID_FUSSWEG:
                return R.drawable.fz_typ_fussweg;
            case ID_SITZEN_BLEIBEN:
                return R.drawable.fz_typ_sitzenbleiben;
            case ID_REGIO_BAHN:
                // Only org 6108 gets the alternate regional-rail drawable.
                return (AppVersion.getOrgId() == 6108) ? R.drawable.fz_typ_19_vbb : R.drawable.fz_typ_19;
            default:
                return (AppVersion.getOrgId() == 6013) || (AppVersion.getOrgId() == 6097) ? R.drawable.fz_typ_10 : R.drawable.fz_typ_00;
        }
    }

    /**
     * Follows getIcon case for case, using the sfz_ drawables and the same org checks. Keep both
     * methods in step when adding or changing a type code.
     */
    public int getSmallIcon() {
        switch (this.typeCode) {
            case ID_BLIND:
                return (AppVersion.getOrgId() == 6013) || (AppVersion.getOrgId() == 6097) ? R.drawable.sfz_typ_10 : R.drawable.sfz_typ_00;
            case ID_BUS:
                return R.drawable.sfz_typ_01;
            case ID_U_BAHN:
                return R.drawable.sfz_typ_02;
            case ID_S_BAHN:
                return R.drawable.sfz_typ_03;
            case ID_STRASSEN_BAHN:
                return R.drawable.sfz_typ_04;
            case ID_RUF_BUS:
                return R.drawable.sfz_typ_51;
            case ID_SCHNELL_BUS:
                return R.drawable.sfz_typ_10;
            case ID_UEBERLAND_BUS:
                return R.drawable.sfz_typ_11;
            case ID_FAEHRE:
                return R.drawable.sfz_typ_50;
            case ID_FUSSWEG:
                return R.drawable.sfz_typ_fussweg;
            case ID_SITZEN_BLEIBEN:
                return R.drawable.sfz_typ_sitzenbleiben;
            case ID_REGIO_BAHN:
                return (AppVersion.getOrgId() == 6108) ? R.drawable.sfz_typ_19_vbb : R.drawable.sfz_typ_19;
            default:
                return (AppVersion.getOrgId() == 6013) || (AppVersion.getOrgId() == 6097) ? R.drawable.sfz_typ_10 : R.drawable.sfz_typ_00;
        }
    }

}

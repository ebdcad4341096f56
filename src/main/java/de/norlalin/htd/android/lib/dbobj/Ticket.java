/*
 * Represents one purchased ticket, loaded either from a database Cursor row or from a DOM element
 * of ticket XML, and written back through toContentValues, whose keys match the columns the Cursor
 * constructor reads. Both constructors first reset every field to its default, -1 for the
 * selection numbers and empty strings elsewhere, then overwrite what the source provides. The
 * description always passes through setDescription, which also pulls the two section values out of
 * its '#'-separated key=value parts. toXml turns the selection numbers, description keys and start
 * stop data into a serialized favorite selection. The XML constructor stores that selection at
 * once, and getFavorite computes it lazily when empty.
 */
package de.norlalin.htd.android.lib.dbobj;

import android.content.ContentValues;
import android.database.Cursor;

import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.XmlTextUtils;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Ticket {
    /**
     * Two section values read from description keys 21 and 22; reset to {1, 1} whenever parsing
     * fails.
     */
    private int[] sections;
    /**
     * The selection numbers below (comfort, quality, area, time validity, user type) start at -1;
     * toXml turns each into a bit with toBit.
     */
    private int m_ComfortClass;
    private int m_Quality;
    private int m_Id;
    private int m_AreaId;
    private int m_Kvp;
    private int m_Pv;
    private String m_licensePlate;
    private String m_Barcode;
    private String m_Beschreibung;
    private String m_Credentials1;
    private String m_Credentials2;
    private String m_Credentials3;
    /**
     * Holds a text flag; isExternal is true only for the exact string true.
     */
    private String m_ExternalId;
    private String m_FormattedPreis;
    private String m_ControlGraphic;
    private String m_EndeStorno;
    /**
     * Serialized favorite selection, either produced by toXml or taken as stored from the
     * database.
     */
    private String m_Favorit;
    private String m_FromValue;
    private String m_startZone;
    private String m_destinationZone;
    private String m_FromHstId;
    private String m_FromHst;
    /**
     * Read from the needFromTo attribute of the from element; 0 when missing or not a number.
     */
    private int m_needFromTo;
    private String m_Kaufzeitpunkt;
    private String m_GueltigkeitsBeginn;
    private String m_GueltigkeitsEnde;
    private String m_Logo;
    private String m_SicherheitsMerkmal;
    private String m_Status;
    private int m_TimeValidity;
    private String m_TariffInfoXml;
    private String m_TicketID;
    private int m_UserType;
    private String m_ControllMedium;
    private String m_nutzerName;
    private String m_nutzerBirthDate;
    private String m_nutzerKMTyp;
    private String m_startOrt;
    private String m_startHaltestelle;
    private String m_secureImage;


    /**
     * Reads the row by column name. The favorit column is taken as stored, so the favorite is not
     * recomputed here.
     */
    public Ticket(Cursor c) {
        this.sections = new int[]{1, 1};
        this.m_ComfortClass = -1;
        this.m_Quality = -1;
        this.m_Id = 0;
        this.m_AreaId = -1;
        this.m_Kvp = 0;
        this.m_Pv = 0;
        this.m_licensePlate = "";
        this.m_Barcode = "";
        this.m_Beschreibung = "";
        this.m_Credentials1 = "";
        this.m_Credentials2 = "";
        this.m_Credentials3 = "";
        this.m_ExternalId = "";
        this.m_FormattedPreis = "";
        this.m_ControlGraphic = "";
        this.m_EndeStorno = "";
        this.m_Favorit = "";
        this.m_FromValue = "";
        this.m_startZone = "";
        this.m_destinationZone = "";
        this.m_FromHstId = "";
        this.m_needFromTo = 0;
        this.m_FromHst = "";
        this.m_Kaufzeitpunkt = "";
        this.m_GueltigkeitsBeginn = "";
        this.m_GueltigkeitsEnde = "";
        this.m_Logo = "";
        this.m_SicherheitsMerkmal = "";
        this.m_Status = "";
        this.m_TimeValidity = -1;
        this.m_TariffInfoXml = "";
        this.m_TicketID = "";
        this.m_UserType = -1;
        this.m_ControllMedium = "";
        this.m_nutzerName = "";
        this.m_nutzerBirthDate = "";
        this.m_nutzerKMTyp = "";
        this.m_startOrt = "";
        this.m_startHaltestelle = "";
        this.m_secureImage = "";
        this.m_Id = c.getInt(c.getColumnIndex("id"));
        this.m_Kvp = c.getInt(c.getColumnIndex("id_kvp"));
        this.m_Pv = c.getInt(c.getColumnIndex("id_pv"));
        this.m_TicketID = c.getString(c.getColumnIndex("ticketId"));
        this.m_SicherheitsMerkmal = c.getString(c.getColumnIndex("sicherheitsMerkmal"));
        // Goes through setDescription, so the section values are parsed from the stored
        // description as well.
        this.setDescription(c.getString(c.getColumnIndex("beschreibung")));
        this.m_FormattedPreis = c.getString(c.getColumnIndex("preis"));
        this.m_Barcode = c.getString(c.getColumnIndex("barcode"));
        this.m_Kaufzeitpunkt = c.getString(c.getColumnIndex("kaufZeitpunkt"));
        this.m_GueltigkeitsBeginn = c.getString(c.getColumnIndex("gueltigBeginn"));
        this.m_GueltigkeitsEnde = c.getString(c.getColumnIndex("gueltigEnde"));
        this.m_EndeStorno = c.getString(c.getColumnIndex("stornoEnde"));
        this.m_Favorit = c.getString(c.getColumnIndex("favorit"));
        this.m_TariffInfoXml = c.getString(c.getColumnIndex("tarifinfo"));
        this.m_Logo = c.getString(c.getColumnIndex("logo"));
        this.m_Credentials1 = c.getString(c.getColumnIndex("credentials01"));
        this.m_Credentials2 = c.getString(c.getColumnIndex("credentials02"));
        this.m_Credentials3 = c.getString(c.getColumnIndex("credentials03"));
        this.m_ControlGraphic = c.getString(c.getColumnIndex("kontrolGrafik"));
        this.m_Status = c.getString(c.getColumnIndex("status"));
        this.m_UserType = c.getInt(c.getColumnIndex("user"));
        this.m_AreaId = c.getInt(c.getColumnIndex("area"));
        this.m_TimeValidity = c.getInt(c.getColumnIndex("time"));
        this.m_licensePlate = c.getString(c.getColumnIndex("ident"));
        this.m_FromValue = c.getString(c.getColumnIndex("fromValue"));
        this.m_FromHstId = c.getString(c.getColumnIndex("fromHstId"));
        this.m_FromHst = c.getString(c.getColumnIndex("fromHst"));
        this.m_ControllMedium = c.getString(c.getColumnIndex("kontrollmedium"));
        this.m_needFromTo = c.getInt(c.getColumnIndex("needFromTo"));
        this.m_ComfortClass = c.getInt(c.getColumnIndex("komfort"));
        this.m_Quality = c.getInt(c.getColumnIndex("quality"));
        this.m_startZone = c.getString(c.getColumnIndex("startZoneId"));
        this.m_nutzerName = c.getString(c.getColumnIndex("nutzerName"));
        this.m_nutzerBirthDate = c.getString(c.getColumnIndex("nutzerBirthday"));
        this.m_nutzerKMTyp = c.getString(c.getColumnIndex("nutzerMedia"));
        this.m_destinationZone = c.getString(c.getColumnIndex("zielZoneId"));
        this.m_secureImage = c.getString(c.getColumnIndex("secureImage"));
        this.m_startOrt = c.getString(c.getColumnIndex("startOrt"));
        this.m_startHaltestelle = c.getString(c.getColumnIndex("startHst"));
        this.setExternal(c.getString(c.getColumnIndex("external")));
    }

    /**
     * Reads the direct children of the given element, matching element names exactly. Unknown
     * children are ignored, and a repeated child overwrites the earlier value. m_Id stays 0
     * because the XML carries no row id.
     */
    public Ticket(Node xmlNode) {
        this.sections = new int[]{1, 1};
        this.m_ComfortClass = -1;
        this.m_Quality = -1;
        this.m_Id = 0;
        this.m_AreaId = -1;
        this.m_Kvp = 0;
        this.m_Pv = 0;
        this.m_licensePlate = "";
        this.m_Barcode = "";
        this.m_Beschreibung = "";
        this.m_Credentials1 = "";
        this.m_Credentials2 = "";
        this.m_Credentials3 = "";
        this.m_ExternalId = "";
        this.m_FormattedPreis = "";
        this.m_ControlGraphic = "";
        this.m_EndeStorno = "";
        this.m_Favorit = "";
        this.m_FromValue = "";
        this.m_startZone = "";
        this.m_destinationZone = "";
        this.m_FromHstId = "";
        this.m_needFromTo = 0;
        this.m_FromHst = "";
        this.m_Kaufzeitpunkt = "";
        this.m_GueltigkeitsBeginn = "";
        this.m_GueltigkeitsEnde = "";
        this.m_Logo = "";
        this.m_SicherheitsMerkmal = "";
        this.m_Status = "";
        this.m_TimeValidity = -1;
        this.m_TariffInfoXml = "";
        this.m_TicketID = "";
        this.m_UserType = -1;
        this.m_ControllMedium = "";
        this.m_nutzerName = "";
        this.m_nutzerBirthDate = "";
        this.m_nutzerKMTyp = "";
        this.m_startOrt = "";
        this.m_startHaltestelle = "";
        this.m_secureImage = "";
        NodeList childList = xmlNode.getChildNodes();

        for (int i = 0; i < childList.getLength(); ++i) {
            Node node = childList.item(i);
            String node_name = node.getNodeName();
            if (node_name.compareTo("nutzerName") == 0) {
                this.m_nutzerName = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("nutzerBirthDate") == 0) {
                this.m_nutzerBirthDate = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("nutzerKMTyp") == 0) {
                this.m_nutzerKMTyp = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("sicherheitsMerkmal") == 0) {
                this.m_SicherheitsMerkmal = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("status") == 0) {
                this.m_Status = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("nutzerTyp") == 0) {
                // Missing or malformed numbers become 0 here, not the -1 default.
                this.m_UserType = this.parseIntOrZero(XmlTextUtils.getText(node));
            } else if (node_name.compareTo("komfort") == 0) {
                this.m_ComfortClass = this.parseIntOrZero(XmlTextUtils.getText(node));
            } else if (node_name.compareTo("qualitaet") == 0) {
                this.m_Quality = this.parseIntOrZero(XmlTextUtils.getText(node));
            } else if (node_name.compareTo("gebietsGueltigkeit") == 0) {
                this.m_AreaId = this.parseIntOrZero(XmlTextUtils.getText(node));
            } else if (node_name.compareTo("zeitGueltigkeit") == 0) {
                this.m_TimeValidity = this.parseIntOrZero(XmlTextUtils.getText(node));
            } else if (node_name.compareTo("kfzKennzeichen") == 0) {
                this.m_licensePlate = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("additionalInfo") == 0) {
                // Only fromHstId, from and fromHst inside additionalInfo are read; other nested
                // elements are skipped.
                NodeList addinfoList = node.getChildNodes();

                for (int i2 = 0; i2 < addinfoList.getLength(); ++i2) {
                    Node infoNode = addinfoList.item(i2);
                    if (infoNode.getNodeName().compareTo("fromHstId") == 0) {
                        this.m_FromHstId = XmlTextUtils.getText(infoNode);
                    } else if (infoNode.getNodeName().compareTo(("from")) == 0) {
                        // getNamedItem gives null for a missing attribute, and parseIntOrZero then
                        // maps that null to 0.
                        Node needFromToAttr = infoNode.getAttributes().getNamedItem("needFromTo");
                        this.m_needFromTo = this.parseIntOrZero(needFromToAttr != null ? needFromToAttr.getNodeValue() : null);
                        this.m_FromValue = XmlTextUtils.getText(infoNode);
                    } else if (infoNode.getNodeName().compareTo("fromHst") == 0) {
                        this.m_FromHst = XmlTextUtils.getText(infoNode);
                    }
                }
            } else if (node_name.compareTo("startOrt") == 0) {
                this.m_startOrt = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("startHst") == 0) {
                this.m_startHaltestelle = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("startZone") == 0) {
                this.m_startZone = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("zielZone") == 0) {
                this.m_destinationZone = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("secureImage") == 0) {
                this.m_secureImage = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("beschreibung") == 0) {
                String best = XmlTextUtils.getText(node);
                // Quotes become spaces and each #CR marker becomes | before setDescription splits
                // on '#', so #CR never starts a key. Example: a#CRb becomes a|b.
                best = best.replaceAll("\"", " ");
                best = best.replaceAll("\"", " ");
                best = best.replaceAll("#CR", "|");
                this.setDescription(best);
            } else if (node_name.compareTo("formattedPreis") == 0) {
                this.m_FormattedPreis = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("barcode") == 0) {
                this.m_Barcode = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("kontrollmedium") == 0) {
                this.m_ControllMedium = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("berechtigungsDate") == 0) {
                this.m_Kaufzeitpunkt = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("gueltigkeitsBeginn") == 0) {
                this.m_GueltigkeitsBeginn = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("gueltigkeitsEnde") == 0) {
                this.m_GueltigkeitsEnde = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("endeStorno") == 0) {
                this.m_EndeStorno = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("ticketID") == 0) {
                this.m_TicketID = XmlTextUtils.getText(node);
            } else if (node_name.compareTo("sekundaerKvp") == 0) {
                // Parsed with Integer.parseInt directly: a non-numeric value throws
                // NumberFormatException out of the constructor, unlike the fields read through
                // parseIntOrZero.
                this.m_Kvp = Integer.parseInt(XmlTextUtils.getText(node));
            } else if (node_name.compareTo("pv") == 0) {
                this.m_Pv = Integer.parseInt(XmlTextUtils.getText(node));
            } else if (node_name.compareTo("tarifinfo") == 0) {
                this.m_TariffInfoXml = XmlTextUtils.getText(node);
                // Each #br# marker turns into a line break.
                this.m_TariffInfoXml = this.m_TariffInfoXml.replace("#br#", "\n");
            } else if ("credentials_1".equals(node_name)) {
                this.setCredentials1(XmlTextUtils.getText(node));
            } else if ("credentials_2".equals(node_name)) {
                this.setCredentials2(XmlTextUtils.getText(node));
            } else if ("credentials_3".equals(node_name)) {
                this.setCredentials3(XmlTextUtils.getText(node));
            } else if ("logo".equals(node_name)) {
                this.setLogo(XmlTextUtils.getText(node));
            } else if ("kontrollGrafik".equals(node_name)) {
                this.setControlGraphic(XmlTextUtils.getText(node));
            } else if ("is_External".equals(node_name)) {
                this.setExternal(XmlTextUtils.getText(node));
            }
        }

        // Runs last because toXml reads the fields filled above; it returns the empty string for
        // tickets of other KVPs.
        this.m_Favorit = this.toXml();
    }

    /**
     * The row the Cursor constructor reads back; id is left to the database.
     */
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("id_kvp", m_Kvp);
        v.put("id_pv", m_Pv);
        v.put("ticketId", m_TicketID);
        v.put("sicherheitsMerkmal", m_SicherheitsMerkmal);
        v.put("beschreibung", m_Beschreibung);
        v.put("preis", m_FormattedPreis);
        v.put("barcode", m_Barcode);
        v.put("kaufZeitpunkt", m_Kaufzeitpunkt);
        v.put("gueltigBeginn", m_GueltigkeitsBeginn);
        v.put("gueltigEnde", m_GueltigkeitsEnde);
        v.put("stornoEnde", m_EndeStorno);
        // Stores the favorite as it stands; getFavorite is not called, so an empty favorite is
        // written empty.
        v.put("favorit", m_Favorit);
        v.put("tarifinfo", m_TariffInfoXml);
        v.put("logo", m_Logo);
        v.put("credentials01", m_Credentials1);
        v.put("credentials02", m_Credentials2);
        v.put("credentials03", m_Credentials3);
        v.put("kontrolGrafik", m_ControlGraphic);
        v.put("status", m_Status);
        v.put("user", m_UserType);
        v.put("area", m_AreaId);
        v.put("time", m_TimeValidity);
        v.put("ident", m_licensePlate);
        v.put("fromValue", m_FromValue);
        v.put("fromHstId", m_FromHstId);
        v.put("fromHst", m_FromHst);
        v.put("kontrollmedium", m_ControllMedium);
        v.put("needFromTo", m_needFromTo);
        v.put("komfort", m_ComfortClass);
        v.put("quality", m_Quality);
        v.put("startZoneId", m_startZone);
        v.put("nutzerName", m_nutzerName);
        v.put("nutzerBirthday", m_nutzerBirthDate);
        v.put("nutzerMedia", m_nutzerKMTyp);
        v.put("zielZoneId", m_destinationZone);
        v.put("secureImage", m_secureImage);
        v.put("startOrt", m_startOrt);
        v.put("startHst", m_startHaltestelle);
        v.put("external", m_ExternalId);
        return v;
    }

    /**
     * Any failure, including a null or non-numeric string, yields 0. Example: 12 gives 12, and 1a
     * gives 0.
     */
    private int parseIntOrZero(String numberString) {
        int result = 0;
        try {
            result = Integer.parseInt(numberString);
        } catch (Exception e) {
            result = 0;
        }

        return result;
    }

    // turns a 1-based index into its bit mask
    private int toBit(int number) {
        // Subtraction binds tighter than the shift, so this is 1 << (number - 1): 3 gives 4 and 1
        // gives 1. Java uses only the low five bits of the shift distance, so 0 gives
        // Integer.MIN_VALUE and the -1 default gives 1 << 30.
        return 1 << number - 1;
    }

    // builds the favorite selection XML of this ticket; empty for other KVPs or on errors
    public String toXml() {
        String favXml = "";

        try {
            // Only tickets whose KVP equals the id from AppVersion.getOrgId get a favorite.
            if (AppVersion.getOrgId() != this.m_Kvp) {
                return favXml;
            }

            // Fully qualified because it shares the simple name Ticket with this class.
            de.norlalin.htd.android.lib.pauswahl.obj.Ticket ticketMask = new de.norlalin.htd.android.lib.pauswahl.obj.Ticket();
            Set<Integer> cats = new HashSet();
            AppConfig cfg = AppConfig.getInstance(AppContext.getContext());
            // Category 0 is marked as set even when no config entry matches the PV, in which case
            // filters[0] keeps its initial value.
            ticketMask.paramSet[0] = true;
            int i;
            if (cfg != null) {
                // Searches category 0 of the config for the PV id. A match at index i sets bit i +
                // 1, so a match at index 2 gives toBit(3) = 4, and a later match overwrites an
                // earlier one.
                for (i = 0; i < cfg.getCount(0); ++i) {
                    int kvpId = cfg.getEntry(0, i).id;
                    if (this.m_Pv == kvpId) {
                        ticketMask.filters[0] = this.toBit(i + 1);
                    }
                }
            }

            ticketMask.filters[1] = this.toBit(this.m_AreaId);
            cats.add(1);
            ticketMask.paramSet[1] = true;
            ticketMask.filters[2] = this.toBit(this.m_TimeValidity);
            cats.add(2);
            ticketMask.paramSet[2] = true;
            ticketMask.filters[3] = this.toBit(this.m_UserType);
            // A user type below 1, such as the -1 default, gives a negative index; the
            // ArrayIndexOutOfBoundsException is caught below and toXml returns the empty string.
            ticketMask.passengerCounts[this.m_UserType - 1] = 1;
            cats.add(3);
            ticketMask.paramSet[3] = true;
            ticketMask.filters[4] = this.toBit(this.m_ComfortClass);
            cats.add(4);
            ticketMask.paramSet[4] = true;
            ticketMask.filters[5] = this.toBit(this.m_Quality);
            cats.add(5);
            ticketMask.paramSet[5] = true;
            // Category 10 is added only when a license plate exists.
            if (!this.m_licensePlate.equals("")) {
                cats.add(10);
                ticketMask.filterValues[10] = this.m_licensePlate;
                ticketMask.paramSet[10] = true;
            }

            Map<String, String> descriptionKeyValue = new HashMap();
            // Part 0, the text before the first '#', is skipped, and each later part is read as
            // key=value. Example: T#05=Main St#03=Z1 Center maps 05 to Main St and 03 to Z1
            // Center.
            String[] splitDescription = this.m_Beschreibung.split("#");

            String desttext;
            String[] splitText;
            for (i = 1; i < splitDescription.length; ++i) {
                desttext = splitDescription[i];
                splitText = desttext.split("=");
                // Parts without exactly one '=' keep their key with an empty value: both a=b=c and
                // 21= map their key to an empty string. A repeated key keeps its last value.
                if (splitText.length != 2) {
                    splitText = new String[]{splitText[0], ""};
                }

                descriptionKeyValue.put(splitText[0], splitText[1]);
            }

            // A known start zone is used directly. Otherwise, description keys 05 and 03 supply
            // the start stop and filter value 9; with no start zone to strip, 05 is the whole stop.
            if (!StringUtils.isEmpty(this.m_startZone)) {
                ticketMask.filterValues[9] = this.m_startZone;
                ticketMask.fromHst = ticketMask.fromHst + "#" + this.m_startZone;
            } else {
                if (descriptionKeyValue.get("05") != null) {
                    desttext = descriptionKeyValue.get("05");
                    ticketMask.fromHst = desttext + "#" + this.m_startZone;
                }

                if (descriptionKeyValue.get("03") != null) {
                    desttext = descriptionKeyValue.get("03");
                    // split reads its argument as a regular expression, here the start zone
                    // followed by a space. Only the piece right after the first match becomes
                    // filter value 9; when nothing matches, the whole value is used.
                    splitText = desttext.split(this.m_startZone + " ");
                    if (splitText.length > 1) {
                        desttext = splitText[1];
                        ticketMask.filterValues[9] = desttext;
                    } else {
                        ticketMask.filterValues[9] = descriptionKeyValue.get("03");
                    }
                }
            }

            String res;
            // A start point is added only when a stop id is present. An empty from value is
            // replaced by startOrt, and that replacement stays in the field afterwards.
            if (!this.m_FromHstId.equals("")) {
                if (this.m_FromValue.equals("")) {
                    this.m_FromValue = this.m_startOrt;
                }

                Point fromPoint = new Point();
                fromPoint.setExtId(this.m_FromHstId);
                fromPoint.setOrtText(this.m_FromValue);
                fromPoint.setPoint(this.m_FromHst);
                ticketMask.firstFlags = this.m_needFromTo;
                ticketMask.setStartPoint(fromPoint);
                // Filter value 7 joins the place and the stop with '#', as in Town#Station.
                res = this.m_FromValue + "#" + this.m_FromHst;
                ticketMask.filterValues[7] = res;
                ticketMask.paramSet[7] = true;
                cats.add(7);
            }

            // Categories 6 and 9 are always included. The set drops duplicates, and the array
            // order follows the set's iteration, not the order of the add calls.
            cats.add(6);
            cats.add(9);
            i = 0;
            int[] tmpCats = new int[cats.size()];

            int next;
            // Copies the set into the array: the update part stores next after each body runs, and
            // i, reset above, counts the filled slots.
            for (Iterator iterator = cats.iterator(); iterator.hasNext(); tmpCats[i++] = next) {
                next = (Integer) iterator.next();
            }

            ticketMask.setCategories(tmpCats);
            res = ticketMask.serialize();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return favXml;
    }

    public String getTicketId() {
        return this.m_TicketID;
    }

    public String getSecurityFeature() {
        return this.m_SicherheitsMerkmal;
    }

    public String getDescription() {
        return this.m_Beschreibung;
    }

    public void setDescription(String aDescription) {
        // Sections are parsed before the field is assigned; a null description makes parsing fail
        // and resets sections to {1, 1}.
        this.parseSections(aDescription);
        this.m_Beschreibung = aDescription;
    }

    public String getPrice() {
        return this.m_FormattedPreis;
    }

    public String getBarcode() {
        return this.m_Barcode;
    }

    public String getPurchaseTime() {
        // Falls back to the validity begin and stores it, so a later toContentValues writes that
        // value as the purchase time.
        if (this.m_Kaufzeitpunkt == null || this.m_Kaufzeitpunkt.length() == 0) {
            this.m_Kaufzeitpunkt = this.m_GueltigkeitsBeginn;
        }

        return this.m_Kaufzeitpunkt;
    }

    public String getValidFrom() {
        return this.m_GueltigkeitsBeginn;
    }

    public String getValidTo() {
        return this.m_GueltigkeitsEnde;
    }

    public String getStornoEnd() {
        return this.m_EndeStorno;
    }

    public String getFavorite() {
        // Computed lazily and cached; an empty result, as for other KVPs, is recomputed on every
        // call.
        if (this.m_Favorit == null || this.m_Favorit.length() == 0) {
            this.m_Favorit = this.toXml();
        }

        return this.m_Favorit;
    }

    public void setFavorite(String aFavorite) {
        this.m_Favorit = aFavorite;
    }

    public int getId() {
        return this.m_Id;
    }

    public int getKvpId() {
        return this.m_Kvp;
    }

    public int getPvId() {
        return this.m_Pv;
    }

    public String getTariffInfo() {
        return this.m_TariffInfoXml;
    }

    // reads the section values stored under the keys 21 and 22 of the description
    private void parseSections(String input) {
        // Unlike toXml, this also checks the part before the first '#'. Any parse failure resets
        // both values, even one already read. Examples: x#21=3#22=5 gives {3, 5}, while 21=3#22=a
        // and 21= both give {1, 1}; a repeated key keeps the last value.
        try {
            String[] splitInput = input.split("#");

            for (String str : splitInput) {
                if (str.startsWith("21=")) {
                    String[] kv = str.split("=");
                    this.sections[0] = Integer.parseInt(kv[1]);
                }

                if (str.startsWith("22=")) {
                    String[] kv = str.split("=");
                    this.sections[1] = Integer.parseInt(kv[1]);
                }
            }
        } catch (Exception e) {
            this.sections = new int[]{1, 1};
        }

    }

    public int getSection2() {
        return this.sections[1];
    }

    public int getSection1() {
        return this.sections[0];
    }

    public String getCredentials1() {
        return this.m_Credentials1;
    }

    private void setCredentials1(String credentials1) {
        this.m_Credentials1 = credentials1;
    }

    public String getLogo() {
        return this.m_Logo;
    }

    private void setLogo(String logo) {
        this.m_Logo = logo;
    }

    public String getCredentials2() {
        return this.m_Credentials2;
    }

    private void setCredentials2(String credentials2) {
        this.m_Credentials2 = credentials2;
    }

    public String getCredentials3() {
        return this.m_Credentials3;
    }

    private void setCredentials3(String credentials3) {
        this.m_Credentials3 = credentials3;
    }

    public String getControlGraphic() {
        return this.m_ControlGraphic;
    }

    private void setControlGraphic(String controlGraphic) {
        this.m_ControlGraphic = controlGraphic;
    }

    public String getExternal() {
        return this.m_ExternalId;
    }

    public void setExternal(String arg) {
        this.m_ExternalId = arg;
    }

    public String getStatus() {
        return this.m_Status;
    }

    public void setStatus(String status) {
        this.m_Status = status;
    }

    public int getUserType() {
        return this.m_UserType;
    }

    public int getAreaId() {
        return this.m_AreaId;
    }

    public int getTimeValidity() {
        return this.m_TimeValidity;
    }

    public int getComfort() {
        return this.m_ComfortClass;
    }

    public int getQuality() {
        return this.m_Quality;
    }

    public String getStartZone() {
        return this.m_startZone;
    }

    public String getDestinationZone() {
        return this.m_destinationZone;
    }

    public boolean isExternal() {
        return "true".equals(this.m_ExternalId);
    }

    public String getSecureImage() {
        return this.m_secureImage;
    }

    @Override
    public String toString() {
        // Lists ids, description, price, barcode, times, favorite, tariff info, secure image and
        // sections; credentials and user data are left out.
        return "Berechtigung [m_Id=" + this.m_Id + ", m_Kvp=" + this.m_Kvp + ", m_Pv=" + this.m_Pv + ", m_TicketID=" + this.m_TicketID + ", m_SicherheitsMerkmal=" + this.m_SicherheitsMerkmal + ", m_Beschreibung=" + this.m_Beschreibung + ", m_FormattedPreis=" + this.m_FormattedPreis + ", m_Barcode=" + this.m_Barcode + ", m_Kaufzeitpunkt=" + this.m_Kaufzeitpunkt + ", m_GueltigkeitsBeginn=" + this.m_GueltigkeitsBeginn + ", m_GueltigkeitsEnde=" + this.m_GueltigkeitsEnde + ", m_EndeStorno=" + this.m_EndeStorno + ", m_Favorit=" + this.m_Favorit + ", m_TarifHinweis=" + this.m_TariffInfoXml + ", secureImage=" + this.m_secureImage + ", m_Abschnitte=" + Arrays.toString(this.sections) + "]";
    }

    public boolean isPlaceholder() {
        // True, for example, for a ticket built from XML that lacks both sekundaerKvp and
        // beschreibung.
        return this.m_Kvp == 0 && this.m_Beschreibung.equals("");
    }

    public boolean isSameAs(Ticket m) {
        // Compares KVP, time validity, area, quality and user type only; comfort class, PV,
        // description and ticket id are not compared.
        return m.getKvpId() == this.m_Kvp && m.getTimeValidity() == this.m_TimeValidity && m.getAreaId() == this.m_AreaId && m.getQuality() == this.m_Quality && m.getUserType() == this.m_UserType;
    }

    public String getLicensePlate() {
        return this.m_licensePlate;
    }

    public String getFromHstId() {
        return this.m_FromHstId;
    }

    public int getNeedFromTo() {
        return this.m_needFromTo;
    }

    public String getFromHst() {
        return this.m_FromHst;
    }

    public String getFromValue() {
        return this.m_FromValue;
    }

    public String getControlMedium() {
        return this.m_ControllMedium;
    }

    public boolean isLicenseControl() {
        // True when the control medium starts with an upper-case L; an empty medium never matches.
        return !StringUtils.isEmpty(this.getControlMedium()) && this.getControlMedium().startsWith("L");
    }

    public String getUserName() {
        return this.m_nutzerName;
    }

    public String getUserBirthday() {
        return this.m_nutzerBirthDate;
    }

    public String getUserMedia() {
        // Removes both prefixes wherever they occur; an empty value gives the empty string.
        return StringUtils.isNotEmpty(this.m_nutzerKMTyp) ? this.m_nutzerKMTyp.replace("Ausweis: ", "").replace("Control media: ", "") : "";
    }

    public boolean isValid() {
        // Without an end date the ticket counts as valid; otherwise it is valid while the current
        // time lies before the parsed end.
        if (StringUtils.isNotEmpty(this.m_GueltigkeitsEnde)) {
            Calendar gueltEnde = DateFormatter.parse(this.m_GueltigkeitsEnde);
            return Calendar.getInstance().before(gueltEnde);
        } else {
            return true;
        }
    }

    public String getIssuedText() {
        // Reads the purchase field directly, so the validity-begin fallback of getPurchaseTime
        // applies only if that method ran before.
        Calendar cal = DateFormatter.parse(this.m_Kaufzeitpunkt);
        // Formats as day.month.four-digit year and 24-hour time inside fixed German text, using
        // the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("'Ausgestellt am' dd.MM.yyyy 'um' HH:mm 'Uhr'", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public TicketType getTicketType() {
        // Checks the description for three marker texts in a fixed order: clip ticket, then YTP,
        // then ABO. The first hit wins, and no hit means NORMAL.
        Ticket.TicketType type = Ticket.TicketType.NORMAL;
        if (this.getDescription().contains("moBiel ClipTicket")) {
            type = Ticket.TicketType.CLIP_TICKET;
        } else if (this.getDescription().contains("YoungTicketPLUS")) {
            type = Ticket.TicketType.YTP;
        } else if (this.getDescription().contains("im Abo")) {
            type = Ticket.TicketType.ABO;
        }

        return type;
    }

    public boolean isNormal() {
        return this.getTicketType() == Ticket.TicketType.NORMAL;
    }

    public boolean isNormalType() {
        return this.getTicketType() == Ticket.TicketType.NORMAL;
    }

    /**
     * Result of getTicketType, chosen from marker texts in the description.
     */
    enum TicketType {
        NORMAL,
        CLIP_TICKET,
        YTP,
        ABO
    }
}

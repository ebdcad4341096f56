/*
 * Holds one shared connection-search and departure-monitor session in static fields, and turns the
 * server's XML replies into that state. Callers set start, destination, time and arrival mode.
 * buildRequest turns them into an AusknftProzessRequest, and the handle...Response methods parse
 * the reply node into points, connections, departures or routes. buildRequest stores the request
 * mode in requestPointType, and the next connection response reads it to decide whether returned
 * points fill the start or the destination side, so a request must be built before its reply is
 * handled. Favorites are built from, and restored into, the same fields, and buildNavigationScreen
 * turns the chosen connection into a Ticket and a parameter screen.
 */
package de.norlalin.htd.android.lib.hsm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.config.LibraryConfig;
import de.norlalin.htd.android.lib.dbobj.FavoriteXml;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.dbobj.OrtPoint;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dbobj.SearchParams;
import de.norlalin.htd.android.lib.dbobj.StartPoint;
import de.norlalin.htd.android.lib.dbobj.ZielPoint;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftPosition;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.hsm.ausknft.Optionen;
import de.norlalin.htd.android.lib.hsm.ausknft.Praeferenzen;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenTwo;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionRequest;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.ArrayUtils;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.vba.VbaDetail;
import de.norlalin.htd.android.lib.vba.VbaInputFragment;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;
import de.norlalin.htd.android.lib.vba.VbaStartFragment;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Has only static members, so every caller reads and writes the same session; reset() is the way
 * back to defaults.
 */
public class AuskunftResponseHandler
{
	/**
	 * alle aufgelösten Startpunkte
	 */
	private static List<Point> startPoints = new ArrayList<Point>();
	/**
	 * alle aufgelösten Zielpunkte
	 */
	private static List<Point> zielPoints = new ArrayList<Point>();
	/**
	 * der (aufgelöste) Startpunkt
	 */
	private static Point start = new Point();
	/**
	 * das (aufgelöste) Ziel
	 */
	private static Point ziel = new Point();
	/**
	 * Start gesetzt
	 */
	private static boolean startSet = false;
	/**
	 * Ziel gesetzt
	 */
	private static boolean zielSet = false;
	/**
	 * true = Ankunft
	 */
	private static boolean arrivalMode = false;
	/**
	 * Abfahrt (arrivalMode = false) bzw. Ankunftszeit
	 */
	private static Calendar dateTime = Calendar.getInstance();
	/**
	 * Abfahrten des Abfahrtsmonitors
	 */
	private static List<Abfahrt> abfahrten = new ArrayList<Abfahrt>();
	/**
	 * Message that is handed out once by takePendingMessage()
	 */
	private static String pendingMessage = "";
	/**
	 * PV zur Suche
	 */
	private static int pv = 0;
	/**
	 * KVP für Favoriten und Verlauf
	 */
	private static int kvpId = 0;
	/**
	 * Liste der Routen
	 */
	private static List<Route> routes = new ArrayList<Route>();
	/**
	 * Index der ausgewählten Verbindung
	 */
	private static int selectedIndex = -1;
	/**
	 * Es liegt eine Favoritenanwenung vor
	 */
	private static boolean favoriteMode = false;
	/**
	 * Verwendungszweck
	 */
	private static int usage = 0;
	/**
	 * Art des Punktes (Start / Ziel / Start und Ziel)
	 */
	private static int requestPointType = 1;
	/**
	 * If set, the unset destination attributes of the next request are filled
	 * with the text 'dummy'
	 */
	private static boolean sendDummyParams = true;
	/**
	 * Keeps the current ticket selection instead of starting a new one
	 */
	private static boolean reuseSelection = false;
	/**
	 * Requests live data
	 */
	private static boolean restrictFlag = false;

	/**
	 * Clears points, flags, time, departures, message, connections and routes, reloads kvpId from
	 * preferences and recomputes pv from the app configuration. It does not touch usage,
	 * selectedIndex, lastResponse, ortsaufloesung, disturbanceMessage or the four place texts
	 * copied from the last response, so those keep their values.
	 */
	public static void reset()
	{
		startPoints = new ArrayList<Point>();
		zielPoints = new ArrayList<Point>();
		start = new Point();
		ziel = new Point();
		startSet = false;
		zielSet = false;
		arrivalMode = false;
		dateTime = Calendar.getInstance();
		abfahrten = new ArrayList<Abfahrt>();
		pendingMessage = "";
		// Gives -1 when no ACTIVE_KVP preference is stored.
		loadActiveKvp(); // aktuelles KVP ermitteln
		AppConfig appconfig = AppConfig.getInstance(FragmentNavigator.getAppContext());
		// Feature bit 1 is checked before bit 4, so with features 5 (both bits) the local
		// configuration's PV wins. Any exception, for example from an empty config array, is only
		// logged, and pv keeps its previous value.
		try
		{
			// PV vorbelegen
			if((appconfig.getFeatures() & 1) == 1)
				setPv(appconfig.getLocalConfigs()[0].getPv());
			else if((appconfig.getFeatures() & 4) == 4)
				setPv(appconfig.getRegionalConfigs()[0].getPv());
		}
		catch(Exception e)
		{
			AppLog.error("AuskunftResponseHandler", "Konnte PV nicht ermitteln");
		}
		// Null rather than an empty list; getVerbindungen maps null to a new empty list.
		verbindungen = null;
		routes = new ArrayList<Route>();
		favoriteMode = false;
		requestPointType = 1;
		sendDummyParams = true;
		reuseSelection = false;
		restrictFlag = false;
	}

	public static void resetStart()
	{
		start = new Point();
	}

	public static void resetZiel()
	{
		ziel = new Point();
	}

	public static void loadActiveKvp()
	{
		kvpId = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
	}

	public static int getKvpId()
	{
		return kvpId;
	}

	public static void setKvpId(int kvpId)
	{
		AuskunftResponseHandler.kvpId = kvpId;
	}

	/**
	 * Takes the search area (PV) of a place input's settings.
	 */
	public static void configure(HsmConfig settings)
	{
		pv = settings.getPv();
	}

	/**
	 * In favorite mode all work goes to handleFavoriteResponse. Otherwise a non-zero kvpid from
	 * the reply replaces kvpId, and the four place texts are kept for buildNavigationScreen, which
	 * uses them to replace numeric filter values.
	 */
	public static void handleAuskunftResponse(Node node)
	{
		if(favoriteMode)
			handleFavoriteResponse(node);
		else
		{
			// A failed parse leaves lastResponse null and skips every update below, so the
			// previous points and connections stay in place.
			lastResponse = (AuskunftProzessResponse) XmlUtil.fromNode(AuskunftProzessResponse.class, node);
			pendingMessage = "";
			if(lastResponse != null)
			{
				if(lastResponse.getKvpid() != 0)
					kvpId = lastResponse.getKvpid();
				ortVon = lastResponse.getOrtVon();
				hstVon = lastResponse.getHstVon();
				ortNach = lastResponse.getOrtNach();
				hstNach = lastResponse.getHstNach();
				// requestPointType comes from the last buildRequest. Mode 1 fills startPoints and
				// mode 2 fills zielPoints, both from the reply's start block, and mode 3 changes
				// neither list. A single hit is selected at once, passing the last request's
				// location resolution into the "set" decision.
				if(requestPointType == 1 && lastResponse.getStart() != null)
				{
					startPoints = toPoints(lastResponse.getStart());
					if(startPoints.size() == 1)
						setStart(startPoints.get(0), ortsaufloesung);
				}
				if(requestPointType == 2 && lastResponse.getStart() != null)
				{
					zielPoints = toPoints(lastResponse.getStart());
					if(zielPoints.size() == 1)
						setZiel(zielPoints.get(0), ortsaufloesung);
				}
				// May store null; getVerbindungen turns that into an empty list.
				verbindungen = lastResponse.getVerbindungList();
			}
		}
	}

	/**
	 * The last parsed connection reply, written by both connection handlers; handlePsaResponse
	 * uses a local variable of the same name and leaves this field alone.
	 */
	private static AuskunftProzessResponse lastResponse;
	/**
	 * die erzeugte Auskunftsliste
	 */
	private static List<Verbindung> verbindungen;
	/**
	 * Ortsauflösung des letzten Requests
	 */
	private static LocationResolution ortsaufloesung;

	/**
	 * Works like the non-favorite branch, with three differences: collectPoints prefers the
	 * reply's ready-made items, a single point is set without a location resolution, and the place
	 * texts are not copied.
	 */
	public static void handleFavoriteResponse(Node node)
	{
		pendingMessage = "";
		lastResponse = (AuskunftProzessResponse) XmlUtil.fromNode(AuskunftProzessResponse.class, node);
		if(lastResponse != null)
		{
			if(lastResponse.getKvpid() != 0)
				kvpId = lastResponse.getKvpid();
			if(requestPointType == 1 && lastResponse.getStart() != null)
			{
				startPoints = collectPoints(lastResponse.getStart());
				selectIfSingle(startPoints);
			}
			if(requestPointType == 2 && lastResponse.getStart() != null)
			{
				zielPoints = collectPoints(lastResponse.getStart());
				if(zielPoints.size() == 1)
					setZiel(zielPoints.get(0));
			}
			verbindungen = lastResponse.getVerbindungList();
		}
	}

	/**
	 * Serves only the start side; the destination branch above does the same check inline.
	 */
	private static void selectIfSingle(List<Point> points)
	{
		if(points.size() == 1)
			setStart(points.get(0));
	}

	/**
	 * Outbound and return favorites differ only in which first configuration (local or regional)
	 * supplies the flag that becomes favoriteMode.
	 */
	public static void applyFavoriteOutbound(KvpRecord2 kvp)
	{
		applyFavorite(kvp, AppConfig.getInstance(FragmentNavigator.getAppContext()).getLocalConfigs()[0].isFlagged());
	}

	public static void applyFavoriteReturn(KvpRecord2 kvp)
	{
		applyFavorite(kvp, AppConfig.getInstance(FragmentNavigator.getAppContext()).getRegionalConfigs()[0].isFlagged());
	}

	/**
	 * Starts from a cleared session with both points marked set and kvpId taken from the org id.
	 * If the stored XML parses, start, destination, arrival mode, time, connection id and stored
	 * connections are taken from it. If it does not parse, start and ziel stay as empty Points.
	 */
	private static void applyFavorite(KvpRecord2 kvp, boolean benutzt)
	{
		startPoints = new ArrayList<Point>();
		zielPoints = new ArrayList<Point>();
		start = new Point();
		ziel = new Point();
		startSet = true;
		zielSet = true;
		verbindungen = new ArrayList<Verbindung>();
		abfahrten = new ArrayList<Abfahrt>();
		pendingMessage = "";
		kvpId = AppVersion.getOrgId();
		favoriteMode = benutzt;
		FavoriteXml favoriteXml = (FavoriteXml) XmlUtil.fromXml(FavoriteXml.class, kvp.getXmlData());
		if(favoriteXml != null)
		{
			SearchParams favoriteSearchParams = favoriteXml.getParams();
			start = favoriteSearchParams.getStart();
			ziel = favoriteSearchParams.getDestination();
			arrivalMode = favoriteSearchParams.hasArrivalTime();
			// Writes into the Calendar already held in dateTime instead of replacing it. A
			// Calendar handed in earlier through setDateTime is therefore changed as well. The
			// arrival time is used when present, otherwise the departure time.
			dateTime.setTimeInMillis(favoriteSearchParams.hasArrivalTime() ? favoriteSearchParams.getArrivalTime() : favoriteSearchParams.getDepartureTime());
			favoriteText = favoriteSearchParams.getConnectionId();
			verbindungen.addAll(favoriteXml.getVerbindungen());
		}
		// Selects the first stored connection, which buildNavigationScreen will use.
		selectedIndex = 0;
		// pv follows the favorite's start point, so later requests and defaults use its search
		// area.
		pv = start.getPV();
		if(pv == 0)
		{
		}
	}

	/**
	 * Each call starts from empty departures, empty startPoints and empty messages, so a failed
	 * parse or a reply without a monitor leaves an empty result rather than the previous one. The
	 * station candidates come from collectPoints, with toPoints as a second try when that list is
	 * empty.
	 */
	public static void handleAbfahrtsMonitor(Node node)
	{
		pendingMessage = "";
		disturbanceMessage = "";
		abfahrten = new ArrayList<Abfahrt>();
		startPoints = new ArrayList<Point>();
		HstmonProzessResponse response = (HstmonProzessResponse) XmlUtil.fromNode(HstmonProzessResponse.class, node);
		if(response != null)
		{
			AbfahrtsMonitor abfahrtsmonitor = response.getAbfahrtsmonitor();
			if(abfahrtsmonitor != null)
			{
				if(abfahrtsmonitor.getAbfahrt() != null)
					abfahrten.addAll(abfahrtsmonitor.getAbfahrt());
				disturbanceMessage = abfahrtsmonitor.getDisturbanceMessage();
				AuskunftPoint start = abfahrtsmonitor.getStart();
				if(start != null)
				{
					startPoints = collectPoints(start);
					if(startPoints.isEmpty())
						startPoints = toPoints(start);
				}
			}
		}
	}

	/**
	 * Builds one Point per OrtPoint without items, or one per item of an OrtPoint with items. For
	 * example, an OrtPoint with 3 items gives 3 points and one with none gives 1. The local pv
	 * comes from the first regional configuration and hides the field of the same name. The
	 * current usage field is stamped on every point.
	 */
	private static List<Point> toPoints(AuskunftPoint liste)
	{
		List<Point> orte = new ArrayList<Point>();
		int pv = AppConfig.getInstance(FragmentNavigator.getAppContext()).getRegionalConfigs()[0].getPv();
		if(liste != null && liste.getOrtPointList() != null)
		{
			for(OrtPoint ort: liste.getOrtPointList())
			{
				Point point = new Point();
				point.setPV(pv);
				// an unset type (0) becomes 5
				point.setTyp(ort.getTyp() == 0 ? 5 : ort.getTyp());
				if(!(StringUtils.isEmpty(ort.getOrtText())))
					point.setOrtText(ort.getOrtText());
				point.setNr(liste.getUniversalTyp());
				point.setUsage(usage);
				List<Point> items = ort.getItemList();
				if(items != null && !items.isEmpty())
					for(Point item: items)
					{
						point.updateFromItem(item);
						// The template point is updated from each item and a new Point is built
						// from it before adding, so every list entry is its own object.
						orte.add(new Point(point));
					}
				else
					orte.add(new Point(point));
			}
		}
		return orte;
	}

	/**
	 * auskunftpunkt must not be null. Points that already carry a place are used as they are, and
	 * toPoints runs only when there are none and an OrtPoint list exists.
	 */
	private static List<Point> collectPoints(AuskunftPoint auskunftpunkt)
	{
		List<Point> orte = new ArrayList<Point>();
		if(auskunftpunkt.getItemMitOrt() != null)
			orte.addAll(auskunftpunkt.getItemMitOrt());
		if(orte.isEmpty() && auskunftpunkt.getOrtPointList() != null)
			orte = toPoints(auskunftpunkt);
		return orte;
	}

	public static List<Point> getStartPoints()
	{
		return startPoints;
	}

	public static List<Point> getZielPoints()
	{
		return zielPoints;
	}

	public static Point getStart()
	{
		return start.copy();
	}

	public static void setStart(Point start)
	{
		setStart(start, null);
	}

	/**
	 * A null argument empties start but leaves startSet unchanged. Otherwise a copy is held, and
	 * it counts as set when it has a universal type, a stop id that needsResolution accepts, a
	 * street/house-number id, or a GPS location. A set point that is not GPS is saved to the
	 * database, and startPoints becomes a one-element list holding it.
	 */
	public static void setStart(Point start, LocationResolution ort)
	{
		if(start == null)
		{
			AuskunftResponseHandler.start = new Point();
		}
		else
		{
			AuskunftResponseHandler.start = start.copy();
			// && binds tighter than ||, so the GPS test is one term. A GPS point whose longitude
			// is 0 and which has no ids counts as not set.
			startSet = !(StringUtils.isEmpty(AuskunftResponseHandler.start.getUniversalTyp())) || needsResolution(AuskunftResponseHandler.start, ort) || !(StringUtils.isEmpty(AuskunftResponseHandler.start.getFirstOrtStrasseHausnummerId())) || !(StringUtils.isEmpty(AuskunftResponseHandler.start.getFirstStrasseHausnummerId())) || AuskunftResponseHandler.start.isGps() && AuskunftResponseHandler.start.getLocation() != null && AuskunftResponseHandler.start.getLocation().getLongitude() != 0;
			if(AuskunftResponseHandler.start.getPV() == 0)
				AuskunftResponseHandler.start.setPV(pv == 0 ? getDefaultPv() : pv);
			if(startSet)
			{
				if(!(AuskunftResponseHandler.start.isGps()))
					AuskunftResponseHandler.start.saveToDB();
				startPoints = new ArrayList<Point>();
				startPoints.add(AuskunftResponseHandler.start);
			}
		}
	}

	public static Point getZiel()
	{
		return ziel.copy();
	}

	public static void setZiel(Point ziel)
	{
		setZiel(ziel, null);
	}

	/**
	 * Mirrors setStart for the destination: null empties ziel and keeps zielSet, and a set point
	 * is saved (unless GPS) and becomes the only entry of zielPoints.
	 */
	public static void setZiel(Point destination, LocationResolution ort)
	{
		if(destination == null)
		{
			AuskunftResponseHandler.ziel = new Point();
		}
		else
		{
			AuskunftResponseHandler.ziel = destination.copy();
			zielSet = !(StringUtils.isEmpty(AuskunftResponseHandler.ziel.getUniversalTyp())) || needsResolution(AuskunftResponseHandler.ziel, ort) || !(StringUtils.isEmpty(AuskunftResponseHandler.ziel.getFirstOrtStrasseHausnummerId()))  || !(StringUtils.isEmpty(AuskunftResponseHandler.ziel.getFirstStrasseHausnummerId())) || AuskunftResponseHandler.ziel.isGps() && AuskunftResponseHandler.ziel.getLocation() != null && AuskunftResponseHandler.ziel.getLocation().getLongitude() != 0;
			if(AuskunftResponseHandler.ziel.getPV() == 0)
				AuskunftResponseHandler.ziel.setPV(pv == 0 ? getDefaultPv() : pv);
			if(zielSet)
			{
				if(!(AuskunftResponseHandler.ziel.isGps()))
					AuskunftResponseHandler.ziel.saveToDB();
				zielPoints = new ArrayList<Point>();
				zielPoints.add(AuskunftResponseHandler.ziel);
			}
		}
	}

	public static boolean isStartSet()
	{
		return startSet;
	}

	public static boolean isZielSet()
	{
		return zielSet;
	}

	public static void setArrivalMode(boolean arrivalmode)
	{
		arrivalMode = arrivalmode;
	}

	public static boolean isArrivalMode()
	{
		return arrivalMode;
	}

	/**
	 * Keeps the caller's Calendar object itself, so later changes by the caller, or by
	 * applyFavorite, show up in the search time.
	 */
	public static void setDateTime(Calendar dateTime)
	{
		AuskunftResponseHandler.dateTime = dateTime;
	}

	public static Calendar getDateTime()
	{
		return dateTime;
	}

	public static List<Abfahrt> getAbfahrten()
	{
		return abfahrten;
	}

	/**
	 * Shortcut for a full two-point search from the held start, ziel and time, with origin "vba"
	 * and usage 2. favoriteMode chooses the combined place/stop form.
	 */
	public static AusknftProzessRequest buildRequest(Optionen optionen)
	{
		return buildRequest(new AusknftRequestBuilder.Builder().setOrigin("vba").setStart(start).setDestination(ziel).setArrival(arrivalMode).setDateTime(dateTime).setMode(3).setOrtHst(favoriteMode).setOptions(optionen).setUsage(2).build());
	}

	/**
	 * Der Request zur Verbindungssuche
	 */
	public static AusknftProzessRequest buildRequest(AusknftRequestBuilder builder)
	{
		ortsaufloesung = builder.getResolver();
		AusknftProzessRequest.AusknftProzessRequestBuilder obj = new AusknftProzessRequest.AusknftProzessRequestBuilder();
		obj.setRqp(builder.getOrigin());
		obj.setOrgId(resolveClientId());
		obj.setOrgPv(AppVersion.getOrgPv() == 0 ? pv : AppVersion.getOrgPv());
		int x = LibraryConfig.getInstance(AppContext.getContext()).getAuskunftsSystemVerantwortlicher();

		if(x != 0)
		{
			obj.setAuskunftsSystemVerantwortlicher(x);
		}

		// Stored for the response handlers: 1 and 2 send one point, 3 sends two, and any other
		// value sends no places at all.
		requestPointType = builder.getMode();
		switch(requestPointType)
		{
			// Modes 1 and 2 always send the builder's start as the "from" side, even in mode 2,
			// where the reply fills zielPoints. The "to" side gets the text 'dummy' unless
			// sendDummyParams is false. The flag is set back to true after every mode 1 or 2
			// request, so setSendDummyParams(false) lasts for one request only.
			case 1:
			case 2:
				Point location = builder.getStart();
				// In both forms a GPS point is sent as longitude#latitude#altitude in ortVon with
				// an empty stop. Otherwise the combined form sends the normalized point text, and
				// the split form sends place and stop separately.
				if(builder.useOrtHst())
				{
					if(location.isGps())
					{
						obj.setOrtVon(formatLocation(location));
						obj.setHstVon("");
					}
					else
					{
						obj.setOrtHstVon(StringUtils.normalize(location.getPointText()));
						String docId = location.getExtId();
						if(!StringUtils.isEmpty(docId))
							obj.setIdVon(docId);
					}
				}
				else if(location.isGps())
				{
					obj.setOrtVon(formatLocation(location));
					obj.setHstVon("");
				}
				else
				{
					obj.setOrtVon(location.getOrtText());
					obj.setHstVon(location.getPoint());
					String docId = location.getExtId();
					if(!TextUtils.isEmpty(docId))
						obj.setIdVon(docId);
				}
				obj.setVonTyp(location.getTyp());
				if(sendDummyParams)
				{
					if(builder.useOrtHst())
					{
						obj.setOrtHstNach("dummy");
					}
					else
					{
						obj.setOrtNach("dummy");
						obj.setHstNach("dummy");
					}
				}
				sendDummyParams = true;
				// The current ticket's area, second area and class are sent, each skipped when it
				// is -1.
				Ticket ticket = FragmentNavigator.getSelection();
				if(ticket != null)
				{
					long area = ticket.getAreaId();
					if(area != -1)
						obj.setArea(area);
					long area2 = ticket.getSecondAreaId();
					if(area2 != -1)
						obj.setQual(area2);
					long comf = ticket.getClassId();
					if(comf != -1)
						obj.setComf(comf);
				}
				break;
			// In the combined form the destination's ext id is sent whether or not it is GPS. In
			// the split form it is sent only for non-GPS points. The builder's area is always set
			// in this mode.
			case 3:
				Point von = builder.getStart();
				Point destination = builder.getDestination();
				if(builder.useOrtHst())
				{
					if(von.isGps())
					{
						obj.setOrtVon(formatLocation(von));
						obj.setHstVon("");
					}
					else
					{
						obj.setOrtHstVon(StringUtils.normalize(von.getPointText()));
						String docId = von.getExtId();
						if(!TextUtils.isEmpty(docId))
							obj.setIdVon(docId);
					}
					obj.setVonTyp(von.getTyp());
					if(destination.isGps())
					{
						obj.setOrtNach(formatLocation(destination));
						obj.setHstNach("");
					}
					else
					{
						obj.setOrtHstNach(StringUtils.normalize(destination.getPointText()));
					}
					String docId = destination.getExtId();
					if(!TextUtils.isEmpty(docId))
						obj.setIdNach(docId);
					obj.setNachTyp(destination.getTyp());
				}
				else
				{
					if(von.isGps())
					{
						obj.setOrtVon(formatLocation(von));
						obj.setHstVon("");
					}
					else
					{
						obj.setOrtVon(von.getOrtText());
						obj.setHstVon(von.getPoint());
						String docId = von.getExtId();
						if(!TextUtils.isEmpty(docId))
							obj.setIdVon(docId);
					}
					obj.setVonTyp(von.getTyp());
					if(destination.isGps())
					{
						obj.setOrtNach(formatLocation(destination));
						obj.setHstNach("");
					}
					else
					{
						obj.setOrtNach(destination.getOrtText());
						obj.setHstNach(destination.getPoint());
						String docId = destination.getExtId();
						if(!TextUtils.isEmpty(docId))
							obj.setIdNach(docId);
					}
					obj.setNachTyp(destination.getTyp());
				}
				long area = builder.getArea();
				obj.setArea(area);
				break;
		}
		// Usage 0 in the builder keeps the previous usage.
		if(builder.getUsage() != 0)
			usage = builder.getUsage();
		// The date, time and arrival flag are sent together, or none of them when the builder asks
		// for a request without date and time.
		if(!builder.isWithoutDateTime())
		{
			obj.setDatum(DateFormatter.formatRequestDate(builder.getDateTime(), false));
			obj.setZeit(DateFormatter.formatTime(builder.getDateTime()));
			obj.setIsArrival(builder.isArrival());
		}
		// Live data is asked for only while restrictFlag is set; the flag stays on until it is
		// reset.
		if(restrictFlag)
			obj.setLiveData(true);
		obj.setOptionen(builder.getOptions());
		return obj.build();
	}

	/**
	 * Optionen aus den gespeicherten Einstellungen
	 */
	@Deprecated
	public static Optionen buildOptionen(Context context)
	{
		Optionen.OptionenBuilder optionen = new Optionen.OptionenBuilder();
		// maximale Anzahl an Umstiegen
		optionen.setMaxAnzUmstiege(PrefsHelper.getMaxUmstiege(5));
		// The default string gives ten entries, with indexes 0 to 8 true and 9 false. Index 9 (14
		// - 5) switches bicycle carriage on, so it is off by default.
		boolean[] fahrzeuge = PrefsHelper.getBooleanArray(context, "VBA_SELECTED_VEHICLE_TYPE", "true,true,true,true,true,true,true,true,true,false");
		if(fahrzeuge[14 - 5])
			optionen.setFahrradmitnahme("");
		// Präferenzen
		Praeferenzen.PraeferenzenBuilder praeferenzenBuilder = new Praeferenzen.PraeferenzenBuilder();
		switch(PrefsHelper.getPraeferenz(1))
		{
			case 2:
				praeferenzenBuilder.setKurzeVerbindungen("");
				break;
			case 3:
				praeferenzenBuilder.setWenigUmstiege("");
				break;
			default:
				praeferenzenBuilder.setSchnelleVerbindungen("");
				break;
		}
		optionen.setPraeferenzen(praeferenzenBuilder.build());
		Transportmittel transportmittel = AuskunftResponseHandler.buildTransportmittel(fahrzeuge);
		optionen.setTransportmittel(transportmittel);

		Mobilitaetseinschraenkungen.Builder mobilitaetseinschraenkungenBuilder = new Mobilitaetseinschraenkungen.Builder();
		boolean[] zuerreichbar = PrefsHelper.getBooleanArray(context, "VBA_MOBILITAETSEINSCHR", "false,false,false,false,false");
		if(zuerreichbar[2])
			mobilitaetseinschraenkungenBuilder.setKeineTreppe("");
		if(zuerreichbar[3])
			mobilitaetseinschraenkungenBuilder.setKeineRolltreppe("");
		if(zuerreichbar[4])
			mobilitaetseinschraenkungenBuilder.setSchnellGehen("");
		// User group 2, the default, adds nothing, and so does any value other than 0, 1 or 3.
		int nutzergruppe = PrefsHelper.getNutzergruppe(2);
		if(nutzergruppe == 2)
		{}
		else
			switch(nutzergruppe)
			{
				case 0:
					mobilitaetseinschraenkungenBuilder.setLangsamGehen("");
					break;
				case 1:
					mobilitaetseinschraenkungenBuilder.setNiederflurfahrzeug("");
					break;
				case 3:
					mobilitaetseinschraenkungenBuilder.setSehrLangsamGehen("");
					break;
			}
		// When both step flags are set, only the no-step entry is sent; the small-step entry is
		// used only without it.
		if(zuerreichbar[1])
			mobilitaetseinschraenkungenBuilder.setEinstiegOhneStufe("");
		else if(zuerreichbar[0])
			mobilitaetseinschraenkungenBuilder.setEinstiegMitKleinerStufe("");
		Mobilitaetseinschraenkungen mobilitaetseinschraenkungen = mobilitaetseinschraenkungenBuilder.build();
		if(!mobilitaetseinschraenkungen.isEmpty())
			optionen.setMobilitaetseinschraenkungen(mobilitaetseinschraenkungen);
		return optionen.build();
	}

	/**
	 * Lists the means of transport whose vehicle type is not selected
	 */
	public static Transportmittel buildTransportmittel(boolean[] fahrzeuge)
	{
		List<ItemTransportmittel> list = new ArrayList<ItemTransportmittel>();
		if(!fahrzeuge[0])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {1, 30, 31}));
		if(!fahrzeuge[1])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {2}));
		if(!fahrzeuge[2])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {3}));
		if(!fahrzeuge[3])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {4}));
		if(!fahrzeuge[4])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {10, 20}));
		if(!fahrzeuge[5])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {11}));
		if(!fahrzeuge[6])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {19, 29}));
		if(!fahrzeuge[7])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {32}));
		if(!fahrzeuge[8])
			list.addAll(ItemTransportmittel.getListByCodeArr(new int[] {33}));
		return list.isEmpty() ? null : new Transportmittel(list);
	}

	public static void setPendingMessage(String pendingMessage)
	{
		AuskunftResponseHandler.pendingMessage = pendingMessage;
	}

	/**
	 * Hands a message out once: a second call returns "" until a new message is set.
	 */
	public static String takePendingMessage()
	{
		String ret = pendingMessage;
		pendingMessage = "";
		return ret;
	}

	public static void setPv(int pv)
	{
		AuskunftResponseHandler.pv = pv;
	}

	/**
	 * Never returns null, but a null field yields a fresh list on each call, so items added to it
	 * are not kept.
	 */
	public static List<Verbindung> getVerbindungen()
	{
		return verbindungen == null ? new ArrayList<Verbindung>() : verbindungen;
	}

	public static List<Route> getRoutes()
	{
		return routes;
	}

	public static void setRoutes(List<Route> routes)
	{
		AuskunftResponseHandler.routes = routes;
	}

	public static int getSelectedIndex()
	{
		return selectedIndex;
	}

	public static void setSelectedIndex(int selectedIndex)
	{
		AuskunftResponseHandler.selectedIndex = selectedIndex;
	}

	public static int getPv()
	{
		return pv;
	}

	/**
	 * Ids 10 to 12, 14 and 15 give VBA screens, and 20 to 22 give HSM screens. Any other id,
	 * including 13, returns null.
	 */
	public static BaseFragment createScreen(int screenId)
	{
		BaseFragment ret = null;
		switch(screenId)
		{
			// VBA
			case 10:
				ret = new VbaParamsFragment();
				break;
			case 11:
				ret = new VbaStartFragment();
				break;
			case 12:
				ret = new VbaInputFragment();
				break;
			case 14:
				ret = new VbaOverviewFragment();
				break;
			case 15:
				ret = createVbaDetail();
				break;
			// HSM
			case 20:
				ret = new HsmParamsFragment();
				break;
			case 21:
				ret = new HsmInputFragment();
				break;
			case 22:
				ret = new HsmResultFragment();
				break;
			default:
				break;
		}
		return ret;
	}

	private static VbaDetail createVbaDetail()
	{
		return VbaDetail.newInstance();
	}

	/**
	 * The display name joins start and destination with "#", and the description is the localized
	 * arrival or departure word followed by date and time. kvpId is reloaded from preferences when
	 * it is 0 or pv is 2000, and the reloaded value stays in the field. The record has type 2 and
	 * stores both points and the time as XML.
	 */
	public static KvpRecord2 buildFavoriteWithZiel()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(start.getPoint());
		sb.append("#");
		sb.append(ziel.getPoint());
		String displayName = sb.toString();
		String datum = DateFormatter.formatDate(dateTime);
		String zeit = DateFormatter.formatTime(dateTime);
		String desc = datum + " " + zeit;
		if(arrivalMode)
			desc = FragmentNavigator.getAppContext().getString(R.string.title_Ankunft) + ": " + desc;
		else
			desc = FragmentNavigator.getAppContext().getString(R.string.title_Abfahrt) + ": " + desc;
		if(kvpId == 0 || pv == 2000)
			kvpId = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
		KvpRecord2 favorite = new KvpRecord2.KvpRecordBuilder().withKvpId(kvpId).withType(2).withDisplayName(displayName).withDescription(desc).withVersion(AppConfig.getInstance(FragmentNavigator.getAppContext()).getTariffVersion()).withCreationDate(System.currentTimeMillis()).build();
		SearchParams.SearchParamsBuilder builder = new SearchParams.SearchParamsBuilder().withStart(new StartPoint(start)).withDestination(new ZielPoint(ziel));
		if(arrivalMode)
			builder.withArrivalTime(dateTime.getTimeInMillis());
		else
			builder.withDepartureTime(dateTime.getTimeInMillis());
		favorite.setXmlData(new FavoriteXml.Builder().setParams(builder.build()).build().toString());
		return favorite;
	}

	/**
	 * Type 4 record named after the start text. It stores the start, the time and the current
	 * connections, and it reloads kvpId only when that is 0.
	 */
	public static KvpRecord2 buildFavoriteWithoutZiel()
	{
		String displayName = start.getPointText();
		String datum = DateFormatter.formatDate(dateTime);
		String zeit = DateFormatter.formatTime(dateTime);
		String desc = datum + " " + zeit;
		if(arrivalMode)
			desc = FragmentNavigator.getAppContext().getString(R.string.title_Ankunft) + ": " + desc;
		else
			desc = FragmentNavigator.getAppContext().getString(R.string.title_Abfahrt) + ": " + desc;
		if(kvpId == 0)
			kvpId = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
		KvpRecord2 favorite = new KvpRecord2.KvpRecordBuilder().withKvpId(kvpId).withType(4).withDisplayName(displayName).withDescription(desc).withVersion(AppConfig.getInstance(FragmentNavigator.getAppContext()).getTariffVersion()).withCreationDate(System.currentTimeMillis()).build();
		SearchParams.SearchParamsBuilder builder = new SearchParams.SearchParamsBuilder().withStart(new StartPoint(start));
		if(arrivalMode)
			builder.withArrivalTime(dateTime.getTimeInMillis());
		else
			builder.withDepartureTime(dateTime.getTimeInMillis());
		favorite.setXmlData(new FavoriteXml.Builder().setParams(builder.build()).setVerbindungen(AuskunftResponseHandler.verbindungen).build().toString());
		return favorite;
	}

	/**
	 * A failed parse leaves an empty route list.
	 */
	public static void handlePsaResponse(Node node)
	{
		pendingMessage = "";
		PsaProzessResponse lastResponse = (PsaProzessResponse) XmlUtil.fromNode(PsaProzessResponse.class, node);
		routes = lastResponse == null ? new ArrayList<Route>() : lastResponse.getRouteList();
	}

	public static void clearVerbindungen()
	{
		verbindungen = null;
	}

	public static void clearRoutes()
	{
		routes = new ArrayList<Route>();
	}

	/**
	 * Builds a request string straight from a SelectionRequest, without the held points, and sets
	 * usage to 2 as a side effect. Both place positions carry the controller's client id. The
	 * earlier and later time bounds are added only when they are non-empty.
	 */
	public static String buildRequestString(SelectionRequest controller)
	{
		AusknftProzessRequest.AusknftProzessRequestBuilder request = new AusknftProzessRequest.AusknftProzessRequestBuilder();
		usage = 2;
		int clientId = controller.getClientId();
		if(controller.useOrtHst())
		{
			request.setOrtHstVon(new AusknftPosition(controller.getOrtVon(), Integer.valueOf(clientId))).setOrtHstNach(new AusknftPosition(controller.getOrtNach(), Integer.valueOf(clientId)));
		}
		else
		{
			request.setOrtVon(new AusknftPosition(controller.getOrtVon(), Integer.valueOf(clientId))).setHstVon(controller.getHstVon()).setOrtNach(new AusknftPosition(controller.getOrtNach(), Integer.valueOf(clientId))).setHstNach(controller.getHstNach());
		}
		request.setRqp(controller.getRqp()).setOrtVon(controller.getOrtVonText());
		if(StringUtils.isNotEmpty(controller.getDatumZeitFrueher()))
			request.setDatumZeitFrueher(controller.getDatumZeitFrueher());
		if(StringUtils.isNotEmpty(controller.getDatumZeitSpaeter()))
			request.setDatumZeitSpaeter(controller.getDatumZeitSpaeter());
		if(controller.isErsteFahrt())
			request.setErsteFahrt("");
		if(controller.isLetzteFahrt())
			request.setLetzteFahrt("");
		// The price level is sent only when the current selection has parameter 1 switched on and
		// the level is not -1.
		if(FragmentNavigator.getSelection().paramSet[1] && controller.getPreisstufe() != -1)
		{
			request.setPreisstufe(Integer.valueOf(controller.getPreisstufe()));
		}
		return request.build().toString();
	}

	/**
	 * @param favoriteMode
	 *            the favoriteMode to set
	 */
	public static void setFavoriteMode(boolean favoriteMode)
	{
		AuskunftResponseHandler.favoriteMode = favoriteMode;
	}

	/**
	 * Set this to false to send the next request without the 'dummy' values
	 * 
	 * @param sendDummyParams
	 */
	public static void setSendDummyParams(boolean sendDummyParams)
	{
		AuskunftResponseHandler.sendDummyParams = sendDummyParams;
	}

	/**
	 * Shows the screen built by buildNavigationScreen()
	 * @param navigation
	 */
	public static void applyNavigation(Navigator navigation, boolean verbindungSelection)
	{
		if(navigation != null)
			navigation.showFragment(buildNavigationScreen(verbindungSelection));
	}

	/**
	 * When reuseSelection is set, the current ticket is kept; otherwise a new Ticket is registered.
	 * selectedIndex -1 falls back to the first connection. Several connections with
	 * verbindungSelection set are combined, otherwise only the selected one is applied.
	 */
	public static BaseFragment buildNavigationScreen(boolean verbindungSelection)
	{
		Ticket selection = null;
		if(reuseSelection)
		{
			selection = FragmentNavigator.getSelection();
		}
		else
		{
			selection = new Ticket();
			FragmentNavigator.setSelection(selection);
		}
		int index = selectedIndex == -1 ? 0 : selectedIndex;
		List<Verbindung> verbind = getVerbindungen();
		if(verbind.size() > 1&& verbindungSelection)
			applyVerbindungen(selection, verbind);
		else 
			applySingleVerbindung(selection, index, verbind);
		// Reads the navigator's ticket again, because the helpers above set categories on
		// FragmentNavigator.getSelection(), and everything below must work on that ticket.
		selection = FragmentNavigator.getSelection();
		// numerische IDs werden durch die Namen aus der Antwort ersetzt
		String dest = selection.filterValues[8];
		if(dest != null && dest.matches("[0-9]+"))
			selection.filterValues[8] = ortNach;
		String start = selection.filterValues[7];
		if(start != null && start.matches("[0-9]+"))
			selection.filterValues[7] = ortVon;
		// The next screen gets the ticket's categories, the serialized ticket and the search time
		// as its valid-from date.
		TicketArguments args = new TicketArguments.Builder().setNextParams(FragmentNavigator.getSelection().getCategories()).setCurrTicket(FragmentNavigator.getSelection().serialize()).setValidFromDate(getDateTime().getTimeInMillis()).build();

		BaseFragment ret = ParamSelector.selectParamFragment(TicketArguments.toBundle(args), null);
		// ParamScreenTwo is replaced by the product selection with the same arguments
		if(ret instanceof ParamScreenTwo)
		{
			Bundle bun = ret.getArguments();
			ret = new ProductSelectionFragment();
			ret.setArguments(bun);
		}
		return ret;
	}

	/**
	 * Adds the product parameters of every connection, turns filters 1, 2 and 5 from 0 into -1,
	 * and then sets a fixed category order on the navigator's ticket.
	 */
	private static void applyVerbindungen(Ticket selection, List<Verbindung> verbind)
	{
		for(Verbindung verb: verbind)
		{
			selection.addParameter(verb.getProduktParameter());
		}
		if(selection.filters[1] == 0)
			selection.filters[1] = -1;
		if(selection.filters[2] == 0)
			selection.filters[2] = -1;
		if(selection.filters[5] == 0)
			selection.filters[5] = -1;
		int[] next = new int[]
		{
			2, 1, 7, 8, 9, 11, 3, 4, 5, 6
		};
		FragmentNavigator.getSelection().setCategories(next);
	}

	/**
	 * index must exist in verbind; with an empty list, get throws IndexOutOfBoundsException.
	 */
	private static void applySingleVerbindung(Ticket selection, int index, List<Verbindung> verbind)
	{
		selection.applyRoute(verbind.get(index).getProduktParameter(), "", "", 1);

		List<Screen2ListItem> screen2ListItems = selection.getMatchingItems();
		// Exactly one matching item supplies its own next categories. Otherwise a default order is
		// used: with firstFlags 0 the start and destination filter values are cleared and the
		// longer order is used, else the shorter one. The chosen array goes through limitArray
		// whenever a search time is present.
		if(screen2ListItems.size() == 1)
		{
			int[] cats = screen2ListItems.get(0).getNextParams();
			selection.setCategories((getDateTime() != null) ? limitArray(cats) : cats);
			AppLog.error("AuskunftResponseHandler", "genau 1 Treffer -> wurde gewählt");
		}
		else
		{
			AppLog.error("AuskunftResponseHandler", "kein Treffer -> Standard");
			int[] next;
			if(selection.firstFlags == 0)
			{
				selection.filterValues[7] = "";
				selection.filterValues[8] = "";
				next = new int[]
				{
					1, 7, 8, 9, 2, 11, 3, 4, 5, 6
				};
			}
			else
			{
				next = new int[]
				{
					1, 7, 8, 2, 11, 3, 4, 5
				};
			}
			selection.setCategories((getDateTime() != null) ? limitArray(next) : next);
		}
	}

	/**
	 * Swap the two points
	 */
	public static void swapStartZiel()
	{
		Point center = start;
		boolean option = startSet;
		start = new Point(ziel);
		startSet = AuskunftResponseHandler.zielSet;
		ziel = center;
		zielSet = option;
	}

	private static int getDefaultPv()
	{
		return AppConfig.getInstance(FragmentNavigator.getAppContext()).getLocalConfigs()[0].getPv();
	}

	/**
	 * Saves start and ziel as a VBA favorite
	 */
	public static void saveFavorite()
	{
		StringBuilder sb = new StringBuilder("<aa>");
		sb.append(new StartPoint(start.gpsRemoved())).append("\n");
		sb.append(new ZielPoint(ziel.gpsRemoved())).append("</aa>");
		KvpRecord rec = new KvpRecord(kvpId, 2, sb.toString());
		DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).insert(rec);
	}

	/**
	 * Saves the start and the arrival mode without ziel
	 */
	public static void saveArrivalHistory()
	{
		StringBuilder sb = new StringBuilder("<aa>");
		sb.append(new StartPoint(start.gpsRemoved())).append("\n");
		sb.append("<ankunft>").append(arrivalMode).append("</ankunft></aa>");
		KvpRecord rec = new KvpRecord(kvpId, 4, sb.toString());
		DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).insert(rec);
	}

	/**
	 * @return the usage
	 */
	public static int getUsage()
	{
		return usage;
	}

	/**
	 * @param usage
	 *            the usage to set
	 */
	public static void setUsage(int usage)
	{
		AuskunftResponseHandler.usage = usage;
	}

	public static void setReuseSelection(boolean reuseSelection)
	{
		AuskunftResponseHandler.reuseSelection = reuseSelection;
	}

	public static boolean isReuseSelection()
	{
		return reuseSelection;
	}

	/**
	 * @param restrictFlag
	 */
	public static void setRestrictFlag(boolean restrictFlag)
	{
		AuskunftResponseHandler.restrictFlag = restrictFlag;
	}

	public static boolean isRestrictFlag()
	{
		return restrictFlag;
	}

	/**
	 * The search time moved by the given minutes.
	 */
	public static long getTimeMillis(int minutes)
	{
		// Example: minutes 15 adds 900000 ms, and -15 moves back by the same amount. Multiplying
		// by a long keeps large minute values from overflowing an int.
		return dateTime.getTimeInMillis() + minutes * 60000L;
	}

	private static String formatLocation(Point point)
	{
		// A point without a location is sent as "0#0#0".
		return point.getLocation() != null ? point.getLocation().getLongitude() + "#" + point.getLocation().getLatitude() + "#" + point.getLocation().getAltitude() : "0#0#0";
	}

	private static int resolveClientId()
	{
		int localApplicationVersion = AppVersion.getOrgId();
		// Returns the org id, except that org PV 2000 combined with org id 6069 gives 2000.
		return AppVersion.getOrgPv() == 2000 && localApplicationVersion == 6069 ? 2000 : localApplicationVersion;
	}

	private static boolean needsResolution(Point von, LocationResolution ort)
	{
		// A point with a first stop id needs resolution. A sticky resolution must also be enabled,
		// while a null or non-sticky resolution leaves the stop-id result as it is.
		boolean ret = !(StringUtils.isEmpty(von.getFirstHaltestelleId()));
		if(ort == null)
			return ret;
		else
		{
			if(!ort.isSticky())
				return ret;
			else
				return ort.isEnabled() && ret;
		}
	}

	private static int[] limitArray(int[] categories)
	{
		return ArrayUtils.removeValue(categories, 6);
	}

	/**
	 * Set by handleAbfahrtsMonitor from the monitor reply, and cleared at the start of each
	 * monitor call.
	 */
	private static String disturbanceMessage = "";
	/**
	 * Copied from each non-favorite connection reply; buildNavigationScreen puts them in place of
	 * numeric filter values.
	 */
	private static String ortVon = "", hstVon = "", ortNach = "", hstNach = "";
	/**
	 * Holds the connection id of the last favorite applied by applyFavorite.
	 */
	private static String favoriteText = "";
}

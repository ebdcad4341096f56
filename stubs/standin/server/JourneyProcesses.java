// Part of the ticket-server stand-in: the journey planner (place resolution and connections), the departure
// monitor and the stop search, computed from the asked text, stops and time and the stop list (data/stops.xml).
package standin.server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Request;

import static standin.server.StandInData.esc;
import static standin.server.StandInData.num;

final class JourneyProcesses {

	/** Connections per answer and minutes between two of them; departures per monitor page. */
	static final int COUNT = 4, INTERVAL = 10, DEPARTURES = 8;
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final String[] DIRECTIONS = {"Hauptbahnhof", "Marktplatz", "Messe", "Bahnhof"};

	private JourneyProcesses() {
	}

	static void register(StandInServer s) {
		s.register("generic.ResolvePointProzess", JourneyProcesses::resolvePoint);
		s.register("generic.AuskunftProzess", JourneyProcesses::auskunft);
		s.register("ext.AuskunftsAnfrageProzess", JourneyProcesses::auskunft);
		s.register("generic.HaltestellenMonitorProzess", JourneyProcesses::monitor);
	}

	/**
	 * Stop search: the places and stops whose words begin with the typed words (no addresses or POIs). A place has
	 * no ids (the app resolves it with generic.AuskunftProzess); a stop's nr (id) is its tariff area.
	 */
	private static String resolvePoint(Request r) {
		StringBuilder out = new StringBuilder("<resolvePointResponse>");
		String typ = field(r, "vonTyp");
		if (!typ.equals("1") && !typ.equals("2")) {
			String query = field(r, "ortVon") + " " + field(r, "hstVon");
			List<Element> stops = stops(r, field(r, "orgId"));
			for (String place : places(stops)) {
				if (matches(query, place)) {
					out.append("<point type=\"5\"><field1>").append(esc(place)).append("</field1></point>");
				}
			}
			for (Element stop : stops) {
				if (matches(query, text(stop))) {
					out.append("<point type=\"4\"><field1>").append(esc(stop.getAttribute("place"))).append("</field1><field2>")
							.append(esc(stop.getAttribute("name"))).append("</field2><referenceId>").append(stop.getAttribute("id"))
							.append("</referenceId><id>").append(stop.getAttribute("area")).append("</id><loc><gps><lat>").append(stop.getAttribute("lat"))
							.append("</lat><long>").append(stop.getAttribute("lon")).append("</long><alt>0</alt></gps></loc></point>");
				}
			}
		}
		return out.append("</resolvePointResponse>").toString();
	}

	/**
	 * Without a date: the stops the start text names (an error when there is none). With a date: connections from
	 * the start to the destination, every INTERVAL minutes from (or, arriving, up to) the asked time.
	 */
	private static String auskunft(Request r) throws Failure {
		if (field(r, "rqp").equals("ext") && !field(r, "ref").isEmpty()) {
			throw new Failure(1, "Die Anfrage " + field(r, "ref") + " ist nicht bekannt.");
		}
		List<Element> stops = stops(r, field(r, "orgId"));
		List<Element> von = find(stops, r, "Von");
		if (field(r, "datum").isEmpty()) {
			if (von.isEmpty()) {
				throw new Failure(1, "Zu \"" + asked(r, "Von") + "\" wurde keine Haltestelle gefunden.");
			}
			return "<auskunftProzessResponse><start>" + items(von) + "</start></auskunftProzessResponse>";
		}
		List<Element> nach = find(stops, r, "Nach");
		if (von.isEmpty() || nach.isEmpty()) {
			throw new Failure(1, "Zu \"" + asked(r, von.isEmpty() ? "Von" : "Nach") + "\" wurde keine Haltestelle gefunden.");
		}
		Element a = von.get(0), b = nach.get(0);
		if (a == b) {
			throw new Failure(1, "Start und Ziel sind gleich.");
		}
		Element change = change(stops, a, b);
		// Ride times come from straight-line distance at 3 minutes a km, at least 2, plus 3
		// minutes for a change, not from any timetable. For example, 4.2 km rounds to 13 minutes.
		int ride = minutes(a, change == null ? b : change), ride2 = change == null ? 0 : minutes(change, b);
		int travel = ride + (change == null ? 0 : 3 + ride2);
		boolean arrival = field(r, "isArrival").equals("true");
		LocalDateTime asked = time(r), first = arrival ? page(asked.minusMinutes(travel), false).minusMinutes((COUNT - 1) * INTERVAL)
				: page(asked, true);
		// the ticket for it: the route ticket ("Strecke", else "Einzel") of the area of the farther stop
		String kvp = a.getAttribute("kvp");
		List<String> areas = tariff(r, kvp, 1), times = tariff(r, kvp, 2);
		int area = Math.max(Integer.parseInt(a.getAttribute("area")), Integer.parseInt(b.getAttribute("area")));
		int product = times.contains("Strecke") ? times.indexOf("Strecke") : Math.max(0, times.indexOf("Einzel"));
		StringBuilder out = new StringBuilder("<auskunftProzessResponse><ortVon>").append(esc(a.getAttribute("place")))
				.append("</ortVon><ortNach>").append(esc(b.getAttribute("place"))).append("</ortNach><verbindungen>");
		for (int i = 0; i < COUNT; i++) {
			LocalDateTime dep = first.plusMinutes(i * INTERVAL), arr = dep.plusMinutes(travel), t = arrival ? arr : dep;
			out.append("<verbindung><titel>").append(hhmm(dep)).append(" - ").append(hhmm(arr)).append(" | ")
					.append(change == null ? "direkt" : "1 Umstieg").append("</titel><teilstrecken>");
			if (change == null) {
				leg(out, stops, a, b, dep, field(r, "liveData").equals("true"));
			} else {
				leg(out, stops, a, change, dep, field(r, "liveData").equals("true"));
				leg(out, stops, change, b, dep.plusMinutes(ride + 3), false);
			}
			out.append("</teilstrecken><produktParameter><bezeichnung><parameterNr>").append(product + 1)
					.append("</parameterNr><parameterText>").append(esc(times.get(product))).append("</parameterText></bezeichnung><gebiet>")
					.append("<parameterNr>").append(area).append("</parameterNr><parameterText>").append(esc(areas.get(area - 1)))
					.append("</parameterText></gebiet>").append(point("start", a, null))
					.append(point("ziel", b, null)).append("</produktParameter><datumZeitFruehereFahrt>")
					.append(ISO.format(t.minusMinutes(COUNT * INTERVAL))).append("</datumZeitFruehereFahrt><datumZeitSpaetereFahrt>")
					.append(ISO.format(t.plusMinutes(INTERVAL))).append("</datumZeitSpaetereFahrt></verbindung>");
		}
		return out.append("</verbindungen></auskunftProzessResponse>").toString();
	}

	/** Departures of the stop from the asked time; a text that names several stops gives them as candidates. */
	private static String monitor(Request r) throws Failure {
		List<Element> stops = stops(r, field(r, "orgId"));
		List<Element> found = find(stops, r, "Von");
		if (found.isEmpty()) {
			throw new Failure(1, "Zu \"" + asked(r, "Von") + "\" wurde keine Haltestelle gefunden.");
		}
		if (found.size() > 1) {
			return "<hstmonProzessResponse><abfahrtsmonitor><start>" + items(found) + "</start></abfahrtsmonitor></hstmonProzessResponse>";
		}
		Element stop = found.get(0);
		boolean live = field(r, "liveData").equals("true");
		LocalDateTime from = time(r);
		List<String[]> lines = new ArrayList<>();
		int id = Integer.parseInt(stop.getAttribute("id"));
		// The departure lines are made up from the stop id, not read from a timetable. For id 5
		// the first line is 1 + 5 % 19 = 6 toward Marktplatz, leaving at minutes ending in 5. The
		// second is 1 + 12 % 19 = 13 toward Messe, leaving at minutes ending in 8.
		for (int i = 0; i < 2; i++) {
			lines.add(new String[] {String.valueOf(1 + (id + 7 * i) % 19), DIRECTIONS[(id + i) % DIRECTIONS.length],
					String.valueOf(i == 0 ? 1 : 4), String.valueOf((id + 3 * i) % 10)});
		}
		StringBuilder out = new StringBuilder("<hstmonProzessResponse><abfahrtsmonitor>");
		LocalDateTime t = from.withSecond(0).withNano(0);
		for (int n = 0; n < DEPARTURES; t = t.plusMinutes(1)) {
			for (String[] line : lines) {
				if (t.getMinute() % INTERVAL == Integer.parseInt(line[3]) && n < DEPARTURES) {
					n++;
					out.append("<abfahrt><datumZeit>").append(ISO.format(t)).append("</datumZeit><datumZeitFruehereFahrt>")
							.append(ISO.format(t.minusMinutes(3 * INTERVAL))).append("</datumZeitFruehereFahrt>")
							.append(live ? "<istEchtzeitauskunft>true</istEchtzeitauskunft>" : "")
							.append(vehicle(line[2], line[0], line[1])).append(point("haltestelle", stop, null)).append("</abfahrt>");
				}
			}
		}
		return out.append("</abfahrtsmonitor></hstmonProzessResponse>").toString();
	}

	private static void leg(StringBuilder out, List<Element> stops, Element from, Element to, LocalDateTime dep, boolean live) {
		int line = 1 + Math.abs((from.getAttribute("id") + to.getAttribute("id")).hashCode()) % 19;
		out.append("<teilstrecke>").append(vehicle(km(from, to) > 8 ? "3" : "1", String.valueOf(line), to.getAttribute("name")))
				.append(point("von", from, dep)).append(point("nach", to, dep.plusMinutes(minutes(from, to))));
		List<Element> vias = new ArrayList<>();
		for (Element via : stops) {
			if (km(from, via) < km(from, to) && km(via, to) < km(from, to) && km(from, via) + km(via, to) < 1.15 * km(from, to)) {
				vias.add(via);
			}
		}
		vias.sort(Comparator.comparingDouble(via -> km(from, via)));
		for (Element via : vias) {
			out.append(point("via", via, dep.plusMinutes(minutes(from, via))));
		}
		out.append(live ? "<istEchtzeitauskunft>true</istEchtzeitauskunft>" : "").append("</teilstrecke>");
	}

	private static String vehicle(String code, String line, String direction) {
		return "<fahrzeug><fahrzeugtypText>" + (code.equals("1") ? "Bus" : code.equals("3") ? "S-Bahn" : "Straßenbahn")
				+ "</fahrzeugtypText><fahrzeugtypCode>" + code + "</fahrzeugtypCode><linieText>" + line + "</linieText><richtungText>"
				+ esc(direction) + "</richtungText></fahrzeug>";
	}

	/** A stop where a long trip changes: one near the straight way, a third of it or more from either end. */
	private static Element change(List<Element> stops, Element a, Element b) {
		double d = km(a, b);
		for (Element c : stops) {
			if (d > 10 && km(a, c) > d / 3 && km(c, b) > d / 3 && km(a, c) + km(c, b) < 1.3 * d) {
				return c;
			}
		}
		return null;
	}

	/** The stops of the request's side (Von or Nach): by id, else its position (lon#lat#alt), else its text. */
	private static List<Element> find(List<Element> stops, Request r, String side) {
		List<Element> found = new ArrayList<>();
		String id = field(r, "id" + side), text = asked(r, side);
		for (Element stop : stops) {
			if (stop.getAttribute("id").equals(id)) {
				found.add(stop);
				return found;
			}
		}
		String[] gps = field(r, "ort" + side).split("#");
		if (gps.length == 3) {
			Element nearest = null;
			for (Element stop : stops) {
				if (nearest == null || km(stop, gps) < km(nearest, gps)) {
					nearest = stop;
				}
			}
			found.add(nearest);
			return found;
		}
		for (Element stop : stops) {
			if (text(stop).equalsIgnoreCase(text.trim())) {
				found.clear();
				found.add(stop);
				return found;
			}
			if (matches(text, text(stop))) {
				found.add(stop);
			}
		}
		return found;
	}

	/** The names of a tariff category (1 area, 2 time) of the region's document (kvp/ID.json), in order. */
	private static List<String> tariff(Request r, String kvp, int category) {
		String doc = r.server.data.document(kvp);
		List<String> names = new ArrayList<>();
		int depth = 0, index = -1;
		for (int i = doc.indexOf('[', doc.indexOf("\"tariff\"")); depth >= 0 && i < doc.length(); i++) {
			char c = doc.charAt(i);
			depth += c == '[' ? 1 : c == ']' ? -1 : 0;
			index += c == '[' && depth == 2 ? 1 : 0;
			if (index == category && depth == 2 && doc.startsWith("\"name\"", i)) {
				names.add(StandInData.json(doc.substring(i), "name"));
			}
			if (depth == 0) {
				break;
			}
		}
		return names;
	}

	private static String asked(Request r, String side) {
		return (field(r, "ortHst" + side) + " " + field(r, "ort" + side) + " " + field(r, "hst" + side)).trim();
	}

	private static String items(List<Element> stops) {
		StringBuilder out = new StringBuilder();
		for (Element stop : stops) {
			out.append(point("itemMitOrt", stop, null));
		}
		return out.toString();
	}

	static String point(String tag, Element stop, LocalDateTime time) {
		return "<" + tag + "><ortText>" + esc(stop.getAttribute("place")) + "</ortText><typ>4</typ><haltestelleText>"
				+ esc(stop.getAttribute("name")) + "</haltestelleText><haltestelleId>" + stop.getAttribute("id") + "</haltestelleId>"
				+ (time == null ? "" : "<datumZeit>" + ISO.format(time) + "</datumZeit><datumZeitSoll>" + ISO.format(time) + "</datumZeitSoll>")
				+ "<koordinaten><x>" + stop.getAttribute("lon") + "</x><y>" + stop.getAttribute("lat") + "</y></koordinaten></" + tag + ">";
	}

	/** The stops of the asked region (all stops when it has none). */
	private static List<Element> stops(Request r, String kvp) {
		List<Element> all = r.server.data.all("stops"), region = new ArrayList<>();
		for (Element stop : all) {
			if (stop.getAttribute("kvp").equals(kvp)) {
				region.add(stop);
			}
		}
		return region.isEmpty() ? all : region;
	}

	private static Set<String> places(List<Element> stops) {
		Set<String> places = new LinkedHashSet<>();
		for (Element stop : stops) {
			places.add(stop.getAttribute("place"));
		}
		return places;
	}

	/** Every typed word begins a word of the name; at least one word is typed. */
	static boolean matches(String typed, String name) {
		String[] words = name.toLowerCase(Locale.GERMAN).split("[\\s/,.-]+");
		String[] asked = typed.trim().toLowerCase(Locale.GERMAN).split("[\\s/,.-]+");
		if (asked[0].isEmpty()) {
			return false;
		}
		for (String a : asked) {
			boolean found = false;
			for (String w : words) {
				found |= w.startsWith(a);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static String text(Element stop) {
		return stop.getAttribute("place") + " " + stop.getAttribute("name");
	}

	/** The text of the first element of that name anywhere in the request's data, or "". */
	private static String field(Request r, String name) {
		NodeList nodes = r.data.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static LocalDateTime time(Request r) {
		if (field(r, "datum").isEmpty()) {
			return LocalDateTime.now();
		}
		return LocalDateTime.of(java.time.LocalDate.parse(field(r, "datum").substring(0, 10)), LocalTime.parse(field(r, "zeit")));
	}

	/** The asked time rounded to the timetable's INTERVAL, up or down. */
	private static LocalDateTime page(LocalDateTime t, boolean up) {
		t = t.withSecond(0).withNano(0);
		int off = t.getMinute() % INTERVAL;
		return off == 0 ? t : up ? t.plusMinutes(INTERVAL - off) : t.minusMinutes(off);
	}

	/** Riding time: 3 minutes a km at least 2 minutes. */
	private static int minutes(Element a, Element b) {
		return Math.max(2, (int) Math.round(km(a, b) * 3));
	}

	private static double km(Element a, Element b) {
		return StandInData.km(num(a, "lat"), num(a, "lon"), num(b, "lat"), num(b, "lon"));
	}

	private static double km(Element a, String[] lonLatAlt) {
		return StandInData.km(num(a, "lat"), num(a, "lon"), Double.parseDouble(lonLatAlt[1]), Double.parseDouble(lonLatAlt[0]));
	}

	private static String hhmm(LocalDateTime t) {
		return String.format(Locale.GERMAN, "%02d:%02d", t.getHour(), t.getMinute());
	}
}

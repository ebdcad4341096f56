// Part of the ticket-server stand-in: ticket purchase. The price is computed from the selection the request
// carries and stubs/standin/data/purchase.xml, price levels from the asked stops, the purchase checks account and
// PIN and is then declined (billing answers unpaid); the YoungTicketPLUS entitlement per account, its upload.
package standin.server;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Request;

import static standin.server.StandInData.esc;
import static standin.server.StandInData.first;
import static standin.server.StandInData.text;

final class PurchaseProcesses {

	private static final String[] FILTERS = {"ts", "area", "time", "user", "comf", "qual"};

	private PurchaseProcesses() {
	}

	static void register(StandInServer s) {
		s.register("generic.PreisAuskunftProzess", r -> price(r, false));
		s.register("generic.AboPreisAuskunftProzess", r -> price(r, true));
		s.register("generic.PreisstufenAuskunftProzess", PurchaseProcesses::priceLevels);
		s.register("generic.TicketErwerbsProzess", r -> {
			r.server.data.user(r);
			throw BillingProcesses.declined();
		});
		Map<String, String> entitlements = new ConcurrentHashMap<>();
		s.register("web.GetEntitlementStatusProcess", r -> {
			String status = entitlements.getOrDefault(entitlementUser(r), "MISSING");
			return "<status>" + status + "</status><active>" + status.matches("ACTIVE|EXPIRING.*") + "</active>";
		});
		s.register("web.DeleteEntitlementProcess", r -> {
			entitlements.remove(entitlementUser(r));
			return "";
		});
		s.setEntitlementHandler(parts -> {
			String alias = new String(parts.getOrDefault("alias", new byte[0]), StandInServer.UTF8);
			Element user = s.data.find("users", "msisdn", alias);
			if (user == null || !user.getAttribute("pin").equalsIgnoreCase(new String(parts.get("scode"), StandInServer.UTF8))) {
				throw new Failure(1, "Die Rufnummer oder die PIN ist falsch.");
			}
			if (parts.size() <= 4) {
				throw new Failure(1, "Kein Nachweis angehängt.");
			}
			entitlements.put(alias, "INCHECK");
			return "OK";
		});
	}

	private static String entitlementUser(Request r) throws Failure {
		String user = text(r.data, "user");
		if (r.server.data.find("users", "msisdn", user) == null) {
			throw new Failure(1, "Die Rufnummer " + user + " ist nicht registriert.");
		}
		return user;
	}

	/**
	 * The price of the selection: base of the area times the factors of product, passengers and class, plus the
	 * quality's surcharge. An open choice among params 1..5 is asked first; a combination not sold is unavailable;
	 * an area below that of the stops named in start, destination and via (params 7..9) is refused.
	 */
	private static String price(Request r, boolean abo) throws Failure {
		Element ticket = StandInData.child(StandInData.child(r.data, "fbe"), "ticket");
		long[] masks = new long[12];
		int level = 0;
		String route = "";
		NodeList params = ticket.getElementsByTagName("param");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			int nr = Integer.parseInt(param.getAttribute("nr"));
			masks[nr] = Long.parseLong(param.getAttribute("value"));
			for (Element stop : r.server.data.all("stops")) {
				if (nr >= 7 && nr <= 9 && JourneyProcesses.matches(param.getTextContent().replace('#', ' '),
						stop.getAttribute("place") + " " + stop.getAttribute("name"))) {
					level = Math.max(level, area(stop));
					route += (nr == 7 ? "" : " - ") + param.getTextContent().replace('#', ' ');
					break;
				}
			}
			if (nr >= 1 && nr <= 5 && Long.bitCount(masks[nr]) > 1 && !"true".equals(param.getAttribute("set"))) {
				StringBuilder mask = new StringBuilder();
				for (int bit = 0; bit < 64 - Long.numberOfLeadingZeros(masks[nr]); bit++) {
					mask.append((masks[nr] >> bit & 1) == 1 ? '1' : '0');
				}
				return "<available>true</available><selection><id>" + FILTERS[nr] + "</id><title>Bitte wählen</title>"
						+ "<hint>Der Preis hängt von dieser Auswahl ab.</hint><mask>" + mask + "</mask></selection>";
			}
		}
		if (Long.bitCount(masks[1]) == 1 && Long.numberOfTrailingZeros(masks[1]) + 1 < level) {
			throw new Failure(1, "Für " + route + " gilt mindestens Preisstufe " + (char) ('A' + level - 1) + ".");
		}
		String[] users = ticket.getAttribute("users").split(",");
		double base = 0, factor = 1, extra = 0;
		for (Element e : r.server.data.all("purchase")) {
			if (e.getTagName().equals("unsold")) {
				if (Long.numberOfTrailingZeros(masks[2]) == Integer.parseInt(e.getAttribute("p2"))
						&& Long.numberOfTrailingZeros(masks[4]) == Integer.parseInt(e.getAttribute("p4"))) {
					return "<available>false</available>";
				}
				continue;
			}
			int nr = Integer.parseInt(e.getAttribute("param"));
			String[] values = e.getTextContent().trim().split(" ");
			int pos = masks[nr] == 0 ? 0 : Long.numberOfTrailingZeros(masks[nr]);
			if (pos >= values.length) {
				return "<available>false</available>";
			}
			double value = Double.parseDouble(values[pos]);
			if (nr == 3) {
				double passengers = 0;
				for (int j = 0; j < values.length && j < users.length; j++) {
					passengers += Integer.parseInt(users[j]) * Double.parseDouble(values[j]);
				}
				value = passengers > 0 ? passengers : value;
			}
			if (e.getTagName().equals("base")) {
				base = value;
			} else if (e.getTagName().equals("extra")) {
				extra = value;
			} else {
				factor *= value;
			}
		}
		long cents = Math.round(base * factor + extra);
		String price = String.format(Locale.GERMANY, "%.2f", cents / 100.0);
		String vfd = masks[6] > 0 ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(masks[6])) : "";
		String set = "";
		for (int nr = 1; nr <= 5; nr++) {
			set += masks[nr] == 0 ? "" : "<" + FILTERS[nr] + ">" + masks[nr] + "</" + FILTERS[nr] + ">";
		}
		return "<available>true</available><preis>" + price + "</preis><total_price>" + price + "</total_price>"
				+ "<waehrung>EUR</waehrung><servicefee_mno>0.0</servicefee_mno><vfdtext>" + vfd + "</vfdtext><set>" + set + "</set>"
				+ (abo ? "<fhgCode>FHG" + cents + "</fhgCode>" : "")
				+ "<tarifinfo>Preis aus Preisstufe, Ticketart, Fahrgästen und Klasse.</tarifinfo>";
	}

	/**
	 * The routes between the asked start and destination stops: the direct one in the higher of their areas, and
	 * one over each stop of the region in a still higher area, each with that price level (1-based).
	 */
	private static String priceLevels(Request r) throws Failure {
		Element inf = first(r);
		Element from = stop(r, text(inf, "ortVon"), text(inf, "hstVon"));
		Element to = stop(r, text(inf, "ortNach"), text(inf, "hstNach"));
		int direct = Math.max(area(from), area(to));
		StringBuilder out = new StringBuilder("<psaProzessResponse><routen>")
				.append(route("Direkt - Preisstufe " + (char) ('A' + direct - 1), direct, from, to, ""));
		List<Integer> levels = new ArrayList<>();
		for (Element via : r.server.data.all("stops")) {
			int level = area(via);
			if (via.getAttribute("kvp").equals(from.getAttribute("kvp")) && level > direct && !levels.contains(level)) {
				levels.add(level);
				String name = via.getAttribute("place") + " " + via.getAttribute("name");
				out.append(route("über " + name + " - Preisstufe " + (char) ('A' + level - 1), level, from, to, name));
			}
		}
		return out.append("</routen></psaProzessResponse>").toString();
	}

	private static String route(String title, int level, Element from, Element to, String vias) {
		return "<route><title>" + esc(title) + "</title><vias>" + esc(vias) + "</vias><produktParameter><gebiet>"
				+ "<parameterNr>" + level + "</parameterNr><parameterText>" + (char) ('A' + level - 1)
				+ "</parameterText></gebiet>" + JourneyProcesses.point("start", from, null)
				+ JourneyProcesses.point("ziel", to, null) + "</produktParameter></route>";
	}

	/** The stop of that name in the place of "Place#Stop". */
	private static Element stop(Request r, String place, String name) throws Failure {
		for (Element stop : r.server.data.all("stops")) {
			if (stop.getAttribute("place").equals(place.split("#")[0]) && stop.getAttribute("name").equals(name)) {
				return stop;
			}
		}
		throw new Failure(1, "Zu \"" + place.replace('#', ' ') + "\" wurde keine Haltestelle gefunden.");
	}

	private static int area(Element stop) {
		return Integer.parseInt(stop.getAttribute("area"));
	}
}

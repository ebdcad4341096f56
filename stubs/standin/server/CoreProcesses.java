// Part of the ticket-server stand-in: regions, the downloads (region document, line plans, disruption reports),
// news, topsellers by position and the ticket confirmation, answered from the request and stubs/standin/data.
package standin.server;

import org.w3c.dom.Element;

import java.io.File;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Request;

import static standin.server.StandInData.esc;
import static standin.server.StandInData.first;
import static standin.server.StandInData.km;
import static standin.server.StandInData.num;
import static standin.server.StandInData.text;

final class CoreProcesses {

	private CoreProcesses() {
	}

	static void register(StandInServer s) {
		s.register("generic.ListOrganisationProzess", CoreProcesses::regions);
		s.register("generic.DownloadProzess", CoreProcesses::download);
		Set<String> delivered = new HashSet<>();
		s.register("web.ManageNewsProcess", r -> news(r, delivered));
		s.register("generic.GisServiceProcess", CoreProcesses::topsellers);
		s.register("generic.TicketBestaetigungProzess", r -> {
			if (text(r.data, "confirmTicket").isEmpty()) {
				throw new Failure(1, "Keine Ticketnummer angegeben.");
			}
			return "";
		});
	}

	/** All regions; with <search> those whose name or places hold the text; with <gps> the nearest one. */
	private static String regions(Request r) {
		StringBuilder out = new StringBuilder("<listOrganisation>");
		String search = text(r.data, "search").toLowerCase(Locale.GERMAN);
		Element gps = StandInData.child(r.data, "gps");
		Element nearest = null;
		double best = Double.MAX_VALUE;
		for (Element region : r.server.data.all("regions")) {
			if (gps != null) {
				double d = km(num(region, "lat"), num(region, "lon"), Double.parseDouble(text(gps, "latitude")),
						Double.parseDouble(text(gps, "longitude")));
				if (d < best) {
					best = d;
					nearest = region;
				}
			} else if (search.isEmpty()) {
				out.append(organisation(region, ""));
			} else {
				StringBuilder matches = new StringBuilder();
				for (String place : region.getAttribute("places").split(",")) {
					if (place.toLowerCase(Locale.GERMAN).contains(search)) {
						matches.append("<match>").append(esc(place)).append("</match>");
					}
				}
				if (matches.length() > 0 || region.getAttribute("name").toLowerCase(Locale.GERMAN).contains(search)) {
					out.append(organisation(region, matches.length() == 0 ? "" : "<matches>" + matches + "</matches>"));
				}
			}
		}
		if (nearest != null) {
			out.append(organisation(nearest, ""));
		}
		return out.append("</listOrganisation>").toString();
	}

	private static String organisation(Element region, String content) {
		return "<organisation id=\"" + region.getAttribute("id") + "\" name=\"" + esc(region.getAttribute("name"))
				+ "\" listsToShowIn=\"" + esc(region.getAttribute("lists")) + "\">" + content + "</organisation>";
	}

	private static String download(Request r) throws Failure {
		Element q = first(r);
		String kvp = q.getAttribute("kvpId");
		StandInData data = r.server.data;
		StringBuilder out = new StringBuilder();
		switch (q.getTagName()) {
			case "downloadKvpData":
				String document = data.document(kvp);
				if (document == null || StandInData.json(document, "version").equals(q.getAttribute("version"))) {
					return "";
				}
				return "<version>" + StandInData.json(document, "version") + "</version><tarifStrukturVersion>"
						+ StandInData.json(document, "structureVersion") + "</tarifStrukturVersion><data>" + esc(document)
						+ "</data><logo>" + Base64.getEncoder().encodeToString(data.bytes(new File(data.dir, "kvp/" + kvp + ".png")))
						+ "</logo>";
			case "downloadFileList":
				for (Element file : data.all("lineplans")) {
					if (file.getAttribute("kvp").equals(kvp)) {
						out.append("<file name=\"").append(esc(file.getAttribute("name"))).append("\" type=\"")
								.append(file.getAttribute("type")).append("\" date=\"").append(file.getAttribute("date"))
								.append("\"/>");
					}
				}
				return out.toString();
			case "downloadFile":
				String name = q.getAttribute("fileName") + "." + q.getAttribute("fileType");
				byte[] bytes = data.bytes(new File(data.dir, "lineplans/" + name));
				if (bytes == null || data.find("lineplans", "name", q.getAttribute("fileName")) == null) {
					throw new Failure(1, "Die Datei " + name + " gibt es nicht.");
				}
				return "<file>" + Base64.getEncoder().encodeToString(bytes) + "</file>";
			case "downloadStoerungsmeldung":
				for (Element meldung : data.all("disruptions")) {
					if (meldung.getAttribute("kvp").equals(kvp)) {
						out.append(StandInData.xml(meldung));
					}
				}
				return out.toString();
			default:
				throw new Failure(1, "Unbekannter Download: " + q.getTagName());
		}
	}

	/** The messages for this number (or for all) that it has not got yet. */
	private static String news(Request r, Set<String> delivered) {
		String alias = text(r.data, "alias");
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (Element message : r.server.data.all("news")) {
			String to = message.getAttribute("to");
			if ((to.equals("*") || to.equals(alias)) && delivered.add(alias + "#" + i)) {
				out.append(StandInData.xml(message));
			}
			i++;
		}
		return out.toString();
	}

	/** The tariff areas (1-based) of the region's stops within 2 km of the position. */
	private static String topsellers(Request r) {
		Element q = first(r);
		Set<String> found = new HashSet<>();
		StringBuilder out = new StringBuilder();
		for (Element stop : r.server.data.all("stops")) {
			String topseller = "<topseller area=\"" + stop.getAttribute("area") + "\" quality=\""
					+ stop.getAttribute("quality") + "\"/>";
			if (stop.getAttribute("kvp").equals(q.getAttribute("kvpId"))
					&& km(num(stop, "lat"), num(stop, "lon"), num(q, "lat"), num(q, "lon")) <= 2 && found.add(topseller)) {
				out.append(topseller);
			}
		}
		return out.toString();
	}
}

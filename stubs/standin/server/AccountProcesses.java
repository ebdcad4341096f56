// Part of the ticket-server stand-in: the accounts of stubs/standin/data/users.xml (login with number and PIN
// digest, PIN change, balance, closing the account) and the organisation's LogPay features and registration.
package standin.server;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Request;

import static standin.server.StandInData.esc;
import static standin.server.StandInData.text;

final class AccountProcesses {

	private AccountProcesses() {
	}

	static void register(StandInServer s) {
		s.register("generic.FreischaltenProzess", r -> {
			Element user = r.server.data.user(r);
			if (!"2".equals(r.scodeType)) {
				throw new Failure(1, "Bitte die PIN eingeben.");
			}
			return "<key>" + r.server.issueKey(r.alias) + "</key><msisdn>" + r.alias + "</msisdn><pkvp>"
					+ user.getAttribute("pkvp") + "</pkvp>";
		});
		s.register("generic.ChangePinProzess", r -> {
			String pin = text(r.data, "changePin");
			if (!pin.matches("[0-9a-fA-F]{32}")) {
				throw new Failure(1, "Die neue PIN fehlt.");
			}
			r.server.data.user(r).setAttribute("pin", pin);
			return "";
		});
		s.register("generic.GetKontostandProzess",
				r -> "<kontostand>" + esc(r.server.data.user(r).getAttribute("balance")) + "</kontostand>");
		s.register("web.CloseAccountProcess", r -> {
			Element user = r.server.data.user(r);
			user.getParentNode().removeChild(user);
			r.server.data.all("users").remove(user);
			return "<deleted>true</deleted>";
		});
		s.register("web.FetchOrganisationFeaturesProcess", AccountProcesses::features);
		s.register("web.CheckCustomerRegisteredProcess", r -> {
			Element user = r.server.data.find("users", "msisdn", r.alias);
			return "<registrationState>" + (user != null && "true".equals(user.getAttribute("logpay"))
					? "REGISTERED" : "NOT_REGISTERED") + "</registrationState>";
		});
	}

	/** The features of the user's organisation (else of the app's region). */
	private static String features(Request r) {
		String org = text(r.data, "userOrgId").isEmpty() ? text(r.data, "orgId") : text(r.data, "userOrgId");
		Element region = r.server.data.region(org);
		List<String> features = Arrays.asList(region == null ? new String[0] : region.getAttribute("features").split(" "));
		StringBuilder out = new StringBuilder();
		for (String name : new String[]{"logpay", "aboAvailable", "aboActive", "paypal", "sepa"}) {
			out.append('<').append(name).append('>').append(features.contains(name)).append("</").append(name).append('>');
		}
		return out.toString();
	}
}

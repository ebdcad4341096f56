// Part of the ticket-server stand-in: the subscriptions (Abo) of stubs/standin/data/abo.xml per account: contract
// status, the abo ticket, transfer to a chip card, cancel; a new contract is checked, then declined (unpaid).
// Also the forgotten PIN: a new PIN "by SMS" (the stand-in's console) for the right control-question answer.
package standin.server;

import org.w3c.dom.Element;

import java.security.SecureRandom;

import de.norlalin.sys4.lib.PinEncoder;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Request;

import static standin.server.StandInData.child;
import static standin.server.StandInData.esc;
import static standin.server.StandInData.text;
import static standin.server.StandInData.xml;

final class AboProcesses {

	private AboProcesses() {
	}

	static void register(StandInServer s) {
		s.register("abo.GetAboContractStatusProcess", r -> {
			Element abo = abo(r);
			Element ticket = child(abo, "berechtigung");
			return "<getAboContractStatusProcessResponse><status>OK</status><subscriptionStatus>" + status(abo)
					+ "</subscriptionStatus><message/><wswAboTicketId>" + (ticket == null ? "" : esc(text(ticket, "ticketID")))
					+ "</wswAboTicketId><wswAboTicketPresent>" + (ticket != null) + "</wswAboTicketPresent><ticketType>"
					+ (abo == null ? "" : esc(abo.getAttribute("ticketType"))) + "</ticketType></getAboContractStatusProcessResponse>";
		});
		s.register("abo.LoadSubscriptionTicketProcess", r -> {
			Element ticket = child(abo(r), "berechtigung");
			if (ticket == null) {
				throw new Failure(1, "Zu Ihrem Abo gibt es kein Ticket.");
			}
			return "<berechtigungen>" + xml(ticket) + "</berechtigungen>";
		});
		s.register("abo.NewAboContractProcess", r -> {
			String status = status(abo(r));
			if (status.matches("ACTIVE|TRANSFER_REQUESTED")) {
				throw new Failure(1, "Sie haben bereits ein Abo.");
			}
			if (text(child(r.data, "fbe"), "fhgCode").isEmpty()) {
				throw new Failure(1, "Bitte zuerst den Preis des Abos abfragen.");
			}
			throw BillingProcesses.declined();
		});
		s.register("abo.TransferAboContractProcess", r -> {
			Element abo = abo(r);
			if (status(abo).matches("ACTIVE|TRANSFER_REQUESTED")) {
				throw new Failure(1, "Ihr Abo kann jetzt nicht übertragen werden.");
			}
			if (!text(r.data, "chipCardNumber").matches("[0-9A-Za-z]{5,24}")) {
				throw new Failure(1, "Die Chipkartennummer ist ungültig.");
			}
			abo = abo != null ? abo : newAbo(r);
			abo.setAttribute("status", "TRANSFER_REQUESTED");
			abo.setAttribute("chipCard", text(r.data, "chipCardNumber"));
			return "";
		});
		s.register("abo.CancelAboContractProcess", r -> {
			Element abo = abo(r);
			if (!"ACTIVE".equals(status(abo))) {
				throw new Failure(1, "Sie haben kein aktives Abo.");
			}
			abo.setAttribute("status", "CANCELLED");
			return "";
		});
		s.register("web.RetrieveNewPinProzess", AboProcesses::newPin);
	}

	/** The abo of the request's account, or null (NOT_ACTIVE). */
	private static Element abo(Request r) throws Failure {
		return r.server.data.find("abo", "msisdn", r.server.data.user(r).getAttribute("msisdn"));
	}

	private static String status(Element abo) {
		return abo == null ? "NOT_ACTIVE" : abo.getAttribute("status");
	}

	private static Element newAbo(Request r) {
		Element first = r.server.data.all("abo").get(0);
		Element abo = (Element) first.getParentNode().appendChild(first.getOwnerDocument().createElement("abo"));
		abo.setAttribute("msisdn", r.alias);
		r.server.data.all("abo").add(abo);
		return abo;
	}

	/** The question of the account (payment.xml) answered: a new PIN. Codes are compared without "BF_". */
	private static String newPin(Request r) throws Failure {
		Element request = child(r.data, "getNewPIN");
		String mobile = text(request, "mob");
		Element user = r.server.data.find("users", "msisdn", mobile);
		Element account = r.server.data.find("payment", "msisdn", mobile);
		if (user == null) {
			throw new Failure(1, "Die Rufnummer " + mobile + " ist nicht registriert.");
		}
		if (account == null || !account.getAttribute("question").replaceAll("^(BF_)+", "")
				.equals(text(request, "question").replaceAll("^(BF_)+", ""))
				|| !account.getAttribute("answer").equalsIgnoreCase(text(request, "answer"))) {
			throw new Failure(1, "Die Antwort auf die Kontrollfrage ist falsch.");
		}
		String pin = String.format("%04d", new SecureRandom().nextInt(10000));
		System.out.println("Stand-in SMS an " + mobile + ": Ihre neue PIN lautet " + pin);
		user.setAttribute("pin", new PinEncoder(pin).encode());
		return "";
	}
}

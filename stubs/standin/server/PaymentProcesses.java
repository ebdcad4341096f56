// Part of the ticket-server stand-in: LogPay (customer registration with a control question, customer data and
// control medium, payment methods added on the stand-in's payment page /logpay/page, direct card payment on
// /logpay/ccd), mobile billing registration and the PayPal client token, answered from the request and
// stubs/standin/data/payment.xml. Payments stay unpaid: a stored card gets its 3-D Secure step, then every
// purchase is declined (BillingProcesses), and so is a prepaid top-up.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import de.norlalin.sys4.lib.PinEncoder;

import standin.server.StandInServer.Failure;
import standin.server.StandInServer.Request;

import static standin.server.StandInData.child;
import static standin.server.StandInData.esc;
import static standin.server.StandInData.first;
import static standin.server.StandInData.text;
import static standin.server.StandInData.xml;

final class PaymentProcesses {

	private static final String NUMBER = "0[1-9][0-9]{8,12}";

	private final StandInServer server;
	private final StandInData data;
	/** Open payment-page, 3-D Secure and direct-payment sessions by id: msisdn, type and what the page took. */
	private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
	private final AtomicInteger next = new AtomicInteger(100);

	private PaymentProcesses(StandInServer server) {
		this.server = server;
		this.data = server.data;
	}

	static void register(StandInServer s) {
		PaymentProcesses p = new PaymentProcesses(s);
		s.http.createContext("/logpay/", p::page);
		s.register("generic.FetchControlQuestionProcess", r -> {
			StringBuilder out = new StringBuilder();
			for (Element e : r.server.data.all("payment")) {
				if (e.getNodeName().equals("frage")) {
					out.append(xml(e));
				}
			}
			return out.toString();
		});
		s.register("web.NewRegisterProcess", p::newRegister);
		s.register("web.CheckUserCompletedProcess", p::completed);
		s.register("web.FetchPaymentMethodsProcess", p::methods);
		s.register("web.AddPaymentMethodProcess", r -> p.add(r, false));
		s.register("logpay.CheckoutCustomerMethodProcess", r -> p.add(r, true));
		s.register("generic.ConfirmCustomerProcess", p::confirm);
		s.register("logpay.CancelCustomerProcess", r -> {
			p.sessions.remove(text(r.data, "kundeId"));
			return "";
		});
		s.register("web.DeletePaymentMethodProcess", p::delete);
		s.register("web.SetCustomerProcess", p::setCustomer);
		s.register("generic.ChangeUserDataProcess", p::userData);
		s.register("web.RegisterProzess", p::registration);
		s.register("web.RequestPINProcess", p::requestPin);
		s.register("web.FetchOrgDirectPaymentProcess", p::directMethods);
		s.register("web.FetchUserDirectPaymentProcess", p::directMethods);
		s.register("logpay.CheckoutLogpayDirectPaymentProcess", p::directCheckout);
		s.register("logpay.LogpayTicketPurchaseProcess", p::purchase);
		s.register("logpay.LogpayPspDataConfirmProcess", p::pspConfirm);
		s.register("paypal.GenerateClientTokenProcess", r -> {
			if (!p.features(text(r.data, "orgId")).contains(" paypal ")) {
				throw new Failure(1, "PayPal wird in dieser Region nicht angeboten.");
			}
			// The client token is a random UUID made on the spot, whereas a real PayPal client
			// token is issued by PayPal itself.
			return "<clientToken>" + UUID.randomUUID() + "</clientToken>";
		});
	}

	// ---- customer and customer data

	private String newRegister(Request r) throws Failure {
		Element reg = child(r.data, "regData");
		String mobile = text(reg, "mobilePhone");
		if (!mobile.matches(NUMBER)) {
			throw new Failure(1, "Bitte eine gültige Mobilfunknummer angeben.");
		}
		if (!question(text(reg, "controlQuestion")) || text(reg, "controlAnswer").isEmpty()) {
			throw new Failure(1, "Bitte eine Kontrollfrage wählen und beantworten.");
		}
		if (!"true".equals(text(reg, "agbAccepted"))) {
			throw new Failure(1, "Bitte die AGB akzeptieren.");
		}
		Element user = data.find("users", "msisdn", mobile);
		if (user != null && "true".equals(user.getAttribute("logpay"))) {
			throw new Failure(1, "Die Rufnummer " + mobile + " ist bereits registriert.");
		}
		if (user == null) {
			user = newUser(mobile, text(reg, "orgId"));
		}
		user.setAttribute("logpay", "true");
		Element account = account(user);
		account.setAttribute("question", text(reg, "controlQuestion"));
		account.setAttribute("answer", text(reg, "controlAnswer"));
		Element userData = child(account, "userData");
		set(userData, "anrede", text(reg, "salutation"));
		set(userData, "vorname", text(reg, "name"));
		set(userData, "nachname", text(reg, "surname"));
		set(userData, "geburtsdatum", text(reg, "birthDate"));
		set(userData, "email", text(reg, "email"));
		return "<success>true</success>";
	}

	private boolean question(String code) {
		for (Element e : data.all("payment")) {
			if (e.getNodeName().equals("frage") && e.getAttribute("code").equals(code)) {
				return true;
			}
		}
		return false;
	}

	private String completed(Request r) throws Failure {
		Element userData = child(account(data.user(r)), "userData");
		boolean personal = true;
		for (String name : new String[]{"anrede", "vorname", "nachname", "geburtsdatum"}) {
			personal &= !text(userData, name).isEmpty();
		}
		Element address = child(userData, "adresse");
		boolean complete = address != null;
		for (String name : new String[]{"plz", "ort", "strasse", "hausNr"}) {
			complete &= address != null && !text(address, name).isEmpty();
		}
		return "<personalData>" + (personal ? "OK" : "NOT_COMPLETED") + "</personalData><address>"
				+ (complete ? "OK" : "NOT_COMPLETED") + "</address>";
	}

	/** web.SetCustomerProcess: the changed parts only. */
	private String setCustomer(Request r) throws Failure {
		Element userData = child(account(data.user(r)), "userData");
		String[][] names = {{"name", "vorname"}, {"surname", "nachname"}, {"salutation", "anrede"},
				{"birthDate", "geburtsdatum"}, {"email", "email"}, {"postCode", "plz"}, {"place", "ort"},
				{"street", "strasse"}, {"houseNumber", "hausNr"}, {"country", "land"}};
		for (String[] name : names) {
			Element value = child(r.data, name[0]);
			if (value == null) {
				continue;
			}
			if (value.getTextContent().trim().isEmpty() && !name[0].equals("country")) {
				throw new Failure(1, "Bitte alle Felder ausfüllen.");
			}
			Element parent = userData;
			if (name[1].equals("plz") || name[1].equals("ort") || name[1].equals("strasse") || name[1].equals("hausNr")
					|| name[1].equals("land")) {
				parent = child(userData, "adresse") != null ? child(userData, "adresse") : append(userData, "<adresse/>");
			}
			set(parent, name[1], value.getTextContent().trim());
		}
		return "<success>true</success>";
	}

	/** generic.ChangeUserDataProcess: getUserData gives the stored elements, setUserData replaces them. */
	private String userData(Request r) throws Failure {
		Element userData = child(account(data.user(r)), "userData");
		Element request = first(r);
		if (request == null || !request.getNodeName().equals("setUserData")) {
			StringBuilder out = new StringBuilder();
			for (Node n = userData.getFirstChild(); n != null; n = n.getNextSibling()) {
				out.append(xml((Element) n));
			}
			return out.toString();
		}
		String medium = text(request, "kontrollmedium");
		if (!medium.isEmpty() && !medium.equals("KM_FOTOIDENTIFICATION") && text(request, "kontrollmediumNr").isEmpty()) {
			throw new Failure(1, "Bitte die Nummer des Kontrollmediums angeben.");
		}
		while (userData.getFirstChild() != null) {
			userData.removeChild(userData.getFirstChild());
		}
		for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				userData.appendChild(userData.getOwnerDocument().importNode(n, true));
			}
		}
		return "";
	}

	/** web.RegisterProzess: the options, a number check (mobile billing), the payment type or a forgotten PIN. */
	private String registration(Request r) throws Failure {
		Element reg = child(r.data, "regData");
		if (child(reg, "kvpConfig") != null) {
			for (Element e : data.all("payment")) {
				if (e.getNodeName().equals("kvpConfig")) {
					return xml(e);
				}
			}
		}
		if (child(reg, "mob") != null) {
			if (!text(reg, "mob").matches(NUMBER)) {
				throw new Failure(1, "Die Rufnummer ist ungültig.");
			}
			return data.find("users", "msisdn", text(reg, "mob")) == null ? "<success>true</success>"
					: "<state>REGISTERED</state>";
		}
		Element account = data.find("payment", "msisdn", data.user(r).getAttribute("msisdn"));
		if (child(reg, "bezahlverfahren") != null) {
			String type = account == null ? "" : text(child(account, "userData"), "bezahlverfahren");
			return type.isEmpty() ? "" : "<bezahlverfahren>" + type + "</bezahlverfahren>";
		}
		if ("11".equals(text(reg, "type"))) {
			return account != null && !account.getAttribute("question").isEmpty() ? "<success>true</success>" : "";
		}
		throw new Failure(1, "Unbekannte Registrierungsanfrage.");
	}

	/** web.RequestPINProcess (mobile billing): a new number gets an account and its PIN by SMS. */
	private String requestPin(Request r) {
		Element reg = child(r.data, "regData");
		String mobile = text(reg, "mob");
		if (!mobile.matches(NUMBER)) {
			return "<state>INVALID_MOBILE_NUMBER</state>";
		}
		if (data.region(text(reg, "kvp")) == null) {
			return "<state>UNSUPPORTED_MNO_BILLING_ORGANIZATION</state>";
		}
		Element user = data.find("users", "msisdn", mobile);
		if (user != null && "true".equals(user.getAttribute("logpay"))) {
			return "<state>USER_REGISTERED_NON_MNO</state>";
		}
		if (user == null) {
			user = newUser(mobile, text(reg, "kvp"));
			set(child(account(user), "userData"), "bezahlverfahren", "BEZ_MNO_BILLING");
		}
		return "<state>PIN_SENT</state>";
	}

	// ---- payment methods

	private String methods(Request r) throws Failure {
		Element user = data.user(r);
		Element account = account(user);
		StringBuilder out = new StringBuilder("<fetchPaymentMethodsResponse><accountBalanceValue>")
				.append(esc(balance(user).toPlainString().replace('.', ','))).append("</accountBalanceValue>");
		boolean directDebit = false;
		for (Element method : methods(account)) {
			directDebit |= text(method, "type").equals("POSTDD");
			out.append(xml(method));
		}
		Element paypal = child(account, "paypalPaymentMethods");
		return out.append(xml(paypal)).append("<containsPPMethod>").append(paypal.getFirstChild() != null)
				.append("</containsPPMethod><containsDDMethod>").append(directDebit)
				.append("</containsDDMethod></fetchPaymentMethodsResponse>").toString();
	}

	/** Add (a LogPay customer) or checkout (a new customer): opens a payment page session; PayPal is stored at once. */
	private String add(Request r, boolean checkout) throws Failure {
		Element user = data.user(r);
		Element account = account(user);
		String type = text(r.data, "logpayPaymentMethod");
		if (type.isEmpty()) {
			return addPayPal(r, account);
		}
		if (!checkout && !"true".equals(user.getAttribute("logpay"))) {
			throw new Failure(1, "Sie sind noch nicht bei LogPay registriert.");
		}
		int count = 0;
		for (Element method : methods(account)) {
			count += text(method, "type").equals(type) ? 1 : 0;
		}
		if (!type.matches("POSTCC|POSTDD|PREPAY")) {
			throw new Failure(1, "Diese Zahlungsart wird nicht angeboten.");
		}
		if (count >= 5) {
			throw new Failure(1, "Es sind bereits 5 Zahlungsarten dieser Art hinterlegt.");
		}
		String id = "K" + next.incrementAndGet();
		Map<String, String> session = new HashMap<>();
		session.put("msisdn", user.getAttribute("msisdn"));
		session.put("type", type);
		sessions.put(id, session);
		return "<paymentUrl>" + server.getUrl() + "/logpay/page?id=" + id + "</paymentUrl>"
				+ (checkout ? "<idToSend>" + id + "</idToSend>" : "");
	}

	/** mode 1: PayPal express (no nonce needed); mode 2: billing agreement, needs the nonce PayPal made. */
	private String addPayPal(Request r, Element account) throws Failure {
		boolean agreement = "2".equals(text(r.data, "mode"));
		if (agreement && text(r.data, "nonce").isEmpty()) {
			throw new Failure(1, "PayPal hat die Vereinbarung nicht bestätigt.");
		}
		Element paypal = child(account, "paypalPaymentMethods");
		for (Node n = paypal.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (text((Element) n, "billingAgreement").equals(String.valueOf(agreement))) {
				throw new Failure(1, "Dieses PayPal-Konto ist bereits hinterlegt.");
			}
		}
		append(paypal, "<paymentMethod><id>" + next.incrementAndGet() + "</id><billingAgreement>" + agreement
				+ "</billingAgreement><paypalEmail>" + esc(text(r.data, "paypal_email")) + "</paypalEmail></paymentMethod>");
		return "";
	}

	/** The page's data was entered: the method is stored; a prepaid top-up is a payment and is declined (unpaid). */
	private String confirm(Request r) throws Failure {
		Element user = data.user(r);
		Map<String, String> session = sessions.get(text(r.data, "kundeId"));
		if (session == null || !session.get("msisdn").equals(user.getAttribute("msisdn"))) {
			throw new Failure(1, "Unbekannte Kundennummer.");
		}
		if (!session.containsKey("done")) {
			throw new Failure(1, "Die Zahlungsdaten wurden nicht eingegeben.");
		}
		sessions.remove(text(r.data, "kundeId"));
		String type = session.get("type");
		if (type.equals("PREPAY")) {
			throw BillingProcesses.declined();
		}
		user.setAttribute("logpay", "true");
		Element account = account(user);
		String id = "<paymentMethod><id>" + next.incrementAndGet() + "</id><type>" + type + "</type>";
		if (type.equals("POSTCC")) {
			String pan = session.get("pan");
			insert(account, id + "<creditCard><issuer>" + (pan.startsWith("4") ? "VISA" : pan.startsWith("3") ? "AmEx"
					: "Mastercard") + "</issuer><holder>" + esc(session.get("holder")) + "</holder><expiry>"
					+ esc(session.get("expiry")) + "</expiry><pan>************" + pan.substring(pan.length() - 4)
					+ "</pan></creditCard></paymentMethod>");
		} else {
			String iban = session.get("iban");
			insert(account, id + "<bankDetails><holder>" + esc(session.get("holder")) + "</holder><iban>"
					+ iban.substring(0, 4) + "********" + iban.substring(iban.length() - 4) + "</iban><bic/><bank/>"
					+ "</bankDetails></paymentMethod>");
		}
		return "";
	}

	private String delete(Request r) throws Failure {
		Element user = data.user(r);
		Element account = account(user);
		String id = text(r.data, "paymentMethodId");
		for (Element method : methods(account)) {
			if (text(method, "id").equals(id)) {
				if (text(method, "type").equals("PREPAY") && balance(user).signum() > 0) {
					throw new Failure(1, "Ein Konto mit Guthaben kann nicht gelöscht werden.");
				}
				account.removeChild(method);
				return "";
			}
		}
		Element paypal = child(account, "paypalPaymentMethods");
		for (Node n = paypal.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (text((Element) n, "id").equals(id)) {
				paypal.removeChild(n);
				return "";
			}
		}
		throw new Failure(1, "Diese Zahlungsart ist nicht hinterlegt.");
	}

	// ---- purchase, 3-D Secure, direct payment

	/** A stored card asks for 3-D Secure first; everything else is declined (unpaid). */
	private String purchase(Request r) throws Failure {
		Element fbe = child(r.data, "fbe");
		String direct = text(fbe, "logpayCreditCardDirectPaymentId");
		if (!direct.isEmpty()) {
			Map<String, String> session = sessions.get(direct);
			if (session == null || !session.containsKey("done")) {
				throw new Failure(1, "Die Kartenzahlung wurde nicht abgeschlossen.");
			}
			throw BillingProcesses.declined();
		}
		Element user = data.user(r);
		Element method = null;
		for (Element m : methods(account(user))) {
			if (text(m, "id").equals(text(fbe, "logpayPaymethodId")) && text(m, "type").equals(text(fbe, "logpayPaymentType"))) {
				method = m;
			}
		}
		if (method == null) {
			throw new Failure(1, "Diese Zahlungsart ist nicht hinterlegt.");
		}
		if (!text(method, "type").equals("POSTCC")) {
			throw BillingProcesses.declined();
		}
		String payId = "P" + next.incrementAndGet();
		Map<String, String> session = new HashMap<>();
		session.put("msisdn", user.getAttribute("msisdn"));
		sessions.put(payId, session);
		String link = server.getUrl() + "/logpay/";
		return "<payId>" + esc("<html><body><h3>3-D Secure</h3><p>Bitte geben Sie die Zahlung mit Ihrer Karte "
				+ esc(text(child(method, "creditCard"), "pan")) + " frei.</p><a href=\"" + link + "PSPSuccess.html?payId="
				+ payId + "\">Freigeben</a> <a href=\"" + link + "PSPFail.html?payId=" + payId + "\">Abbrechen</a></body></html>")
				+ "</payId>";
	}

	/** The 3-D Secure result of the purchase's payId (the pin is the uid here); a release is then declined. */
	private String pspConfirm(Request r) throws Failure {
		Element psp = child(r.data, "pspData");
		Map<String, String> session = sessions.remove(text(psp, "payId"));
		if (session == null || !session.get("msisdn").equals(r.alias)) {
			throw new Failure(1, "Unbekannte Zahlung.");
		}
		if (!text(psp, "status").equals("SUCCESS")) {
			throw new Failure(1, "Die Zahlung wurde bei der 3-D-Secure-Prüfung abgebrochen.");
		}
		throw BillingProcesses.declined();
	}

	private String directMethods(Request r) {
		String features = features(text(r.data, "orgId"));
		return (features.contains(" logpay ") ? "<method>DIRECT_PAYMENT_CREDIT_CARD</method>" : "")
				+ (features.contains(" paypal ") ? "<method>DIRECT_PAYMENT_PAYPAL_EXPRESS</method>" : "");
	}

	/** Direct payment without an account: the card is entered on /logpay/ccd (mode 1, PayPal: login with a PIN). */
	private String directCheckout(Request r) throws Failure {
		for (String name : new String[]{"name", "surname", "mobilePhone", "email"}) {
			if (text(r.data, name).isEmpty()) {
				throw new Failure(1, "Bitte alle Pflichtfelder ausfüllen.");
			}
		}
		if (amount(text(r.data, "price")).signum() <= 0) {
			throw new Failure(1, "Der Preis des Tickets fehlt.");
		}
		if (child(r.data, "agbAccepted") != null && !"true".equals(text(r.data, "agbAccepted"))) {
			throw new Failure(1, "Bitte die AGB akzeptieren.");
		}
		String id = "P" + next.incrementAndGet();
		Map<String, String> session = new HashMap<>();
		session.put("msisdn", text(r.data, "mobilePhone"));
		session.put("type", "POSTCC");
		sessions.put(id, session);
		boolean paypal = "1".equals(text(r.data, "mode"));
		if (paypal && data.find("users", "msisdn", text(r.data, "mobilePhone")) == null) {
			newUser(text(r.data, "mobilePhone"), text(r.data, "orgId"));
		}
		return "<checkoutPaymentResponse><paymentId>" + id + "</paymentId><accountAlias>A" + id.substring(1)
				+ "</accountAlias><accountMd5>" + new PinEncoder(id).encode() + "</accountMd5><redirectUrl>" + (paypal ? ""
				: server.getUrl() + "/logpay/ccd?id=" + id) + "</redirectUrl><needToCheckout>" + !paypal
				+ "</needToCheckout></checkoutPaymentResponse>";
	}

	// ---- the payment pages (the app's web view intercepts the confirm/cancel/CCDP links)

	private void page(HttpExchange x) throws IOException {
		Map<String, String> form = params(x.getRequestURI().getRawQuery());
		if (x.getRequestMethod().equals("POST")) {
			form.putAll(params(new String(StandInServer.readAll(x.getRequestBody()), StandInServer.UTF8)));
		}
		Map<String, String> session = sessions.get(form.containsKey("id") ? form.get("id") : "");
		String path = x.getRequestURI().getPath();
		if (session == null || !path.equals("/logpay/page") && !path.equals("/logpay/ccd")) {
			send(x, 404, "<html><body>Nicht gefunden</body></html>", null);
			return;
		}
		String id = form.get("id");
		boolean direct = path.equals("/logpay/ccd");
		String error = x.getRequestMethod().equals("POST") ? enter(session, form) : null;
		if ("".equals(error)) {
			Element user = data.find("users", "msisdn", session.get("msisdn"));
			Element region = user == null ? null : data.region(user.getAttribute("pkvp"));
			send(x, 302, "", server.getUrl() + (direct ? "/logpay/CCDPSuccess.html?paymethod_type=POSTCC"
					: "/logpay/confirm?kundeId=" + id + "&orgName=" + URLEncoder.encode(region == null ? ""
					: region.getAttribute("name"), "UTF-8")));
			return;
		}
		String type = session.get("type");
		StringBuilder html = new StringBuilder("<html><body><h3>LogPay</h3>")
				.append(error == null ? "" : "<p>" + esc(error) + "</p>")
				.append("<form method=\"post\" action=\"").append(path).append("?id=").append(id).append("\">");
		if (type.equals("PREPAY")) {
			html.append("<label>Betrag in EUR <input name=\"amount\"></label>");
		} else {
			html.append("<label>Inhaber <input name=\"holder\"></label>").append(type.equals("POSTCC")
					? "<label>Kartennummer <input name=\"pan\"></label><label>Gültig bis (MM/JJ) <input name=\"expiry\"></label>"
					: "<label>IBAN <input name=\"iban\"></label>");
		}
		html.append("<button type=\"submit\">Weiter</button></form><a href=\"").append(server.getUrl())
				.append(direct ? "/logpay/CCDPFail.html?paymethod_type=POSTCC" : "/logpay/cancel?kundeId=" + id)
				.append("\">Abbrechen</a></body></html>");
		send(x, 200, html.toString(), null);
	}

	/** Takes the page's fields: "" when they are valid, else the message. */
	private static String enter(Map<String, String> session, Map<String, String> form) {
		String type = session.get("type");
		String holder = form.containsKey("holder") ? form.get("holder").trim() : "";
		String pan = form.containsKey("pan") ? form.get("pan").replace(" ", "") : "";
		String iban = form.containsKey("iban") ? form.get("iban").replace(" ", "").toUpperCase() : "";
		if (type.equals("PREPAY")) {
			if (!form.containsKey("amount") || !form.get("amount").matches("[0-9]+([.,][0-9]{1,2})?")
					|| amount(form.get("amount")).signum() <= 0) {
				return "Bitte einen Betrag angeben.";
			}
		} else if (holder.isEmpty()) {
			return "Bitte den Inhaber angeben.";
		} else if (type.equals("POSTCC") && (!pan.matches("[0-9]{13,19}") || !form.containsKey("expiry")
				|| !form.get("expiry").matches("(0[1-9]|1[0-2])/[0-9]{2}"))) {
			return "Kartennummer oder Ablaufdatum ungültig.";
		} else if (type.equals("POSTDD") && !iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) {
			return "Die IBAN ist ungültig.";
		}
		session.putAll(form);
		session.put("pan", pan);
		session.put("iban", iban);
		session.put("holder", holder);
		session.put("done", "true");
		return "";
	}

	private static void send(HttpExchange x, int status, String html, String location) throws IOException {
		byte[] bytes = html.getBytes(StandInServer.UTF8);
		x.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		if (location != null) {
			x.getResponseHeaders().set("Location", location);
		}
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = x.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	// ---- data helpers

	/** The LogPay account of the user (payment.xml), made empty on first use. */
	private Element account(Element user) {
		String msisdn = user.getAttribute("msisdn");
		Element account = data.find("payment", "msisdn", msisdn);
		if (account == null) {
			account = append((Element) data.all("payment").get(0).getParentNode(), "<account msisdn=\"" + esc(msisdn)
					+ "\"><userData><anrede/><vorname/><nachname/><email/></userData><paypalPaymentMethods/></account>");
			data.all("payment").add(account);
		}
		return account;
	}

	/** A new account in users.xml; its PIN goes out "by SMS" (the stand-in's console). */
	private Element newUser(String msisdn, String kvp) {
		String pin = String.format("%04d", new SecureRandom().nextInt(10000));
		System.out.println("Stand-in SMS an " + msisdn + ": Ihre PIN lautet " + pin);
		Element user = append((Element) data.all("users").get(0).getParentNode(), "<user msisdn=\"" + esc(msisdn)
				+ "\" pin=\"" + new PinEncoder(pin).encode() + "\" pkvp=\"" + esc(kvp) + "\" balance=\"0,00 EUR\" logpay=\"false\"/>");
		data.all("users").add(user);
		return user;
	}

	private static List<Element> methods(Element account) {
		List<Element> methods = new ArrayList<>();
		for (Node n = account.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals("paymentMethod")) {
				methods.add((Element) n);
			}
		}
		return methods;
	}

	/** A new method goes before the PayPal list (the order the app lists them in). */
	private static void insert(Element account, String xml) {
		Element method = append(account, xml);
		account.insertBefore(method, child(account, "paypalPaymentMethods"));
	}

	private static Element append(Element parent, String xml) {
		try {
			Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			return (Element) parent.appendChild(parent.getOwnerDocument().importNode(e, true));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void set(Element parent, String name, String value) {
		Element e = child(parent, name);
		(e != null ? e : append(parent, "<" + name + "/>")).setTextContent(value);
	}

	private static BigDecimal balance(Element user) {
		return amount(user.getAttribute("balance").replace("EUR", "").trim());
	}

	private static BigDecimal amount(String text) {
		try {
			return new BigDecimal(text.replace(',', '.'));
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/** The region's features, space-separated with a space at both ends. */
	private String features(String kvp) {
		Element region = data.region(kvp);
		return " " + (region == null ? "" : region.getAttribute("features")) + " ";
	}
}

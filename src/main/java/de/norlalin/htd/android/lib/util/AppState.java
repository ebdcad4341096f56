/*
 * Holds the last server answers in static fields that UI and updater code read once a request
 * ends. handleResponse records the error text and code, then dispatches on the request's action.
 * Travel-information processes go to AuskunftResponseHandler and return early. Other processes
 * write their data element into fields, preferences or the database. reset, run once at class load
 * and on demand, restores every field to its default. handleResponse, reset and setStatusMessage
 * synchronize on the class; the getters read without locking.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Dialog;
import android.util.Base64;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Ticket;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.logpay.payment.PaymentInfo;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.network.StatusMessage;
import de.norlalin.htd.android.lib.network.XmlParser;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceDetail;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInquiry;
import de.norlalin.htd.android.lib.wswabo.AboNewContractResponse;
import de.norlalin.htd.android.lib.wswabo.AboStatusContractResponse;
import de.norlalin.htd.android.lib.xml.region.ListOrganisation;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static store of the server's answers, filled by handleResponse on the request's worker thread.
 * The error state is "" after a success; data fields keep their values until the same process
 * answers again. A reply is {@code <mserviceResponse error="n"><error>text</error>
 * <processes><process act=".."><data>..</data></process></processes></mserviceResponse>}.
 */
public final class AppState {

	public enum SyncState { UNKNOWN, LOGPAY, NOTLOGPAY }

	public enum RegistrationState { UNKNOWN, REGISTERED, NOT_REGISTERED }

	public enum CompletionState { OK, NOT_COMPLETED }

	/** Flags of web.FetchOrganisationFeaturesProcess. */
	public static final class FeatureConfig {
		private final boolean aboAvailable;
		private final boolean aboActive;
		private final boolean payPalEnabled;
		private final boolean sepaEnabled;

		/**
		 * A null element, as reset passes, gives all four flags false, because flag finds no child
		 * and compares null with "true".
		 */
		FeatureConfig(Element data) {
			aboAvailable = flag(data, "aboAvailable");
			aboActive = flag(data, "aboActive");
			payPalEnabled = flag(data, "paypal");
			sepaEnabled = flag(data, "sepa");
		}

		public boolean isAboAvailable() {
			return aboAvailable;
		}

		public boolean isAboActive() {
			return aboActive;
		}

		public boolean isPayPalEnabled() {
			return payPalEnabled;
		}

		public boolean isSepaEnabled() {
			return sepaEnabled;
		}
	}

	/**
	 * Only one progress dialog is tracked; setProgress dismisses the previous one first.
	 */
	private static Dialog progress;
	/**
	 * RegionUpdater and other readers choose success or failure by whether this is empty after a
	 * request.
	 */
	private static String lastError = "";
	private static int errorCode = 0;
	/**
	 * Holds the success child of the last reply's data; false when that child is absent.
	 */
	private static boolean success;
	private static SyncState syncState;
	private static RegistrationState registrationState;
	private static CompletionState personalDataState;
	private static CompletionState addressState;
	private static FeatureConfig featureConfig;
	/**
	 * orgList holds the full region list, searchResult the answer to a list request that carried a
	 * payload.
	 */
	private static List<OrgListEntry> orgList;
	private static List<OrgListEntry> searchResult;
	private static HashMap<String, String> controlQuestions;
	private static ChangeUserDataRequest userData;
	private static KvpConfig kvpConfig;
	private static String balanceInfo;
	private static PaymentMethodsResponse paymentMethods;
	private static ArrayList<DirectPaymentMethod> directPaymentMethods;
	private static PaymentInfo paymentInfo;
	private static String paymentUrl;
	private static String idToSend;
	private static String payId;
	private static String clientToken;
	private static String redirectServer;
	private static boolean accountDeleted;
	private static String state;
	private static String entitlementStatus;
	private static boolean entitlementActive;
	private static List<TopsellerFilter> topsellerFilters;
	private static PriceInquiry priceInfo;
	private static PriceDetail purchaseResult;
	private static AboNewContractResponse aboResponse;
	private static AboStatusContractResponse aboContractStatus;

	static {
		// Without this, the collections and strings would start as null instead of empty.
		reset();
	}

	/**
	 * Clears every answer, e.g. after a logout.
	 */
	public static synchronized void reset() {
		lastError = "";
		errorCode = 0;
		success = false;
		syncState = SyncState.UNKNOWN;
		registrationState = RegistrationState.UNKNOWN;
		personalDataState = CompletionState.NOT_COMPLETED;
		addressState = CompletionState.NOT_COMPLETED;
		featureConfig = new FeatureConfig(null);
		orgList = new ArrayList<>();
		searchResult = new ArrayList<>();
		controlQuestions = new HashMap<>();
		userData = null;
		kvpConfig = null;
		balanceInfo = "";
		paymentMethods = null;
		directPaymentMethods = new ArrayList<>();
		paymentInfo = null;
		paymentUrl = "";
		idToSend = "";
		payId = "";
		clientToken = "";
		redirectServer = "";
		accountDeleted = false;
		state = "";
		entitlementStatus = "";
		entitlementActive = false;
		topsellerFilters = new ArrayList<>();
		priceInfo = null;
		purchaseResult = null;
		aboResponse = null;
		aboContractStatus = null;
	}

	public static void resetAuskunft() {
		AuskunftResponseHandler.reset();
	}

	public static synchronized void handleResponse(Element root, MserviceRequest request) {
		// The error text and code are replaced for every reply before dispatch, so a reply without
		// error clears the previous one. A missing error attribute gives code 0.
		String text = text(root, "error");
		lastError = text == null ? "" : text;
		errorCode = root.getAttribute("error").length() == 0 ? 0 : Integer.parseInt(root.getAttribute("error"));
		// child accepts a null parent, so a reply lacking processes, process or data leaves data
		// null instead of throwing.
		Element data = child(child(child(root, "processes"), "process"), "data");
		// first is the first element under data, whatever its name; several branches parse it as
		// the answer's payload.
		Element first = child(data, null);
		success = flag(data, "success");
		String act = request.getAction();
		// Travel-information processes are handled before the null check on data. They fall back
		// to the root element, pass the error text on as a pending message, and leave all other
		// fields untouched.
		switch (act) {
			case "generic.AuskunftProzess":
			case "ext.AuskunftsAnfrageProzess":
				// An answer without connection data clears the connections held from an earlier
				// search.
				if (first != null) {
					AuskunftResponseHandler.handleAuskunftResponse(first);
				} else {
					AuskunftResponseHandler.clearVerbindungen();
				}
				AuskunftResponseHandler.setPendingMessage(lastError);
				return;
			case "generic.HaltestellenMonitorProzess":
				AuskunftResponseHandler.handleAbfahrtsMonitor(first != null ? first : root);
				AuskunftResponseHandler.setPendingMessage(lastError);
				return;
			case "generic.PreisstufenAuskunftProzess":
				AuskunftResponseHandler.handlePsaResponse(first != null ? first : root);
				AuskunftResponseHandler.setPendingMessage(lastError);
				return;
		}
		// Every later branch reads data, so a reply without it changes only the error state and
		// success.
		if (data == null) {
			return;
		}
		// These two values are stored for any process whose data carries them, before the
		// per-process dispatch.
		if (text(data, "anzBoniPruef") != null) {
			PrefsHelper.getPreferences().edit().putInt("ANZ_BONI_PRUEF", Integer.parseInt(text(data, "anzBoniPruef"))).apply();
		}
		if (text(data, "tarifStrukturVersion") != null) {
			PrefsHelper.getPreferences().edit().putString("TARIF_STRUKTUR_VERSION", text(data, "tarifStrukturVersion")).apply();
		}
		DatabaseHelper db = DatabaseHelper.getInstance(FragmentNavigator.getAppContext());
		switch (act) {
			case "generic.ListOrganisationProzess":
				// No payload means a full list request, as RegionUpdater sends. A non-empty
				// payload marks a search, which never replaces orgList.
				ListOrganisation list = first == null ? null : (ListOrganisation) XmlUtil.fromNode(ListOrganisation.class, first);
				List<OrgListEntry> entries = list == null ? new ArrayList<OrgListEntry>() : list.getOrganisationList();
				if (request.getPayload() != null && request.getPayload().length() > 0) {
					searchResult = entries;
				} else {
					orgList = entries;
				}
				break;
			case "generic.DownloadProzess":
				// The request payload is parsed again to find the download sub-type and its KVP.
				handleDownload(db, XmlParser.parse(request.getPayload()), data);
				break;
			case "generic.PreisAuskunftProzess":
			case "generic.AboPreisAuskunftProzess":
				priceInfo = new PriceInquiry(data);
				break;
			case "generic.TicketErwerbsProzess":
			case "logpay.LogpayTicketPurchaseProcess":
			case "logpay.LogpayPspDataConfirmProcess":
			case "paypal.PaypalTicketPurchaseProcess":
				// Every purchase process shares this branch: payId is kept, and each entitlement
				// of the result is saved as a ticket.
				payId = textOr(data, "payId", "");
				purchaseResult = new PriceDetail(data);
				saveTickets(db, purchaseResult);
				break;
			case "abo.LoadSubscriptionTicketProcess":
				saveTickets(db, new PriceDetail(data));
				break;
			case "abo.NewAboContractProcess":
				aboResponse = (AboNewContractResponse) XmlUtil.fromNode(AboNewContractResponse.class, first);
				break;
			case "abo.GetAboContractStatusProcess":
				aboContractStatus = (AboStatusContractResponse) XmlUtil.fromNode(AboStatusContractResponse.class, first);
				break;
			case "generic.FreischaltenProzess":
				// uid and pkvp are overwritten only when sent, key always. loadCredentials runs
				// last, once all values and the number are written.
				if (text(data, "uid") != null) {
					db.setValue("uid", text(data, "uid"));
				}
				if (text(data, "pkvp") != null) {
					db.setValue("pkvp", text(data, "pkvp"));
				}
				db.setValue("key", text(data, "key"));
				PrefsHelper.getPreferences().edit().putString("REG_MOB", text(data, "msisdn")).apply();
				EncryptionManager.getInstance().loadCredentials();
				break;
			case "generic.GetKontostandProzess":
				balanceInfo = textOr(data, "kontostand", "");
				break;
			case "generic.ChangeUserDataProcess":
				if (first != null) {
					userData = new ChangeUserDataRequest(data);
				}
				break;
			case "web.RegisterProzess":
				if (child(data, "kvpConfig") != null) {
					kvpConfig = new KvpConfig(child(data, "kvpConfig"));
				}
				break;
			case "generic.FetchControlQuestionProcess":
				// A new map replaces the old one, keyed by each child's code attribute with its
				// text as the value.
				controlQuestions = new HashMap<>();
				for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						controlQuestions.put(((Element) n).getAttribute("code"), n.getTextContent());
					}
				}
				break;
			case "web.RequestPINProcess":
				state = textOr(data, "state", "");
				break;
			case "web.FetchOrganisationFeaturesProcess":
				// Only a literal "true" gives LOGPAY; anything else, absence included, gives
				// NOTLOGPAY.
				syncState = flag(data, "logpay") ? SyncState.LOGPAY : SyncState.NOTLOGPAY;
				featureConfig = new FeatureConfig(data);
				break;
			case "web.CheckCustomerRegisteredProcess":
				// Absent elements fall back to UNKNOWN and NOT_COMPLETED; present text must match
				// a constant name.
				registrationState = RegistrationState.valueOf(textOr(data, "registrationState", "UNKNOWN"));
				break;
			case "web.CheckUserCompletedProcess":
				personalDataState = CompletionState.valueOf(textOr(data, "personalData", "NOT_COMPLETED"));
				addressState = CompletionState.valueOf(textOr(data, "address", "NOT_COMPLETED"));
				break;
			case "web.AddPaymentMethodProcess":
			case "logpay.CheckoutCustomerMethodProcess":
				paymentUrl = textOr(data, "paymentUrl", "");
				idToSend = textOr(data, "idToSend", "");
				break;
			case "web.FetchPaymentMethodsProcess":
				paymentMethods = new PaymentMethodsResponse(data);
				break;
			case "web.FetchOrgDirectPaymentProcess":
			case "web.FetchUserDirectPaymentProcess":
				// All child nodes are checked, text nodes included; only contents that isKnownCode
				// accepts become entries, in reply order.
				directPaymentMethods = new ArrayList<>();
				for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (DirectPaymentMethod.isKnownCode(n.getTextContent())) {
						directPaymentMethods.add(new DirectPaymentMethod(n.getTextContent()));
					}
				}
				break;
			case "logpay.CheckoutLogpayDirectPaymentProcess":
				paymentInfo = new PaymentInfo(data);
				break;
			case "web.GetEntitlementStatusProcess":
				entitlementStatus = textOr(data, "status", "");
				entitlementActive = flag(data, "active");
				break;
			case "generic.GisServiceProcess":
				topsellerFilters = new ArrayList<>();
				// Each child element needs integer area and quality attributes, so area="3"
				// quality="1" gives TopsellerFilter(3, 1).
				for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						topsellerFilters.add(new TopsellerFilter(Integer.parseInt(((Element) n).getAttribute("area")),
								Integer.parseInt(((Element) n).getAttribute("quality"))));
					}
				}
				break;
			case "web.ManageNewsProcess":
				// News are added to the database one by one, and earlier entries stay.
				for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						db.addMessage(new Message(n));
					}
				}
				break;
			case "web.CloseAccountProcess":
				accountDeleted = flag(data, "deleted");
				redirectServer = textOr(data, "redirectServer", "");
				break;
			case "paypal.GenerateClientTokenProcess":
				clientToken = textOr(data, "clientToken", "");
				break;
		}
	}

	/**
	 * The sub-type of generic.DownloadProzess is the name of the request's element.
	 */
	private static void handleDownload(DatabaseHelper db, Element request, Element data) {
		// The parsed payload carries the kvpId attribute, and its tag name selects the branch
		// below.
		int kvpId = Integer.parseInt(request.getAttribute("kvpId"));
		switch (request.getTagName()) {
			case "downloadFileList":
				for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						db.saveDocument(new Document(kvpId, n), true);
					}
				}
				break;
			case "downloadFile":
				// Every stored line plan whose base name and extension match the request gets the
				// decoded content. setAvailable runs only after the write succeeds, because an
				// exception skips it and is only logged.
				for (Document document : db.getLinePlans(kvpId)) {
					if (document.getBaseName().equals(request.getAttribute("fileName"))
							&& document.getExtension().equals(request.getAttribute("fileType"))) {
						try (FileOutputStream out = new FileOutputStream(document.getFile())) {
							out.write(Base64.decode(text(data, "file"), Base64.DEFAULT));
							document.setAvailable(true);
						} catch (Exception e) {
							AppLog.error("AppState", "downloadFile: " + e);
						}
					}
				}
				break;
			case "downloadStoerungsmeldung":
				List<de.norlalin.htd.android.lib.ausk.Message> messages = new ArrayList<>();
				for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) {
						messages.add(new de.norlalin.htd.android.lib.ausk.Message(n));
					}
				}
				// The disruption messages are collected first and saved for the KVP in one call.
				db.saveMessages(kvpId, messages);
				break;
			case "downloadKvpData":
				// Nothing is saved when the data child is absent. The logo is written after the
				// data, and a logo failure is logged without undoing the saved data.
				if (text(data, "data") != null) {
					db.saveKvpData(kvpId, text(data, "version"), text(data, "data"));
					try (FileOutputStream out = new FileOutputStream(UiUtils.getLocalFile(AppContext.getContext(), "logo_" + PrefsHelper.padNumber(kvpId, 5) + ".png"))) {
						out.write(Base64.decode(text(data, "logo"), Base64.DEFAULT));
					} catch (Exception e) {
						AppLog.error("AppState", "logo: " + e);
					}
				}
				break;
		}
	}

	private static void saveTickets(DatabaseHelper db, PriceDetail detail) {
		for (Ticket ticket : detail.getEntitlements()) {
			db.saveTicket(ticket);
		}
	}

	/** The first child element with this name (any name for null), or null. */
	private static Element child(Element parent, String name) {
		// A null parent gives null, which lets callers chain child calls through missing levels.
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
					return (Element) n;
				}
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent();
	}

	private static String textOr(Element parent, String name, String fallback) {
		String text = text(parent, name);
		return text == null ? fallback : text;
	}

	private static boolean flag(Element parent, String name) {
		// Only the exact text "true" counts; "TRUE", "1" or a missing child give false.
		return "true".equals(text(parent, name));
	}

	public static String getLastError() {
		return lastError;
	}

	/** The error state as a status object (code = the reply's error attribute), or null after a success. */
	public static StatusMessage getStatusMessage() {
		// Only lastError decides; a non-zero errorCode with empty text still counts as success.
		return lastError.length() == 0 ? null : new StatusMessage(lastError, errorCode);
	}

	/** Puts a reply's error state back, for its callback when a later reply has come in meanwhile. */
	public static synchronized void setStatusMessage(StatusMessage status) {
		// null restores the success state: empty text and code 0.
		lastError = status == null ? "" : status.getMessage();
		errorCode = status == null ? 0 : status.getCode();
	}

	public static boolean isSuccess() {
		return success;
	}

	/**
	 * Registers the progress dialog of a running data update, which hideProgress closes.
	 */
	public static void setProgress(Dialog dialog) {
		// Dismissing first keeps an earlier dialog from staying on screen untracked.
		hideProgress();
		progress = dialog;
	}

	public static void hideProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	public static SyncState getSyncState() {
		return syncState;
	}

	public static void setSyncState(SyncState state) {
		syncState = state;
	}

	public static RegistrationState getRegistrationState() {
		return registrationState;
	}

	public static CompletionState getPersonalDataState() {
		return personalDataState;
	}

	public static CompletionState getAddressState() {
		return addressState;
	}

	public static FeatureConfig getFeatureConfig() {
		return featureConfig;
	}

	public static List<OrgListEntry> getOrgList() {
		return orgList;
	}

	public static List<OrgListEntry> getSearchResult() {
		return searchResult;
	}

	public static HashMap<String, String> getControlQuestions() {
		return controlQuestions;
	}

	public static ChangeUserDataRequest getUserData() {
		return userData;
	}

	public static KvpConfig getKvpConfig() {
		return kvpConfig;
	}

	public static String getBalanceInfo() {
		return balanceInfo;
	}

	public static PaymentMethodsResponse getPaymentMethodsResponse() {
		return paymentMethods;
	}

	public static ArrayList<DirectPaymentMethod> getDirectPaymentMethods() {
		return directPaymentMethods;
	}

	public static PaymentInfo getPaymentInfo() {
		return paymentInfo;
	}

	public static String getPaymentUrl() {
		return paymentUrl;
	}

	public static String getIdToSend() {
		return idToSend;
	}

	public static String getPayId() {
		return payId;
	}

	public static String getClientToken() {
		return clientToken;
	}

	public static String getRedirectServer() {
		return redirectServer;
	}

	public static boolean isAccountDeleted() {
		return accountDeleted;
	}

	public static String getState() {
		return state;
	}

	public static String getEntitlementStatus() {
		return entitlementStatus;
	}

	public static boolean isEntitlementActive() {
		return entitlementActive;
	}

	public static List<TopsellerFilter> getTopsellerFilters() {
		return topsellerFilters;
	}

	public static PriceInquiry getPriceInfo() {
		return priceInfo;
	}

	public static PriceDetail getPurchaseResult() {
		return purchaseResult;
	}

	public static AboNewContractResponse getAboResponse() {
		return aboResponse;
	}

	public static AboStatusContractResponse getAboContractStatus() {
		return aboContractStatus;
	}
}

/*
 * Builds the mserviceRequest XML for one server action when constructed, then encodes it for
 * sending. The constructor stores the inputs, falls back to the stored user id and calls
 * buildRequest, which resolves the pin and fills buildXml. HttpSender then reads getEncodedBody
 * for the payload and getEncryptionMode for the E-CODE header. Both methods decide by the same
 * test-server check and by resolveEncryption on the action name, so header and body agree unless
 * encryption fails, in which case the plain body goes out.
 */
package de.norlalin.htd.android.lib.network;

import android.content.Context;
import android.text.TextUtils;

import de.norlalin.efm.client.common.xml.XmlElement;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;
import de.norlalin.sys4.lib.Base64Codec;
import de.norlalin.sys4.lib.PinEncoder;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MserviceRequest {

	private String action;
	private String payload;
	private String secret;
	private String userId;
	private String pin;
	private List<File> attachments;

	/**
	 * Taken from FragmentNavigator when the object is created; used for the database lookup and
	 * for device data.
	 */
	protected Context context = FragmentNavigator.getAppContext();
	/**
	 * Set once by buildRequest; getEncodedBody encodes this text anew on each call.
	 */
	protected String requestBody = null;

	private boolean simpleMode = false;

	public MserviceRequest(String anAction, String aPayload, String aSecret, String identificator, String aPin, boolean simpleMode) {
		this.action = anAction;
		this.payload = aPayload;
		this.secret = aSecret;
		this.pin = aPin;

		// A null or empty identifier falls back to the uid stored in the database.
		if(StringUtils.isNotEmpty(identificator)) {
			this.userId = identificator;
		} else {
			this.userId = DatabaseHelper.getInstance(context).getValue("uid");
		}

		this.simpleMode  = simpleMode;

		buildRequest();
	}

	/**
	 * A non-null pin is resolved and sent with scode type 2; without a pin the scode is empty with
	 * type 0. Simple mode sends an empty alias and scode with type 0 even when a pin is given.
	 */
	protected void buildRequest() {
		String encryptedPin = "";
		String pinMode = "0";
		if(pin != null) {
			encryptedPin = resolvePin(pin);
			pinMode = "2";
		}

		// This local shadows the field, which is assigned only at the end.
		String requestBody = "";
		if(simpleMode) {
			requestBody = buildXml(action, payload, secret, "", "", "0");

		} else {
			requestBody = buildXml(action, payload, secret, userId, encryptedPin, pinMode);
		}

		AppLog.info("HttpsRequestHandler", "request built: " + action);
		AppLog.info("HttpsRequestHandler", "mservice-----------------------------------------------------");
		this.requestBody = requestBody;
	}

	private String resolvePin(String pin) {

		String encryptedPin = "";

		if (pin != null) {
			if (pin.length() == 0) {
				// An empty pin means the stored pin from preferences, which may itself be empty.
				pin = PrefsHelper.getPreferences().getString("STORED_PIN", "");
			}
			// pins of 32 characters are passed on unchanged
			encryptedPin = pin;
			// Any other length, for example a 4-digit pin, is run through PinEncoder.
			if (pin.length() != 32) {
				PinEncoder pinEncoder = new PinEncoder(pin);
				encryptedPin = pinEncoder.encode();
			}
		}

		return encryptedPin;
	}

	public String getEncodedBody() {

		String body = requestBody;
		String encodedString = "";

		// Test server plus test mode sends the XML unencoded, which matches the PLAIN mode that
		// getEncryptionMode reports.
		if(ServerUrls.isTestServerConfigured()
				&& PrefsHelper.isTestModeEnabled()) {
			return body;
		} else {
			EncryptionMode encMode =  resolveEncryption();
			if(encMode == EncryptionMode.ENCRYPTED) {
				try {
					encodedString = EncryptionManager.getInstance().encrypt(body);
					// An empty result or a missing key leaves the body as plain XML.
					if(!TextUtils.isEmpty(encodedString)) {
						body = encodedString;
					}

				} catch (EncryptionManager.KeyNotLoadedException e) {
					e.printStackTrace();
				}

			} else if(encMode == EncryptionMode.BASE64) {
				// The body bytes use the platform default charset; the result is the version tag,
				// a '#', then the Base64 text.
				byte[] bytes = body.getBytes();
				encodedString = Base64Codec.encode(bytes);
				body = PrefsHelper.getVersionTag(VersionInfo.getInstance(context).getAppVersion()) + "#" + encodedString;
			}

			return body;
		}
	}

	/**
	 * ticketType receives the request payload. With a secret, the payload is decrypted through
	 * PrefsHelper and parsed as the child of data; without one it is wrapped in data tags and
	 * parsed. The portal version comes from the TARIF_STRUKTUR_VERSION preference, or from the
	 * configured tariff version when that preference is empty, and triggerTime is the current date
	 * and time.
	 */
	private String buildXml(String action, String ticketType, String secret, String alias, String scode, String typ) {

		XmlElement xml = new XmlElement("mserviceRequest");
		xml.setAttribute("version", "2.0.2");
		xml.setAttribute("responseEncoding", "UTF-8");

		XmlElement portal = new XmlElement("portal");
		portal.setAttribute("name", "handyPortal");
		final String ts = FragmentNavigator.getPref("TARIF_STRUKTUR_VERSION");
		portal.setAttribute("version", !StringUtils.isNotEmpty(ts) ? AppConfig.getInstance(context).getTariffVersion() : ts);

		// set trigger time to readable string
		Calendar begin = Calendar.getInstance();
		portal.setAttribute("triggerTime", DateFormatter.formatDate(begin) + " " + DateFormatter.formatTime(begin));
		portal.addChild(new XmlElement("data"));
		xml.addChild(portal);

		VersionInfo versionManager = VersionInfo.getInstance(context);

		XmlElement device = new XmlElement("device");

		// add device id
		device.setAttribute("deviceId", versionManager.getDeviceId());

		// add device name
		device.setAttribute("deviceName", versionManager.getDeviceName());

		// add device type
		device.setAttribute("deviceTyp", versionManager.getDeviceType());

		// add device's os level
		device.setAttribute("osVersion", versionManager.getOsVersion());

		// add app version
		device.setAttribute("appVersion", versionManager.getAppVersion());

		// add external version
		device.setAttribute("externalVersion", versionManager.getExternalVersion());

		// add appName
		device.setAttribute("appName", versionManager.getAppName());

		xml.addChild(device);

		XmlElement processes = new XmlElement("processes");

		XmlElement process = new XmlElement("process");
		process.setAttribute("id", "proc01");
		process.setAttribute("lang", Locale.getDefault().getLanguage());
		process.setAttribute("act", action);
		process.setAttribute("appVersion", versionManager.getAppVersion());
		process.setAttribute("externalVersion", versionManager.getExternalVersion());

		XmlElement ident = new XmlElement("ident");
		ident.addChild(new XmlElement("alias", alias));
		XmlElement scode1 = new XmlElement("scode", scode);
		scode1.setAttribute("type",typ);
		ident.addChild(scode1);

		process.addChild(ident);

		XmlElement data;
		if (secret != null) {
			data = new XmlElement("data");

			String decryptedData = PrefsHelper.decrypt(secret, ticketType, null, null);
			data.addChild(XmlElement.parse(decryptedData));
		} else {
			data = XmlElement.parse("<data>" + ticketType + "</data>");
		}

		process.addChild(data);

		processes.addChild(process);
		xml.addChild(processes);

		return xml.toString();
	}

	public String getUserId() {
		return userId;
	}

	public List<File> getAttachments() {

		return attachments;
	}

	public void setAttachments(List<File> attachments) {

		this.attachments = attachments;
	}

	/**
	 * Returns the resolved pin, not the stored field: null gives an empty string and an empty pin
	 * gives the stored one.
	 */
	public String getPin() {
		return resolvePin(pin);
	}

	public String getAction() {
		return action;
	}

	public String getPayload() {
		return payload;
	}

	/**
	 * Request encryption mode as ordinal of {@link EncryptionMode}
	 * @return encryption mode value
	 */
	int getEncryptionMode() {
		// Must apply the same test-server condition as getEncodedBody so that the E-CODE header
		// matches the body.
		if(ServerUrls.isTestServerConfigured()
				&& PrefsHelper.isTestModeEnabled()) {
			return EncryptionMode.PLAIN.ordinal();
		} else {
			return resolveEncryption().ordinal();
		}
	}

	private EncryptionMode resolveEncryption() {

		EncryptionMode mode = EncryptionMode.BASE64;
		// Listed actions are RC4 encrypted and every other action is Base64 encoded; PLAIN is
		// never chosen here. A null action throws from the string switch.
		switch(action) {
			case "generic.TicketErwerbsProzess":
			case "generic.ChangePinProzess":
			case "generic.SyncTicketStoreProzess":
			case "generic.GetKontostandProzess":
			case "web.ManageTicketsProzess":
			case "web.GetEntitlementStatusProcess":
			case "web.DeleteEntitlementProcess":
			case "generic.ChangeUserDataProcess":
			case "web.FetchPaymentMethodsProcess":
			case "web.AddPaymentMethodProcess":
			case "web.DeletePaymentMethodProcess":
			case "logpay.CheckoutCustomerMethodProcess":
			case "logpay.SelectFavoritePaymentMethodProcess":
			case "web.SetCustomerProcess":
			case "generic.ConfirmCustomerProcess":
			case "logpay.CancelCustomerProcess":
			case "logpay.LogpayTicketPurchaseProcess":
			case "web.FetchSubscriptionTextsProcess":
			case "web.CloseAccountProcess":
				mode = EncryptionMode.ENCRYPTED;
				break;
			default:
				mode = EncryptionMode.BASE64;
				break;
		}

		return mode;
	}

	/**
	 * HttpSender sends these ordinals as the E-CODE header and compares them, so BASE64 must stay
	 * 0, ENCRYPTED 1 and PLAIN 2.
	 */
	enum EncryptionMode {
		BASE64, ENCRYPTED, PLAIN
	}

}

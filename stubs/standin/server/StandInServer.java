// Stand-in for the ticket server (the real backend can't be had): a plain-JDK HTTP server on 127.0.0.1 that
// takes the app's POSTs to /portals/dataportal (BASE64 "tag#base64", PLAIN xml, E-CODE:1 xml and RC4 bodies
// under the key it issued at login), reads the mserviceRequest envelope, hands it to the handler registered
// for its process and writes the mserviceResponse envelope. /portals/entitlement takes multipart uploads.
// Run alone: java -cp target/classes standin.server.StandInServer [port]
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class StandInServer {

	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/** Answers one process: returns the XML that goes into the reply's process/data element. */
	public interface Handler {
		String handle(Request request) throws Failure;
	}

	/** Answers an upload to /portals/entitlement: gets the parts by name, returns the reply body. */
	public interface EntitlementHandler {
		String handle(Map<String, byte[]> parts) throws Failure;
	}

	/** An error reply: error="code" and the text in the error element. */
	public static class Failure extends Exception {
		public final int code;

		public Failure(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	/** One process request as read from the envelope. */
	public static class Request {
		public String act;
		public String alias;
		public String scode;
		public String scodeType;
		public String deviceId;
		/** The process's data element. */
		public Element data;
		/** The data element's content as XML text. */
		public String dataXml;
		public StandInServer server;
	}

	final HttpServer http;
	private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
	private final Map<String, String> keys = new ConcurrentHashMap<>();
	private EntitlementHandler entitlementHandler;
	/** The stand-in's data (stubs/standin/data), read at start; handlers read and change it. */
	public final StandInData data = new StandInData();

	private StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/portals/dataportal", this::dataportal);
		http.createContext("/portals/entitlement", this::entitlement);
	}

	/** Starts the server with every process handler; port 0 picks a free port. */
	public static StandInServer start(int port) throws IOException {
		StandInServer server = new StandInServer(port);
		Processes.registerAll(server);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server at " + server.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void register(String act, Handler handler) {
		handlers.put(act, handler);
	}

	public void setEntitlementHandler(EntitlementHandler handler) {
		entitlementHandler = handler;
	}

	/** Issues a new RC4 key for the uid; the client sends its ENCRYPTED requests under it. */
	public String issueKey(String uid) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			key.append(chars.charAt(random.nextInt(chars.length())));
		}
		keys.put(uid, key.toString());
		return key.toString();
	}

	private void dataportal(HttpExchange exchange) throws IOException {
		String reply;
		Request request = new Request();
		try {
			String xml = decodeBody(readAll(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("E-CODE"));
			parseEnvelope(xml, request);
			request.deviceId = exchange.getRequestHeaders().getFirst("deviceId");
			request.server = this;
			Handler handler = handlers.get(request.act);
			if (handler == null) {
				throw new Failure(1, "Unbekannter Prozess: " + request.act);
			}
			String data = handler.handle(request);
			reply = "<error></error><processes><process act=\"" + StandInData.esc(request.act) + "\"><data>"
					+ (data == null ? "" : data) + "</data></process></processes>";
			reply = envelope(0, reply);
		} catch (Failure f) {
			reply = envelope(f.code, "<error>" + StandInData.esc(f.getMessage()) + "</error>");
		} catch (Exception e) {
			reply = envelope(1, "<error>" + StandInData.esc("Ungültige Anfrage: " + e) + "</error>");
		}
		send(exchange, 200, reply);
	}

	private static String envelope(int error, String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"" + error + "\">" + content
				+ "</mserviceResponse>";
	}

	/** PLAIN and unencrypted E-CODE:1 bodies are XML; E-CODE:0 is "tag#base64"; else Base64(uid + RC4). */
	String decodeBody(byte[] body, String eCode) throws Failure {
		String raw = new String(body, eCode == null ? UTF8 : LATIN1).trim();
		if (raw.startsWith("<")) {
			return raw;
		}
		if ("0".equals(eCode)) {
			return new String(Base64.getMimeDecoder().decode(raw.substring(raw.indexOf('#') + 1)), UTF8);
		}
		byte[] bytes = Base64.getMimeDecoder().decode(raw);
		for (Map.Entry<String, String> entry : keys.entrySet()) {
			byte[] uid = entry.getKey().getBytes(UTF8);
			if (bytes.length > uid.length && Arrays.equals(uid, Arrays.copyOf(bytes, uid.length))) {
				String xml = new String(rc4(entry.getValue().getBytes(UTF8),
						Arrays.copyOfRange(bytes, uid.length, bytes.length)), LATIN1);
				if (xml.startsWith("<")) {
					return xml;
				}
			}
		}
		throw new Failure(10, "Sitzung abgelaufen");
	}

	static byte[] rc4(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RC4");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void parseEnvelope(String xml, Request request) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Element process = (Element) root.getElementsByTagName("process").item(0);
		request.act = process.getAttribute("act");
		Element scode = StandInData.child(StandInData.child(process, "ident"), "scode");
		request.alias = StandInData.child(StandInData.child(process, "ident"), "alias").getTextContent();
		request.scode = scode.getTextContent();
		request.scodeType = scode.getAttribute("type");
		request.data = StandInData.child(process, "data");
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter inner = new StringWriter();
		for (Node n = request.data.getFirstChild(); n != null; n = n.getNextSibling()) {
			transformer.transform(new DOMSource(n), new StreamResult(inner));
		}
		request.dataXml = inner.toString();
	}

	private void entitlement(HttpExchange exchange) throws IOException {
		if (entitlementHandler == null) {
			send(exchange, 404, "Not found");
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
		String body = new String(readAll(exchange.getRequestBody()), LATIN1);
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
				continue;
			}
			String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
			String content = part.substring(headerEnd + 4, part.length() - 2);
			parts.put(name, content.getBytes(LATIN1));
		}
		try {
			send(exchange, 200, entitlementHandler.handle(parts));
		} catch (Failure f) {
			send(exchange, 400, f.getMessage());
		}
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

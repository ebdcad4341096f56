/*
 * Sends requests to the server through Apache HttpClient, with up to three attempts. sendXml posts
 * the encoded XML body of an MserviceRequest and undoes the Base64 or RC4 encoding of the reply.
 * It returns the parsed root element, or a built-in timeout error document when no usable reply
 * arrives. sendMultipart posts file attachments with user data and returns the HTTP status with
 * the raw body. Both build a new client for each attempt and end the loop by setting the attempt
 * counter to 27, or any value of 3 or more.
 */
package de.norlalin.htd.android.lib.network;

import android.util.Pair;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

public class HttpSender {



	public static Element sendXml(MserviceRequest request) {

		Element result = null;
	    // Attempt counter: each IOException adds one, and success or an early return sets it past
	    // the loop bound of 3.
	    int tryConn = 0;
		String errorResponse = FragmentNavigator.getAppContext().getString(R.string.msg_Timeout);
		String serverErrorTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>%1$s</error></mserviceResponse>";
		
		// errorResponse becomes an error=1 response document that wraps the localized timeout text
		// and serves every failure path.
		errorResponse = String.format(serverErrorTemplate,errorResponse);
		
		do {

		try {
			
	        final HttpParams httpParameters = new BasicHttpParams();
	        // Set the timeout in milliseconds until a connection is established.
	        int timeoutConnection = 30000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 45000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	        final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			String userAgent = System.getProperty("http.agent");
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			final HttpPost httpPost = new HttpPost(ServerUrls.getDataportalUrl());
			
			String contentEncoding = "UTF-8";
			
			// E-CODE carries the mode ordinal, so only 0 (BASE64) or 1 (ENCRYPTED) is sent, and
			// the entity is then written as ISO-8859-1 instead of UTF-8.
			if (request.getEncryptionMode() != MserviceRequest.EncryptionMode.PLAIN.ordinal()) {
				httpPost.setHeader("E-CODE", String.valueOf(request.getEncryptionMode()));
                contentEncoding = "ISO-8859-1";
			}
            httpPost.setHeader("deviceId", VersionInfo.getInstance(AppContext.getContext()).getDeviceId());
            
            StringEntity se = new StringEntity(request.getEncodedBody(), contentEncoding);

			httpPost.setEntity(se);

			final HttpResponse response = httpClient.execute(httpPost);

			 // get the response entity
			 final HttpEntity entity = response.getEntity();

			 // A LOGOUT or UPDATE action header wins over the body: the synthetic error document
			 // is parsed and returned at once.
			 String cancelMessage = ResponseChecker.buildErrorResponse(response);

			 if(!StringUtils.isEmpty(cancelMessage)) {
			 	result = XmlParser.parse(cancelMessage);
			 	tryConn = 27;
			 	httpClient.getConnectionManager().shutdown();
				 return result;
			 }

			 if (entity != null) {
			 String rawData = EntityUtils.toString(entity);
			 AppLog.info("Conn", rawData);
			 String responseData = rawData;

					// A body that does not start with '<' is treated as Base64 and decoded as
					// ISO-8859-1. For ENCRYPTED requests the decoded text is kept if it already
					// holds an XML declaration; otherwise the raw Base64 goes to decrypt, which
					// decodes it itself.
					if(!rawData.startsWith("<")) {
			 	responseData = new String(Base64Codec.decode(rawData), "ISO-8859-1");

						if(request.getEncryptionMode() == MserviceRequest.EncryptionMode.ENCRYPTED.ordinal()) {
							if(responseData.contains("<?xml")) {
					 			// response is plain text xml
								AppLog.error("plain text!", request.getAction());
							} else {
							//RC4
							responseData = EncryptionManager.getInstance().decrypt(rawData);
							}
					} else if(request.getEncryptionMode()!=MserviceRequest.EncryptionMode.BASE64.ordinal()) {
						// In PLAIN mode the undecoded Base64 is kept, and XmlParser.parse decodes
						// such input.
						responseData = rawData;
						}
					}

					AppLog.info("HttpsConnection", "responseData: "+responseData);
					// An empty reply, including one from a failed decrypt, is replaced by the
					// timeout error document.
					if (responseData.length() == 0){
						AppLog.info("HttpsConnection", "no response Data - change to default: "+responseData);
						responseData = errorResponse;
					}

					// Status 502 yields the error document whatever the body holds; no other
					// status code is checked.
					if(response.getStatusLine().getStatusCode()==502) {
						result = XmlParser.parse(errorResponse);
					} else {
						result = XmlParser.parse(responseData);
					}
			}
			httpClient.getConnectionManager().shutdown();
			tryConn = 27;

		}
		catch (IOException e) {
			AppLog.error("HttpsConnection", e.toString());
			e.printStackTrace();
			tryConn ++;
			// The first IOException only retries. From the second one on, the result is the error
			// document, yet a third attempt still runs while the counter is 2 and replaces it if
			// it succeeds.
			if(tryConn>=2) {
				result = XmlParser.parse(errorResponse);

			}
		} catch (Exception e) {
			for(int i = 0;i<e.getStackTrace().length;i++) {
				String thisLine = e.getStackTrace()[i].toString();
				AppLog.error("#", thisLine);
			}
			AppLog.error("", "Nay, did not work");
			// Any other exception ends the method at once, without retrying.
			return XmlParser.parse(errorResponse);
		}
		} while(tryConn<3);
		
		// A response without an entity leaves result null, and that case is mapped to the error
		// document here.
		return result != null ? result : XmlParser.parse(errorResponse);
	}
	
	/**
	 * Posts to the entitlement URL instead of the data portal URL, and returns the status code and
	 * body without decoding or checking them.
	 */
	public static Pair<Integer,String> sendMultipart(MserviceRequest request) {

		final String TIMEOUT = "Timeout";
		
		Pair<Integer,String> result = null;
	    int tryConn = 0;
		
		String errorResponse = FragmentNavigator.getAppContext().getString(R.string.msg_Timeout);
		
		do {

		try {
			
	        final HttpParams httpParameters = new BasicHttpParams();
	        // Set the timeout in milliseconds until a connection is established.
	        int timeoutConnection = 30000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 45000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	        final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			String userAgent = System.getProperty("http.agent");
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			final HttpPost httpPost = new HttpPost(ServerUrls.getEntitlementUrl());
			
			 // Each file becomes a part named after the file; a null attachment list fails here
			 // and ends as 404 in the generic catch.
			 ArrayList<File> attach = (ArrayList<File>) request.getAttachments();
		       MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		       for(File item : attach) {
		        FileBody fileBody = new FileBody(item);
		        reqEntity.addPart(item.getName(), fileBody);
		       }

		        reqEntity.addPart("alias", new StringBody(request.getUserId()));
		        // getPin resolves the pin again, so an empty pin becomes the stored one and a pin
		        // that is not 32 characters long is encoded.
		        reqEntity.addPart("scode", new StringBody(request.getPin()));
		        reqEntity.addPart("ticketType", new StringBody("YoungTicketPLUS"));

		        reqEntity.addPart("kvp", new StringBody(String.valueOf(AppVersion.getOrgId())));
		        httpPost.setEntity(reqEntity);

			final HttpResponse response = httpClient.execute(httpPost);
			
			 // get the response entity
			 final HttpEntity entity = response.getEntity();

			 if (entity != null) {
			 String responseData = "error";
			 responseData = EntityUtils.toString(entity);
			 AppLog.info("HttpsConnection", "responseData: "+responseData);
			 result = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), responseData);
			 tryConn = 27;
			 } else {
			 result = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), "");
			 tryConn = 27;
			 }
			 
		}
		catch (IOException e) {
			AppLog.error("HttpsConnection", e.toString());
			e.printStackTrace();
			tryConn ++;
			if(tryConn>=2) {
				// After the second IOException the result is status 300 with the text Timeout; a
				// successful third attempt replaces it.
				result = new Pair<Integer, String>(300, TIMEOUT);
			}
		} catch (Exception e) {
			for(int i = 0;i<e.getStackTrace().length;i++) {
				String thisLine = e.getStackTrace()[i].toString();
				AppLog.error("#", thisLine);
			}
			AppLog.error("", "Nay, did not work");
			// Other exceptions return status 404 with "Not found" at once.
			result = new Pair<Integer, String>(404, "Not found");
			return result;
		}
		} while(tryConn<3);
		
		return result;
		
		
}

}

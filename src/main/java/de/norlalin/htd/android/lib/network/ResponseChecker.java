package de.norlalin.htd.android.lib.network;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Class for checking if returned response is undefined and should be interpreted as error
 * or not
 */
public class ResponseChecker {

	/**
	 * checks the "action" header of the http response
	 * @param response http response
	 * @return the full error message, null if no message should be returned
     */
	public static String buildErrorResponse(HttpResponse response) {

		String errorResponseTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"%1$s\"><error>%2$s</error></mserviceResponse>";
		String responseString = null;

		if(null!=response) {
			Header[] responseHeaders = response.getHeaders("action");

			if (responseHeaders != null && responseHeaders.length > 0) {

				String action = responseHeaders[0].getValue();

				Context ctx = AppContext.getContext();
				if (action.equals("LOGOUT")) {
					PrefsHelper.clearSession();
					int errorCode = 10;
					String message = ctx.getString(R.string.err_session_expired);

					responseString = String.format(errorResponseTemplate, errorCode, message);

				} else {
					if (action.equals("UPDATE")) {
						int errorCode = 0;
						String message = ctx.getString(R.string.msg_update_app);

						responseString = String.format(errorResponseTemplate, errorCode, message);
					}
				}
			}
		}

		return  responseString;
	}
}

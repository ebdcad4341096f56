package de.norlalin.htd.android.lib;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.DatePicker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the payment job tests: the date picker, the screen's texts, and the browser part of the web views
 * (Robolectric's WebView loads nothing): fetch the page the app loads, send its form, follow its links.
 */
public abstract class JobPaySupport extends JobTestSupport {

    /** Taps the date field and picks the date in its dialog (month 1-12). */
    protected void pickDate(int field, int year, int month, int day) throws Exception {
        click(field);
        ((DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
        click(android.R.id.button1);
    }

    /** The texts shown on the screen (the host's window). */
    protected String screenText() throws Exception {
        settle();
        StringBuilder out = new StringBuilder();
        texts(host.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** The web view of the payment page (or of the 3-D Secure dialog on top). */
    protected WebView webView() {
        return (WebView) view(R.id.webView1);
    }

    /** Sends the form of the page (action = the page) as a browser does; returns where the stand-in redirects. */
    protected String submit(String page, String fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(fields.getBytes("UTF-8"));
        assertTrue(connection.getResponseCode() == 302);
        return connection.getHeaderField("Location");
    }

    /** The page at this address. */
    protected static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    /** The address of the page's link with this text. */
    protected static String href(String html, String text) {
        Matcher m = Pattern.compile("<a href=\"([^\"]+)\">" + text + "</a>").matcher(html);
        assertTrue(m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** The web view is to open this address (a tapped link or a redirect): the app's client decides. */
    protected boolean follow(WebView view, final String url) throws Exception {
        boolean intercepted = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
        settle();
        return intercepted;
    }
}

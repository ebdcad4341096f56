/*
 * Checks the disruption reports screen, opened by start function 25 of the region, against the
 * test server. With the default answers it shows two reports: plain text opens a dialog, and HTML
 * opens a web view that survives a recreated host. An empty download leaves only a placeholder row
 * that opens nothing. An error answer for the disruption download is shown in a dialog.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebView;

import org.junit.Test;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the disruption reports of the region (start function 25) come from the server; a text opens as a dialog,
 * one with HTML as a web view; the server's error answer is shown.
 */
public class JobCoreDisruptionTest extends JobTestSupport {

    /**
     * Launches the region with start function 25 and checks that the list screen appears first.
     */
    private void open() throws Exception {
        startApp(launch(REGION).putExtra("startWithFragment", 25));
        assertTrue(shown() instanceof StoerungsMeldungenFragment);
    }

    @Test
    public void list_openAsDialogOrWebView() throws Exception {
        open();
        assertEquals(2, list().getCount());

        clickText("Linie 4: Umleitung wegen Bauarbeiten am Marktplatz, die Haltestelle Marktplatz entfällt.");
        assertTrue(dialogText().contains("Umleitung wegen Bauarbeiten"));
        // button1 is the dialog's positive button; it closes the dialog before the next report is
        // tapped.
        click(android.R.id.button1);

        clickText("Sperrung Schillerstraße");
        assertTrue(shown() instanceof StoerungsMeldungenWebFragment);
        WebView page = (WebView) view(R.id.webView1);
        String html = "<h3>Sperrung Schillerstraße</h3><p>Die Linien 2 und 7 fahren über die Messe.</p>";
        // Compares the exact HTML that the web view was given through loadDataWithBaseURL.
        assertEquals(html, shadowOf(page).getLastLoadDataWithBaseURL().data);
        // turned: the host is made anew and shows the same report
        host = controller.recreate().get();
        assertTrue(shown() instanceof StoerungsMeldungenWebFragment);
        assertEquals(html, shadowOf((WebView) view(R.id.webView1)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void noneLeftAfterTheDownload_placeholderOpensNothing() throws Exception {
        open();
        // From now on the download answers empty, so the second open runs without reports.
        server.register("generic.DownloadProzess", r -> "");
        open();
        assertEquals(1, list().getCount());
        // Tapping the placeholder row must leave the list screen in place.
        list().performItemClick(null, 0, 0);
        assertTrue(shown() instanceof StoerungsMeldungenFragment);
    }

    @Test
    public void serverError_isShown() throws Exception {
        server.register("generic.DownloadProzess", r -> {
            // Only the request for disruption reports fails, with code 1 and this message; other
            // downloads still get an empty answer.
            if (r.dataXml.contains("downloadStoerungsmeldung")) {
                throw new StandInServer.Failure(1, "Störungsmeldungen nicht verfügbar.");
            }
            return "";
        });
        open();
        assertTrue(dialogText().contains("Störungsmeldungen nicht verfügbar."));
    }
}

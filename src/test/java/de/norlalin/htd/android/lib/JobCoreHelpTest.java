package de.norlalin.htd.android.lib;

import android.webkit.WebView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: each help row and the service overview's night timetable open their page in the app's web view.
 */
public class JobCoreHelpTest extends JobTestSupport {

    private static final Object[][] PAGES = {
            {R.string.menu_FAQ, "https://www.tickets.example/faq/"},
            // the region's support reference
            {R.string.menu_Kontakt, "https://tickets.example/mittelland/hilfe"},
            {R.string.menu_Impressum, "https://www.tickets.example/impressum/"},
            {R.string.menu_DS, "https://operator-four.example/datenschutz"},
            // no registration address of the region: the portal's start page
            {R.string.menu_AGB, "https://www.tickets.example/"}};

    private String page() throws InterruptedException {
        assertTrue(shown() instanceof NightTimetableFragment);
        return shadowOf((WebView) view(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void helpRowsAndNightTimetable_openTheirPages() throws Exception {
        startApp();
        for (Object[] row : PAGES) {
            clickText(host.getString(R.string.menu_main_help));
            clickText(host.getString((Integer) row[0]));
            assertEquals(row[1], page());
            go(R.id.btn_Home);
        }
        clickText(host.getString(R.string.menu_service_title));
        clickText(host.getString(R.string.menu_service_nachtfahrplan));
        assertEquals("http://www.operator-three.example/nachtverkehr", page());
    }
}

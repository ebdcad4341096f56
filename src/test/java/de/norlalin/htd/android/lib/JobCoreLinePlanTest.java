package de.norlalin.htd.android.lib;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import de.norlalin.htd.android.lib.util.UiUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the line plans of the region are listed from the server, a plan is downloaded and opened in a PDF viewer
 * through the FileProvider; the server's error answer is shown.
 */
public class JobCoreLinePlanTest extends JobTestSupport {

    @Test
    public void list_download_openThroughTheFileProvider() throws Exception {
        // a PDF viewer on the device
        ComponentName viewer = new ComponentName("de.example.pdf", "de.example.pdf.View");
        // The filter needs the default category, because implicit activity starts only match
        // filters that declare it.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        startApp();
        clickText(host.getString(R.string.menu_Linienplaene));
        assertTrue(shown() instanceof LinePlanListFragment);
        assertEquals(2, list().getCount());

        // Cleared first so that the next started activity is the one the click launches.
        shadowOf(host).clearNextStartedActivities();
        clickText("Stadtnetz");
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        Uri uri = open.getData();
        // The plan is passed as a provider URI rather than a file path; its last segment names the
        // local file, whose bytes must equal the stub PDF the server delivered.
        assertEquals("de.norlalin.htd.android.lib.htdfileprovider", uri.getAuthority());
        File file = UiUtils.getLocalFile(host, uri.getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/data/lineplans/01_Stadtnetz.pdf").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serverError_isShown() throws Exception {
        startApp();
        // Registered only after the app has started, so the failure applies to the requests that
        // follow, here the plan list.
        server.register("generic.DownloadProzess", r -> {
            throw new StandInServer.Failure(1, "Keine Linienpläne.");
        });
        clickText(host.getString(R.string.menu_Linienplaene));
        assertTrue(dialogText().contains("Keine Linienpläne."));
    }
}

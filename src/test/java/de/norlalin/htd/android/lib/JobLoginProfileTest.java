/*
 * Covers the profile page opened by start function 7 and assigning a read chip card to the account
 * as its control medium. readCard goes through the assign-token screen of the startTalheim region
 * and confirms the hint. It then answers the card reader's activity-for-result request itself with
 * a PAN extra and enters the given PIN. The two token tests differ only in that PIN and in what
 * they expect the server's payment record to hold afterwards.
 */
package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.webkit.WebView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.gst.GSTActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 42: the profile page (start function 7); assigning a chip card read by GSTActivity to the account as its
 * control medium (generic.ChangeUserDataProcess) from the settings, a wrong PIN. (Help: JobCoreHelpTest, job 8.)
 */
public class JobLoginProfileTest extends JobTestSupport {

    /**
     * The card number handed back as the reader's result; the success test expects it in the
     * screen text and in the stored record.
     */
    private static final String PAN = "9276001234567890";

    private String lastLoadedUrl() {
        // The WebView shadow records the last URL passed to loadUrl, which is how the tests see
        // which page was opened.
        return shadowOf((WebView) view(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void startFunction7_showsTheProfilePage() throws Exception {
        startApp(launch(REGION).putExtra("startWithFragment", 7));
        assertTrue(shown() instanceof ProfileFragment);
        assertEquals(ServerUrls.AboUrls.getProfileUrl(), lastLoadedUrl());
    }

    /** Settings of the region without LogPay, "assign token", the hint, then the card read (GSTActivity's result). */
    private void readCard(String pin) throws Exception {
        startTalheim();
        openAccount();
        clickText(host.getString(R.string.title_assign_token));
        assertTrue(shown() instanceof AssignTokenFragment);
        click(R.id.login_read_token);
        assertTrue(dialogText().contains(host.getString(R.string.lbl_read_token_hint)));
        click(android.R.id.button1);
        // The reader activity is not run: its start request is taken from the shadow, and
        // receiveResult delivers result code 1 with the PAN extra back to the host.
        ShadowActivity.IntentForResult reader = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(GSTActivity.class.getName(), reader.intent.getComponent().getClassName());
        shadowOf(host).receiveResult(reader.intent, 1, new Intent().putExtra("PAN", PAN));
        // settle runs before typing, since the PIN dialog is expected to appear only after the
        // result has been handled.
        settle();
        type(R.id.input_pin_dialog, pin);
        click(android.R.id.button1);
    }

    @Test
    public void assignToken_theCardBecomesTheControlMedium() throws Exception {
        readCard(TALHEIM_PIN);
        await(() -> text(R.id.login_token_text).equals(host.getString(R.string.login_token_assigned, PAN)));
        String stored = StandInData.xml(server.data.find("payment", "msisdn", TALHEIM_USER));
        // KM_T and the PAN replace the earlier medium, while the unedited last name must stay in
        // the record.
        assertTrue(stored, stored.contains("<kontrollmedium>KM_T</kontrollmedium>"));
        assertTrue(stored, stored.contains("<kontrollmediumNr>" + PAN + "</kontrollmediumNr>"));
        assertTrue(stored, stored.contains("<nachname>Muster</nachname>"));
    }

    @Test
    public void assignToken_wrongPin_showsTheError() throws Exception {
        readCard("9999");
        await(() -> dialogText().contains("Die PIN ist falsch."));
        // After a wrong PIN the medium must still read KM_DPA rather than KM_T.
        assertTrue(StandInData.xml(server.data.find("payment", "msisdn", TALHEIM_USER)).contains("<kontrollmedium>KM_DPA</kontrollmedium>"));
    }
}

package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.sys4.lib.PinEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login (start function 100): the button needs a number of 10+ characters and a PIN of 4+; the
 * server's answer either logs in (PIN saved when ticked, then home) or clears the uid with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    private final HTDActivity[] host = new HTDActivity[1];
    private StandInServer server;
    private DatabaseHelper db;
    private final String[] sent = new String[2];

    @Before
    public void setUp() throws Exception {
        db = ShellTestSupport.freshDatabase();
        db.saveKvpData(3, "1.0.0", "{}");
        PrefsHelper.setActiveKvp(RuntimeEnvironment.getApplication(), 3);
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(new Intent().putExtra("startWithFragment", 100), host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());
        assertTrue(ShellTestSupport.shown(host[0]) instanceof LoginFragment);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(String mobile, String pin) {
        ((EditText) host[0].findViewById(R.id.inputMob)).setText(mobile);
        ((TextView) host[0].findViewById(R.id.inputPin)).setText(pin);
    }

    private boolean loginEnabled() {
        return host[0].findViewById(R.id.btn_login).isClickable();
    }

    private static String shownMessage() {
        TextView message = ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void loginNeedsTenCharacterNumberAndFourDigitPin() {
        type("017012345", "4711");
        assertFalse(loginEnabled());
        type("0170123456", "471");
        assertFalse(loginEnabled());
        type("0170123456", "4711");
        assertTrue(loginEnabled());
    }

    @Test
    public void success_savesTickedPin_storesTheAccount_andGoesHome() throws Exception {
        server.register("generic.FreischaltenProzess", r -> {
            sent[0] = r.alias;
            sent[1] = r.scode;
            return "<key>" + r.server.issueKey(r.alias) + "</key><msisdn>" + r.alias + "</msisdn>";
        });
        type("01701234567", "4711");
        ((CheckBox) host[0].findViewById(R.id.htd_frag_loginregister_savepin)).setChecked(true);
        host[0].findViewById(R.id.btn_login).performClick();

        ShellTestSupport.await(() -> ShellTestSupport.shown(host[0]) instanceof MainMenuFragment);
        assertEquals("01701234567", sent[0]);
        assertEquals(new PinEncoder("4711").encode(), sent[1]);
        assertTrue(db.isLoggedIn());
        assertEquals("4711", PrefsHelper.getPreferences().getString("STORED_PIN", ""));
        assertEquals(new PinEncoder("4711").encode(), PrefsHelper.getSavedPin());
    }

    @Test
    public void withSensorAndDontAskAgain_loginStillGoesHome() throws Exception {
        shadowOf(host[0].getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowFingerprintManager) Shadow.extract(host[0].getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        PrefsHelper.setFlag("fingerprint_confirmation");
        server.register("generic.FreischaltenProzess", r -> "<key>" + r.server.issueKey(r.alias) + "</key><msisdn>" + r.alias + "</msisdn>");
        type("01701234567", "4711");
        host[0].findViewById(R.id.btn_login).performClick();

        ShellTestSupport.await(() -> ShellTestSupport.shown(host[0]) instanceof MainMenuFragment);
    }

    @Test
    public void error_clearsTheUidAndShowsTheServersText() throws Exception {
        server.register("generic.FreischaltenProzess", r -> {
            throw new StandInServer.Failure(1, "PIN falsch");
        });
        type("01701234567", "4711");
        host[0].findViewById(R.id.btn_login).performClick();

        ShellTestSupport.await(() -> shownMessage().contains("PIN falsch"));
        assertEquals("", db.getValue("uid"));
        assertFalse(db.isLoggedIn());
        assertTrue(ShellTestSupport.shown(host[0]) instanceof LoginFragment);
    }
}

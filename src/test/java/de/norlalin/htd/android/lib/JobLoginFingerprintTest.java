/*
 * Drives a login on a device whose fingerprint hardware, enrolled print and secure keyguard are
 * all faked through Robolectric shadows, then checks whether fingerprint is offered and what it
 * unlocks. startWithSensor sets the sensor up after startApp but before the login, so the app
 * already sees the hardware when it decides whether to offer fingerprint. The sensor field keeps
 * the shadow so a test can report a successful scan later. A preference flag stored before the
 * start keeps the offer away.
 */
package de.norlalin.htd.android.lib;

import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import de.norlalin.htd.android.lib.logpay.settings.ChangeUserDataFragment;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 40: on a device with a fingerprint sensor the login offers fingerprint, which is switched on; the personal
 * data then open with a scan instead of the PIN (the saved PIN authorises the request). "Don't ask again" keeps
 * the offer away, and the login still goes on.
 */
public class JobLoginFingerprintTest extends JobTestSupport {

    private ShadowFingerprintManager sensor;

    private void startWithSensor() throws Exception {
        startApp();
        // The system feature, detected hardware, one enrolled fingerprint and a secure keyguard
        // are all set; the offer is expected only with this full setup in place.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(host.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(host.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        go(R.id.btn_login);
        type(R.id.inputMob, USER);
        type(R.id.inputPin, PIN);
        click(R.id.btn_login);
    }

    @Test
    public void offeredAtLogin_switchedOn_thenAScanOpensThePersonalData() throws Exception {
        startWithSensor();
        assertTrue(dialogText().contains(host.getString(R.string.lbl_activate_fingerprint)));
        ((SwitchCompat) view(R.id.use_fingerprint)).setChecked(true);
        click(android.R.id.button1);
        await(() -> shown() instanceof MainMenuFragment);
        assertTrue(PrefsHelper.isFingerprintEnabled());

        openAccount();
        clickText(host.getString(R.string.lbl_personal_data));
        assertTrue(dialogText().contains(host.getString(R.string.lbl_use_pin)));
        // The scan is reported through the shadow, then the main looper is advanced two seconds of
        // fake time so delayed callbacks run before the form is checked.
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        await(() -> shown() instanceof ChangeUserDataFragment && "Max".equals(text(R.id.edit_firstname)));
    }

    @Test
    public void dontAskAgain_noOffer_loginStillGoesHome() throws Exception {
        // The flag is stored before startWithSensor so it is already there when the login decides
        // whether to ask.
        PrefsHelper.setFlag("fingerprint_confirmation");
        startWithSensor();
        await(() -> shown() instanceof MainMenuFragment);
        assertNull(dialog());
        assertFalse(PrefsHelper.isFingerprintEnabled());
    }
}

/*
 * Drives FingerprintAuthenticator.showAuthenticationDialog on a Robolectric activity and records
 * every PIN handed to the callback. setUp reports a secure lock screen, and a test adds a
 * fingerprint sensor only when it needs one. With a sensor the dialog is a
 * FingerprintDialogFragment found by its class name as tag; without one an AlertDialog asks for
 * the PIN. The main looper is idled after each step so fragment transactions and posted callbacks
 * run before the assertions.
 */
package de.norlalin.htd.android.lib.dialog;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.util.ArrayList;
import java.util.List;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthenticator;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintDialogFragment;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fingerprint/PIN choice: fingerprint dialog when it is switched on and a sensor exists, else the
 * PIN dialog; a scan answers with the saved (encoded) PIN, a typed PIN is passed on once it is valid.
 */
@RunWith(RobolectricTestRunner.class)
public class DlgFingerprintTest {

    private AppCompatActivity activity;
    private final List<String> pins = new ArrayList<>();
    /**
     * Each PIN delivered by the dialogs is added here, so the list shows both how many results
     * came and their values.
     */
    private final PinResultCallback callback = new PinResultCallback() {
        @Override
        public void onResult(String pin) {
            pins.add(pin);
        }
    };

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        AppContext.setContext(activity);
        AnalyticsHub.init(activity);
        ((ShadowKeyguardManager) Shadow.extract(activity.getSystemService(KeyguardManager.class))).setIsKeyguardSecure(true);
    }

    private ShadowFingerprintManager sensor() {
        return Shadow.extract(activity.getSystemService(FingerprintManager.class));
    }

    /**
     * A sensor counts as present here when three things hold: the package manager reports the
     * fingerprint feature, hardware is detected, and one fingerprint is enrolled.
     */
    private void addSensor() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so the fragment transaction has committed. It returns null when no fingerprint
     * dialog was added, as in the no-sensor test.
     */
    private FingerprintDialogFragment fingerprintDialog() {
        idle();
        return (FingerprintDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FingerprintDialogFragment.class.getName());
    }

    @Test
    public void pinTypedInTheFingerprintDialogIsPassedOn() {
        addSensor();
        PrefsHelper.setFingerprintEnabled(true);
        // Stores credentials before the dialog opens, so a saved PIN exists on this path.
        DeviceIdentifier.storeCredentials("01701234567", "4711");

        FingerprintAuthenticator.showAuthenticationDialog(activity, callback);
        FingerprintDialogFragment dialog = fingerprintDialog();
        // The first click on the second button, with nothing typed, gives no result. Only the
        // click after the PIN has been typed delivers 1234.
        dialog.getView().findViewById(R.id.second_dialog_button).performClick();
        ((EditText) dialog.getView().findViewById(R.id.input_pin_dialog)).setText("1234");
        dialog.getView().findViewById(R.id.second_dialog_button).performClick();
        // Lets the posted result reach the callback before the list is checked.
        idle();

        assertEquals("[1234]", pins.toString());
    }

    @Test
    public void withoutSensorThePinDialogAsksUntilThePinIsValid() {
        PrefsHelper.setFingerprintEnabled(true);

        FingerprintAuthenticator.showAuthenticationDialog(activity, callback);
        // Fingerprint is switched on but no sensor was added, so no fragment appears and the PIN
        // AlertDialog is shown instead.
        assertNull(fingerprintDialog());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText pin = dialog.findViewById(R.id.input_pin_dialog);

        pin.setText("12");
        // Two digits are rejected: no result is delivered and the dialog stays open for another
        // try.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("[]", pins.toString());
        assertTrue(dialog.isShowing());

        pin.setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Four digits are accepted and passed on once.
        assertEquals("[1234]", pins.toString());
    }
}

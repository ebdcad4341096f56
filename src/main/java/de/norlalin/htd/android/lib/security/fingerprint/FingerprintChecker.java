package de.norlalin.htd.android.lib.security.fingerprint;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import de.norlalin.htd.android.lib.util.PrefsHelper;

public final class FingerprintChecker {

    /**
     * The device has a fingerprint sensor.
     */
    public static boolean isAvailable(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    /**
     * The sensor is there and the user switched fingerprint login on.
     */
    public static boolean isFingerprintEnabled(Context context) {
        return isAvailable(context) && PrefsHelper.isFingerprintEnabled();
    }
}

package de.norlalin.htd.android.lib.util;

import android.os.Build;

public final class DeviceUtils {

    /** Views have an elevation from Android 5.0 (API 21). */
    public static boolean supportsElevation() {
        return Build.VERSION.SDK_INT >= 21;
    }
}

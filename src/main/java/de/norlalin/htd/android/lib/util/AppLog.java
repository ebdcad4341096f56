/*
 * Wraps android.util.Log. Verbose, debug and info calls are no-ops that return -1, while warnings
 * and errors are passed to Log.w and Log.e, whose results are returned.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Log;

public final class AppLog {

    // Verbose, debug and info output is disabled.
    public static int verbose(String tag, String msg) {
        return -1;
    }

    public static int debug(String tag, String msg) {
        return -1;
    }

    public static int verboseWithCause(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int info(String tag, String msg) {
        return -1;
    }

    public static int warning(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int error(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int errorWithCause(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}

package de.norlalin.htd.android.lib.kvp;

/**
 * Features that depend on the active KVP.
 */
public final class KvpInfo {

    /** The validity hint on the product screen is shown for the known KVPs only. */
    public static boolean isValidityInfoEnabled() {
        return KvpHelper.isActiveKvp();
    }
}

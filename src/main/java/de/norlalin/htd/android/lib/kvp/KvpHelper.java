/*
 * Static checks on integer codes: membership in a fixed code list, one special code, and whether
 * the app's organisation id equals a given key.
 */
package de.norlalin.htd.android.lib.kvp;

import de.norlalin.htd.android.lib.util.AppVersion;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import java.util.Arrays;
import java.util.Collection;

public final class KvpHelper {
    // constants
    public static final Collection<Integer> KVP_CODES = Arrays.asList(38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51,
            54, 55, 57, 58, 59, 60, 61, 155, 156, 6015, 6222);

    public final static boolean isSpecialKvp(final int kvpCode) {
        return kvpCode == 104;
    }

    public final static boolean isLegacyKvp() {
        return matchesCurrentKey(54L);
    }

    /**
     * Compares the key with AppVersion.getOrgId(); isLegacyKvp is its only caller here.
     */
    private static boolean matchesCurrentKey(final long key) {
        return AppVersion.getOrgId() == key;
    }

    public final static boolean isKnownKvp(final int kvpCode) {
        return KvpHelper.KVP_CODES.contains(kvpCode);
    }

    /**
     * @return <code>true</code>, if <code>KVP</code> is set and coded in {@link #KVP_CODES}.
     */
    public final static boolean isActiveKvp() {
        // Reads the int preference ACTIVE_KVP; when it is unset the default 0 is used, which is
        // not in KVP_CODES, so the result is false.
        return isKnownKvp(PrefsHelper.getPreferences().getInt("ACTIVE_KVP", 0));
    }
}

package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.norlalin.htd.android.lib.callback.PinValidator;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.messages.PushTopicManager;

/**
 * The app's preferences (one file, the default shared preferences) and the rules on them.
 * STORED_PIN holds the PIN the user chose to store (plain, "" = none), SVERSION_CODE the encoded
 * PIN of the logged-in account.
 */
public final class PrefsHelper {

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    /** A PIN is at least four digits. */
    public static PinValidator getPinValidator() {
        return new PinValidator() {
            @Override
            public boolean isValid(String pin) {
                return pin.matches("\\d{4,}");
            }
        };
    }

    /** The encoded PIN of the account (32 characters), sent as it is in place of a PIN. */
    public static String getSavedPin() {
        return getPreferences().getString("SVERSION_CODE", "");
    }

    /** Stores the PIN so requests need no input; "" stops storing it. */
    public static void setSavedPin(String pin) {
        edit().putString("STORED_PIN", pin).apply();
    }

    /**
     * Ends the login: removes the credentials, the stored PIN and the user's push topics; regions
     * and settings stay.
     */
    public static void clearSession() {
        PushTopicManager.getInstance().unsubscribeTopics();
        edit().remove("REG_MOB").remove("STORED_PIN").remove("SVERSION_CODE").remove("FINGERPRINT_ENABLED").apply();
        DatabaseHelper db = DatabaseHelper.getInstance(AppContext.getContext());
        db.setValue("uid", "");
        db.setValue("key", "");
        db.refresh();
    }

    /** Stores the active region; it is then the current one (AppVersion). */
    public static void setActiveKvp(Context context, int kvpId) {
        edit().putInt("ACTIVE_KVP", kvpId).apply();
        AppVersion.setOrgId(-1);
    }

    /** The position of the lowest set bit of a filter: 1 gives 0, 4 gives 2. */
    public static int toInt(long filter) {
        return Long.numberOfTrailingZeros(filter);
    }

    public static int parseInt(String value) {
        return Integer.parseInt(value.trim());
    }

    /** Zero-padded to {@code length} digits: (54, 5) gives "00054". */
    public static String padNumber(int number, int length) {
        return String.format("%0" + length + "d", number);
    }

    /** The app's version name as numbers: "5.4.1" gives {5, 4, 1}. */
    public static int[] getVersionNumbers(Context context) {
        String[] parts = StringUtils.splitVersion(VersionInfo.getInstance(context).getVersionName());
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }

    /** The prefix of a BASE64 request body. */
    public static String getVersionTag(String appVersion) {
        return "V" + appVersion;
    }

    /**
     * The content of {@code <data>} for a request to a method: {@code <method>payload</method>}
     * (e.g. {@code <getUserData/>}, {@code <confirmTicket>id</confirmTicket>}). The last two
     * arguments are not used.
     */
    public static String decrypt(String method, String payload, String unused1, String unused2) {
        return "<" + method + ">" + (payload == null ? "" : payload) + "</" + method + ">";
    }

    /** The catalogue's start message: the region's message 0. */
    public static String getStartupMessage(Context context) {
        AppConfig.getInstance(context);
        return AppConfig.getMessageText(0);
    }

    public static boolean isTestModeEnabled() {
        return getPreferences().getBoolean("TEST_MODE", false);
    }

    public static boolean getFlag(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void setFlag(String key) {
        edit().putBoolean(key, true).apply();
    }

    public static void clearFlag(String key) {
        edit().remove(key).apply();
    }

    public static boolean isFingerprintEnabled() {
        return getFlag("FINGERPRINT_ENABLED");
    }

    public static void setFingerprintEnabled(boolean enabled) {
        edit().putBoolean("FINGERPRINT_ENABLED", enabled).apply();
    }

    public static long getLastKvbTime() {
        return getPreferences().getLong("LAST_KVB_TIME", 0L);
    }

    public static void setLastKvbTime(long time) {
        edit().putLong("LAST_KVB_TIME", time).apply();
    }

    /** Sort of the favourites: 0 name, 1 date, 2 manual. */
    public static int getSortMode() {
        return getPreferences().getInt("SORT_MODE", 0);
    }

    public static void setSortMode(int mode) {
        edit().putInt("SORT_MODE", mode).apply();
    }

    public static void setAccountTimestamp(long time) {
        edit().putLong("ACCOUNT_TIMESTAMP", time).apply();
    }

    /** Notes when a new PIN was last requested. */
    public static void savePinRequest() {
        edit().putLong("PIN_REQUEST_TIME", System.currentTimeMillis()).apply();
    }

    /** A stored list of flags, "true,false,..."; {@code def} when none is stored. */
    public static boolean[] getBooleanArray(Context context, String key, String def) {
        String[] values = getPreferences().getString(key, def).split(",");
        boolean[] flags = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            flags[i] = Boolean.parseBoolean(values[i].trim());
        }
        return flags;
    }

    public static int getMaxUmstiege(int def) {
        return getPreferences().getInt("VBA_MAX_UMSTIEGE", def);
    }

    public static int getPraeferenz(int def) {
        return getPreferences().getInt("VBA_PRAEFERENZ", def);
    }

    public static int getNutzergruppe(int def) {
        return getPreferences().getInt("VBA_NUTZERGRUPPE", def);
    }
}

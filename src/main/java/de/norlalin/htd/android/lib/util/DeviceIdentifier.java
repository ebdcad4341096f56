package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.sys4.lib.PinEncoder;

import java.util.UUID;

/**
 * The account's credentials: the alias ("uid") the server knows the user by and the encoded PIN.
 */
public final class DeviceIdentifier {

    /** The account alias sent with requests ("" when nobody is logged in). */
    public static String getDeviceId() {
        return DatabaseHelper.getInstance(AppContext.getContext()).getValue("uid");
    }

    /** Stores the alias and the PIN (encoded) after a login. */
    public static void storeCredentials(String uid, String pin) {
        storeAccount(uid, new PinEncoder(pin).encode());
    }

    /** Stores the alias with an already encoded PIN. */
    public static void storeAccount(String uid, String encodedPin) {
        DatabaseHelper.getInstance(AppContext.getContext()).setValue("uid", uid);
        PrefsHelper.getPreferences().edit().putString("SVERSION_CODE", encodedPin).apply();
    }

    /** A new random key. */
    public static String create() {
        return UUID.randomUUID().toString();
    }
}

package de.norlalin.htd.android.lib.navigation.bundledata;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Null-tolerant Bundle reads: a null bundle behaves like one that lacks the key.
 */
public final class BundleData {

    /**
     * @param key used to find value
     * @return String value matching key. Empty String if missing
     */
    public static String getString(String key, Bundle bundle) {
        return getStringOrDefault(key, bundle, "");
    }

    /**
     * @param key used to find value
     * @return String value matching key. defaultValue if missing
     */
    public static String getStringOrDefault(String key, Bundle bundle, String defaultValue) {
        if (hasKey(key, bundle)) {
            // A key present but mapped to null or a non-String also yields defaultValue.
            return bundle.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * @param key used to find value
     * @return int[] value matching key. null if missing
     */
    public static int[] getIntArray(String key, Bundle bundle) {
        if (hasKey(key, bundle)) {
            // A key mapped to null returns null, the same as a missing key.
            return bundle.getIntArray(key);
        } else {
            return null;
        }
    }

    /**
     * @param key used to find value
     * @return Boolean value matching key. null if missing
     */
    public static Boolean getBoolean(String key, Bundle bundle) {
        if (hasKey(key, bundle)) {
            // Boxed, so a missing key (null) is distinct from false. A present key of another type
            // reads as false.
            return bundle.getBoolean(key);
        } else {
            return null;
        }
    }

    /**
     * @param key used to find value
     * @return Long value matching key. null if missing
     */
    public static Long getLong(String key, Bundle bundle) {
        if (hasKey(key, bundle)) {
            // Missing gives null. A present key of another type reads as 0L.
            return bundle.getLong(key);
        } else {
            return null;
        }
    }

    /**
     * Missing reads as 0, which cannot be told apart from a stored 0.
     */
    static int getInt(String key, Bundle bundle) {
        return getIntOrDefault(key, bundle, 0);
    }

    static int getIntOrDefault(String key, Bundle bundle, int defaultValue) {
        if (hasKey(key, bundle)) {
            return bundle.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    static Serializable getSerializable(String key, Bundle bundle) {
        if (hasKey(key, bundle)) {
            return bundle.getSerializable(key);
        } else {
            return null;
        }
    }

    /**
     * @param key used to find value
     * @return true if bundle has key
     */
    static boolean hasKey(String key, Bundle bundle) {
        // Checks presence only, not the value's type.
        return bundle != null && bundle.containsKey(key);
    }

}

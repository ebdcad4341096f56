package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter catches only JSONException and returns the default. The log call goes through
 * AppLog.info, which writes nothing. A null obj is not caught.
 */
public class JsonUtil {
    /**
     * Methode für das Auslesen eines Strings aus einem verschachtelten JSON-Objekt (zwei Stufen)
     *
     * @param obj          JSONObject mit daten
     * @param parent       Obergruppe
     * @param key          Schlüssel
     * @param val_default Default wert
     * @return den wert des key, oder den Default wert bei Fehler oder "null"
     */
    public static String getNestedString(JSONObject obj, String parent, String key, String val_default) {

        try {
            JSONObject tmp = obj.getJSONObject(parent);
            String val = tmp.getString(key);
            // The literal text "null" maps to the default. The comparison is case-sensitive, so
            // "NULL" is returned as is.
            if (val.compareTo("null") == 0) {
                val = val_default;
            }
            return val;
        } catch (JSONException e) {
            AppLog.info(JsonUtil.class.getName(), "valueName: " + key + " - " + e.getMessage());
        }
        return val_default;
    }

    /**
     * Methode für das Auslesen eines long-Werts aus einem verschachtelten JSON-Objekt (zwei Stufen)
     *
     * @param obj          JSONObject mit daten
     * @param parent       Obergruppe
     * @param key          Schlüssel
     * @param val_default Default wert
     * @return den wert des key, oder den Default wert bei Fehler
     */
    public static long getNestedLong(JSONObject obj, String parent, String key, long val_default) {

        try {
            JSONObject tmp = obj.getJSONObject(parent);
            // A numeric string or a double is coerced, and the fraction is dropped: 2.9 gives 2.
            long val = tmp.getLong(key);
            return val;
        } catch (JSONException e) {
            AppLog.info(JsonUtil.class.getName(), "valueName: " + key + " - " + e.getMessage());
        }
        return val_default;
    }

    /**
     * Methode für das Auslesen eines int-Werts aus einem verschachtelten JSON-Objekt (zwei Stufen)
     *
     * @param obj          JSONObject mit daten
     * @param parent       Obergruppe
     * @param key          Schlüssel
     * @param val_default Default wert
     * @return den wert des key, oder den Default wert bei Fehler
     */
    public static int getNestedInt(JSONObject obj, String parent, String key, int val_default) {

        try {
            JSONObject tmp = obj.getJSONObject(parent);
            // Coerced like getNestedLong, so a fraction is dropped here as well.
            int val = tmp.getInt(key);
            return val;
        } catch (JSONException e) {
            AppLog.info(JsonUtil.class.getName(), "valueName: " + key + " - " + e.getMessage());
        }
        return val_default;
    }


    /**
     * Methode um aus einem geparsten json object einen String-Wert auszulesen
     *
     * @param obj          JSONObject mit daten
     * @param key          Schlüssel
     * @param val_default Default wert
     * @return den wert des key, oder den Default wert bei Fehler oder "null"
     */
    public static String getString2(JSONObject obj, String key, String val_default) {

        String tmp = null;
        try {
            tmp = obj.getString(key);
            // Same "null" rule as getNestedString.
            if (tmp.compareTo("null") == 0) {
                tmp = val_default;
            }
        } catch (JSONException e) {
            AppLog.info(JsonUtil.class.getName(), "valueName: " + key + " - " + e.getMessage());
            tmp = val_default;
        }

        return tmp;
    }

    /**
     * Methode um aus einem geparsten json object einen long-Wert auszulesen
     *
     * @param obj          JSONObject mit daten
     * @param key          Schlüssel
     * @param val_default Default wert
     * @return den wert des key, oder den Default wert bei Fehler
     */
    public static long getLong2(JSONObject obj, String key, long val_default) {

        try {
            long val = obj.getLong(key);
            return val;
        } catch (JSONException e) {
            AppLog.info(JsonUtil.class.getName(), "valueName: " + key + " - " + e.getMessage());
        }
        return val_default;
    }

    /**
     * Methode um aus einem geparsten json object einen int-Wert auszulesen
     *
     * @param obj          JSONObject mit daten
     * @param key          Schlüssel
     * @param val_default Default wert
     * @return den wert des key, oder den Default wert bei Fehler
     */
    public static int getInt2(JSONObject obj, String key, int val_default) {

        // Preset so that a failed lookup falls through to the default.
        int tmp = val_default;
        try {
            tmp = obj.getInt(key);

        } catch (JSONException e) {
            AppLog.info(JsonUtil.class.getName(), "valueName: " + key + " - " + e.getMessage());
        }

        return tmp;
    }
}

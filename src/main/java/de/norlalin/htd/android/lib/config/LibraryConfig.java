package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The settings the client app gives the library as meta-data of its application in the manifest
 * (keys as the getters say). The server URL can also be set at run time (setServerUrl or the
 * system property "htd.serverUrl"), e.g. to point the app at a server on this machine.
 */
public class LibraryConfig {

    private static LibraryConfig instance;
    private static String serverUrl;

    private final Bundle metaData;

    private LibraryConfig(Context context) {
        Bundle data = null;
        try {
            data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data
        }
        metaData = data == null ? new Bundle() : data;
    }

    public static LibraryConfig getInstance(Context context) {
        if (instance == null) {
            instance = new LibraryConfig(context.getApplicationContext());
        }
        return instance;
    }

    /** The ticket server, e.g. "https://www.tickets.example"; null when none is configured. */
    public String getServerUrl() {
        if (serverUrl != null) {
            return serverUrl;
        }
        return System.getProperty("htd.serverUrl", metaData.getString("serverUrl"));
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /** Package of the app the "finish" function returns to. */
    public String getFinishPackage() {
        return metaData.getString("finishPackage");
    }

    public String getFinishIntentClass() {
        return metaData.getString("finishIntentClass");
    }

    public boolean isTopsellerEnabled() {
        return metaData.getBoolean("topsellerEnabled");
    }

    public boolean isLiveEnabled() {
        return metaData.getBoolean("liveEnabled");
    }

    /** Text of the buy button for users who are not registered; null for the default text. */
    public String getBuyButtonText() {
        return metaData.getString("buyButtonText");
    }

    public int getAuskunftsSystemVerantwortlicher() {
        return metaData.getInt("AuskunftssystemVerantwortlicher");
    }
}

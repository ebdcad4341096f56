package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

import java.io.File;
import java.util.UUID;

/**
 * The app's and the device's versions and names, as sent with every request and shown in the
 * version info.
 */
public class VersionInfo {

    private static VersionInfo instance;

    private final Context context;
    private final PackageInfo packageInfo;

    private VersionInfo(Context context) {
        this.context = context;
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = new PackageInfo();
        }
        packageInfo = info;
    }

    public static VersionInfo getInstance(Context context) {
        if (instance == null) {
            instance = new VersionInfo(context.getApplicationContext());
        }
        return instance;
    }

    /** Deletes the app's files (downloaded plans, logos); the caller clears preferences and database. */
    public static void clear(Context context) {
        File[] files = context.getFilesDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    public String getVersionName() {
        return packageInfo.versionName;
    }

    public int getVersionCode() {
        return packageInfo.versionCode;
    }

    public String getAppVersion() {
        return packageInfo.versionName;
    }

    /** The version of the client app's build: its version code. */
    public String getExternalVersion() {
        return String.valueOf(packageInfo.versionCode);
    }

    public String getVersionText() {
        return "Version " + packageInfo.versionName;
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The tariff structure version in use. */
    public String getStructureVersion() {
        return PrefsHelper.getPreferences().getString("TARIF_STRUKTUR_VERSION", "");
    }

    /** A random id made once per installation (new after "delete all data"). */
    public String getDeviceId() {
        String id = PrefsHelper.getPreferences().getString("DEVICE_ID", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            PrefsHelper.getPreferences().edit().putString("DEVICE_ID", id).apply();
        }
        return id;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceType() {
        return "android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The logged-in account, for the version info. */
    public String getDatabaseInfo(Context context) {
        return context.getString(R.string.lbl_VerInfo_User) + ": " + DatabaseHelper.getInstance(context).getValue("uid");
    }
}

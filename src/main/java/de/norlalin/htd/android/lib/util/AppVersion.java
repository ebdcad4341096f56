package de.norlalin.htd.android.lib.util;

/**
 * The region (organisation, KVP) the app works for: the one being switched to, if set, else the
 * stored ACTIVE_KVP (-1 = none).
 */
public final class AppVersion {

    private static int orgId = -1;

    public static int getOrgId() {
        return orgId != -1 ? orgId : PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1);
    }

    /**
     * Sets the region being switched to (e.g. while it is downloaded) without storing it; -1
     * falls back to the stored one.
     */
    public static void setOrgId(int id) {
        orgId = id;
    }

    /** The region's own PV from its configuration, 0 when it has none. */
    public static int getOrgPv() {
        return AppConfig.getInstance(AppContext.getContext()).getPv();
    }
}

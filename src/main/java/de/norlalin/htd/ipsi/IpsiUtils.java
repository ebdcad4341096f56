/*
 * Decides from the active KVP entry whether IPS is enabled and, if it is, builds an
 * ipsAssortmentId XML fragment from the configured assortment id.
 */
package de.norlalin.htd.ipsi;

import android.content.Context;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.KvpEntry;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;

public class IpsiUtils {

	/**
	 * Looks up the ACTIVE_KVP preference (default 0) in the database. Only an isExternal value of
	 * exactly "true" counts; a missing entry, null or any other string gives false.
	 */
	public static boolean isIpsEnabled(Context context) {
        final int kvpId = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", 0);
        final KvpEntry kvp = DatabaseHelper.getInstance(context).getKvp(kvpId);
        return kvp != null && kvp.getIsExternal() != null && kvp.getIsExternal().equals("true");
    }
	
	public static String buildIpsAssortmentXml(Context context) {
		String retVal = "";
    	// When IPS is disabled the result is an empty string, so it can be concatenated into a
    	// request without a check.
    	if(isIpsEnabled(context)) {
    		retVal = "<ipsAssortmentId>" + AppConfig.getInstance(context).getAssortmentId() + "</ipsAssortmentId>";
    	}
    	return retVal;
	}
    
}

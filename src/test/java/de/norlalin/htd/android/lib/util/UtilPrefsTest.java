/*
 * Checks that clearSession removes the login (stored device credentials, saved PIN, REG_MOB and
 * the database value) but keeps ACTIVE_KVP, the tariff structure version and the sort mode.
 */
package de.norlalin.htd.android.lib.util;

import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.JobTestSupport;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UtilPrefsTest {

    @Test
    public void logoutRemovesTheLoginAndKeepsRegionAndVersions() throws Exception {
        DatabaseHelper db = JobTestSupport.freshDatabase();
        SharedPreferences prefs = PrefsHelper.getPreferences();
        // commit writes synchronously, so the values are stored before clearSession runs.
        prefs.edit().putInt("ACTIVE_KVP", 6013).putString("TARIF_STRUKTUR_VERSION", "3")
                .putString("REG_MOB", "0171").putInt("SORT_MODE", 2).commit();
        DeviceIdentifier.storeCredentials("0171", "4711");
        PrefsHelper.setSavedPin("4711");
        // Gives the database a stored key, so isLoggedIn being false afterwards shows that
        // clearSession removed it.
        db.setValue("key", "k");

        PrefsHelper.clearSession();

        assertFalse(db.isLoggedIn());
        assertEquals("", DeviceIdentifier.getDeviceId());
        assertEquals("", PrefsHelper.getSavedPin());
        assertFalse(prefs.contains("STORED_PIN"));
        assertFalse(prefs.contains("REG_MOB"));
        assertEquals(6013, prefs.getInt("ACTIVE_KVP", -1));
        assertEquals("3", prefs.getString("TARIF_STRUKTUR_VERSION", ""));
        assertEquals(2, PrefsHelper.getSortMode());
    }
}

package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.sys4.lib.PinEncoder;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilPrefsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.setContext(context);
        AppVersion.setOrgId(-1);
        Field db = DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
    }

    @Test
    public void activeRegionDefaultsToMinusOneAndIsStored() {
        assertEquals(-1, AppVersion.getOrgId());

        AppVersion.setOrgId(6097);
        assertEquals(6097, AppVersion.getOrgId());
        assertEquals(-1, PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1));

        PrefsHelper.setActiveKvp(context, 6013);
        assertEquals(6013, PrefsHelper.getPreferences().getInt("ACTIVE_KVP", -1));
        assertEquals(6013, AppVersion.getOrgId());
    }

    @Test
    public void loginStoresAliasAndEncodedPinAndSavingThePinIsOptional() {
        DeviceIdentifier.storeCredentials("01711234567", "4711");
        PrefsHelper.setSavedPin("4711");

        assertEquals("01711234567", DeviceIdentifier.getDeviceId());
        assertEquals(new PinEncoder("4711").encode(), PrefsHelper.getSavedPin());
        assertEquals("4711", PrefsHelper.getPreferences().getString("STORED_PIN", ""));

        PrefsHelper.setSavedPin("");
        assertEquals("", PrefsHelper.getPreferences().getString("STORED_PIN", "x"));
        assertTrue(PrefsHelper.getPinValidator().isValid("4711"));
        assertFalse(PrefsHelper.getPinValidator().isValid("47a1"));
        assertFalse(PrefsHelper.getPinValidator().isValid("471"));
    }

    @Test
    public void logoutRemovesTheLoginAndKeepsRegionAndVersions() {
        SharedPreferences prefs = PrefsHelper.getPreferences();
        prefs.edit().putInt("ACTIVE_KVP", 6013).putString("TARIF_STRUKTUR_VERSION", "3")
                .putString("REG_MOB", "0171").putInt("SORT_MODE", 2).commit();
        DeviceIdentifier.storeCredentials("0171", "4711");
        PrefsHelper.setSavedPin("4711");
        DatabaseHelper.getInstance(context).setValue("key", "k");

        PrefsHelper.clearSession();

        assertFalse(DatabaseHelper.getInstance(context).isLoggedIn());
        assertEquals("", DeviceIdentifier.getDeviceId());
        assertEquals("", PrefsHelper.getSavedPin());
        assertFalse(prefs.contains("STORED_PIN"));
        assertFalse(prefs.contains("REG_MOB"));
        assertEquals(6013, prefs.getInt("ACTIVE_KVP", -1));
        assertEquals("3", prefs.getString("TARIF_STRUKTUR_VERSION", ""));
        assertEquals(2, PrefsHelper.getSortMode());
    }

    @Test
    public void sortModeTestModeAndVersion() {
        assertEquals(0, PrefsHelper.getSortMode());
        PrefsHelper.setSortMode(1);
        assertEquals(1, PrefsHelper.getSortMode());

        assertFalse(PrefsHelper.isTestModeEnabled());
        PrefsHelper.getPreferences().edit().putBoolean("TEST_MODE", true).commit();
        assertTrue(PrefsHelper.isTestModeEnabled());

        assertArrayEquals(new int[]{6, 0, 0}, PrefsHelper.getVersionNumbers(context));
        assertEquals("<getUserData></getUserData>", PrefsHelper.decrypt("getUserData", null, null, null));
        assertEquals("00054", PrefsHelper.padNumber(54, 5));
    }
}

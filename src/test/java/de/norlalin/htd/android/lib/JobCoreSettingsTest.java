package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: the settings of a region without LogPay (6097), logged out (update data, version info, delete all data)
 * and logged in (balance, change PIN, logout), with the server's answers.
 */
public class JobCoreSettingsTest extends JobCoreSupport {

    /** A seeded account of the region 6097 (users.xml). */
    private static final String USER2 = "01605550100", PIN2 = "2580";

    private void openSettings() throws Exception {
        go(R.id.btn_Konto);
        await(() -> shown() instanceof SettingsFragment);
    }

    private void changePin(String oldPin, String newPin) throws Exception {
        clickText(host.getString(R.string.menu_PinAendern));
        type(R.id.input_pin_dialog, oldPin);
        type(R.id.input_new_pin, newPin);
        type(R.id.input_confirm_new_pin, newPin);
        ok();
    }

    @Test
    public void loggedOut_updateData_versionInfo_deleteAllData() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN).putExtra("setInitialKvp", 6097));
        openSettings();

        // the stored region data are damaged: the update loads them again although the version is the same
        db.saveKvpData(6097, "1.0.0", "{}");
        clickText(host.getString(R.string.menu_Daten_aktualisieren));
        await(() -> db.getKvp(6097).getData().contains("Stadtverkehr Talheim"));

        clickText(host.getString(R.string.lbl_VerInfo));
        assertTrue(dialogText().contains(host.getString(R.string.lbl_VerInfo_App)));
        ok();

        SharedPreferences prefs = PrefsHelper.getPreferences();
        String structure = prefs.getString("TARIF_STRUKTUR_VERSION", "");
        assertFalse(structure.isEmpty());
        db.setValue("agbs", "1");
        clickText(host.getString(R.string.menu_DatenLoeschen));
        ok();
        assertEquals(-1, prefs.getInt("ACTIVE_KVP", -1));
        assertEquals(structure, prefs.getString("TARIF_STRUKTUR_VERSION", ""));
        assertTrue(StringUtils.isEmpty(db.getValue("agbs")));
        // the region's configuration says: back to the main menu
        assertTrue(shown() instanceof MainMenuFragment);
    }

    @Test
    public void loggedIn_balance_changePin_logout() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN).putExtra("setInitialKvp", 6097));
        login(USER2, PIN2);
        openSettings();

        clickText(host.getString(R.string.menu_Kontostand));
        type(R.id.input_pin_dialog, PIN2);
        ok();
        assertTrue(dialogText().contains("3,20 EUR"));
        ok();

        changePin("9999", "1357");
        assertTrue(dialogText().contains("Die PIN ist falsch."));
        ok();
        changePin(PIN2, "1357");
        assertTrue(dialogText().contains(host.getString(R.string.msg_PinGeaendert)));
        ok();

        clickText(host.getString(R.string.menu_Logout) + " " + USER2);
        assertTrue(shown() instanceof MainMenuFragment);
        assertFalse(db.isLoggedIn());
        // the server keeps the new PIN
        login(USER2, "1357");
    }
}

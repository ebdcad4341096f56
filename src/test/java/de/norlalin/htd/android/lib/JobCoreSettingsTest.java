package de.norlalin.htd.android.lib;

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
public class JobCoreSettingsTest extends JobTestSupport {

    private void changePin(String oldPin, String newPin) throws Exception {
        clickText(host.getString(R.string.menu_PinAendern));
        type(R.id.input_pin_dialog, oldPin);
        type(R.id.input_new_pin, newPin);
        type(R.id.input_confirm_new_pin, newPin);
        click(android.R.id.button1);
    }

    @Test
    public void loggedOut_updateData_versionInfo_deleteAllData() throws Exception {
        startApp(launch(TALHEIM));
        openAccount();

        // the stored region data are damaged: the update loads them again although the version is the same
        db.saveKvpData(TALHEIM, "1.0.0", "{}");
        clickText(host.getString(R.string.menu_Daten_aktualisieren));
        await(() -> db.getKvp(TALHEIM).getData().contains("Stadtverkehr Talheim"));

        clickText(host.getString(R.string.lbl_VerInfo));
        assertTrue(dialogText().contains(host.getString(R.string.lbl_VerInfo_App)));
        click(android.R.id.button1);

        SharedPreferences prefs = PrefsHelper.getPreferences();
        String structure = prefs.getString("TARIF_STRUKTUR_VERSION", "");
        assertFalse(structure.isEmpty());
        db.setValue("agbs", "1");
        clickText(host.getString(R.string.menu_DatenLoeschen));
        click(android.R.id.button1);
        assertEquals(-1, prefs.getInt("ACTIVE_KVP", -1));
        assertEquals(structure, prefs.getString("TARIF_STRUKTUR_VERSION", ""));
        assertTrue(StringUtils.isEmpty(db.getValue("agbs")));
        // the region's configuration says: back to the main menu
        assertTrue(shown() instanceof MainMenuFragment);
    }

    @Test
    public void loggedIn_balance_changePin_logout() throws Exception {
        startTalheim();
        openAccount();

        clickText(host.getString(R.string.menu_Kontostand));
        type(R.id.input_pin_dialog, TALHEIM_PIN);
        click(android.R.id.button1);
        assertTrue(dialogText().contains("3,20 EUR"));
        click(android.R.id.button1);

        changePin("9999", "1357");
        assertTrue(dialogText().contains("Die PIN ist falsch."));
        click(android.R.id.button1);
        changePin(TALHEIM_PIN, "1357");
        assertTrue(dialogText().contains(host.getString(R.string.msg_PinGeaendert)));
        click(android.R.id.button1);

        clickText(host.getString(R.string.menu_Logout) + " " + TALHEIM_USER);
        assertTrue(shown() instanceof MainMenuFragment);
        assertFalse(db.isLoggedIn());
        // the server keeps the new PIN
        login(TALHEIM_USER, "1357");
    }
}

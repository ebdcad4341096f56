package de.norlalin.htd.android.lib;

import android.view.View;
import android.widget.Spinner;

import de.norlalin.htd.android.lib.logpay.settings.ChangeUserDataFragment;
import de.norlalin.htd.android.lib.logpay.settings.ChangeUserKmFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;

import org.junit.Test;

import standin.server.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 36: the LogPay settings menu; personal data and address are changed with the PIN
 * (generic.ChangeUserDataProcess loads them, web.SetCustomerProcess sends what changed), the control medium in
 * the security menu (generic.ChangeUserDataProcess setUserData).
 */
public class JobPayUserDataTest extends JobPaySupport {

    /** Logged in, the account page: the settings row that asks for the PIN. */
    private void openWithPin(int... rows) throws Exception {
        startApp();
        login(USER, PIN);
        openAccount();
        // Rows are tapped in the order given, for example the security menu and then its
        // control-medium row.
        for (int row : rows) {
            clickText(host.getString(row));
        }
        type(R.id.input_pin_dialog, PIN);
        click(android.R.id.button1);
    }

    private String userData() {
        // The whole record is serialised, so the checks search it as one string.
        return StandInData.xml(server.data.find("payment", "msisdn", USER));
    }

    @Test
    public void personalDataAndAddress_changed_areStoredByTheServer() throws Exception {
        openWithPin(R.string.lbl_personal_data);
        assertTrue(shown() instanceof ChangeUserDataFragment);
        await(() -> "Mustermann".equals(text(R.id.edit_lastname)));

        // Only the first name is changed; the other loaded fields are sent as they are.
        type(R.id.edit_firstname, "Moritz");
        click(R.id.button_action);
        assertTrue(shown() instanceof SettingsFragment);
        assertTrue(userData().contains("<vorname>Moritz</vorname>"));

        // The settings page is still shown, so no new start or login is needed.
        openWithPinAgain();
        click(R.id.button_address);
        type(R.id.edit_street, "Ahornallee");
        click(R.id.button_action);
        assertTrue(shown() instanceof SettingsFragment);
        // House number 5 was never typed: it comes from the loaded data and stays beside the new
        // street.
        assertTrue(userData().contains("<strasse>Ahornallee</strasse><hausNr>5</hausNr>"));
    }

    private void openWithPinAgain() throws Exception {
        clickText(host.getString(R.string.lbl_personal_data));
        type(R.id.input_pin_dialog, PIN);
        click(android.R.id.button1);
        await(() -> "Mustermann".equals(text(R.id.edit_lastname)));
    }

    @Test
    public void emptyName_isMarked_nothingSent() throws Exception {
        openWithPin(R.string.lbl_personal_data);
        await(() -> "Mustermann".equals(text(R.id.edit_lastname)));
        // An empty last name is caught on the device: the error mark shows and the stored last
        // name stays Mustermann.
        type(R.id.edit_lastname, "");
        click(R.id.button_action);
        assertEquals(View.VISIBLE, view(R.id.lastname_error).getVisibility());
        assertTrue(userData().contains("<nachname>Mustermann</nachname>"));
    }

    @Test
    public void controlMedium_changed_isStored_tooShortNumberIsMarked() throws Exception {
        openWithPin(R.string.item_safety, R.string.spinner_control_medium_header);
        assertTrue(shown() instanceof ChangeUserKmFragment);
        await(() -> "1234567890".equals(text(R.id.edit_control_medium_number)));

        // Three digits are too short: the error mark shows and the page stays open.
        type(R.id.edit_control_medium_number, "123");
        click(R.id.button_action);
        assertEquals(View.VISIBLE, view(R.id.medium_error).getVisibility());

        // an identity card's validity is the picked day, not its month's end
        Spinner media = (Spinner) view(R.id.spinner_control_medium);
        // Selects the item by its text, so the test does not depend on the list's order; if the
        // text appeared twice, the last match would win.
        for (int i = 0; i < media.getCount(); i++) {
            if ("Personalausweis".equals(media.getItemAtPosition(i).toString())) {
                media.setSelection(i);
            }
        }
        pickDate(R.id.edit_validity, 2030, 5, 14);
        // Month 5 in pickDate is May, and the field shows the picked day 14.05.2030.
        assertEquals("14.05.2030", text(R.id.edit_validity));

        type(R.id.edit_control_medium_number, "9876543210");
        click(R.id.button_action);
        assertTrue(shown() instanceof SettingsFragment);
        assertTrue(userData().contains("<kontrollmediumNr>9876543210</kontrollmediumNr>"));
        // The old number is replaced in the record, not kept beside the new one.
        assertFalse(userData().contains("1234567890"));
    }
}

/*
 * Opens the change-personal-data form in the startTalheim region, authorising it with a PIN typed
 * into a dialog, and checks what the form loads and what the server then stores. openForm is
 * shared by all three tests and asserts that the form fragment is shown before any server answer
 * has been checked. Each test therefore waits on a field or a dialog afterwards. stored()
 * serialises the account's payment record on the test server, so assertions can search its XML and
 * print it when they fail.
 */
package de.norlalin.htd.android.lib;

import android.widget.CheckBox;

import org.junit.Test;

import standin.server.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 39: change personal data from the settings of a region without LogPay: the PIN, the form's options
 * (web.RegisterProzess) and the user's data (generic.ChangeUserDataProcess getUserData) load, each consent from its
 * own value; the changes are saved (setUserData) with the medium's validity kept; an empty e-mail stops the save,
 * a wrong PIN shows the server's error.
 */
public class JobLoginPersonalDataTest extends JobTestSupport {

    private void openForm(String pin) throws Exception {
        startTalheim();
        openAccount();
        clickText(host.getString(R.string.title_Daten_aendern));
        type(R.id.input_pin_dialog, pin);
        click(android.R.id.button1);
        assertTrue(shown() instanceof ChangePersonalDataFragment);
    }

    /**
     * The record is read anew on each call, so every assertion sees the state after the save.
     */
    private String stored() {
        return StandInData.xml(server.data.find("payment", "msisdn", TALHEIM_USER));
    }

    @Test
    public void dataLoad_changesAreSaved() throws Exception {
        openForm(TALHEIM_PIN);
        await(() -> "erika@example.org".equals(text(R.id.edit_email)));
        assertEquals("Bachstraße", text(R.id.edit_street));
        // The last name is loaded read-only, while street and e-mail stay editable.
        assertFalse(view(R.id.edit_lastname).isEnabled());
        assertTrue(((CheckBox) view(R.id.checkbox_allow_automatic_direct_payment)).isChecked());
        CheckBox noSignature = (CheckBox) view(R.id.checkbox_allow_direct_payment_without_signature);
        assertFalse(noSignature.isChecked());

        noSignature.setChecked(true);
        type(R.id.edit_street, "Mühlenweg");
        type(R.id.edit_email, "erika.muster@example.org");
        click(R.id.button_action);

        await(() -> shown() instanceof SettingsFragment);
        // The whole record is the failure message; besides the edited street, e-mail and consent,
        // the control medium's validity date must keep its loaded value.
        assertTrue(stored(), stored().contains("<strasse>Mühlenweg</strasse>"));
        assertTrue(stored(), stored().contains("<email>erika.muster@example.org</email>"));
        assertTrue(stored(), stored().contains("<kontrollmediumGueltigkeit>2031-06-30</kontrollmediumGueltigkeit>"));
        assertTrue(stored(), stored().contains("<ohneUnterschrift>true</ohneUnterschrift>"));
    }

    @Test
    public void emptyEmail_isNotSaved() throws Exception {
        openForm(TALHEIM_PIN);
        await(() -> "erika@example.org".equals(text(R.id.edit_email)));
        type(R.id.edit_email, "");
        click(R.id.button_action);

        // No wait is used: the form must refuse at once and stay open, and the server must still
        // hold the old e-mail.
        assertTrue(shown() instanceof ChangePersonalDataFragment);
        assertTrue(stored().contains("<email>erika@example.org</email>"));
    }

    @Test
    public void wrongPin_showsTheServersError_andLeaves() throws Exception {
        openForm("9999");
        await(() -> dialogText().contains("Die PIN ist falsch."));
        click(android.R.id.button1);
        assertTrue(shown() instanceof SettingsFragment);
    }
}

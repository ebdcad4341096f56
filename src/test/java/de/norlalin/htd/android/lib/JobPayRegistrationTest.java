package de.norlalin.htd.android.lib;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.logpay.settings.RegisterUserFragment;
import de.norlalin.htd.android.lib.logpay.settings.SettingsFragment;

import org.junit.Test;
import org.w3c.dom.Element;

import standin.server.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 29: the account page asks whether the region offers LogPay (web.FetchOrganisationFeaturesProcess) and
 * offers login and registration; the registration form loads the control questions and registers the customer
 * (web.NewRegisterProcess), then the login asks for the PIN sent to the number.
 */
public class JobPayRegistrationTest extends JobPaySupport {

    private void openRegistration() throws Exception {
        startApp();
        openAccount();
        // This is the LogPay SettingsFragment imported from logpay.settings; the plain one of the
        // lib package is what a region without LogPay shows.
        assertTrue(shown() instanceof SettingsFragment);
        clickText(host.getString(R.string.menu_Login_Reg));
        assertTrue(shown() instanceof LoginFragment);
        click(R.id.btn_to_reg);
        assertTrue(shown() instanceof RegisterUserFragment);
    }

    /** Fills and sends the form; returns the control question picked. */
    private String fill(String firstName, String mobile) throws Exception {
        ((Spinner) view(R.id.spinner_anrede)).setSelection(2);
        // Only the first name and the mobile number vary between calls; all other fields get fixed
        // valid values.
        type(R.id.edit_firstname, firstName);
        type(R.id.edit_lastname, "Schmidt");
        pickDate(R.id.edit_birth_date, 1985, 3, 2);
        type(R.id.edit_email, "erika@example.org");
        type(R.id.inputMob, mobile);
        Spinner questions = (Spinner) view(R.id.spinner_control_quest);
        // Position 2 of the questions loaded into the spinner is picked; its text is returned, so
        // the test needs no knowledge of the list's order.
        questions.setSelection(2);
        type(R.id.answer, "Lindenschule");
        ((CheckBox) view(R.id.agb_accept_terms)).setChecked(true);
        click(R.id.button_action);
        return questions.getSelectedItem().toString();
    }

    @Test
    public void register_fromTheAccountPage_storesTheCustomer_andOpensTheLogin() throws Exception {
        openRegistration();
        String question = fill("Erika", "01761112223");
        assertTrue(dialogText().contains(host.getString(R.string.msg_register_success)));
        click(android.R.id.button1);

        assertTrue(shown() instanceof LoginFragment);
        assertEquals("01761112223", text(R.id.inputMob));
        Element user = server.data.find("users", "msisdn", "01761112223");
        assertEquals("true", user.getAttribute("logpay"));
        Element account = server.data.find("payment", "msisdn", "01761112223");
        String code = null;
        // The questions are also payment elements. The loop keeps the code of the last one whose
        // text equals the picked question, and stays null if none matches.
        for (Element e : server.data.all("payment")) {
            code = question.equals(e.getTextContent()) ? e.getAttribute("code") : code;
        }
        assertEquals(code, account.getAttribute("question"));
        assertEquals("Lindenschule", account.getAttribute("answer"));
        // pickDate takes the month as 1-12, so (1985, 3, 2) is stored as 1985-03-02.
        assertTrue(StandInData.xml(account).contains("<geburtsdatum>1985-03-02</geburtsdatum>"));
    }

    @Test
    public void regionWithoutLogPay_showsThePlainSettings() throws Exception {
        startApp(launch(TALHEIM));
        openAccount();
        // The exact class is compared, so the LogPay subclass or any other subclass would fail;
        // the fully qualified name selects the plain settings page.
        assertEquals(de.norlalin.htd.android.lib.SettingsFragment.class, shown().getClass());
    }

    @Test
    public void emptyName_isMarked_knownNumber_isRefusedByTheServer() throws Exception {
        openRegistration();
        // A name of one blank is refused on the device: the error mark shows and no user record
        // exists for the number.
        fill(" ", "01761112223");
        assertEquals(View.VISIBLE, view(R.id.firstname_error).getVisibility());
        assertEquals(null, server.data.find("users", "msisdn", "01761112223"));

        // USER is already registered, so the form passes the device checks; the server's refusal
        // then leaves the form on screen.
        fill("Erika", USER);
        assertTrue(dialogText().contains("bereits registriert"));
        assertTrue(shown() instanceof RegisterUserFragment);
    }
}

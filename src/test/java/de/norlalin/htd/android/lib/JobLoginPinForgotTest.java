/*
 * Walks the PIN-forgotten screen, reached from the login page or from the security settings, and
 * checks the server's stored PIN after each path. openPinForgotten starts the app, opens the
 * screen through the account menu and fills in USER's number. Tests then pick a control question
 * from the list opened by tapping tvFrage and submit an answer. storedPin reads the pin attribute
 * of the users record on the test server; it is compared with the PinEncoder encoding of the known
 * PIN, so a mismatch means a new PIN was issued.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.sys4.lib.PinEncoder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 38: PIN forgotten from the login page: a control question (generic.FetchControlQuestionProcess) and its
 * answer get a new PIN by SMS (web.RetrieveNewPinProzess), then the login; a wrong answer or no question.
 */
public class JobLoginPinForgotTest extends JobTestSupport {

    private void openPinForgotten() throws Exception {
        startApp();
        openAccount();
        clickText(host.getString(R.string.menu_Login_Reg));
        click(R.id.btn_pin_forgotten);
        assertTrue(shown() instanceof PinForgotFragment);
        type(R.id.inputMob, USER);
    }

    private String storedPin() {
        return server.data.find("users", "msisdn", USER).getAttribute("pin");
    }

    @Test
    public void rightAnswer_newPinBySms_thenTheLogin() throws Exception {
        openPinForgotten();
        click(R.id.tvFrage);
        clickText("Wie hieß Ihr erstes Haustier?");
        // The chosen question must replace the placeholder text in tvFrage.
        assertEquals("Wie hieß Ihr erstes Haustier?", text(R.id.tvFrage));
        type(R.id.inputAntwort, "bello");
        click(R.id.btn_Submit);

        assertTrue(dialogText().contains(host.getString(R.string.info_pin_per_sms)));
        click(android.R.id.button1);
        assertTrue(shown() instanceof LoginFragment);
        assertEquals(host.getString(R.string.lbl_pin_eingeben_gesendet), text(R.id.login_expl_ext));
        // The new PIN is not known to the test, so it only checks that the stored encoding no
        // longer matches the old PIN's.
        assertNotEquals(new PinEncoder(PIN).encode(), storedPin());
    }

    @Test
    public void fromTheLogPaySecuritySettings_withTheNumber() throws Exception {
        startApp();
        login(USER, PIN);
        openAccount();
        clickText(host.getString(R.string.item_safety));
        clickText(host.getString(R.string.title_PIN_vergessen));
        assertTrue(shown() instanceof PinForgotFragment);
        // Opened after a login, the screen must arrive with the logged-in number already filled
        // in.
        assertEquals(USER, text(R.id.inputMob));
    }

    @Test
    public void wrongAnswer_showsTheError_pinStays() throws Exception {
        openPinForgotten();
        click(R.id.tvFrage);
        clickText("Wie lautet der Geburtsort Ihrer Mutter?");
        type(R.id.inputAntwort, "Bello");
        click(R.id.btn_Submit);

        assertTrue(dialogText().contains("Die Antwort auf die Kontrollfrage ist falsch."));
        // The failed answer must leave the stored encoding equal to the old PIN's.
        assertEquals(new PinEncoder(PIN).encode(), storedPin());
    }

    @Test
    public void noQuestionChosen_asksForOne() throws Exception {
        openPinForgotten();
        // No question is picked, so the answer alone must be refused with a prompt to choose one,
        // without leaving the screen or touching the PIN.
        type(R.id.inputAntwort, "Bello");
        click(R.id.btn_Submit);

        assertTrue(dialogText().contains(host.getString(R.string.err_Frage_waehlen)));
        assertTrue(shown() instanceof PinForgotFragment);
        assertEquals(new PinEncoder(PIN).encode(), storedPin());
    }
}

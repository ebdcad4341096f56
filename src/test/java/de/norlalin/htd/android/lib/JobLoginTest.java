/*
 * Exercises the number-and-PIN login from the account page and from start function 64, checking
 * the local database, the shared preferences and which screen comes next. openLogin reaches the
 * login screen and asserts it. enter types both fields and taps the button, so tests call
 * openLogin first. The saved-PIN checks read the preferences directly: STORED_PIN holds the plain
 * PIN and REG_MOB the number, while getSavedPin returns a form compared with the PinEncoder
 * encoding.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebView;
import android.widget.CheckBox;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.sys4.lib.PinEncoder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 37: login with number and PIN (generic.FreischaltenProzess) from the account page, the PIN saved when
 * ticked or later in the settings; start function 64 logs in and goes on to the subscription; a wrong PIN.
 */
public class JobLoginTest extends JobTestSupport {

    private void openLogin() throws Exception {
        startApp();
        openAccount();
        clickText(host.getString(R.string.menu_Login_Reg));
        assertTrue(shown() instanceof LoginFragment);
    }

    private void enter(String msisdn, String pin) throws Exception {
        type(R.id.inputMob, msisdn);
        type(R.id.inputPin, pin);
        click(R.id.btn_login);
    }

    @Test
    public void login_savesTheTickedPin_storesTheAccount_goesHome() throws Exception {
        openLogin();
        ((CheckBox) view(R.id.htd_frag_loginregister_savepin)).setChecked(true);
        enter(USER, PIN);

        await(() -> shown() instanceof MainMenuFragment);
        assertTrue(db.isLoggedIn());
        // The database is expected to hold 6013 under pkvp after this account logs in.
        assertEquals("6013", db.getValue("pkvp"));
        assertEquals(USER, PrefsHelper.getPreferences().getString("REG_MOB", ""));
        assertEquals(PIN, PrefsHelper.getPreferences().getString("STORED_PIN", ""));
        assertEquals(new PinEncoder(PIN).encode(), PrefsHelper.getSavedPin());
    }

    @Test
    public void loginNeedsTenCharacterNumberAndFourDigitPin() throws Exception {
        openLogin();
        // Nine digits with a valid PIN, then the ten-digit USER with three PIN digits: both keep
        // the button unclickable, and it becomes clickable only with ten digits and four PIN
        // digits.
        type(R.id.inputMob, "017012345");
        type(R.id.inputPin, PIN);
        assertFalse(view(R.id.btn_login).isClickable());
        type(R.id.inputMob, USER);
        type(R.id.inputPin, "123");
        assertFalse(view(R.id.btn_login).isClickable());
        type(R.id.inputPin, PIN);
        assertTrue(view(R.id.btn_login).isClickable());
    }

    @Test
    public void wrongPin_showsTheServersError_andStaysLoggedOut() throws Exception {
        openLogin();
        enter(USER, "9999");

        await(() -> dialogText().contains("Die PIN ist falsch."));
        // A refused login leaves uid empty and the database logged out.
        assertEquals("", db.getValue("uid"));
        assertFalse(db.isLoggedIn());
        assertTrue(shown() instanceof LoginFragment);
    }

    @Test
    public void savePinInTheSettings_onlyTheAccountsPin() throws Exception {
        startApp();
        login(USER, PIN);
        openAccount();
        clickText(host.getString(R.string.item_safety));
        clickText(host.getString(R.string.menu_PinSpeichern));
        // A wrong PIN in the dialog must store nothing; the same menu item is then opened again,
        // and only the account's own PIN ends up in STORED_PIN.
        type(R.id.input_pin_dialog, "9999");
        click(android.R.id.button1);
        assertEquals("", PrefsHelper.getPreferences().getString("STORED_PIN", ""));

        clickText(host.getString(R.string.menu_PinSpeichern));
        type(R.id.input_pin_dialog, PIN);
        click(android.R.id.button1);
        assertEquals(PIN, PrefsHelper.getPreferences().getString("STORED_PIN", ""));
    }

    @Test
    public void startFunction64_asksForTheLogin_thenOpensTheSubscription() throws Exception {
        // The extra 64 on the start intent must show the login first; after it, the test waits
        // until the subscription fragment's WebView has loaded the order URL.
        startApp(launch(REGION).putExtra("startWithFragment", 64));
        assertTrue(shown() instanceof LoginFragment);
        enter(USER, PIN);

        await(() -> shown() instanceof AboFragment && ServerUrls.AboUrls.getOrderUrl()
                .equals(shadowOf((WebView) view(R.id.webView1)).getLastLoadedUrl()));
        assertTrue(db.isLoggedIn());
    }
}

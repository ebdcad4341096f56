package de.norlalin.htd.android.lib;

import org.junit.Test;

import standin.server.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 12: an account of the special region 104 is offered the migration on the main menu; accepted, the server
 * closes the account (web.CloseAccountProcess) and the app forgets the login; a refusal of the server is shown.
 */
public class JobCoreMigrationTest extends JobTestSupport {

    /** A seeded account of the special region 104 (users.xml). */
    private static final String USER104 = "01719876543", PIN104 = "4711";

    @Test
    public void accepted_closesTheAccount() throws Exception {
        startApp();
        login(USER104, PIN104);
        assertTrue(dialogText().contains(host.getString(R.string.lbl_leave_kvp)));
        click(android.R.id.button1);
        assertTrue(dialogText().contains(host.getString(R.string.ent_delete_success)));
        click(android.R.id.button1);
        assertTrue(shown() instanceof MainMenuFragment);
        assertFalse(db.isLoggedIn());

        // the account is gone on the server
        go(R.id.btn_login);
        type(R.id.inputMob, USER104);
        type(R.id.inputPin, PIN104);
        click(R.id.btn_login);
        assertTrue(dialogText().contains("nicht registriert"));
    }

    @Test
    public void serverRefusal_isShown() throws Exception {
        server.register("web.CloseAccountProcess", r -> {
            throw new StandInServer.Failure(1, "Das Konto kann gerade nicht geschlossen werden.");
        });
        startApp();
        login(USER104, PIN104);
        click(android.R.id.button1);
        assertTrue(dialogText().contains("Das Konto kann gerade nicht geschlossen werden."));
        assertTrue(db.isLoggedIn());
    }
}


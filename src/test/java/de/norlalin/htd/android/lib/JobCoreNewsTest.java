package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dbobj.Message;

import org.junit.Test;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: news fetched from the server (web.ManageNewsProcess), read and deleted; without login the app asks for
 * one, and the server's error answer is shown.
 */
public class JobCoreNewsTest extends JobTestSupport {

    /**
     * Linear search of the stored messages by title; returns null when none matches, which the
     * delete check relies on.
     */
    private Message stored(String title) {
        for (Message message : db.getMessages()) {
            if (message.getTitle().equals(title)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void refresh_read_delete() throws Exception {
        startApp();
        login(USER, PIN);
        go(R.id.btn_Mitteilungen);
        // the empty list's row asks the server
        longClick(list(), 0);
        assertEquals(2, list().getCount());

        clickText("Ihr Konto");
        assertTrue(dialogText().contains("Ihr Guthaben wurde aufgeladen."));
        click(android.R.id.button1);
        assertTrue(stored("Ihr Konto").isRead());

        // The row is looked up by its title rather than by a fixed position.
        longClick(list(), row(list(), "Neue Tarife"));
        clickText(host.getString(R.string.polish_command_delete));
        assertEquals(1, list().getCount());
        assertEquals(null, stored("Neue Tarife"));
    }

    @Test
    public void withoutLogin_asksForIt_serverErrorIsShown() throws Exception {
        startApp();
        go(R.id.btn_Mitteilungen);
        longClick(list(), 0);
        assertTrue(dialogText().contains(host.getString(R.string.msg_FunktionErstNachLogin)));
        // Dismissed so the dialog is no longer in front of the login that follows.
        dialog().dismiss();

        login(USER, PIN);
        server.register("web.ManageNewsProcess", r -> {
            throw new StandInServer.Failure(1, "Mitteilungen derzeit nicht abrufbar.");
        });
        go(R.id.btn_Mitteilungen);
        longClick(list(), 0);
        assertTrue(dialogText().contains("Mitteilungen derzeit nicht abrufbar."));
    }
}

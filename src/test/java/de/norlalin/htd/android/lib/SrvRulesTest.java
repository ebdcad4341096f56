package de.norlalin.htd.android.lib;

import android.widget.ListView;

import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.util.OrgListEntry;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stand-in's rules the jobs rest on: the region search finds regions by name or town, and a login with a
 * wrong PIN is refused with the server's text, the right PIN logs in.
 */
public class SrvRulesTest extends JobTestSupport {

    @Test
    public void regionSearch_findsRegionsByTown() throws Exception {
        startApp();
        go(R.id.btn_Regionen);
        type(R.id.frag_list_edittext, "birkhausen");
        click(R.id.btn_suche);

        ListView list = (ListView) host.findViewById(R.id.main_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Verkehrsverbund Mittelland", ((OrgListEntry) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void login_wrongPinIsRefused_rightPinLogsIn() throws Exception {
        startApp();
        go(R.id.btn_login);
        type(R.id.inputMob, USER);
        type(R.id.inputPin, "9999");
        click(R.id.btn_login);

        assertTrue(dialogText().contains("Die PIN ist falsch."));
        assertTrue(shown() instanceof LoginFragment);
        assertFalse(db.isLoggedIn());

        dialog().dismiss();
        login(USER, PIN);
    }
}

package de.norlalin.htd.android.lib;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.htd.android.lib.util.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Change personal data: the form options and the user's data load with the PIN, the consents are
 * restored each from its own value, and saving sends the data with the control medium's validity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPersonalDataTest {

    private static final String USER = "<anrede>BF_ANREDE_HERR</anrede><vorname>Max</vorname>"
            + "<nachname>Muster</nachname><geburtsdatum>1980-01-31</geburtsdatum><email>max@example.org</email>"
            + "<bezahlverfahren>BEZ_LEV</bezahlverfahren><kontoinhaber>Max Muster</kontoinhaber>"
            + "<iban>DE12345678901234567890</iban><bic>ABCDEFGH</bic><lastschriftErlaubt>true</lastschriftErlaubt>"
            + "<ohneUnterschrift>false</ohneUnterschrift><kontrollmedium>KM_T</kontrollmedium>"
            + "<kontrollmediumNr>123</kontrollmediumNr><kontrollmediumGueltigkeit>2030-12-31</kontrollmediumGueltigkeit>"
            + "<adresse><plz>12345</plz><ort>Stadt</ort><strasse>Weg</strasse><hausNr>1</hausNr><land>DE</land></adresse>";

    private final HTDActivity[] host = new HTDActivity[1];
    private StandInServer server;
    private String saved;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper db = ShellTestSupport.freshDatabase();
        db.saveKvpData(3, "1.0.0", "{}");
        PrefsHelper.setActiveKvp(RuntimeEnvironment.getApplication(), 3);
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
        db.setValue("uid", "01701234567");
        db.setValue("key", server.issueKey("01701234567"));
        db.setValue("pkvp", "3");
        EncryptionManager.getInstance().loadCredentials();
        server.register("web.RegisterProzess", r -> "<kvpConfig><kmTypen><KM_EC displayName=\"EC-Karte\"/><KM_T displayName=\"Token\"/>"
                + "</kmTypen><countryList><DE displayName=\"Deutschland\"/></countryList><bezTypen><BEZ_LEV/></bezTypen></kvpConfig>");
        server.register("generic.ChangeUserDataProcess", r -> {
            if (r.dataXml.startsWith("<setUserData>")) {
                saved = r.dataXml;
                return "";
            }
            return USER;
        });
        ShadowActivity.IntentForResult splash = ShellTestSupport.startHost(new Intent(), host);
        shadowOf(host[0]).receiveResult(splash.intent, 1, new Intent());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void formRestoresEachConsent_andSavingKeepsTheMediumValidity() throws Exception {
        host[0].showFragment(ChangePersonalDataFragment.newInstance("4711"));
        ShellTestSupport.shown(host[0]);
        ShellTestSupport.await(() -> "max@example.org".equals(
                ((EditText) host[0].findViewById(R.id.edit_email)).getText().toString()));
        CheckBox noSignature = (CheckBox) host[0].findViewById(R.id.checkbox_allow_direct_payment_without_signature);
        assertTrue(((CheckBox) host[0].findViewById(R.id.checkbox_allow_automatic_direct_payment)).isChecked());
        assertFalse(noSignature.isChecked());

        noSignature.setChecked(true);
        host[0].findViewById(R.id.button_action).performClick();
        ShellTestSupport.await(() -> saved != null);
        assertTrue(saved, saved.contains("<ohneUnterschrift>true</ohneUnterschrift>"));
        assertTrue(saved, saved.contains("<kontrollmedium>KM_T</kontrollmedium>"));
        assertTrue(saved, saved.contains("<kontrollmediumGueltigkeit>2030-12-31</kontrollmediumGueltigkeit>"));
    }
}

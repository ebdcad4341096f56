/*
 * Drives the host activity through external start requests and checks which fragment ends up on
 * screen. Each test builds a connector with connector(code) from JobTestSupport and sometimes adds
 * an inquiry, a web page or a favourite id. start() passes it as the EXTERNAL_CONNECTOR extra of a
 * launch intent and returns the fragment shown. Besides the screen, the tests read state the app
 * keeps between calls: AuskunftResponseHandler's connection list, FragmentNavigator's selection,
 * the favourites in db, the latest toast and the dialog text.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebView;

import de.norlalin.htd.android.lib.abo.AboFragment;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dbobj.KvpRecord2;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.hsm.HsmParamsFragment;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductOverviewFragment;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.TicketSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.vba.VbaOverviewFragment;
import de.norlalin.htd.android.lib.vba.VbaParamsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: another app starts the host with a connector (or startWithFragment) and the app shows the screen of the
 * start function, after the splash.
 */
public class JobCoreStartFunctionTest extends JobTestSupport {

    /**
     * Pairs of start-function code and the fragment class that code must open, walked in order by
     * eachStartFunction_showsItsScreen. Because the rows are Object[], the code is cast back to
     * Integer, and the class is compared with getClass(), so only an exact class matches, not a
     * subclass. Code 5 is written fully qualified to pick the logpay SettingsFragment.
     */
    private static final Object[][] SCREENS = {
            {1, TicketSelectionFragment.class},
            {2, BoughtTicketsFragment.class},
            {3, FavoritesFragment.class},
            {4, RegionSelectFragment.class},
            {5, de.norlalin.htd.android.lib.logpay.settings.SettingsFragment.class},
            {6, NewsListFragment.class},
            {7, ProfileFragment.class},
            {12, ProductOverviewFragment.class},
            {20, AuskunftFragment.class},
            {21, VbaParamsFragment.class},
            {23, HsmParamsFragment.class},
            {25, StoerungsMeldungenFragment.class},
            {100, LoginFragment.class}};

    /**
     * Launches the app in REGION with the connector as an extra and hands back the shown fragment,
     * so callers assert on the return value only. putExtra accepts the connector only as a
     * Serializable or Parcelable object.
     */
    private Object start(ExternalConnector connector) throws Exception {
        startApp(launch(REGION).putExtra("EXTERNAL_CONNECTOR", connector));
        return shown();
    }

    @Test
    public void eachStartFunction_showsItsScreen() throws Exception {
        // Each pass starts the app anew with one code. The message names the code, so a failure
        // reads, for example, "start function 7" when ProfileFragment is not shown.
        for (Object[] screen : SCREENS) {
            Object shown = start(connector((Integer) screen[0]));
            assertEquals("start function " + screen[0], screen[1], shown.getClass());
        }
        // without a connector the code comes from startWithFragment
        startApp(launch(REGION).putExtra("startWithFragment", 1));
        // startWithFragment 1 gives ProductSelectionFragment, while connector code 1 gives
        // TicketSelectionFragment, so the two routes map the same number to different screens.
        assertTrue(shown() instanceof ProductSelectionFragment);
    }

    @Test
    public void inquiry_showsTheConnections_unknownInquiryIsReported() throws Exception {
        // Code 40 with an inquiry request string (from and to ids, date, time) opens the
        // connection overview and fills AuskunftResponseHandler's static list, which holds four
        // connections from the test server.
        ExternalConnector connector = connector(40);
        connector.setAuskunftRequest("<idVon>601301</idVon><idNach>601305</idNach><datum>2024-05-02</datum><zeit>08:00</zeit>");
        assertTrue(start(connector) instanceof VbaOverviewFragment);
        assertEquals(4, AuskunftResponseHandler.getVerbindungen().size());

        // Code 1 alone would open TicketSelectionFragment. With a request id set, the app goes to
        // AuskunftFragment instead and reports the unknown id 4711 in a dialog.
        connector = connector(1);
        connector.setAuskunftRequestID("4711");
        assertTrue(start(connector) instanceof AuskunftFragment);
        assertTrue(dialogText().contains("Die Anfrage 4711 ist nicht bekannt."));
    }

    @Test
    public void webPage_needsTitleAndAddress() throws Exception {
        // Code 26 with a title and a URL shows the page in NightTimetableFragment. The URL is
        // checked as the last one loaded by the shadow of the WebView.
        ExternalConnector connector = connector(26);
        connector.setWebViewTitle("Baustellen");
        connector.setWebViewUrl("https://example.org/baustellen");
        assertTrue(start(connector) instanceof NightTimetableFragment);
        assertEquals("https://example.org/baustellen", shadowOf((WebView) view(R.id.webView1)).getLastLoadedUrl());

        // The same connector with only the URL emptied falls back to the main menu.
        connector.setWebViewUrl("");
        assertTrue(start(connector) instanceof MainMenuFragment);
    }

    /**
     * Stores a type-1 favourite in REGION whose XML is the given ticket, and returns the id the
     * database gave it, which the connector then carries through setFavorit.
     */
    private int favorite(String name, String ticketXml) {
        KvpRecord2 record = new KvpRecord2.KvpRecordBuilder().withType(1).withKvpId(REGION).withDisplayName(name)
                .withDescription("").withVersion("1").withCreationDate(1L).build();
        record.setXmlData(ticketXml);
        db.addFavorite(record);
        return db.getFavoriteId(record);
    }

    @Test
    public void favorite_opensItsNextScreen_oldTariffIsDeleted() throws Exception {
        // Ticket XML template whose %s takes one param element, so the two favourites differ only
        // in the value of param 1.
        String ticket = "<ticket typ=\"NORMAL\" agb=\"0\" dateMode=\"0\" flags=\"0,0,0\" cats=\"99\" users=\"\">%s"
                + "<fromHst></fromHst><toHst></toHst><price></price></ticket>";
        ExternalConnector connector = connector(30);
        connector.setFavorit(favorite("Fahrt#A", String.format(ticket, "<param nr=\"1\" value=\"1\" set=\"true\"></param>")));
        // The favourite with param value 1 opens ready to buy.
        assertTrue(start(connector) instanceof ProduktReadyFragment);

        // an area the tariff no longer has
        int old = favorite("Fahrt#Z", String.format(ticket, "<param nr=\"1\" value=\"1048576\" set=\"true\"></param>"));
        connector.setFavorit(old);
        // The favourite with the other param value lands on product selection instead.
        assertTrue(start(connector) instanceof ProductSelectionFragment);
        // under the catalogue's welcome
        dialog().dismiss();
        // Once the welcome dialog is dismissed, dialogText() reads the old-tariff error beneath
        // it.
        assertTrue(dialogText().contains(host.getString(R.string.err_favorit_alte_tarifversion)));
        // The outdated favourite is also removed from the database.
        assertNull(db.getFavorite(old));
    }

    @Test
    public void noTopsellerChosen_noClipTicketInTheTariff_mainMenu() throws Exception {
        // (a chosen topseller: JobPurchaseTopsellerTest)
        assertTrue(start(connector(71)) instanceof MainMenuFragment);
        // In REGION both codes fall back to the main menu: 71 because no topseller is chosen, 63
        // because this region's tariff has no clip ticket.
        assertTrue(start(connector(63)) instanceof MainMenuFragment);
    }

    @Test
    public void clipTicket_whereTheTariffHasOne() throws Exception {
        // The same code 63 in region 57, whose tariff has a clip ticket, opens the product ready
        // to buy. The selection, read from FragmentNavigator's static state, is a CLIP_TICKET.
        startApp(launch(57).putExtra("EXTERNAL_CONNECTOR", connector(63)));
        assertTrue(shown() instanceof ProduktReadyFragment);
        assertEquals(Ticket.TicketType.CLIP_TICKET, FragmentNavigator.getSelection().getType());
    }

    @Test
    public void loggedIn_aboOpens_loginIsNotOfferedAgain() throws Exception {
        // The first startApp creates host so that login can run before any connector start. With a
        // session, code 64 opens the abo page. Code 100 shows the already-logged-in toast and the
        // main menu, and the activity keeps running.
        startApp();
        login(USER, PIN);
        assertTrue(start(connector(64)) instanceof AboFragment);
        assertTrue(start(connector(100)) instanceof MainMenuFragment);
        assertEquals(host.getString(R.string.msg_already_loggedin), ShadowToast.getTextOfLatestToast());
        assertFalse(host.isFinishing());
    }
}


package de.norlalin.htd.android.lib;

import org.junit.After;

/**
 * Steps the journey job tests share: the journey planner or departure monitor opened from the main menu, a place
 * or stop typed into the stop input and its autocomplete run.
 */
public abstract class JobJourneySupport extends JobTestSupport {

	/** Leaves the screen, so a departure list's 30 s refresh timer (a real Timer) stops with it. */
	@After
	public void leave() throws Exception {
		if (host != null) {
			go(R.id.btn_Home);
		}
	}

	/** From the main menu through "Verbindungsauskunft" to btn_auskunft_vba or btn_auskunft_hsm. */
	void open(int button) throws Exception {
		if (!(shown() instanceof MainMenuFragment)) {
			go(R.id.btn_Home);
		}
		clickText(host.getString(R.string.menu_VBA));
		click(button);
	}

	/** Journey planner: start "Lind Haupt" (one stop), destination the place "Birk" (two stops, Bahnhof picked). */
	void enterStartAndDestination() throws Exception {
		open(R.id.btn_auskunft_vba);
		click(R.id.vba_start_edittext);
		search("Lind Haupt");
		clickText("Hauptbahnhof");
		click(R.id.vba_destination_edittext);
		search("Birk");
		clickText("Birkhausen ");
		clickText("Bahnhof");
	}

	/** Departure monitor: the stop "Lind Mark" (Lindenau Marktplatz). */
	void enterStop() throws Exception {
		open(R.id.btn_auskunft_hsm);
		click(R.id.hsm_start_edittext);
		search("Lind Mark");
		clickText("Marktplatz");
	}
}

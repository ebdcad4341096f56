package de.norlalin.htd.android.lib;

import org.junit.Test;

public class JobPurchaseParamsTest extends JobTestSupport {

	static void dump(android.view.View v) {
		if (v instanceof android.widget.TextView && v.isShown()) System.out.println("DBG text: " + v.getClass().getSimpleName() + " " + v.getResources().getResourceEntryName(v.getId() == -1 ? android.R.id.empty : v.getId()) + " " + ((android.widget.TextView) v).getText());
		else if (v != null && v.isShown() && !(v instanceof android.view.ViewGroup)) System.out.println("DBG view: " + v.getClass().getSimpleName() + " " + (v.getId() == -1 ? "" : v.getResources().getResourceEntryName(v.getId())));
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i));
	}

	void show(String step) throws Exception {
		System.out.println("DBG ---- " + step + " shown=" + shown() + " dialog=" + dialogText().replace('\n', '|'));
		dump(host.getWindow().getDecorView());
	}

	@Test
	public void group() throws Exception {
		startApp();
		clickText(host.getString(R.string.menu_TicketErwerb));
		clickText("Gruppen und Plus");
		clickText("Gruppenticket");
		show("product");
		clickText("B");
		show("area");
	}

	@Test
	public void monat() throws Exception {
		startApp();
		clickText(host.getString(R.string.menu_TicketErwerb));
		clickText("Zeitkarten");
		show("product");
		clickText("A");
		show("area");
		clickText("1. Klasse");
		show("comfort");
	}

	@Test
	public void tag() throws Exception {
		startApp();
		clickText(host.getString(R.string.menu_TicketErwerb));
		clickText("Einzel- und Tagestickets");
		clickText("Tagesticket");
		clickText("A");
		clickText("Kind");
		show("user");
	}

	@Test
	public void strecke() throws Exception {
		startApp();
		clickText(host.getString(R.string.menu_TicketErwerb));
		clickText("Strecken");
		clickText("Streckenticket");
		show("product");
		clickText("B");
		show("area");
	}

	@Test
	public void reiseweg() throws Exception {
		startApp();
		clickText(host.getString(R.string.menu_TicketErwerb));
		clickText("Strecken");
		clickText("Ticket mit Reiseweg");
		show("product");
	}

	@Test
	public void plus() throws Exception {
		startApp();
		clickText(host.getString(R.string.menu_TicketErwerb));
		clickText("Gruppen und Plus");
		clickText("Einzelticket Plus");
		clickText("A");
		show("area");
		clickText("Plus");
		show("qual");
	}
}

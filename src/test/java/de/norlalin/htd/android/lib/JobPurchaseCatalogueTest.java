package de.norlalin.htd.android.lib;

import org.junit.Test;

public class JobPurchaseCatalogueTest extends JobTestSupport {

	static void dump(android.view.View v) {
		if (v instanceof android.widget.TextView && v.isShown()) System.out.println("DBG text: " + ((android.widget.TextView) v).getText());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i));
	}

	@Test
	public void explore() throws Exception {
		startApp();
		clickText(host.getString(R.string.menu_TicketErwerb));
		System.out.println("DBG shown=" + shown() + " dialog=" + dialogText());
		dump(host.getWindow().getDecorView());
		clickText("Einzel- und Tagestickets");
		System.out.println("DBG shown=" + shown() + " dialog=" + dialogText());
		dump(host.getWindow().getDecorView());
		clickText("Einzelticket");
		System.out.println("DBG shown=" + shown() + " dialog=" + dialogText());
		dump(host.getWindow().getDecorView());
	}
}

package de.norlalin.htd.android.lib;

import android.content.Intent;

import org.junit.Test;

public class JobPurchaseBuyTest extends JobTestSupport {

	static void dump(android.view.View v) {
		if (v instanceof android.widget.TextView && v.isShown()) System.out.println("DBG text: " + v.getClass().getSimpleName() + " " + v.getId() + " " + ((android.widget.TextView) v).getText());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i));
	}

	void show(String step) throws Exception {
		System.out.println("DBG ---- " + step + " shown=" + shown() + " dialog=" + dialogText().replace('\n', '|'));
		dump(host.getWindow().getDecorView());
	}

	@Test
	public void explore() throws Exception {
		startApp(new Intent(Intent.ACTION_MAIN).putExtra("setInitialKvp", 6097));
		login("01605550100", "2580");
		clickText(host.getString(R.string.menu_TicketErwerb));
		show("catalogue");
		clickText("Einzelticket");
		show("product");
		clickText("B");
		show("area");
		clickText("Erwachsener");
		show("user");
		click(R.id.button_with_progress);
		show("buy");
		type(R.id.input_pin_dialog, "2580");
		click(android.R.id.button1);
		show("pin");
		((android.widget.CheckBox) view(R.id.agb_confirmed)).setChecked(true);
		click(android.R.id.button1);
		show("agb");
	}
}

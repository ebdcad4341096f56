package de.norlalin.htd.android.lib;

import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.pauswahl.PriceLevelFragment;

import org.junit.Test;

import java.text.DateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 16: the parameter screens ParamSelector picks for a product, each choice priced by the stand-in.
 */
public class JobPurchaseParamsTest extends JobTestSupport {

    /** Route ticket B from Lindenau Hauptbahnhof to Birkhausen Bahnhof over this route, for a child: its price. */
    private String priceOfRoute(String route) throws Exception {
        choose("Strecken", "Streckenticket", "B");
        // Search terms are word beginnings; the matching row is then tapped by its stop name.
        search("Lind Haupt");
        clickText("Hauptbahnhof");
        search("Birk Bahn");
        clickText("Bahnhof");
        assertTrue(shown() instanceof PriceLevelFragment);
        // The route text names its price level: via Ahornberg Rathaus is level C (2,60 EUR for a
        // child), direct is level B (1,90 EUR).
        clickText(route);
        clickText("Kind");
        assertEquals("Lindenau, Hauptbahnhof", text(R.id.tv_param_start));
        assertEquals("Birkhausen, Bahnhof", text(R.id.tv_param_ziel));
        return price();
    }

    @Test
    public void stopsAndPriceLevelRoute() throws Exception {
        startApp();
        assertEquals("2,60 EUR", priceOfRoute("über Ahornberg Rathaus - Preisstufe C"));
        go(R.id.btn_Home);
        assertEquals("1,90 EUR", priceOfRoute("Direkt - Preisstufe B"));
    }

    @Test
    public void classMonthAndName() throws Exception {
        startApp();
        choose("Zeitkarten", "A", "1. Klasse");
        // Months start on the first. Next month's first day is formatted in the default locale's
        // medium date format, which is the row's text here.
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, 1);
        clickText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(month.getTime()));
        type(R.id.inputIdent, "Erika Muster");
        click(R.id.btn_Weiter);
        assertEquals("84,00 EUR", price());
        assertEquals("Erika Muster", text(R.id.tv_ident));
        // Calendar.MONTH counts from 0, so +1 gives the shown month; for example, a first of June
        // must appear as 01.06.
        assertTrue(text(R.id.gueltigAb).contains(String.format("01.%02d.", month.get(Calendar.MONTH) + 1)));
    }

    @Test
    public void childFromAChosenTime() throws Exception {
        startApp();
        choose("Einzel- und Tagestickets", "Tagesticket", "B", "Kind");
        Calendar tomorrow = Calendar.getInstance();
        // The 0-based month goes straight into updateDate, while the check below adds 1 for the
        // shown date.
        tomorrow.add(Calendar.DATE, 1);
        ((DatePicker) view(R.id.datepick_htd1)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DATE));
        ((TimePicker) view(R.id.timepick_htd1)).setCurrentHour(8);
        ((TimePicker) view(R.id.timepick_htd1)).setCurrentMinute(15);
        click(R.id.dialog_button1);
        assertEquals("4,75 EUR", price());
        // The validity must end with tomorrow at 08:15 in the form dd.MM.yyyy HH:mm.
        assertTrue(text(R.id.gueltigAb).endsWith(String.format("%02d.%02d.%d 08:15", tomorrow.get(Calendar.DATE),
                tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.YEAR))));
    }

    @Test
    public void productAndQuality() throws Exception {
        startApp();
        choose("Gruppen und Plus", "Einzel- und Tagesticket Plus", "A", "Tag", "Plus");
        assertEquals("8,00 EUR", price());
    }

    @Test
    public void passengerCounts() throws Exception {
        startApp();
        choose("Gruppen und Plus", "Gruppenticket", "A");
        ((SeekBar) view(R.id.sbUserType0)).setProgress(2);
        ((SeekBar) view(R.id.sbUserType1)).setProgress(1);
        // The two seek bars set 2 passengers of the first user type and 1 of the second; with
        // second class the group costs 7,00 EUR.
        click(R.id.btn_weiter);
        clickText("2. Klasse");
        assertEquals("7,00 EUR", price());
    }
}

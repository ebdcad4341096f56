/*
 * Picks the next fragment in a ticket-parameter dialog by walking an ordered list of parameter
 * numbers until a step actually needs input. selectParamFragment drops the head of the list, asks
 * resolveScreen for that parameter's screen, and skips the step when the answer is null.
 * resolveScreen reads and changes the shared selection from FragmentNavigator.getSelection(). When
 * the area (parameter 1) is set and has tariff entries, resolveHsmScreen may replace the normal
 * per-parameter screen. The chosen fragment receives the parameters still to come, the serialized
 * selection and the ABO flag in its arguments.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.kvp.KvpHelper;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.AltParamScreenThree;
import de.norlalin.htd.android.lib.pauswahl.AreaSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.ComfortSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.HsmParamScreenEight;
import de.norlalin.htd.android.lib.pauswahl.HsmParamScreenNine;
import de.norlalin.htd.android.lib.pauswahl.HsmParamScreenSeven;
import de.norlalin.htd.android.lib.pauswahl.KvpParamScreen;
import de.norlalin.htd.android.lib.pauswahl.KvpPriceScreen;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenEight;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenFactory;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenNine;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenSix;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenTen;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenThree;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenTwo;
import de.norlalin.htd.android.lib.pauswahl.ParamScreenZero;
import de.norlalin.htd.android.lib.pauswahl.PriceLevelFragment;
import de.norlalin.htd.android.lib.pauswahl.ProduktReadyFragment;
import de.norlalin.htd.android.lib.pauswahl.StandardPriceScreen;
import de.norlalin.htd.android.lib.pauswahl.VariantParamScreen;
import de.norlalin.htd.android.lib.pauswahl.VfdParamScreen;
import de.norlalin.htd.android.lib.pauswahl.base.BaseSelectionFragment;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffEntry;
import de.norlalin.htd.android.lib.wswabo.AboItemsFragment;
import de.norlalin.htd.android.lib.wswabo.AboTicketAreaFragment;
import de.norlalin.htd.android.lib.wswabo.AboTicketDateFragment;

import java.util.Vector;

public class ParamSelector
{
    /**
     * Static flag exposed through getActive and setActive; selectParamFragment raises it on every
     * call.
     */
    private static boolean active = false;
    public enum SelectionMode { NORMAL, ABO }

	public static BaseFragment selectParamFragment(Bundle arguments, Fragment callerFragment)
	{
		setActive(true);

		SelectionMode mode = SelectionMode.NORMAL;
        // With no arguments passed, the caller fragment's own arguments are used instead.
        if ((arguments == null) && (callerFragment != null)) {
            arguments = callerFragment.getArguments();
        }
		TicketArguments bundle = TicketArguments.fromBundle(arguments);

		int[] nextParams = null;
		int[] values = null;
		BaseFragment selectedFragment = null;

		if (bundle != null)
		{
			nextParams = bundle.getNextParams();
			// Any non-null abo value switches to ABO mode, whatever that value is.
			boolean abo = bundle.getAbo() != null;
			if (abo) {
				mode = SelectionMode.ABO;
			}
		}

		// Each pass tries one parameter; a null result means the step needs no input, so the loop
		// retries with the remaining list. Example: for {3,6,99} with parameter 3 already set, the
		// first pass gets null, nextParams becomes {6,99}, and the next pass tries 6.
		while (selectedFragment == null)
		{
			// An empty or missing list falls through to 99, the product-ready screen, which always
			// yields a fragment and ends the loop.
			int nextParam = 99;
			if ((nextParams != null) && (nextParams.length > 0))
			{
				values = new int[nextParams.length - 1];
				for (int i = 0; i < nextParams.length - 1; i++)
				{
					values[i] = nextParams[i + 1];
				}
				nextParam = nextParams[0];
			}
			selectedFragment = resolveScreen(nextParam, nextParams, mode);
			// A fragment that reports its own index list replaces the remaining order, and values
			// become that list without its head.
			if ((selectedFragment != null) && (selectedFragment.getIndexes() != null))
			{
				nextParams = selectedFragment.getIndexes();
				values = new int[nextParams.length - 1];
				for (int i = 0; i < nextParams.length - 1; i++)
				{
					values[i] = nextParams[i + 1];
				}
			}
			// PriceLevelFragment keeps the full list, including the current head, as its next
			// params.
			if (selectedFragment instanceof PriceLevelFragment)
				values = nextParams.clone();
			if (selectedFragment == null)
				nextParams = values.clone();
		}

        TicketArguments.Builder builder = new TicketArguments.Builder();
		try
		{
            Long validFromDate = bundle != null ? bundle.getValidFromDate() : null;

            // The new values are merged into the fragment's existing arguments, so keys set in
            // resolveScreen (such as the VFD type) are kept. The ABO flag is written as true or
            // left null, never false.
            selectedFragment.setArguments(TicketArguments.toBundle(builder
                .setNextParams(values)
                .setCurrTicket(FragmentNavigator.getSelection().serialize())
                .setValidFromDate(validFromDate != null ? validFromDate : null)
                .setAbo(mode == SelectionMode.ABO ? true : null)
                .build(), selectedFragment.getArguments()));

		} catch (IllegalStateException e) {
            // An IllegalStateException from building or setting the arguments is only logged; the
            // fragment is still returned.
            AppLog.error("ParamSelector", e.getMessage());
        }

		return selectedFragment;
	}

	/**
	 * Ermittelt den nächsten Erfassungs-Screen
	 * 
	 * @param nextParam
	 *            nächster zu erfassender Parameter
	 * @param nextParams
	 *            Array der Parameter, ob und in welcher Reihenfolge sie gesetzt
	 *            werden sollen
	 * @return Fragment des nächsten Erfassungs-Screens
	 */
	private static BaseFragment resolveScreen(int nextParam, int[] nextParams, SelectionMode mode)
	{
		BaseFragment screen = null;
		final Ticket selection = FragmentNavigator.getSelection();	

		// Bei gesetztem Reisemittel die Tarifeinträge prüfen
		TariffEntry tariffMaster = null;

		// Only when the area is chosen are its tariff entries looked up; the count decides whether
		// step 8 is forced into the order and whether an HSM screen applies.
		if (selection.paramSet[1])
		{
			tariffMaster = AppConfig.getInstance(FragmentNavigator.getAppContext()).getEntry(1, PrefsHelper.toInt(selection.filters[1]));
			if (tariffMaster.getCount() > 0)
			{
				// A null list counts as already containing 8, so nothing is inserted.
				boolean serviceClassDetailSet = nextParams == null;
				for (int i = 0; nextParams != null && i < nextParams.length; i++)
				{
					if (nextParams[i] == 8)
						serviceClassDetailSet = true;
				}
				if (!serviceClassDetailSet)
				{
					// Parameter 8 direkt hinter Parameter 7 einfügen
					int[] newNextParams = new int[nextParams.length + 1];
					int idx = 0;
					for (int i = 0; i < nextParams.length; i++)
					{
						newNextParams[idx++] = nextParams[i];
						if (nextParams[i] == 7)
							newNextParams[idx++] = 8;
					}
					nextParams = newNextParams;
				}
				// A non-null result here skips the switch below entirely.
				screen = resolveHsmScreen(selection, tariffMaster.getCount());
			}
		}

		if (screen == null)
		{
			// Most cases build a screen only while their parameter is unset, so an already
			// answered parameter returns null and is skipped.
			switch (nextParam)
			{
			case 0:
				if (!selection.paramSet[0])
					screen = new ParamScreenZero();
				break;

			case 1:
				if (!selection.paramSet[1])
					screen = mode == SelectionMode.ABO ? new AboTicketAreaFragment() : new AreaSelectionFragment();
				break;

			case 2:
				if (!selection.paramSet[2])
				{
					screen = mode == SelectionMode.ABO ? new AboItemsFragment() : new ParamScreenTwo();
				}
				break;

			case 3:
				if (!selection.paramSet[3])
				{
					if (selection.isRoundTrip())
						screen = new AltParamScreenThree();
					else
						screen = new ParamScreenThree();
				}
				break;

			case 4:
				if (!selection.paramSet[4])
				{
					screen = new ComfortSelectionFragment();
				}
				break;

			case 5:
                if (!selection.paramSet[5])
				{
                    // For a known KVP with filter 5 equal to 3, the screen comes from the factory,
                    // keyed by filter value 9 or by value 7 when 9 is blank.
                    if (KvpHelper.isKnownKvp(PrefsHelper.getPreferences().getInt("ACTIVE_KVP", 0)) && selection.filters[5] == 3L) {
                        String filterName = selection.filterValues[9];
                        String param = (StringUtils.isBlank(filterName)) ? selection.filterValues[7] : filterName;
                        screen = ParamScreenFactory.create(param);
                    } else {
                        screen = new KvpParamScreen();
                    }
				}
				break;

			case 6:
				try{
					int dateMode = AppConfig.toVfdType(selection.filters[2]);
					selection.setDateMode(dateMode);

					// DateMode 0 braucht keine Eingabe
					if (dateMode == 0)
					{
						selection.filters[6] = -1L;
						selection.paramSet[6] = true;
					}
					else if (dateMode == 4)
						screen = new ParamScreenSix();
					else if (mode == SelectionMode.ABO)
						screen = new AboTicketDateFragment();
					else
					{
						screen = new VfdParamScreen();
						Bundle bundle = new Bundle();
						// The date type travels in the fragment arguments and survives the later
						// merge in selectParamFragment.
						bundle.putInt("keyInputVfdType", dateMode);
						screen.setArguments(bundle);
					}
				}catch(Exception e){e.printStackTrace();}
				break;

			case 7:
				if (selection.paramSet[7]){
					break;
				}

				// 0x13 is 19, so this holds only when bits 0x01, 0x02 and 0x10 are all set; other
				// positive flags give the variant screen, and zero or negative flags skip the
				// step.
				if((selection.serviceFlags & 0x13) == 19)
				{
					AuskunftResponseHandler.reset();
					screen = new HsmParamScreenSeven();
				}else if (selection.serviceFlags > 0){
					// The count and the possibly extended order are passed only when the area has
					// exactly two tariff entries.
					screen = tariffMaster != null && tariffMaster.getCount() == 2 ? new VariantParamScreen(tariffMaster.getCount(), nextParams) : new VariantParamScreen();
				}
				break;

			case 8:
				if (selection.paramSet[8]){
					break;
				}

				if((selection.serviceFlags & 0x13) == 19)
				{
					AuskunftResponseHandler.reset();
					screen = new HsmParamScreenEight();
				}else if (selection.serviceFlags > 0){
					screen = tariffMaster != null && tariffMaster.getCount() == 2 ? new ParamScreenEight(tariffMaster.getCount()) : new ParamScreenEight();
				}
				break;

			case 9:
				if (selection.paramSet[9])
					break;

				// Same bit test as steps 7 and 8, but on optionFlags.
				if((selection.optionFlags & 0x13) == 19)
				{
					screen = new HsmParamScreenNine();
				}else if (selection.optionFlags > 0){
					screen = new ParamScreenNine();
				}
				break;

			case 10:
				if (!selection.paramSet[10])
				{
					screen = new ParamScreenTen();
				}
				break;
				
			case 11:
				// The price step is skipped whenever the area's tariff entry has no prices.
				if(!(AppConfig.getInstance(FragmentNavigator.getAppContext()).getEntry(1, PrefsHelper.toInt(selection.filters[1])).getPriceCount() > 0))
					break;
				if(!selection.paramSet[11])
				{
					int kvp = PrefsHelper.getPreferences().getInt("ACTIVE_KVP", 0);
                    String systemCode = AppConfig.getInstance(FragmentNavigator.getAppContext()).getCode();
					// The KVP price screen applies only when the parsed system code exceeds that
					// KVP's threshold.
					if(KvpHelper.isKnownKvp(kvp) && AppConfig.parseCode(systemCode) > AppConfig.thresholds.get(kvp))
						screen = new KvpPriceScreen();
					else
						screen = new StandardPriceScreen();
				}
				break;

			case 99:
				screen = new ProduktReadyFragment();
				break;

			default:
				AppLog.error("ParamSelector", "Ung\u00fcltiger NextParam: " + nextParam);
				break;
			}

			try
			{
				// A selection screen that already yields a result without user input has the value
				// written into the selection and is discarded, so the loop advances past it.
				if ((screen != null) && (screen instanceof BaseSelectionFragment))
				{
					Context context = FragmentNavigator.getAppContext();
					BaseSelectionFragment tmp = (BaseSelectionFragment) screen;
					tmp.attach(context);
					TariffEntry selected = tmp.getResult();
					int param = tmp.getParamId();
					if (selected != null)
					{
						selection.setParamValue(param, selected.getValue());
						screen = null;
					}
				}
			} catch (ClassCastException ex) { // Screen ist kein Param-Screen
			}
		}

		return screen;
	}

	// Screen abhängig von der Anzahl der Tarifeinträge
	private static BaseFragment resolveHsmScreen(final Ticket selection, int count)
	{
		BaseFragment screen = null;
		// With 7 and 8 both set, two entries lead to the price-level screen unless 11 is already
		// set; the route list is cleared and the area is marked unset.
		if ((selection.paramSet[7] && selection.paramSet[8]))
		{
			switch (count)
			{
			case 1:
				break;
			case 2:
				// a route chosen on the PriceLevelFragment (paramSet[11]) sets the area: go on
				if (selection.paramSet[11])
					break;
				AuskunftResponseHandler.setRoutes(new Vector<>());
				selection.paramSet[1] = false;
				screen = new PriceLevelFragment();
				break;
			}
		} else
		{
			// While 7 or 8 is still open, a single entry marks the area unset and takes screen 11
			// from AuskunftResponseHandler with reuse enabled. Other counts give null.
			switch (count)
			{
			case 1:
				selection.paramSet[1] = false;
				AuskunftResponseHandler.setReuseSelection(true);
				screen = AuskunftResponseHandler.createScreen(11);
				break;
			}
		}
		return screen;
	}

    public static boolean getActive() { return active; }
    public static void setActive(boolean active) { ParamSelector.active = active; }
}

/*
 * Start screen for a new abo. The next button takes the first screen-2 item from the app config.
 * It replaces the shared ticket selection with a WSW abo built from that item's categories, AGB
 * type and six filters. It then opens the parameter screen that ParamSelector picks for the
 * resulting arguments. When the config has no screen-2 items, the button does nothing.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2ListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppConfig;

import java.util.ArrayList;

/**
 * Start fragment for the creation of a new abo
 */
public class AboStartFragment extends BaseAboFragment {

	/**
	 * Factory method, use this method to create a new instance of this
	 * fragment.
	 *
	 * @param change whether the fragment is used in the change flow
	 * @return the new fragment instance
	 */
	public static AboStartFragment newInstance(boolean change) {
		Bundle bundle = new Bundle();
		// Stored under changeFlow; nothing in this class reads its arguments back.
		bundle.putBoolean("changeFlow", change);

		AboStartFragment fragment = new AboStartFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.frag_wsw_new_abo_start, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View finish = view.findViewById(R.id.button_next);

		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboStartFragment.this.onFinished();
			}
		});
	}

	private void onFinished() {


		AppConfig settings = AppConfig.getInstance(getContext());
		// set next params
		ArrayList<Screen2ListItem> level2Tickets = settings.getScreen2Items();

		if (!level2Tickets.isEmpty()) {
			Screen2ListItem nextTicket = level2Tickets.get(0);
			Bundle arguments = buildTicketArguments(nextTicket);
			showFragment(ParamSelector.selectParamFragment(arguments, null));
		}
	}

	private Bundle buildTicketArguments(Screen2ListItem next) {
		// nextParams must hold at least one value, because its first element is read and an array
		// one element shorter is built from it.
		int[] nextParams = next.getNextParams();
		// Replaces the shared selection with a fresh one. The following screens read it through
		// FragmentNavigator.
		FragmentNavigator.setSelection(new Ticket());
        Ticket currTicket = FragmentNavigator.getSelection();
        currTicket.setCategories(nextParams);
        currTicket.setAgbType(next.getAcceptAgbType());

		currTicket.setType(Ticket.TicketType.WSW_ABO);

		//Copy filters
		for (int i = 0; i <= 5; i++) {
            currTicket.setSingleFilter(i, next.getFilter()[i]);
		}

        int[] alteredNextParams = new int[nextParams.length - 1];
        // If the new ticket already matches the filter for the first parameter, that step is
        // dropped. For example, {3, 7, 9} becomes {7, 9} when hasFilterMatch(3) is true and stays
        // {3, 7, 9} otherwise.
        if (currTicket.hasFilterMatch(nextParams[0])) {
			System.arraycopy(nextParams, 1, alteredNextParams, 0, nextParams.length - 1);
		} else {
			alteredNextParams = nextParams;
		}

        // The arguments carry the remaining parameter steps, the serialized new selection and the
        // abo flag set to true.
        return TicketArguments.toBundle(new TicketArguments.Builder()
                .setNextParams(alteredNextParams)
                .setCurrTicket(FragmentNavigator.getSelection().serialize())
                .setAbo(true)
                .build());
    }

	@Override
	public void onResume() {
		super.onResume();
		setHeaderTitle(getString(R.string.abo_screens_title));
	}

	@Override
	public String getScreenName() {
		return "AboInfoScreen";
	}
}

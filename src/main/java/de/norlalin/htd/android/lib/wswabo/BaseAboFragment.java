package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.Switch2FragmentsArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.TariffEntry;

public class BaseAboFragment extends BaseFragment {

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Returns to the subscription menu with a cleared back stack. Does nothing when no navigation
     * host is attached.
     */
    protected void openNextScreen() {
        Navigator navigator = getNavigationHost();
        if (navigator != null) {
            navigator.showFragmentWithOptions(new AboMenuFragment(), new Switch2FragmentsArguments.Builder().setClearBackstack(true).build());
        }
    }

    /**
     * An info screen: the text and an OK button that returns to the subscription menu.
     */
    protected View inflateInfo(LayoutInflater inflater, ViewGroup container, int textRes) {
        View view = inflater.inflate(R.layout.abo_info, container, false);
        ((TextView) view.findViewById(R.id.abo_info_text)).setText(textRes);
        view.findViewById(R.id.abo_info_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNextScreen();
            }
        });
        return view;
    }

    protected void openSelectionScreen(Bundle extras) {
        showFragment(ParamSelector.selectParamFragment(extras, this));
    }

    /**
     * A null item is ignored and the screen stays. Otherwise the value and its name (the area screen
     * reads the ticket name) go into the shared ticket selection before moving on.
     */
    protected void saveSelection(TariffEntry item, int filterIndex) {
        if (item != null) {
            final Ticket ticket = FragmentNavigator.getSelection();
            ticket.setParamValue(filterIndex, item.getValue());
            ticket.filterValues[filterIndex] = item.getName();

            openSelectionScreen((Bundle) null);
        }
    }

    /**
     * False when there are no arguments or the flag is absent.
     */
    protected boolean isChangeFlow() {
        final Bundle args = getArguments();
        return args != null && args.getBoolean("changeFlow");
    }
}

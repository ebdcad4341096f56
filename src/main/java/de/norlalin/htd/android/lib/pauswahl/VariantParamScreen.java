/*
 * Collects one free-text place value for the parameter fixed at construction (7 here, 8 or 9 in
 * the subclasses) and writes it into the shared selection from FragmentNavigator. The input hint
 * is the tariff's screen title for that parameter. onResume restores the selection from the
 * arguments, and the Next button stores the text and lets ParamSelector choose the following
 * screen.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;

/**
 * Start input as text, for tariffs without stop search (parameter 7); ParamScreenEight and
 * ParamScreenNine are the destination and via counterparts. With a price-level tariff the
 * parameter list that has destination 8 after start 7 is handed back to ParamSelector.
 */
public class VariantParamScreen extends BaseFragment implements View.OnClickListener {

    /**
     * Ticket parameter index this screen fills; it selects the slot in filterValues and paramSet,
     * and decides whether fromHst or toHst is set as well.
     */
    private final int param;
    private EditText input;

    public VariantParamScreen() {
        this(7);
    }

    public VariantParamScreen(int count, int[] nextParams) {
        this(7);
        indexes = nextParams;
    }

    /**
     * Subclasses pass 8 or 9 here; the public constructors fix the value at 7.
     */
    protected VariantParamScreen(int param) {
        this.param = param;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_form_with_button, container, false);
        input = view.findViewById(R.id.inputIdent);
        view.findViewById(R.id.btn_Weiter).setOnClickListener(this);
        ((TextInputLayout) view.findViewById(R.id.input_ident_container))
                .setHint(AppConfig.getInstance(getActivity()).getScreenTitle(
                        PrefsHelper.toInt(FragmentNavigator.getSelection().filters[0]), param));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String currTicket = TicketArguments.fromBundle(getArguments()).getCurrTicket();
        if (currTicket != null) {
            FragmentNavigator.getSelection().deserialize(currTicket);
        }
        setHeaderTitle(getString(R.string.menu_TicketErwerb));
    }

    @Override
    public void onClick(View v) {
        // Whitespace-only input counts as empty: the missing-input dialog names the field by its
        // hint, and the selection stays unchanged.
        String text = input.getText().toString().trim();
        if (text.length() == 0) {
            ErrorDialogs.showMissingInputDialog(getActivity(), input.getHint());
            return;
        }
        Ticket ticket = FragmentNavigator.getSelection();
        ticket.filterValues[param] = text;
        ticket.paramSet[param] = true;
        // Start and destination texts are also kept in fromHst and toHst, which serialize writes
        // as elements of their own; parameter 9 keeps only its text slot.
        if (param == 7) {
            ticket.fromHst = text;
        } else if (param == 8) {
            ticket.toHst = text;
        }
        hideKeyboard();
        showFragment(ParamSelector.selectParamFragment(null, this));
    }

    @Override
    public String getScreenName() {
        return "InputStartText";
    }
}

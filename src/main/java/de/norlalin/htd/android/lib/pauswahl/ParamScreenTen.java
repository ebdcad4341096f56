/*
 * Asks for one text value and stores it in slot 10 of the shared ticket. The field hint comes from
 * the label of the ticket's first filter. On Weiter, non-empty text goes into filterValues[10],
 * paramSet[10] is marked true and ParamSelector picks the next screen. Empty text shows a
 * missing-input dialog instead.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;

public class ParamScreenTen extends BaseFragment implements View.OnClickListener {

    private EditText identField = null;
    private Button weiterButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        AppLog.info(getScreenName(), "onCreateView()");

        return inflater.inflate(R.layout.frag_form_with_button, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up once the activity exists. The hint is read at that point, before
        // onResume restores the ticket from the arguments.
        identField = (EditText)this.findViewByIdSafe(R.id.inputIdent);
        weiterButton = (Button)this.findViewByIdSafe(R.id.btn_Weiter);
        weiterButton.setOnClickListener(this);

        ((TextInputLayout) this.findViewByIdSafe(R.id.input_ident_container)).setHint(onFinished());
    }

    private String onFinished() {
        // The hint is the label of the ticket's first filter, formatted by AppConfig. The ticket
        // in the shared selection must already hold filters here.
        return AppConfig.getInstance(getActivity()).formatText(AppConfig.getLabel(FragmentNavigator.getSelection().filters[0]), 10);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Arguments auslesen
        Bundle args = getArguments();
        String keyId = null;
        if (args != null) {
            TicketArguments ticketArgs = TicketArguments.fromBundle(args);
            keyId = ticketArgs.getCurrTicket();
        }

        // The ticket is restored from its serialized form only when the arguments carry one.
        // Otherwise the shared selection is used as it is.
        if (keyId != null) {
            FragmentNavigator.getSelection().deserialize(keyId);
        }

        AppLog.verbose(this.getScreenName(), "onResume");

        setHeaderTitle(getString(R.string.menu_TicketErwerb));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the soft keyboard the text field may have left open when the screen stops.
        this.hideKeyboard();
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == weiterButton.getId()) {

            // Only the length is checked, so any non-empty text passes, a single space included.
            if (hasIdentInput()) {
                Ticket ticket = FragmentNavigator.getSelection();
                ticket.filterValues[10] = identField.getText().toString();
                // Marks slot 10 as filled alongside the stored value.
                ticket.paramSet[10] = true;

                this.showFragment(ParamSelector.selectParamFragment(null, this));
            }
            else {
                // The dialog names the missing field by the hint set in onActivityCreated.
                ErrorDialogs.showMissingInputDialog(getActivity(), identField.getHint());
            }
        }

    }

    private boolean hasIdentInput() {
        return identField.getText().length() > 0;
    }

    @Override
    public String getScreenName() {
        return "InputIdent";
    }
}

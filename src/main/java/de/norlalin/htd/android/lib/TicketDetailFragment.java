/*
 * Shows the details of one bought ticket. The ticket comes from setTicket or, if none was set, is
 * read from the database on the first resume by the "ticketID" argument. onResume then fills the
 * layout's text views from it, building the title from description parts 01 to 04.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket;

/**
 * One bought ticket: given by setTicket, or read from the database by the argument "ticketID".
 */
public class TicketDetailFragment extends BaseFragment {

    /**
     * Null until setTicket or the first onResume; once loaded, it is kept for later resumes.
     */
    private Ticket ticket;

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.purchase_ticket_detail, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.title_ticket_detail));
        if (ticket == null) {
            // Without a preset ticket, the fragment needs arguments carrying the "ticketID" of a
            // stored ticket.
            ticket = DatabaseHelper.getInstance(getActivity()).getTicketById(getArguments().getString("ticketID"));
        }
        View view = getView();
        // The title is made of the description parts 01 to 04 ("#01=...", '|' marks line breaks).
        StringBuilder title = new StringBuilder();
        // Example: "#01=Single|ticket#02=Zone A#05=x" splits into "", "01=Single|ticket", "02=Zone
        // A" and "05=x". Only 01 and 02 match, which gives "Single\nticket Zone A" after the
        // trailing space is trimmed.
        for (String part : ticket.getDescription().split("#")) {
            if (part.matches("0[1-4]=.*")) {
                title.append(part.substring(3).replace('|', '\n')).append(' ');
            }
        }
        ((TextView) view.findViewById(R.id.detail_title)).setText(title.toString().trim());
        ((TextView) view.findViewById(R.id.detail_validity)).setText(getString(R.string.msg_GueltigAb) + " " + ticket.getValidFrom()
                + "\n" + getString(R.string.lbl_GueltigBis) + " " + ticket.getValidTo());
        ((TextView) view.findViewById(R.id.detail_price)).setText(getString(R.string.lbl_Preis) + " " + ticket.getPrice());
        ((TextView) view.findViewById(R.id.detail_user)).setText(getString(R.string.lbl_ticket_user) + " " + ticket.getUserName());
        ((TextView) view.findViewById(R.id.detail_ticket_id)).setText(getString(R.string.lbl_ticket_id) + " " + ticket.getTicketId()
                + "\n" + getString(R.string.lbl_ticket_purchase_time) + " " + ticket.getPurchaseTime());
        ((TextView) view.findViewById(R.id.detail_barcode)).setText(ticket.getBarcode());
        ((TextView) view.findViewById(R.id.detail_tariff_info)).setText(ticket.getTariffInfo());
    }

    @Override
    public String getScreenName() {
        return "TicketDetail";
    }
}

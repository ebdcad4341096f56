/*
 * Lists the tickets stored in the local database and opens a TicketDetailFragment for a tapped
 * one. The list is read again on every onResume, so tickets stored while another screen was shown
 * appear on return. tickets is the same list the adapter shows, so onItemClick can map a position
 * straight to its ticket.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.dbobj.Ticket;

import java.util.List;

/**
 * The bought tickets stored in the database; a tap opens the ticket.
 */
public class BoughtTicketsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private List<Ticket> tickets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.title_bought_tickets));
        tickets = DatabaseHelper.getInstance(getActivity()).getTickets();
        listView.setAdapter(new PurchasedSectionAdapter(getActivity(), tickets, R.layout.gekaufte_abschnitte_listitem));
        // An empty list still gets its adapter; the toast only tells the user why nothing is
        // shown.
        if (tickets.isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_no_bought_tickets, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Ticket ticket = tickets.get(position);
        TicketDetailFragment fragment = new TicketDetailFragment();
        fragment.setTicket(ticket);
        Bundle args = new Bundle();
        // The ticket is passed both as an object and as its id under "ticketID" in the arguments.
        args.putString("ticketID", ticket.getTicketId());
        fragment.setArguments(args);
        showFragment(fragment);
    }

    @Override
    public String getScreenName() {
        return "GekaufteTickets";
    }
}

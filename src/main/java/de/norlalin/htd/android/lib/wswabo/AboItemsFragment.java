/*
 * Screen for choosing the time duration of an abo ticket. It first restores the shared ticket
 * selection from the bundle's current-ticket string. It then keeps only those level 2 tariff
 * entries whose index bit is set in the selection's filter 2 and shows them in a single-choice
 * list. Selecting a row enables the next button only while a row is selected, and it shows a hint
 * that matches the chosen ticket type. The next button passes the selected entry to saveSelection
 * with level 2.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.TariffEntry;

import java.util.Iterator;
import java.util.List;

/**
 * Fragment that can be used to select the time duration for the ticket
 */
public class AboItemsFragment extends BaseAboFragment {

    private AboItemAdapter ticketAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View aboScreen = inflater.inflate(R.layout.frag_wsw_new_abo_items, container, false);

        return aboScreen;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button nextButton = view.findViewById(R.id.button_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds because the adapter is built from the TariffEntry list that
                // onFinished returns. With no row selected, null is passed.
                AboItemsFragment.this.saveSelection((TariffEntry) ticketAdapter.getSelectedItem(), 2);
            }
        });

        // Set the icons for each row that is displayed in this screen.
        view.findViewById(R.id.image_ticket1000).setVisibility(View.VISIBLE);
        view.findViewById(R.id.image_ticket2000).setVisibility(View.VISIBLE);

        // Set title
        ((TextView) view.findViewById(R.id.title)).setText(R.string.abo_title_time);

        final TextView ticketText = view.findViewById(R.id.ticket_text);

        final RecyclerView recyclerView = view.findViewById(R.id.items_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        //initialize current ticket selection with bundle information if present
        Bundle b = getArguments();
        // The selection has to be deserialized before onFinished runs, because onFinished reads
        // the filters of this shared selection.
        if (b != null) {
            String ticketString = TicketArguments.fromBundle(b).getCurrTicket();
            if (ticketString != null) {
                FragmentNavigator.getSelection().deserialize(ticketString);
            }
        }

        List<TariffEntry> items = onFinished();
        ticketAdapter = new AboItemAdapter(items, new AboItemAdapter.ItemSelectionListener() {
            @Override
            public void onItemSelected() {
                // Deselecting the only chosen row disables the button again and clears the hint.
                nextButton.setEnabled(ticketAdapter.getSelectedItem() != null);
                updateHint(ticketText, (TariffEntry) ticketAdapter.getSelectedItem());
            }
        });
        recyclerView.setAdapter(ticketAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.abo_screens_title));
    }

    /**
     * Entries are removed through the iterator of the clone, not of the list that settings
     * returns.
     */
    public List<TariffEntry> onFinished() {
        AppConfig settings = FragmentNavigator.getSettings(getContext());
        Ticket currTicket = FragmentNavigator.getSelection();

        List<TariffEntry> abo1 = (List<TariffEntry>) settings.getTariffEntries(2).clone();

        long filter2 = currTicket.filters[2];

        Iterator<TariffEntry> iterator = abo1.iterator();
        while (iterator.hasNext()) {
            TariffEntry entry = iterator.next();
            int mask = 1;
            // The entry's index picks one bit of filter 2, and the entry stays only if that bit is
            // set. With filter2 = 5 (binary 101), the entries with index 0 and 2 stay and the
            // entry with index 1 is removed.
            mask = mask << entry.getIndex();
            //Check if it matches
            if ((filter2 & mask) <= 0) {
                iterator.remove();
            }
        }
        return abo1;
    }

    /**
     * Maps the normalized ticket type to one of four hint strings. A null entry, which is what the
     * adapter reports after a deselect, clears the hint text.
     */
    private void updateHint(TextView ticketText, TariffEntry tariffEntry) {
        if (tariffEntry != null) {
            int message = 0;
            String ticketTypeString = TicketTypeMapper.normalizeTicketType(tariffEntry.getTitle());
            if (ticketTypeString.equals("Ticket1000")) {
                message = R.string.abo_ticket_1000_hint;
            } else if (ticketTypeString.equals("Ticket1000 9")) {
                message = R.string.abo_ticket_1000_9_hint;
            } else if (ticketTypeString.equals("Ticket2000")) {
                message = R.string.abo_ticket_2000_hint;
            } else if (ticketTypeString.equals("Ticket2000 9")) {
                message = R.string.abo_ticket_2000_9_hint;
            }
            ticketText.setText(message);
        } else {
            ticketText.setText("");
        }
    }

    @Override
    public String getScreenName() {
        return "AboTicketTime";
    }
}

/*
 * Shows a list of tariff entries for a subscription ticket and stores the chosen entry in the
 * shared ticket selection. onViewCreated reads the selection's name at filter index 2 to pick the
 * ticket icon. It then applies a serialized ticket from the arguments, if there is one, and fills
 * an AboItemAdapter with the entries that onFinished allows. The adapter's selection callback
 * enables the next button, whose click passes the selected entry to saveSelection for filter index
 * 1.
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

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.ColorUtils;
import de.norlalin.htd.android.lib.util.TariffEntry;
import de.norlalin.htd.android.lib.util.param.SpanParams;

import java.util.Iterator;
import java.util.List;

public class AboTicketAreaFragment extends BaseAboFragment {

    private AboItemAdapter itemAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_wsw_new_abo_items, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Button nextButton = (Button) view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveSelection ignores a null item, so a click without a chosen entry leaves the
                // screen as it is. Otherwise it stores the value and name and opens the parameter
                // selection screen.
                saveSelection((TariffEntry) itemAdapter.getSelectedItem(), 1);
            }
        });

        // This name string drives the icon choice below.
        String currentTicket = FragmentNavigator.getSelection().filterValues[2];
        ((TextView)view.findViewById(R.id.title)).setText(R.string.abo_title_area);

        ColorUtils.setSpannedText((BrandedTextView) view.findViewById(R.id.ticket_text),
                new SpanParams.Builder()
                        .setText(getString(R.string.abo_wsw_agb_clickable_part))
                        .setHint(getContext().getString(R.string.abo_ticket_hint))
                        .setColor(AppConfig2.getTextColor(getContext()))
                        .setSpan(new LinkSpan.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String link) {
                                Navigator navigator = getNavigationHost();
                                if (navigator != null) {
                                    navigator.openUrl(getString(R.string.abo_wsw_agb_url));
                                }
                            }
                        })
                        .build());

        final View ticket1000Icon = view.findViewById(R.id.image_ticket1000);
        final View ticket2000Icon = view.findViewById(R.id.image_ticket2000);
        // The match is on a substring, so "Ticket1000 9" also matches. When neither name appears,
        // both icons keep their layout visibility.
        if (currentTicket.contains("Ticket1000")) {
            ticket1000Icon.setVisibility(View.VISIBLE);
            ticket2000Icon.setVisibility(View.GONE);
        } else if (currentTicket.contains("Ticket2000")) {
            ticket2000Icon.setVisibility(View.VISIBLE);
            ticket1000Icon.setVisibility(View.GONE);
        }

        final RecyclerView itemsList = (RecyclerView) view.findViewById(R.id.items_list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        itemsList.setLayoutManager(llm);

        Bundle args = getArguments();
        if (args != null) {
            // A serialized ticket in the arguments is loaded into the shared selection before the
            // list is computed, so the region mask that onFinished reads comes from it.
            TicketArguments arguments = TicketArguments.fromBundle(args);
            String ticketString = arguments.getCurrTicket();
            if (ticketString != null) {
                FragmentNavigator.getSelection().deserialize(ticketString);
            }
        }
        List<TariffEntry> items = onFinished();

        // Enables the next button only while the adapter reports a selected item.
        itemAdapter = new AboItemAdapter(items, new AboItemAdapter.ItemSelectionListener() {
            @Override
            public void onItemSelected() {
                nextButton.setEnabled(itemAdapter.getSelectedItem() != null);
            }
        });
        itemsList.setAdapter(itemAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeaderTitle(getString(R.string.abo_screens_title));
    }

    /**
     * Returns the tariff entries for key 1 that the selected ticket allows. The list is cloned, so
     * removing entries does not alter the settings' own list. An entry stays only when the bit at
     * its index is set in ticket.filters[1]. For example, mask 5 (binary 101) keeps indexes 0 and
     * 2 and drops index 1.
     */
    public List<TariffEntry> onFinished() {
        final AppConfig settings = FragmentNavigator.getSettings(getContext());
        final Ticket ticket = FragmentNavigator.getSelection();

        List<TariffEntry> items = (List<TariffEntry>) settings.getTariffEntries(1).clone();
        long validRegions = ticket.filters[1];
        Iterator<TariffEntry> iterator = items.iterator();
        while(iterator.hasNext()) {
            TariffEntry item = iterator.next();
            if ((validRegions & (1 << item.getIndex())) <= 0) {
                iterator.remove();
            }
        }
        return items;
    }

    @Override
    public String getScreenName() {
        return "AboTicketArea";
    }

}

/*
 * Offers start dates for a subscription ticket and writes the chosen date into the shared ticket
 * selection. onFinished builds one or two AboItem entries, each the first day of a coming month at
 * the start of the day, and an AboItemAdapter shows them. Choosing an entry enables the next
 * button. Its click hands the item to selectDate, which sets the date filter and date mode on the
 * selection and opens the parameter selection screen.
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
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.ColorUtils;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.SelectableItem;
import de.norlalin.htd.android.lib.util.param.SpanParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AboTicketDateFragment extends BaseAboFragment {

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
                selectDate((AboItem) itemAdapter.getSelectedItem());
            }
        });

        ((TextView)view.findViewById(R.id.title)).setText(R.string.abo_title_date);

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

        final RecyclerView itemsList = (RecyclerView) view.findViewById(R.id.items_list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        itemsList.setLayoutManager(llm);

        List<SelectableItem> items = onFinished();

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
     * Always offers the first of next month, and adds the first of the month after only if it lies
     * less than 42 days ahead. For example, at 10 March 14:00 the list holds only 1 April, because
     * 1 May is 51 days 10 hours away. At 25 March 14:00, 1 May is 36 days 10 hours away, so it is
     * offered too.
     */
    public List<SelectableItem> onFinished() {
        final List<SelectableItem> list = new ArrayList<>();
        final Calendar now = Calendar.getInstance();
        // Captured before the calendar is moved, as the reference point for the range check.
        final long currentMillis = now.getTimeInMillis();
        // Adding a month clamps the day, so 31 January becomes the end of February, before the day
        // is set to 1; this way no month is skipped.
        now.add(Calendar.MONTH, 1);
        now.set(Calendar.DATE, now.getActualMinimum(Calendar.DATE));
        // Sets the hour, minute, second and millisecond fields to their minimums, so each offered
        // date starts at the beginning of its day.
        now.set(Calendar.HOUR_OF_DAY, now.getActualMinimum(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
        now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
        now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
        list.add(new AboItem(DateFormatter.formatDate(now), now.getTime()));

        now.add(Calendar.MONTH, 1);
        if (now.getTimeInMillis() - currentMillis < maxRangeMillis) {
            list.add(new AboItem(DateFormatter.formatDate(now), now.getTime()));
        }
        return list;
    }

    /**
     * 42 days is 3,628,800,000 ms, which is beyond int range, so the leading L keeps the product a
     * long. As an instance field it is set at construction, before onFinished can run.
     */
    private final long maxRangeMillis = 42L * 24 * 60 * 60 * 1000;

    protected void selectDate(AboItem item) {
        final Ticket ticket = FragmentNavigator.getSelection();
        // Stores the start date as epoch milliseconds in slot 6, marks that slot as set and sets
        // date mode 1 before moving on.
        ticket.filters[6] = item.getDate().getTime();
        ticket.paramSet[6] = true;
        ticket.setDateMode(1);
        openSelectionScreen((Bundle) null);
    }

    @Override
    public String getScreenName() {
        return "AboTicketDate";
    }
}

/*
 * Offers three valid-from dates as a list and, on a tap, stores the chosen one as the date filter
 * with mode 4 before ParamSelector opens the next parameter screen. The dates field is filled in
 * onCreateView in the same order as the rows, so one list position indexes both. onResume first
 * restores the selection from the fragment arguments, so the tap writes into that restored ticket.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Valid-from choice of date mode 4 (e.g. monthly tickets): today or the first day of one of the
 * next two months.
 */
public class ParamScreenSix extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Calendars that match the list rows by index: 0 is now, and 1 and 2 are the first days of the
     * next two months at 00:00.
     */
    private final List<Calendar> dates = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        ListView listView = view.findViewById(R.id.main_listview);
        listView.setOnItemClickListener(this);

        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        Calendar date = Calendar.getInstance();
        // Each pass records the current date and then moves to the first day of the following
        // month. Day 1 is set before adding a month so that, for example, 31 January does not land
        // on 28 February. Starting from 15 March 10:30, the rows are today, 1 April 00:00 and 1
        // May 00:00.
        for (int i = 0; i < 3; i++) {
            // A clone is stored because date keeps changing later in the loop.
            dates.add((Calendar) date.clone());
            HashMap<String, Object> row = new HashMap<>();
            // Row 0 shows the localised today label instead of a date; the later rows use the
            // medium date format of the default locale.
            row.put("title", i == 0 ? getString(R.string.lbl_heute)
                    : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.getTime()));
            row.put("icon", R.drawable.ic_eintrag);
            rows.add(row);
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.add(Calendar.MONTH, 1);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
        }
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.menu_row,
                new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user}));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String currTicket = TicketArguments.fromBundle(getArguments()).getCurrTicket();
        if (currTicket != null) {
            FragmentNavigator.getSelection().deserialize(currTicket);
        }
        setHeaderTitle(getString(R.string.msg_GueltigAb));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Calendar at the tapped position goes in with date mode 4, and ParamSelector then
        // picks the next screen from the updated selection.
        FragmentNavigator.setDateFilter(dates.get(position), 4);
        showFragment(ParamSelector.selectParamFragment(null, this));
    }

    @Override
    public String getScreenName() {
        return "InputVfdMonth";
    }
}

/*
 * Lets the user set how many passengers of each user type go on the shared ticket, with one seek
 * bar per type. onActivityCreated builds userRows from the tariff entries of group 3 that the
 * ticket's filters[3] bitmask enables, along with their current counts. onResume restores the
 * ticket from the arguments, and onFinished then draws one row per entry. The seek bar callbacks
 * write counts back into userRows, and the confirm click copies them into the ticket and moves on
 * to the next parameter screen. At least one count above zero is needed to go on.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketArguments;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.TariffEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class AltParamScreenThree extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Its id is compared against the clicked view in onClick.
     */
    private Button confirmButton = null;
    /**
     * Tariff entries of group 3 left after filtering, in the same order as userRows.
     */
    private List<TariffEntry> userTypes = null;
    /**
     * One map per shown user type, with keys "num" (Integer count), "multi" (plural label) and
     * "single" (singular label). List position i belongs to seek bar and label i.
     */
    private ArrayList<HashMap<String, Object>> userRows = new ArrayList<HashMap<String, Object>> ();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        AppLog.info(getScreenName(), "onCreateView()");

        return inflater.inflate(R.layout.frag_multi_user_2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        confirmButton = (Button)this.findViewByIdSafe(R.id.btn_weiter);
        confirmButton.setOnClickListener(this);

        // Daten einlesen
        this.userRows = new ArrayList<HashMap<String, Object>> ();

        AppConfig settings = FragmentNavigator.getSettings(getActivity());

        Ticket ticket = FragmentNavigator.getSelection();

        // Arguments auslesen
        Bundle args = getArguments();
        if (args != null) {
            TicketArguments ticketArgs = TicketArguments.fromBundle(args);
            // Arguments, when present, overwrite the shared selection before filters and counts
            // are read from it.
            ticket.deserialize(ticketArgs.getCurrTicket());
        }

        // Entries the filter excludes are removed through the iterator below, so the removals go
        // to the list returned by clone().
        userTypes = (List<TariffEntry>) settings.getTariffEntries(3).clone();

        // Filter setzen
        long filterVal = ticket.filters[3];
        int[] userNums = ticket.getUserCounts();

        int idx = 0;
        for (Iterator iter = userTypes.iterator(); iter.hasNext() ; ) {
            TariffEntry userEntry = (TariffEntry)iter.next();

            // Each entry's own index picks its bit in the filter. Index 2 gives mask 4, and a
            // filter of 6 (binary 110) keeps the entries with index 1 and 2.
            long userMask = 1 << userEntry.getIndex();
            if ((filterVal & userMask) > 0) {
                // idx counts every entry, kept or not, so each count is taken from the entry's
                // position in the full group list. With filter binary 101 over entries 0, 1 and 2,
                // the rows get userNums[0] and userNums[2].
                int num = userNums[idx];

                HashMap<String, Object> row = new HashMap<String, Object>();
                row.put("num", new Integer(num));
                row.put("multi", userEntry.multiLabel);
                row.put("single", userEntry.getSingleLabel());

                userRows.add(row);
            }
            else {
                iter.remove();
            }

            ++idx;
        }

        // Erster Eintrag muss mehr als 0 sein
        if (!hasUserCount() && !userRows.isEmpty()) {

            // When no row has a count above zero, the first row starts at 1, so the screen opens
            // in a state that onClick accepts.
            HashMap<String, Object> row = userRows.get(0);
            row.put("num", 1);

            userRows.set(0, row);
        }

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

        if (keyId != null) {
            // The arguments are read again here so the shared selection matches this screen's
            // ticket each time it comes back to the front. userRows itself is not rebuilt.
            FragmentNavigator.getSelection().deserialize(keyId);
        }

        // onActivityCreated runs before onResume, so userRows is filled by the time the rows are
        // drawn.
        onFinished();

        setHeaderTitle(getString(R.string.menu_TicketErwerb));
    }

    /**
     * Hides all six row containers, then shows one per entry of userRows and fills its label and
     * seek bar. Only six slots exist: a row at position 6 or later gets no views, because tv and
     * sb stay null.
     */
    protected void onFinished() {
        // alles unsichtbar stellen
        this.findViewByIdSafe(R.id.llUserType0).setVisibility(View.GONE);
        this.findViewByIdSafe(R.id.llUserType1).setVisibility(View.GONE);
        this.findViewByIdSafe(R.id.llUserType2).setVisibility(View.GONE);
        this.findViewByIdSafe(R.id.llUserType3).setVisibility(View.GONE);
        this.findViewByIdSafe(R.id.llUserType4).setVisibility(View.GONE);
        this.findViewByIdSafe(R.id.llUserType5).setVisibility(View.GONE);

        // jetzt alle benötigten wieder jeweils sichtbar stellen
        for (int i=0;  i<userRows.size(); i++) {

            HashMap<String, Object> row = userRows.get(i);

            TextView tv = null;
            SeekBar sb = null;

            int num = ((Integer)row.get("num")).intValue();
            String multi = (String)row.get("multi");
            String single = (String)row.get("single");

            switch (i) {
                case 0:
                    this.findViewByIdSafe(R.id.llUserType0).setVisibility(View.VISIBLE);
                    tv = (TextView)this.findViewByIdSafe(R.id.tvUserType0);
                    sb = (SeekBar)this.findViewByIdSafe(R.id.sbUserType0);
                    break;

                case 1:
                    this.findViewByIdSafe(R.id.llUserType1).setVisibility(View.VISIBLE);
                    tv = (TextView)this.findViewByIdSafe(R.id.tvUserType1);
                    sb = (SeekBar)this.findViewByIdSafe(R.id.sbUserType1);
                    break;

                case 2:
                    this.findViewByIdSafe(R.id.llUserType2).setVisibility(View.VISIBLE);
                    tv = (TextView)this.findViewByIdSafe(R.id.tvUserType2);
                    sb = (SeekBar)this.findViewByIdSafe(R.id.sbUserType2);
                    break;

                case 3:
                    this.findViewByIdSafe(R.id.llUserType3).setVisibility(View.VISIBLE);
                    tv = (TextView)this.findViewByIdSafe(R.id.tvUserType3);
                    sb = (SeekBar)this.findViewByIdSafe(R.id.sbUserType3);
                    break;

                case 4:
                    this.findViewByIdSafe(R.id.llUserType4).setVisibility(View.VISIBLE);
                    tv = (TextView)this.findViewByIdSafe(R.id.tvUserType4);
                    sb = (SeekBar)this.findViewByIdSafe(R.id.sbUserType4);
                    break;

                case 5:
                    this.findViewByIdSafe(R.id.llUserType5).setVisibility(View.VISIBLE);
                    tv = (TextView)this.findViewByIdSafe(R.id.tvUserType5);
                    sb = (SeekBar)this.findViewByIdSafe(R.id.sbUserType5);
                    break;
            }

            if (tv!=null) {
                // A count of 1 shows the singular label, and any other count, 0 included, shows
                // the plural one: "1 " plus single, "3 " plus multi.
                tv.setText("" + num + " " + (num == 1 ? single : multi));
            }

            if (sb!=null) {
                // The progress is set before this screen registers as listener, so on first
                // display the initial value does not pass through onProgressChanged.
                sb.setProgress(num);
                sb.setOnSeekBarChangeListener(this);
            }

        }

    }


    @Override
    public void onClick(View v) {

        if (v.getId() == confirmButton.getId()) {

            if (hasUserCount()) {

                Ticket ticket = FragmentNavigator.getSelection();

                // Counts are collected in userRows order, one per shown user type.
                Vector<Integer> userNums = new Vector<Integer>();

                for (HashMap<String, Object> row : this.userRows) {
                    int num = ((Integer)row.get("num")).intValue();
                    userNums.add(num);
                }

                // Nutzeranzahlen setzen
                ticket.setPassengerCounts(userNums);

                // The next screen comes from ParamSelector, given no bundle and this fragment.
                this.showFragment(ParamSelector.selectParamFragment(null, this));

            }
            else {
                // Shown when every row is at zero or there are no rows; the ticket is left
                // unchanged.
                Toast.makeText(getActivity(), getActivity().getString(R.string.msg_NutzerEingeben), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true as soon as one row has a count above zero; with no rows it returns false.
     */
    private boolean hasUserCount() {

        boolean hasValue = false;
        for (int i=0; i<this.userRows.size(); i++) {

            HashMap<String, Object> row = userRows.get(i);

            int num = 0;
            try {
                num = ((Integer)row.get("num")).intValue();
            }
            catch (NumberFormatException ex) {
                // do nothing
            }

            if (num > 0) {
                hasValue = true;
                break;
            }
        }

        return hasValue;
    }

    @Override
    public String getScreenName() {
        // Also used as the log tag in onCreateView.
        return "InputUser";
    }

    /**
     * Maps the moved seek bar to its row by view id, stores the new progress as that row's count
     * and relabels it. The stored count is what onClick and hasUserCount read later. The label
     * follows the same rule as onFinished: 1 is singular, anything else plural.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        int idx = -1;
        TextView tvUserLabel = null;

        if (seekBar.getId() == R.id.sbUserType0) {
            idx = 0;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType0);
        }

        if (seekBar.getId() == R.id.sbUserType1) {
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType1);
            idx = 1;
        }

        if (seekBar.getId() == R.id.sbUserType2) {
            idx = 2;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType2);
        }

        if (seekBar.getId() == R.id.sbUserType3) {
            idx = 3;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType3);
        }

        if (seekBar.getId() == R.id.sbUserType4) {
            idx = 4;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType4);
        }

        if (seekBar.getId() == R.id.sbUserType5) {
            idx = 5;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType5);
        }

        HashMap<String, Object> row = userRows.get(idx);

        row.put("num", new Integer(progress));

        this.userRows.set(idx, row);


        String propertyName = "multi";
        if (progress == 1) {
            propertyName = "single";
        }

        tvUserLabel.setText("" + progress + " " + (String)row.get(propertyName));

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * When the finger lifts, redraws the same label from the seek bar's current progress. It does
     * not write the count, which onProgressChanged has already stored.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        int idx = -1;
        TextView tvUserLabel = null;

        if (seekBar.getId() == R.id.sbUserType0) {
            idx = 0;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType0);
        }

        if (seekBar.getId() == R.id.sbUserType1) {
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType1);
            idx = 1;
        }

        if (seekBar.getId() == R.id.sbUserType2) {
            idx = 2;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType2);
        }

        if (seekBar.getId() == R.id.sbUserType3) {
            idx = 3;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType3);
        }

        if (seekBar.getId() == R.id.sbUserType4) {
            idx = 4;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType4);
        }

        if (seekBar.getId() == R.id.sbUserType5) {
            idx = 5;
            tvUserLabel = (TextView)this.findViewByIdSafe(R.id.tvUserType5);
        }

        HashMap<String, Object> row = userRows.get(idx);

        int progress = seekBar.getProgress();

        String propertyName = "multi";
        if (progress == 1) {
            propertyName = "single";
        }

        tvUserLabel.setText("" + progress + " " + (String)row.get(propertyName));

    }

}

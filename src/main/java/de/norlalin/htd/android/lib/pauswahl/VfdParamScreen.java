/*
 * Lets the user pick a date, a time or both, and stores the result as the ticket's date filter.
 * The mode comes from the "keyInputVfdType" argument in onStart, and onResume uses it to decide
 * which pickers are shown. The ok button copies both pickers into calendar, hands it with the mode
 * to FragmentNavigator.setDateFilter and asks ParamSelector for the next screen. The today button
 * resets calendar to now and pushes its date into the date picker.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamSelector;
import de.norlalin.htd.android.lib.util.AppLog;

import java.util.Calendar;

public class VfdParamScreen extends BaseFragment implements View.OnClickListener {

    /**
     * Starts at the current date and time; onFinished copies its date into the date picker.
     */
    private Calendar calendar = Calendar.getInstance();
    // 1 = nur Datum, 2 = nur Uhrzeit, 3 = Datum und Uhrzeit
    private int inputType = 3;
    private Button okButton = null;
    private Button todayButton = null;
    private DatePicker datePicker = null;
    private TimePicker timePicker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.info(this.getScreenName(), "onCreate()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.info(this.getScreenName(), "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.frag_datetimepicker, container, false);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle b = this.getArguments();
        // getArguments() is used without a null check, so the fragment needs arguments here. A
        // missing key means mode 3.
        this.inputType = b.getInt("keyInputVfdType", 3);
    }

    @Override
    public void onResume() {
        super.onResume();

        setHeaderTitle(getString(R.string.msg_GueltigAb));

        // Views are looked up on every resume, after onStart has set the mode.
        datePicker = (DatePicker)this.findViewByIdSafe(R.id.datepick_htd1);
        timePicker = (TimePicker)this.findViewByIdSafe(R.id.timepick_htd1);

        onFinished();

        okButton = (Button)this.findViewByIdSafe(R.id.dialog_button1);
        okButton.setOnClickListener(this);

        todayButton = (Button)this.findViewByIdSafe(R.id.dialog_button2);
        todayButton.setOnClickListener(this);

        // Mode 2 hides only the date picker, mode 1 hides the time picker below, and mode 3 shows
        // both.
        datePicker.setVisibility(this.inputType == 2 ? View.GONE : View.VISIBLE);

        if (this.inputType == 1) {
            datePicker.requestFocus();
            timePicker.setVisibility(View.GONE);
            // Only in mode 1 does the second button get the lbl_heute text.
            todayButton.setText(R.string.lbl_heute);
        }
        else {
            timePicker.requestFocus();
            timePicker.setVisibility(View.VISIBLE);
            timePicker.setIs24HourView(true);
        }
    }

    @Override
    public void onClick(View view) {

        if (view == okButton) {
            // Gewählte Einstellungen updaten

            datePicker.clearFocus();
            timePicker.clearFocus();

            // Calendar and DatePicker both count months from 0, so the month passes straight
            // through. Both pickers are read whatever the mode, and the mode itself is passed
            // along with the calendar.
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
            calendar.set(Calendar.MONTH, datePicker.getMonth());
            calendar.set(Calendar.YEAR, datePicker.getYear());

            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour().intValue());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute().intValue());

            FragmentNavigator.setDateFilter(calendar, this.inputType);

            this.showFragment(ParamSelector.selectParamFragment(null, this));
        }
        else if (view == todayButton) {
            // Heute Button gedrueckt
            calendar = Calendar.getInstance();
            // Only the date picker is updated; the time picker keeps what it shows, though
            // calendar now holds the current time.
            this.onFinished();
        }
    }

    private void onFinished() {
        // Calendar.DATE is the same field as DAY_OF_MONTH.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    @Override
    public String getScreenName() {
        return "InputVfd";
    }
}

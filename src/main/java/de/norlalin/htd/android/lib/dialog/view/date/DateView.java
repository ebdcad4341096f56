/*
 * Wraps a date picker and a 24-hour time picker, inflated from view_date, so a dialog can show
 * both and read one Calendar back. initViews must have found the pickers before setParameters
 * applies DateOptions to them. resetToNow fills both pickers with the current time. getDate
 * combines the chosen day and time into a new Calendar.
 */
package de.norlalin.htd.android.lib.dialog.view.date;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.date.DateOptions;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.Calendar;
import java.util.List;

public class DateView extends InflatedFrameLayout
{
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateView(@NonNull final Context context)
	{
		super(context);
	}

	public DateView(@NonNull final Context context, @Nullable final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DateView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initViews(final View root, final AttributeSet attrs)
	{
		datePicker = (DatePicker) root.findViewById(R.id.date_picker);
		timePicker = (TimePicker) root.findViewById(R.id.time_picker);
		// The picker reports hours 0 to 23 in either display mode, and getDate stores that value
		// as HOUR_OF_DAY.
		timePicker.setIs24HourView(true);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.view_date;
	}

	public void setParameters(final DateOptions dateOptions)
	{
		hideMissingFields(dateOptions.getEnabledDays());

		// The time picker is shown only when isHighlightSelected() is true. When it is hidden,
		// getDate still reads its hour and minute into the result.
		timePicker.setVisibility(dateOptions.isHighlightSelected() ? VISIBLE : GONE);

		Calendar selectedDate = dateOptions.getSelectedDate();
		if (selectedDate != null)
		{
			// Calendar.MONTH is zero-based, which is what updateDate expects, so the month passes
			// through unchanged. A null selected date leaves the picker's current date in place.
			datePicker.updateDate(
					selectedDate.get(Calendar.YEAR),
					selectedDate.get(Calendar.MONTH),
					selectedDate.get(Calendar.DAY_OF_MONTH));
		}

		Calendar minDate = dateOptions.getMinDate();
		if (minDate != null)
		{
			// Each bound is applied only when present. setMinDate and setMaxDate take epoch
			// milliseconds, hence getTimeInMillis().
			datePicker.setMinDate(minDate.getTimeInMillis());
		}

		Calendar maxDate = dateOptions.getMaxDate();
		if (maxDate != null)
		{
			datePicker.setMaxDate(maxDate.getTimeInMillis());
		}
	}

	public void resetToNow()
	{
		Calendar now = Calendar.getInstance();

		datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		timePicker.setHour(now.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(now.get(Calendar.MINUTE));
	}

	public Calendar getDate()
	{
		// Clearing focus makes a picker commit a value still being typed into one of its fields,
		// so the reads below see that value.
		datePicker.clearFocus();
		timePicker.clearFocus();

		// Starts from now, so seconds and milliseconds keep the current clock's values. Only day,
		// month, year, hour and minute come from the pickers.
		Calendar selectedDate = Calendar.getInstance();
		selectedDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		selectedDate.set(Calendar.MONTH, datePicker.getMonth());
		selectedDate.set(Calendar.YEAR, datePicker.getYear());
		selectedDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		selectedDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());

		return selectedDate;
	}

	private void hideMissingFields(final List<Integer> enabledDays)
	{
		// Looks up the picker's internal year, month and day child views by name in the platform
		// package. getIdentifier returns 0 when no such id exists, and findViewById can return
		// null when the current picker layout lacks that child, so both cases are checked before
		// hiding anything.
		int yearId = getResources().getIdentifier("year", "id", "android");
		int monthId = getResources().getIdentifier("month", "id", "android");
		int dayId = getResources().getIdentifier("day", "id", "android");

		// 2 = Jahr, 1 = Monat, 0 = Tag
		if (!enabledDays.contains(2) && yearId != 0 && datePicker.findViewById(yearId) != null)
		{
			datePicker.findViewById(yearId).setVisibility(GONE);
		}
		else if (!enabledDays.contains(1) && monthId != 0 && datePicker.findViewById(monthId) != null)
		{
			datePicker.findViewById(monthId).setVisibility(GONE);
		}
		else if (!enabledDays.contains(0) && dayId != 0 && datePicker.findViewById(dayId) != null)
		{
			datePicker.findViewById(dayId).setVisibility(GONE);
		}
	}
}

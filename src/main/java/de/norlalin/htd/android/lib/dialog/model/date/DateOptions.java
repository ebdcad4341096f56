/*
 * Immutable set of date-picker constraints built by DateOptionsBuilder: optional min, max and
 * preselected dates, a list of enabled day values, and flags for highlighting and dismissing on
 * selection. Calendar and List references are stored as given, not copied, so changing a passed
 * Calendar afterward changes what the options report.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateOptions {

    /**
     * Null means no lower bound was given; the same holds for maxDate and selectedDate.
     */
    private final Calendar minDate;
    private final Calendar maxDate;
    private final Calendar selectedDate;
    private final List<Integer> enabledDays;
    private final boolean highlightSelected;
    private final boolean dismissOnSelect;

    private DateOptions(final DateOptionsBuilder builder) {
        minDate = builder.minDate;
        maxDate = builder.maxDate;
        selectedDate = builder.selectedDate;
        enabledDays = builder.enabledDays;
        highlightSelected = builder.highlightSelected;
        dismissOnSelect = builder.dismissOnSelect;
    }

    public Calendar getMinDate() {
        return minDate;
    }

    public Calendar getMaxDate() {
        return maxDate;
    }

    public Calendar getSelectedDate() {
        return selectedDate;
    }

    public List<Integer> getEnabledDays() {
        return enabledDays;
    }

    public boolean isHighlightSelected() {
        return highlightSelected;
    }

    public boolean isDismissOnSelect() {
        return dismissOnSelect;
    }

    public static final class DateOptionsBuilder {
        private Calendar minDate;
        private Calendar maxDate;
        private Calendar selectedDate;
        private List<Integer> enabledDays;
        private boolean highlightSelected;
        private boolean dismissOnSelect;

        /**
         * Unless replaced, enabled days are 0, 1 and 2 and both flags are false. Arrays.asList
         * makes this default list fixed-size, so entries cannot be added to or removed from it.
         */
        public DateOptionsBuilder() {
            enabledDays = Arrays.asList(0, 1, 2);
            highlightSelected = false;
            dismissOnSelect = false;
        }

        public DateOptionsBuilder withMinDate(final Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public DateOptionsBuilder withMaxDate(final Calendar maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public DateOptionsBuilder withSelectedDate(final Calendar selectedDate) {
            this.selectedDate = selectedDate;
            return this;
        }

        /**
         * Replaces the whole list rather than merging; passing null makes getEnabledDays return
         * null.
         */
        public DateOptionsBuilder withEnabledDays(final List<Integer> enabledDays) {
            this.enabledDays = enabledDays;
            return this;
        }

        public DateOptionsBuilder withHighlightSelected(final boolean highlightSelected) {
            this.highlightSelected = highlightSelected;
            return this;
        }

        public DateOptionsBuilder withDismissOnSelect(final boolean dismissOnSelect) {
            this.dismissOnSelect = dismissOnSelect;
            return this;
        }

        /**
         * Each call yields a new DateOptions that shares the builder's current references.
         */
        public DateOptions build() {
            return new DateOptions(this);
        }
    }
}

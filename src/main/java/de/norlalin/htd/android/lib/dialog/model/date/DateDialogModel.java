/*
 * Extends the dialog model with a date-picker mode, DateOptions derived from that mode, and a
 * DateCallback. The builder stores mode and callback on top of the common dialog fields. The
 * constructor passes the builder up to DialogModel, then asks DatePresets for the options that
 * match the mode. Modes 0 to 4 map to fixed presets, and any other mode yields null options. build
 * is overridden so code holding a plain DialogModelBuilder still gets a DateDialogModel;
 * buildDateModel returns it with its own type.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.date.DateOptions.DateOptionsBuilder;

import java.util.Arrays;
import java.util.Calendar;

public final class DateDialogModel extends DialogModel {

    private final int mode;
    private final DateOptions dateOptions;
    private final DateCallback callback;

    private DateDialogModel(final DateDialogBuilder builder) {
        super(builder);
        mode = builder.mode;
        // Options are derived when the model is constructed, so their dates come from the clock at
        // that moment, not from when the builder was set up.
        dateOptions = DatePresets.createOptions(builder.mode);
        callback = builder.callback;
    }

    public DateOptions getDateOptions() {
        return dateOptions;
    }

    public DateCallback getCallback() {
        return callback;
    }

    public static final class DateDialogBuilder extends DialogModelBuilder {
        private int mode;
        private DateCallback callback;

        public DateDialogBuilder() {
            // Mode 0 is the default preset: no date after today, with sixteen years ago
            // preselected.
            mode = 0;
        }

        public DateDialogBuilder withMode(final int mode) {
            this.mode = mode;
            return this;
        }

        public DateDialogBuilder withCallback(final DateCallback callback) {
            this.callback = callback;
            return this;
        }

        @Override public DialogModel build() {
            return buildDateModel();
        }

        public DateDialogModel buildDateModel() {
            return new DateDialogModel(this);
        }
    }

    static final class DatePresets {

        static DateOptions createOptions(final int mode) {
            final DateOptions dateOptions;

            // Example: mode 1 gives a min date of now and enabled days 1 and 2, with no max and no
            // preselected date. Modes 3 and 4 share one preset that also sets highlighting and
            // dismiss-on-select.
            switch (mode) {
                case 0:
                    dateOptions = new DateOptionsBuilder()
                            .withMaxDate(Calendar.getInstance())
                            .withSelectedDate(sixteenYearsAgo())
                            .withEnabledDays(Arrays.asList(0, 1, 2))
                            .build();
                    break;
                case 1:
                    dateOptions = new DateOptionsBuilder()
                            .withMinDate(Calendar.getInstance())
                            .withEnabledDays(Arrays.asList(1, 2))
                            .build();
                    break;

                case 2:
                    dateOptions = new DateOptionsBuilder()
                            .withMinDate(Calendar.getInstance())
                            .withEnabledDays(Arrays.asList(0, 1, 2))
                            .build();
                    break;
                case 3:
                case 4:
                    dateOptions = new DateOptionsBuilder()
                            .withMinDate(Calendar.getInstance())
                            .withEnabledDays(Arrays.asList(0, 1, 2))
                            .withHighlightSelected(true)
                            .withDismissOnSelect(true)
                            .build();
                    break;
                // Unknown modes, including negatives, produce null options, and the model is still
                // built with them.
                default:
                    dateOptions = null;
            }

            return dateOptions;
        }

        /**
         * Subtracts sixteen years from the current moment; Calendar.add moves 29 February to 28
         * February when the target year is not a leap year.
         */
        private static Calendar sixteenYearsAgo() {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -16);
            return calendar;
        }
    }
}

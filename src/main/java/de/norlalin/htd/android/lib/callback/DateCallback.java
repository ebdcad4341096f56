/*
 * Receives the date the user picked, as a Calendar.
 */
package de.norlalin.htd.android.lib.callback;

import java.util.Calendar;

public interface DateCallback {
    void onDateSelected(Calendar date);
}

/*
 * Small conversions for param values: decimal parsing, fraction text and length limits.
 */
package de.norlalin.htd.android.lib.analytics.util;

import android.text.TextUtils;

import de.norlalin.htd.android.lib.util.StringUtils;

public class ParamUtils {

    public static Double parseDouble(String value) {
        // Null gives null. A comma is read as the decimal point, so "3,5" gives 3.5. Text that is
        // not a number throws NumberFormatException.
        return (value == null) ? null :
                Double.valueOf(Double.parseDouble(value.replace(",", ".")));
    }

    public static String formatFraction(final String dividend, final int divisor) {
        // The divisor is boxed to fill the integer placeholder after the slash.
        return StringUtils.format("%1$s / %2$d", dividend, Integer.valueOf(divisor));
    }

    /**
     * Keeps only the last 100 characters of longer values.
     */
    public static String truncateLongValue(String value) {
        if (TextUtils.isEmpty(value) || value.length() <= 100) {
            return value;
        }
        // Null or empty values come back unchanged. A 150-character value keeps indices 50 to 149,
        // the end of the value.
        return value.substring(value.length() - 100, value.length());
    }
}

package de.norlalin.htd.android.lib.util;

import android.widget.EditText;

/**
 * Mobile numbers in the app's form: national digits, "0171..." for German numbers and "00..."
 * for foreign ones ("+49 171 123" and "0049171123" give "0171123", "+43 1" gives "00431").
 */
public final class PhoneNumberFormatter {

    public static String format(String number) {
        String digits = number.replaceAll("\\D", "");
        if (number.trim().startsWith("+")) {
            digits = "00" + digits;
        }
        if (digits.startsWith("0049")) {
            return "0" + digits.substring(4);
        }
        if (digits.startsWith("49")) {
            return "0" + digits.substring(2);
        }
        return digits;
    }

    /** Formats the field's text in place. */
    public static void format(EditText field) {
        field.setText(format(field.getText().toString()));
    }
}

/*
 * Reformats the field after every change: non-digits are dropped, at most six digits are kept, and
 * a slash goes after the first two. For example, "1225" becomes "12/25" and "12/2025x" becomes
 * "12/2025". s.replace triggers afterTextChanged again, so the text is replaced only when it
 * differs; otherwise the calls would repeat without end.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.widget.EditText;

import de.norlalin.htd.android.lib.ui.textwatcher.TextWatcherAdapter;

/**
 * Keeps a card expiry date as "MM/yy" (or "MM/yyyy"): digits only, a slash after the month.
 */
public class ExpiryDateFormatter extends TextWatcherAdapter {

    private final EditText editText;

    public ExpiryDateFormatter(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears an error shown on the field.
        editText.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String digits = s.toString().replaceAll("\\D", "");
        if (digits.length() > 6) {
            digits = digits.substring(0, 6);
        }
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
        if (!formatted.equals(s.toString())) {
            s.replace(0, s.length(), formatted);
        }
    }
}

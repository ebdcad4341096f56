/*
 * Checks the input formatting of the card number and expiry date fields. Each test attaches
 * watchers to the fields of the inflated change personal data layout, types or deletes characters,
 * and compares the text in the field.
 */
package de.norlalin.htd.android.lib;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The formatting rules of the card number and expiry date fields of the change personal data screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DlgTextWatcherTest {

    /**
     * JUnit makes a new instance per test, so each test gets a freshly inflated screen. The theme
     * wrapper lets the layout's themed attributes resolve.
     */
    private final View screen = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
            .inflate(R.layout.frag_change_personal_data, null);

    /**
     * Appending one character at a time fires the watchers after each key, as real typing would.
     */
    private static void type(EditText field, String keys) {
        for (char c : keys.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /**
     * Removes the last character only, like a backspace at the end of the text.
     */
    private static void backspace(EditText field) {
        field.getText().delete(field.length() - 1, field.length());
    }

    @Test
    public void cardNumberIsGroupedInFoursWhileTyping() {
        CreditCardEditText field = screen.findViewById(R.id.edit_card_number);
        field.addTextChangedListener(new CardNumberWatcher(field));

        // The "x" is dropped and the sixteen digits come out in groups of four.
        type(field, "12345x67812345678");
        assertEquals("1234 5678 1234 5678", field.getText().toString());

        // Four deletes take "5678" off the end, leaving "1234 5678 1234 "; the expected text shows
        // that the watcher also removes the trailing space.
        backspace(field);
        backspace(field);
        backspace(field);
        backspace(field);
        assertEquals("1234 5678 1234", field.getText().toString());
    }

    @Test
    public void lastDigitWatcherFormatsAPastedAmexNumber() {
        CreditCardEditText field = screen.findViewById(R.id.edit_card_number);
        field.addTextChangedListener(new CardNumberWatcher(field));
        field.addTextChangedListener(new SpacedDigitsWatcher(field));

        // A 15-digit pasted number is grouped 4-6-5.
        field.setCopyPastedText("371449635398431");
        assertEquals("3714 496353 98431", field.getText().toString());
    }

    @Test
    public void expiryDateGetsMonthSlashYear() {
        EditText field = screen.findViewById(R.id.edit_expiry_date);
        field.addTextChangedListener(new ExpiryDateFormatter(field));

        type(field, "12");
        assertEquals("12", field.getText().toString());
        // The "a" is rejected, and a slash is put in after the two-digit month.
        type(field, "a25");
        assertEquals("12/25", field.getText().toString());
        // Two backspaces leave "12/", and the expected "12" shows that the dangling slash is
        // removed too.
        backspace(field);
        backspace(field);
        assertEquals("12", field.getText().toString());
    }
}

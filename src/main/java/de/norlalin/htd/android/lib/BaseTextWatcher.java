package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Base of the watchers that group the digits of a card number with spaces. Their own edits of the
 * text (selfChange) call them again. editMode is set while a text is put in as a whole
 * (CreditCardEditText.setCopyPastedText): a shorter text is then no deletion.
 */
public abstract class BaseTextWatcher {

    protected EditText editText;
    protected boolean editMode;
    protected String lastText = "";
    protected boolean selfChange;

    /**
     * On a CreditCardEditText only its current digit watcher formats (a change of the card type
     * installs another one).
     */
    protected boolean shouldFormat(Editable s, TextWatcher watcher) {
        if (!(editText instanceof CreditCardEditText)) {
            return true;
        }
        CreditCardEditText field = (CreditCardEditText) editText;
        editMode = field.isPasting();
        return field.getDigitsWatcher() == watcher;
    }

    /**
     * Puts a space at index unless one is there; a digit or letter there moves behind it.
     */
    protected void ensureSpaceAt(Editable s, int index, char c) {
        if (c != ' ') {
            selfChange = true;
            s.insert(index, " ");
        }
    }
}

/*
 * Formats a card-number field as it is edited: digits in blocks of four separated by single
 * spaces. afterTextChanged first undoes a dangling separator after a deletion, then walks the
 * text, keeping spaces only at every fifth position and digits everywhere else. Edits to the
 * Editable fire the watcher again, so selfChange marks those nested calls and lastText holds the
 * previous text for spotting deletions.
 */
package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

public class CardNumberWatcher
        extends BaseTextWatcher
        implements TextWatcher {

    public CardNumberWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears an error previously shown on the field.
        editText.setError(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        if (!shouldFormat(s, this)) {
            return;
        }

        // Only a user deletion takes this path; a nested call caused by this watcher's own edit
        // goes to the else branch, which resets selfChange.
        if (!editMode && lastText.length() > s.length() && !selfChange) {
            if (s.length() > 0 &&
                    s.length() % 5 == 0
                    && ' ' == s.charAt(s.length() - 1)) {
                selfChange = true;
                s.delete(s.length() - 1, s.length());
            }

            // remove one character from each block longer than 4 characters:
            String[] parts = TextUtils.split(s.toString(), String.valueOf(' '));

            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 4) {

                    // Index of the fourth character of block i, assuming earlier blocks are four
                    // characters plus a space; for i = 1 that is 1 * 5 + 3 = 8.
                    int position = i * 5 + 3;
                    selfChange = true;
                    s.delete(position, position + 1);

                }
            }
        } else {
            selfChange = false;
        }

        for (int x = 0; x < s.length(); x++) {

            char c = s.charAt(x);

            // Indexes 4, 9, 14 and so on are separator slots; for example, typing "5" after "1234"
            // puts a digit at index 4, so a space is inserted before it, giving "1234 5".
            if ((x + 1) % 5 == 0) {

                if (Character.isDigit(c)) {

                    String[] parts = TextUtils.split(s.toString(), String.valueOf(' '));

                    // do not insert, if the max number of blocks has been reached:
                    if (parts.length <= 4) {
                        selfChange = true;
                        s.insert(x, String.valueOf(' '));
                    }

                } else if (c != ' ') {
                    selfChange = true;
                    s.delete(x, x + 1);
                }

            } else {

                if (!Character.isDigit(c)) {
                    selfChange = true;
                    s.delete(x, x + 1);
                }

            }

        }

        // Kept so the next call can tell a deletion by comparing lengths.
        lastText = s.toString();

    }

}

package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher auf Textfelder mit Zifferngruppen voneinander getrennt durch Leerzeichen.
 *
 */
public class SpacedDigitsWatcher extends BaseTextWatcher implements TextWatcher
{
    public SpacedDigitsWatcher(EditText editText)
    {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        editText.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (shouldFormat(s, this)) {


            // Wenn der Text kürzer geworden ist, wurde ein Zeichen entfernt
            boolean hasDeletedLetter = !editMode && lastText.length() > s.length();

            if (hasDeletedLetter && !selfChange) {
                // Steht nach dem Löschen ein Leerzeichen am Ende, entfernen wir es ebenfalls
                if ((s.length() == 5 || s.length() == 12) && ' ' == s.charAt(s.length()-1)) {
                    selfChange = true;
                    s.delete(s.length() - 1, s.length());
                }

                String[] sections = TextUtils.split(s.toString(), String.valueOf(' '));
                for (int j=0; j < sections.length; j++) {
                    String sect = sections[j];

                    // Überprüfen die einzelnen Blöcke nach erlaubter Laenge (bis zu 4 bzw. bis zu 6 Ziffern pro Block)
                    if (j == 0 && sect.length() > 4){
                        selfChange = true;
                        s.delete(3, 4);
                    } else if (j == 1 && sect.length() > 6){
                        selfChange = true;
                        s.delete(10, 11);
                    }
                }
            }
            else selfChange = false;	// Wenn hinzugefügt wurde, wurde nicht entfernt.

            for (int i=0; i<s.length(); i++) {
                char c = s.charAt(i);
                if (i == 4) {
                    // Nach der ersten Zifferngruppe ein Leerzeichen anhängen
                    ensureSpaceAt(s, 4, c);
                } else if (i == 11) {
                    // Nach der zweiten Zifferngruppe ein Leerzeichen anhängen
                    ensureSpaceAt(s, 11, c);
                } else if (!Character.isDigit(c)) {
                    // Wenn nicht Ziffer oder Leerzeichen wurde eine Buchstabe eingegeben, sofort löschen
                    selfChange = true;
                    s.delete(i, i+1);
                }
            }


            // Merken uns den aktuellen Text, um auf Löschvorgänge zu prüfen
            lastText = s.toString();
        }
    }

}

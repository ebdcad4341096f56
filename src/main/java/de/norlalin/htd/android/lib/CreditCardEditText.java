package de.norlalin.htd.android.lib;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Card number field. Of the digit watchers added to it only the last one formats.
 */
public class CreditCardEditText extends AppCompatEditText {

    private TextWatcher digitsWatcher;
    private boolean pasting;

    public CreditCardEditText(Context context) {
        super(context);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (watcher instanceof BaseTextWatcher) {
            digitsWatcher = watcher;
        }
        super.addTextChangedListener(watcher);
    }

    /**
     * Sets a whole card number at once; the digit watcher formats it.
     */
    public void setCopyPastedText(String text) {
        pasting = true;
        setText(text);
        pasting = false;
    }

    TextWatcher getDigitsWatcher() {
        return digitsWatcher;
    }

    boolean isPasting() {
        return pasting;
    }
}

/*
 * Dialog content view for entering a PIN, or for changing one with old, new and confirmation
 * fields. initViews finds the fields and applies the type read from the pin_dialog_type XML
 * attribute. setType can later switch between the entry and change layouts. validatePins checks
 * every visible field, writes an error onto each failing layout and returns whether all passed,
 * while getPin and getNewPin return the raw text. Attaching to a window schedules the soft
 * keyboard for the PIN field.
 */
package de.norlalin.htd.android.lib.dialog.view.pin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.PinValidator;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.ColorUtils;
import de.norlalin.htd.android.lib.util.StringUtils;

public class PinDialogView extends InflatedFrameLayout {
    private TextView messageView;

    private EditText pinEditText;

    private EditText newPinEditText;

    private EditText confirmPinEditText;

    private CheckBox storePinBox;

    private TextInputLayout pinLayout;

    private TextInputLayout newPinLayout;

    private TextInputLayout confirmPinLayout;

    private InputMethodManager inputMethodManager;

    /**
     * Reads inputMethodManager, which is only set in onAttachedToWindow. That posts this task with a
     * 500 ms delay, after construction has set this field.
     */
    private final Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(pinEditText, 0);
        }
    };

    public PinDialogView(@NonNull final Context context) {
        super(context);
    }

    public PinDialogView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public PinDialogView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Fetched here rather than in a constructor so it exists before showKeyboardTask can run,
        // which is only after this post.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posting on the edit text means the task runs on its thread after 500 ms, once the layout
        // has had time to settle.
        pinEditText.postDelayed(showKeyboardTask, 500);
    }

    @Override
    public void initViews(final View view, @Nullable final AttributeSet attrs) {
        messageView = view.findViewById(R.id.pin_message);
        pinEditText = view.findViewById(R.id.input_pin_dialog);
        // Focus goes to the first PIN field so the keyboard shown later targets it.
        pinEditText.requestFocus();
        pinLayout = view.findViewById(R.id.input_pin_dialog_layout);

        newPinEditText = view.findViewById(R.id.input_new_pin);
        newPinLayout = view.findViewById(R.id.input_new_pin_layout);
        confirmPinEditText = view.findViewById(R.id.input_confirm_new_pin);
        confirmPinLayout = view.findViewById(R.id.input_confirm_new_pin_layout);
        storePinBox = view.findViewById(R.id.store_pin);
        // Applied last because setType touches pinLayout, newPinLayout and confirmPinLayout, which
        // must already be looked up.
        setType(readPinType(attrs));
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_pin_dialog;
    }

    public void hideStorePin() {
        storePinBox.setVisibility(GONE);
    }

    public void showSaveOption() {
        storePinBox.setVisibility(VISIBLE);
    }

    // 0: enter PIN, 1: change PIN (old, new and confirmation)
    public void setType(final int pinType) {
        // Any value other than 0 or 1 changes nothing, leaving hint and visibility as the layout
        // defined them.
        switch (pinType) {
            case 0:
                pinLayout.setHint(getContext().getString(R.string.lbl_PIN));
                newPinLayout.setVisibility(GONE);
                confirmPinLayout.setVisibility(GONE);
                break;
            case 1:
                pinLayout.setHint(getContext().getString(R.string.lbl_AltePIN));
                newPinLayout.setVisibility(View.VISIBLE);
                confirmPinLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returns an empty string when the field is null, i.e. before initViews has run, instead of
     * throwing.
     */
    public String getPin() {
        return pinEditText == null ? "" : pinEditText.getText().toString();
    }

    public String getNewPin() {
        return newPinEditText == null ? "" : newPinEditText.getText().toString();
    }

    public boolean isStorePinChecked() {
        return storePinBox.isChecked();
    }

    /**
     * All three checks run even after one fails, so every faulty field shows its error at once
     * rather than only the first.
     */
    public boolean validatePins(final PinValidator pinValidator) {
        String error = getPinError(pinValidator, pinEditText);
        final boolean pinOk = StringUtils.isEmpty(error);
        if (!pinOk) {
            pinLayout.setError(error);
        }
        error = getPinError(pinValidator, newPinEditText);
        // The new PIN is still validated in entry mode, but its result is ignored when its layout
        // is GONE, so type 0 passes with an empty new-PIN field.
        boolean newPinOk = StringUtils.isEmpty(error) || newPinLayout.getVisibility() == GONE;
        if (!newPinOk) {
            newPinLayout.setError(error);
        }
        // The confirmation must equal the new PIN exactly; for example "1234" and "1243" fail and
        // set the mismatch message, unless the confirmation layout is hidden.
        boolean confirmNewPinOk = ColorUtils.getText(newPinEditText).equals(ColorUtils.getText(confirmPinEditText)) || confirmPinLayout.getVisibility() == GONE;

        if (!confirmNewPinOk) {
            confirmPinLayout.setError(getContext().getString(R.string.msg_NeuePINsUngleich));
        }

        return pinOk && newPinOk && confirmNewPinOk;
    }

    public void setPinError(@StringRes final int messageResId) {
        pinLayout.setError(getContext().getString(messageResId));
    }

    public void setPinMessage(final CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
    }

    /**
     * Checks in a fixed order and returns the first message: empty text, then fewer than 4
     * characters, then the validator. For example, "" gives the enter-PIN message, "123" the
     * too-short message, and "1234" reaches pinValidator. An empty string means the PIN is valid.
     */
    private String getPinError(final PinValidator pinValidator, final EditText editText) {
        final Context context = getContext();
        if (StringUtils.isEmpty(ColorUtils.getText(editText))) {
            return context.getString(R.string.lbl_pin_eingeben);
        } else if (!isPinLongEnough(editText)) {
            return context.getString(R.string.msg_PINzuKurz);
        } else if (!pinValidator.isValid(editText.getText().toString())) {
            return context.getString(R.string.err_pin_ungueltig);
        } else {
            return "";
        }
    }

    private boolean isPinLongEnough(final EditText editText) {
        return ColorUtils.getText(editText).length() >= 4;
    }

    /**
     * Falls back to 0, entry mode, when attrs is null or lacks the attribute.
     */
    private int readPinType(@Nullable final AttributeSet attrs) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PinDialog, 0, 0);
        // recycle runs in finally so the TypedArray is released even if getInt throws.
        try {
            return a.getInt(R.styleable.PinDialog_pin_dialog_type, 0);
        } finally {
            a.recycle();
        }
    }
}

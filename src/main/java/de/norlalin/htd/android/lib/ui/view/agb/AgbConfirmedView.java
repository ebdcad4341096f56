/*
 * Compound view pairing an agreement message with a confirmation check box, inflated from
 * view_agb_confirm by the base class constructor. Callers set the message as plain or clickable
 * text and read isConfirmed to learn whether the box is ticked.
 */
package de.norlalin.htd.android.lib.ui.view.agb;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public class AgbConfirmedView extends InflatedFrameLayout {
    /**
     * Assigned by initViews while the superclass constructor runs. These fields have no
     * initializers, so adding one would reset them to null right after that call.
     */
    private TextView messageView;
    private CheckBox confirmedCheckBox;

    public AgbConfirmedView(@NonNull Context context) {
        super(context);
    }

    public AgbConfirmedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AgbConfirmedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews(View view, AttributeSet attrs) {
        messageView = (TextView) view.findViewById(R.id.agb_message);
        confirmedCheckBox = (CheckBox) view.findViewById(R.id.agb_confirmed);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_agb_confirm;
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setClickableMessage(CharSequence clickableText) {
        messageView.setText(clickableText);
        // LinkMovementMethod lets ClickableSpans such as LinkSpan in the text receive taps.
        // setMessage does not install it, so spans set through setMessage do not react.
        messageView.setMovementMethod(new LinkMovementMethod());
    }

    public boolean isConfirmed() {
        return confirmedCheckBox.isChecked();
    }
}

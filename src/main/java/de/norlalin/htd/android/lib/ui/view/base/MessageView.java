/*
 * Frame showing one text message from view_html_message. Link taps are enabled once when the view
 * is bound, so clickable spans in any message set later respond.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

public class MessageView extends InflatedFrameLayout {

    private TextView messageView;

    public MessageView(@NonNull Context context) {
        super(context);
    }

    public MessageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews(View view, AttributeSet attrs) {
        messageView = (TextView) view.findViewById(R.id.message);
        // Uses the shared LinkMovementMethod instance, set once here instead of on each setMessage
        // call.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_html_message;
    }

    /**
     * Spanned text keeps its spans, so links in it stay clickable.
     */
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}

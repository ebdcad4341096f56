/*
 * Clickable text span that draws its range in the paint's link color, optionally underlined, and
 * on a tap hands its stored text to a LinkClickListener.
 */
package de.norlalin.htd.android.lib.ui.span;

import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class LinkSpan extends ClickableSpan {
    private String text;
    private boolean underlined;
    private LinkClickListener listener;

    public LinkSpan(String text, boolean underlined, LinkClickListener listener) {
        this.text = text;
        this.underlined = underlined;
        this.listener = listener;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        // Add color to link
        paint.setColor(paint.linkColor);
        // Because super is not called, no underline is drawn unless underlined is true.
        if (underlined) {
            // Add underline to link
            paint.setUnderlineText(true);
        }
    }

    @Override
    public void onClick(@NonNull View widget) {
        // The listener must be non-null. The tap passes the text given to the constructor, not the
        // characters the span covers.
        listener.onLinkClicked(text);
    }

    public interface LinkClickListener {
        void onLinkClicked(String text);
    }
}

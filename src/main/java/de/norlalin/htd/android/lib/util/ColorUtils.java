package de.norlalin.htd.android.lib.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;

import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.param.SpanParams;

/**
 * Colours, tints and texts with links.
 */
public final class ColorUtils {

    /** The colour at 80 % brightness, e.g. for the pressed state. */
    public static int darken(int color) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f),
                (int) (Color.blue(color) * 0.8f));
    }

    public static void applyTint(View view, ColorStateList tint) {
        ViewCompat.setBackgroundTintList(view, tint);
    }

    public static String getText(EditText editText) {
        return editText.getText().toString();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    /** {@code fullText} with its first {@code linkText} as an underlined link. */
    public static SpannableString linkify(String linkText, String fullText, LinkSpan.LinkClickListener listener) {
        SpannableString text = new SpannableString(fullText);
        int start = fullText.indexOf(linkText);
        if (start >= 0) {
            text.setSpan(new LinkSpan(linkText, true, listener), start, start + linkText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /** Shows the params' hint with their text as a link, in their colour if they have one. */
    public static void setSpannedText(BrandedTextView view, SpanParams params) {
        view.setText(linkify(params.getText(), params.getHint(), params.getSpan()));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        if (!params.hasNoColor()) {
            view.setLinkTextColor(params.getColor());
        }
    }
}

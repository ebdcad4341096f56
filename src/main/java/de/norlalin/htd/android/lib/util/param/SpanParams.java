/*
 * An immutable bundle of color, text, hint and link-click listener, filled through its Builder. A
 * color of -1 stands for "no color", and hasNoColor reports it.
 */
package de.norlalin.htd.android.lib.util.param;

import android.support.annotation.ColorInt;

import de.norlalin.htd.android.lib.ui.span.LinkSpan;

public final class SpanParams {

    @ColorInt
    private final int color;
    private final String text;
    private final String hint;
    private final LinkSpan.LinkClickListener span;

    /**
     * Copies the builder's values, so changing the builder after build() does not affect instances
     * already built.
     */
    private SpanParams(Builder builder) {
        color = builder.color;
        text = builder.text;
        hint = builder.hint;
        span = builder.span;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public LinkSpan.LinkClickListener getSpan() {
        return span;
    }

    /**
     * True whenever the stored value is -1, whether the color was left at its default or set to -1
     * explicitly.
     */
    public boolean hasNoColor() {
        return getColor() == -1;
    }

    public static final class Builder {

        private String text;
        private String hint;
        private LinkSpan.LinkClickListener span;
        @ColorInt
        private int color = -1;

        public Builder() {
        }

        public Builder setColor(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setSpan(LinkSpan.LinkClickListener span) {
            this.span = span;
            return this;
        }

        /**
         * No field is required: unset text, hint and listener stay null. Each call returns a new
         * instance, so one builder can produce several.
         */
        public SpanParams build() {
            return new SpanParams(this);
        }
    }
}

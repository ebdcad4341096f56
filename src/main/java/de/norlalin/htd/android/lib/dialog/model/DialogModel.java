/*
 * Immutable description of a dialog: title and message, each given as text or as a string
 * resource, plus icon, button labels, a listener and whether it may be cancelled. All values are
 * copied once from a DialogModelBuilder in the constructor and only read afterwards. The builder
 * starts the buttons at the platform OK and Cancel strings; every other field starts at null, 0 or
 * false. Text and resource may both be set for the same item; the model keeps both and leaves the
 * choice to whoever renders it.
 */
package de.norlalin.htd.android.lib.dialog.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;

public class DialogModel  {

    private final CharSequence title;
    /**
     * 0, the int default, means no resource was given; the same applies to the other resource
     * fields.
     */
    @StringRes private final int titleRes;
    private final CharSequence message;
    @StringRes private final int messageRes;
    @DrawableRes private final int iconRes;
    @StringRes private final int positiveButtonRes;
    @StringRes private final int negativeButtonRes;
    /**
     * Typed as EmptyDialogListener, not the DialogListener interface, so only that class or its
     * subclasses can be attached.
     */
    private final EmptyDialogListener listener;
    private final boolean cancelable;

    /**
     * Public and builder-based so that subclasses such as DateDialogModel can pass their own
     * builder subtype through super.
     */
    public DialogModel(final DialogModelBuilder builder) {
        title = builder.title;
        titleRes = builder.titleRes;
        message = builder.message;
        messageRes = builder.messageRes;
        iconRes = builder.iconRes;
        positiveButtonRes = builder.positiveButtonRes;
        negativeButtonRes = builder.negativeButtonRes;
        listener = builder.listener;
        cancelable = builder.cancelable;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getTitleRes() { return titleRes; }

    public CharSequence getMessage() {
        return message;
    }

    public int getMessageRes() { return messageRes; }

    public int getIconRes() { return iconRes; }

    @StringRes public int getPositiveButtonRes() {
        return positiveButtonRes;
    }

    @StringRes public int getNegativeButtonRes() {
        return negativeButtonRes;
    }

    public EmptyDialogListener getListener() {
        return listener;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public static class DialogModelBuilder {
        private CharSequence title;
        @StringRes private int titleRes;
        private CharSequence message;
        @StringRes private int messageRes;
        @DrawableRes private int iconRes;
        @StringRes private int positiveButtonRes;
        @StringRes private int negativeButtonRes;
        private EmptyDialogListener listener;
        private boolean cancelable;

        /**
         * Preselects the platform OK and Cancel labels so a model built without button calls still
         * carries labels for both; the with-methods can replace them.
         */
        public DialogModelBuilder() {
            positiveButtonRes = android.R.string.ok;
            negativeButtonRes = android.R.string.cancel;
        }

        public DialogModelBuilder withTitle(final CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogModelBuilder withTitleRes(@StringRes final int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public DialogModelBuilder withMessage(final CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogModelBuilder withMessageRes(@StringRes final int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public DialogModelBuilder withIconRes(@DrawableRes final int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public DialogModelBuilder withPositiveButtonRes(@StringRes final int positiveButtonRes) {
            this.positiveButtonRes = positiveButtonRes;
            return this;
        }

        public DialogModelBuilder withNegativeButtonRes(@StringRes final int negativeButtonRes) {
            this.negativeButtonRes = negativeButtonRes;
            return this;
        }

        public DialogModelBuilder withListener(final EmptyDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Defaults to false, so a dialog is not cancelable unless this is called with true.
         */
        public DialogModelBuilder withCancelable(final boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call makes a new model from the builder's current values; the builder can be reused
         * afterward.
         */
        public DialogModel build() {
            return new DialogModel(this);
        }
    }
}

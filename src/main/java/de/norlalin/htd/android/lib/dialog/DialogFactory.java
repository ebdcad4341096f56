/*
 * Builds and shows the app's AlertDialogs from static holder classes grouped by topic:
 * fingerprint, PIN, errors, terms, dates, messages, progress, confirmations, list popups and
 * acknowledge-once info. Most simple dialogs are described by a DialogModel from a fluent builder
 * and passed to the package-private DialogBuilders, which applies title, message, icon and
 * cancelability and routes button clicks to the model's listener. Dialogs that need input create a
 * custom view, read it back in a button handler and store results through PrefsHelper flags and
 * values. Some paths also report to AnalyticsHub when they show an error or finish a choice.
 */
package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.AnalyticsHub;
import de.norlalin.htd.android.lib.analytics.params.NavigationParams;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.callback.AgbCallback;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.callback.InfoActionCallback;
import de.norlalin.htd.android.lib.callback.PinDialogCallback;
import de.norlalin.htd.android.lib.callback.PinResultCallback;
import de.norlalin.htd.android.lib.dialog.listener.DialogListener;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.date.DateDialogModel;
import de.norlalin.htd.android.lib.dialog.model.date.DateOptions;
import de.norlalin.htd.android.lib.dialog.model.entitlement.EntitlementDialogModel;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.model.info.InfoDialogModel;
import de.norlalin.htd.android.lib.dialog.model.pin.PinDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.date.DateView;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.ActivateFingerprintView;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.CryptoResult;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintDialogFragment;
import de.norlalin.htd.android.lib.dialog.view.info.InfoDialogView;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintChecker;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintKeyManager;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.agb.AgbConfirmedView;
import de.norlalin.htd.android.lib.ui.view.base.MessageView;
import de.norlalin.htd.android.lib.ui.view.base.WebViewMinSize;
import de.norlalin.htd.android.lib.ui.view.listpopup.ListPopupView;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItemListener;
import de.norlalin.htd.android.lib.ui.view.progress.ProgressWithLabelView;
import de.norlalin.htd.android.lib.util.AgbInfo;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ColorUtils;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.VersionInfo;
import de.norlalin.sys4.lib.PinEncoder;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Dialogs.
 */
public class DialogFactory {

    /**
     * Fingerprint activation and fingerprint login dialogs. They share the
     * "fingerprint_confirmation" preference flag, which decides whether the activation prompt may
     * appear again.
     */
    public static final class FingerprintDialogs {

        /**
         * Uses confirm type 1, which skips the "fingerprint_confirmation" check, so the dialog
         * appears whenever the device reports fingerprint support. There is no listener, so
         * nothing is told when it closes.
         */
        public static void showActivateFingerprintDialog(FragmentActivity activity) {
            showActivateFingerprintDialog(activity, null, 1, null);
        }

        /**
         * Uses confirm type 0, so the dialog is suppressed once the user has ticked "don't show
         * again". The listener hears onConfirm and then onDismiss after a valid OK.
         */
        public static void showActivateFingerprintDialog(FragmentActivity activity, String message, EmptyDialogListener listener) {
            showActivateFingerprintDialog(activity, message, 0, listener);
        }

        /**
         * Shows nothing and calls no listener when the gate below fails. When it passes, the
         * dialog cannot be left by back press or touch and only closes after the entered PIN is
         * valid.
         */
        @SuppressLint("RestrictedApi")
        private static void showActivateFingerprintDialog(FragmentActivity activity, String message, final int confirmType,
                                                          final EmptyDialogListener listener) {
            // Gate example: with fingerprint hardware available, confirm type 1 always passes.
            // Confirm type 0 passes only while the flag is unset, so after the user ticks "don't
            // show again" a later type-0 call shows nothing.
            if (FingerprintChecker.isAvailable(activity)
                    && (confirmType != 0 || !PrefsHelper.getFlag("fingerprint_confirmation"))) {
                // Prefills the view with the current stored setting, so the checkbox reflects what
                // is active now and not a default.
                boolean useFingerprint = PrefsHelper.isFingerprintEnabled();
                final ActivateFingerprintView fingerprintView = new ActivateFingerprintView(activity);
                fingerprintView.setUserWantUseFingerprint(useFingerprint);
                fingerprintView.setFingerprintConfirmType(confirmType);
                // The same dimension is used for the left, top and right padding of the custom
                // view; the bottom padding is 0.
                int margin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
                // A null positive-button listener means the builder does not dismiss the dialog by
                // itself. Combined with setCancelable(false), a valid PIN on OK is the only way to
                // close it.
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.lbl_activate_fingerprint)
                        .setView(fingerprintView, margin, margin, margin, 0)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                // the dialog is closed only after a valid input
                DialogUtils.setPositiveListener(dialog, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Order matters: the enabled state is read and stored first, the
                        // confirmation flag is updated from the same view, and only then is the
                        // dialog dismissed and the listener told. An invalid PIN does nothing, so
                        // the dialog stays open for another try.
                        if (fingerprintView.isPinValid(PrefsHelper.getPinValidator())) {
                            boolean enabled = fingerprintView.isFingerprintEnabled();
                            PrefsHelper.setFingerprintEnabled(enabled);
                            // Runs after setFingerprintEnabled so that, for type 1, turning
                            // fingerprint off clears the flag in the same step that turns the
                            // feature off.
                            saveConfirmationState(confirmType, fingerprintView);
                            dialog.dismiss();
                            DialogBuilders.confirm(listener);
                            // The event name follows the checkbox state as stored just above, so
                            // "biometry_off" is logged even when fingerprint was already off
                            // before.
                            AnalyticsHub.getInstance().logEvent(enabled ? "biometry_on" : "biometry_off");
                        }
                    }
                });
                dialog.show();
            }
        }

        /**
         * The callback always receives a PIN: the one entered in the fragment, or the saved PIN from
         * preferences after a fingerprint scan (the fragment reports that as null). The callback
         * is called without a null check, so it must not be null.
         */
        public static void showFingerprintAuthDialog(FragmentActivity activity, final PinResultCallback callback) {
            // Creates the crypto material under the key alias "default_key". The fragment receives
            // its purpose as its mode and its crypto object for the scan, so both must come from
            // the same CryptoResult.
            final CryptoResult cryptoResult = new FingerprintKeyManager().createCryptoResult("default_key");
            FingerprintDialogFragment fragment = new FingerprintDialogFragment();
            fragment.setMode(cryptoResult.getPurpose());
            fragment.setCryptoObject(cryptoResult.getCryptoObject());
            // Wraps the caller's callback to swap a null PIN, which the fragment reports after a
            // successful scan, for the PIN kept in preferences.
            fragment.setResultCallback(new PinResultCallback() {
                @Override
                public void onResult(String pin) {
                    String result = pin == null ? PrefsHelper.getSavedPin() : pin;
                    callback.onResult(result);
                }
            });
            // The fragment's class name is used as the fragment manager tag.
            fragment.show(activity.getSupportFragmentManager(), fragment.getClass().getName());
        }

        /**
         * Type 0 (prompt with "don't show again") stores the tick. Type 1 (direct settings call)
         * clears the flag when fingerprint ends up disabled, so a later type-0 prompt may appear
         * again. Any other value changes no flag.
         */
        private static void saveConfirmationState(int confirmType, ActivateFingerprintView view) {
            switch (confirmType) {
                case 0:
                    saveDontAskAgain(view.getDontShowAgain());
                    break;
                case 1:
                    resetConfirmationIfDisabled(view.isFingerprintEnabled());
                    break;
                default:
                    break;
            }
        }

        /**
         * Takes a boxed Boolean because the view may report no answer; null is treated as false
         * and leaves the flag untouched.
         */
        private static void saveDontAskAgain(Boolean dontAskAgain) {
            if (dontAskAgain != null && dontAskAgain) {
                PrefsHelper.setFlag("fingerprint_confirmation");
            }
        }

        /**
         * Only clears the flag. Enabling fingerprint here never sets it, so an earlier "don't show
         * again" stays in force.
         */
        private static void resetConfirmationIfDisabled(boolean enabled) {
            if (!enabled) {
                PrefsHelper.clearFlag("fingerprint_confirmation");
            }
        }

    }

    /**
     * PIN entry dialogs. Each public method fills a PinDialogModel and passes it to showPinDialog.
     * Pin mode 0 only asks for the PIN, mode 1 is save mode, and mode 2 shows the store option
     * without save mode.
     */
    public static final class PinDialogs {

        /**
         * Uses pin type 1 and a change callback, so on success the callback gets both the entered
         * PIN and the new PIN from the view. Back press may close it, with no callback.
         */
        public static void showChangePinDialog(Context context, PinDialogCallback callback) {
            showPinDialog(context, (PinDialogModel) new PinDialogModel.PinDialogBuilder()
                    .withPinMode(1)
                    .withPinType(1)
                    .withChangeCallback(callback)
                    .withCancelable(true)
                    .withTitleRes(R.string.menu_PinAendern)
                    .withMessageRes(R.string.message_PIN_aendern)
                    .build());
        }

        /**
         * Mode 2 shows the store option but does not set save mode. It has a title but no message
         * resource.
         */
        public static void showPinExplanationDialog(Context context, PinResultCallback callback) {
            showPinDialog(context, (PinDialogModel) new PinDialogModel.PinDialogBuilder()
                    .withPinMode(2)
                    .withResultCallback(callback)
                    .withCancelable(true)
                    .withTitleRes(R.string.pin_expl)
                    .build());
        }

        /**
         * Mode 1 sets save mode, so the store branch in showPinDialog is considered even when the
         * store checkbox is unticked.
         */
        public static void showSavePinDialog(Context context, PinResultCallback callback) {
            showPinDialog(context, (PinDialogModel) new PinDialogModel.PinDialogBuilder()
                    .withPinMode(1)
                    .withResultCallback(callback)
                    .withCancelable(true)
                    .withTitleRes(R.string.menu_PinSpeichern)
                    .withMessageRes(R.string.message_PIN_speichern)
                    .build());
        }

        /**
         * Mode 0 hides the store option. The dialog is not cancelable, so back press does not
         * close it, but the Cancel button added in showPinDialog still does, without a callback.
         */
        public static void showEnterPinDialog(Context context, PinResultCallback callback) {
            showPinDialog(context, (PinDialogModel) new PinDialogModel.PinDialogBuilder()
                    .withPinMode(0)
                    .withResultCallback(callback)
                    .withCancelable(false)
                    .withTitleRes(R.string.enter_pin_dialog_title)
                    .build());
        }

        /**
         * The view must be set up before the builder uses it, and the click handler is attached
         * after create() because it needs the created dialog.
         */
        private static void showPinDialog(Context context, final PinDialogModel model) {
            final PinDialogView pinView = new PinDialogView(context);
            pinView.setType(model.getPinType());
            // saveMode is computed once and captured by the click handler below; mode 2 only
            // affects whether the store option is visible.
            final boolean saveMode = model.getPinMode() == 1;
            if (saveMode || model.getPinMode() == 2) {
                pinView.showSaveOption();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            DialogUtils.applyTitle(builder, model);
            DialogUtils.applyMessage(builder, model);
            // Both buttons get null listeners here. OK is rebound after create() so a failed
            // validation keeps the dialog open; Cancel just closes it and reaches neither
            // callback.
            builder.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);
            DialogUtils.setCustomView(builder, pinView).setCancelable(model.isCancelable());
            final AlertDialog dialog = builder.create();
            // the dialog is closed only after a valid input
            DialogUtils.setPositiveListener(dialog, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation uses the app-wide validator from preferences. When it fails the
                    // handler returns without dismissing, so the user can correct the input.
                    if (pinView.validatePins(PrefsHelper.getPinValidator())) {
                        String pin = pinView.getPin();
                        if ((pinView.isStorePinChecked() || saveMode)
                                && new PinEncoder(pin).encode().equals(PrefsHelper.getSavedPin())) {
                            PrefsHelper.setSavedPin(pin);
                        }
                        // A result callback takes priority over a change callback. If a model
                        // carries both, only the result callback runs. If it carries neither, the
                        // dialog simply closes.
                        PinResultCallback resultCallback = model.getResultCallback();
                        PinDialogCallback changeCallback = model.getChangeCallback();
                        if (resultCallback != null) {
                            resultCallback.onResult(pin);
                        } else if (changeCallback != null) {
                            changeCallback.onPinChanged(pin, pinView.getNewPin());
                        }
                        // Dismissal follows the callback, so the callback runs while the dialog is
                        // still on screen.
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }

    }

    /**
     * Notice for a favourite saved with an older tariff version: an OK dialog titled as a notice
     * with the info icon.
     */
    public static final class OldTariffDialogs {

        public static void showOldTariffDialog(final Context context) {
            DialogBuilders.showOkDialog(context, createHinweisBuilder()
                    .withMessageRes(R.string.err_favorit_alte_tarifversion)
                    .build());
        }

        /**
         * Shared notice title and info icon; callers add only the message.
         */
        private static DialogModel.DialogModelBuilder createHinweisBuilder() {
            return new DialogModel.DialogModelBuilder()
                    .withTitleRes(R.string.title_Hinweis)
                    .withIconRes(R.drawable.ic_info);
        }

    }

    /**
     * Error dialogs. All of them start from createErrorBuilder for a common title and error icon;
     * the ones that call logErrorToAnalytics also report their message text after showing.
     */
    public static final class ErrorDialogs {

        /**
         * The message falls back to the model's fallback text when the primary message is blank,
         * and the model's listener is kept. The returned dialog lets the caller dismiss it.
         */
        public static AlertDialog showErrorDialog(ErrorDialogModel model) {
            final String msg = chooseErrorText(model.getMessage(), model.getFallbackMessage());
            DialogModel dialogModel = createErrorBuilder().withMessage(msg)
                    .withListener(model.getListener())
                    .build();
            final String title = model.getTitle();
            // The error is logged only when a title is present; the title is sent as the process
            // name. With an empty title nothing is logged.
            if (!TextUtils.isEmpty(title)) {
                AnalyticsHub.getInstance().logError(msg, new NavigationParams.Builder().withProcessName(title).build());
            }
            return DialogBuilders.showOkDialog(model.getContext(), dialogModel);
        }

        /**
         * The message is resolved to a String first so the same text goes both to the dialog and
         * to analytics.
         */
        public static void showTimeoutDialog(Context context) {
            final String msg = context.getString(R.string.msg_Timeout);
            DialogBuilders.showOkDialog(context, createErrorBuilder().withMessage(msg).build());
            logErrorToAnalytics(msg);
        }

        /**
         * Goes through showOptionalDialog, which shows its confirm and cancel buttons because the
         * message resource id is set; the model has no listener, so confirming has no effect
         * beyond closing.
         */
        public static void showNoInfoFromAppDialog(Context context) {
            DialogBuilders.showOptionalDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.msg_KeineWerteVonAuskunftApp)
                    .build());
        }

        /**
         * A cancelable-style dialog with only a Cancel button and no listener, so closing it
         * reports nothing.
         */
        public static void showOnlyNumbersDialog(Context context) {
            DialogBuilders.showCancelableDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.msg_NurNum)
                    .build());
        }

        public static void showNoValuesDialog(Context context) {
            DialogBuilders.showCancelableDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.msg_KeineWerte)
                    .build());
        }

        public static void showPaypalMissingDialog(Context context) {
            final String msg = context.getString(R.string.err_paypal_missing);
            DialogBuilders.showOkDialog(context, createErrorBuilder().withMessage(msg).build());
            logErrorToAnalytics(msg);
        }

        public static void showChooseQuestionDialog(Context context) {
            DialogBuilders.showOkDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.err_Frage_waehlen)
                    .build());
        }

        public static void showNoTemplateDialog(Context context) {
            final String msg = context.getString(R.string.err_no_template);
            DialogBuilders.showOkDialog(context, createErrorBuilder().withMessage(msg).build());
            logErrorToAnalytics(msg);
        }

        /**
         * Passes an empty download message, so chooseErrorText falls through to the generic
         * init-data error text.
         */
        public static void showDefaultErrorDialog(Context context) {
            showDownloadInitError(context, "");
        }

        public static void showDownloadInitError(Context context, String downloadMsg) {
            // Example: downloadMsg "" or only spaces shows the err_download_init_data text; a
            // non-blank downloadMsg such as "Server busy" is shown as it is and also logged.
            final String msg = chooseErrorText(downloadMsg, context.getString(R.string.err_download_init_data));
            DialogBuilders.showOkDialog(context, createErrorBuilder().withMessage(msg).build());
            logErrorToAnalytics(msg);
        }

        public static void showOutLimitPaymentDialog(Context context) {
            DialogBuilders.showOkDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.lbl_out_limit_payments_methods)
                    .build());
        }

        public static void showNoGpsDialog(Context context) {
            DialogBuilders.showOkDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.err_no_gps)
                    .build());
        }

        public static void showNoLocationPermissionDialog(Context context) {
            DialogBuilders.showOkDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.err_no_loc_permission)
                    .build());
        }

        public static void showNoLocationDialog(Context context) {
            final String msg = context.getString(R.string.err_no_loc);
            DialogBuilders.showOkDialog(context, createErrorBuilder().withMessage(msg).build());
            logErrorToAnalytics(msg);
        }

        public static void showLoginFirstDialog(Context context) {
            DialogBuilders.showOkDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.msg_FunktionErstNachLogin)
                    .build());
        }

        public static void showNoReturnTripDialog(Context context) {
            final String msg = context.getString(R.string.err_keine_rueckfahrt);
            DialogBuilders.showOkDialog(context, createErrorBuilder().withMessage(msg).build());
            logErrorToAnalytics(msg);
        }

        public static void showLoginAgainDialog(Context context) {
            DialogBuilders.showOkDialog(context, createErrorBuilder()
                    .withMessageRes(R.string.err_login_again)
                    .build());
        }

        /**
         * The input name is appended directly after the resource text, with no separator added
         * here, so any spacing must come from the resource string.
         */
        public static void showMissingInputDialog(Context context, CharSequence inputId) {
            DialogBuilders.showOkDialog(context, createErrorBuilder()
                    .withMessage(context.getString(R.string.msg_FehlendeEingabe) + inputId)
                    .build());
        }

        public static void showTicketUnavailableDialog(Context context) {
            final String msg = context.getString(R.string.msg_TicketNotAvailable);
            DialogBuilders.showOkDialog(context, createErrorBuilder().withMessage(msg).build());
            logErrorToAnalytics(msg);
        }

        public static void showNoInternetDialog(Context context) {
            final String msg = context.getString(R.string.msg_InternetNichtVerfuegbar);
            DialogBuilders.showOkDialog(context, createErrorBuilder().withMessage(msg).build());
            logErrorToAnalytics(msg);
        }

        public static void showAboDisabledDialog(Context context, EmptyDialogListener callback) {
            showErrorDialogWithRes(context, R.string.err_abo_disabled, callback);
        }

        /**
         * Not cancelable, so back press does not close it. OK routes through confirm, so the
         * callback hears onConfirm and then onDismiss.
         */
        public static void showErrorDialogWithRes(Context context, @StringRes int msg, EmptyDialogListener callback) {
            DialogBuilders.showOkDialog(context, createErrorBuilder()
                    .withMessageRes(msg)
                    .withListener(callback)
                    .withCancelable(false)
                    .build());
        }

        /**
         * Returns the primary text unless it is blank; then returns the secondary text, turned
         * into "" when it is blank too. The result is never null, so callers can pass it straight
         * to the builder and to analytics.
         */
        @NonNull
        private static String chooseErrorText(String primaryMsg, String secondaryMsg) {
            if (StringUtils.isBlank(secondaryMsg)) {
                secondaryMsg = "";
            }
            return StringUtils.isBlank(primaryMsg) ? secondaryMsg : primaryMsg;
        }

        /**
         * Common error title and error icon; each error method adds its own message and, if
         * needed, a listener.
         */
        private static DialogModel.DialogModelBuilder createErrorBuilder() {
            return new DialogModel.DialogModelBuilder()
                    .withTitleRes(R.string.title_Fehler)
                    .withIconRes(R.drawable.ic_fehler);
        }

        /**
         * Reports only the message text, without navigation parameters, unlike showErrorDialog.
         */
        private static void logErrorToAnalytics(final String msg) {
            AnalyticsHub.getInstance().logError(msg);
        }

    }

    /**
     * Terms dialog with a clickable link and a confirmation checkbox.
     */
    public static final class AgbDialogs {

        /**
         * The callback may be null. Only OK reports, with the checkbox state; back press closes
         * without calling it.
         */
        public static void showAgbDialog(final Context context, AgbInfo info, final AgbCallback callback) {
            final AgbConfirmedView agbView = createAgbView(context, info);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_info)
                    .setTitle(R.string.menu_AGB);
            DialogUtils.setCustomView(dialog, agbView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the checkbox state at the moment OK is pressed, so both true
                            // and false reach the caller.
                            if (callback != null) {
                                callback.onConfirmed(agbView.isConfirmed());
                            }
                        }
                    });
            dialog.create().show();
        }

        /**
         * The message is set as clickable so the link span inside it reacts to taps.
         */
        @NonNull
        private static AgbConfirmedView createAgbView(Context context, AgbInfo info) {
            final AgbConfirmedView agbView = new AgbConfirmedView(context);
            agbView.setClickableMessage(buildAgbMessage(context, info));
            return agbView;
        }

        @NonNull
        private static SpannableString buildAgbMessage(final Context context, AgbInfo info) {
            // Example: prefix "Please accept" and link text "Terms" give "Please accept\nTerms",
            // and linkify marks the "Terms" part within that text.
            String fullMsg = info.getPrefix() + "\n" + info.getLinkText();
            return ColorUtils.linkify(info.getLinkText(), fullMsg, new LinkSpan.LinkClickListener() {
                @Override
                public void onLinkClicked(String url) {
                    // The URL comes from the link span. It is opened with ACTION_VIEW from the
                    // dialog's context.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            });
        }

    }

    /**
     * Date picker dialogs whose title and options depend on an int mode.
     */
    public static final class DatePickerDialogs {

        /**
         * The title comes from getDatePickerTitle(mode), and the dialog is returned already shown.
         */
        public static AlertDialog showDatePickerDialog(Context context, int mode, DateCallback callback) {
            DateDialogModel model = (DateDialogModel) new DateDialogModel.DateDialogBuilder()
                    .withMode(mode)
                    .withCallback(callback)
                    .withTitleRes(getDatePickerTitle(mode))
                    .build();
            return createDatePickerDialog(context, model);
        }

        /**
         * The view gets the model's DateOptions before the builder uses it; the same options
         * decide below whether a neutral "now" button appears.
         */
        private static AlertDialog createDatePickerDialog(Context context, final DateDialogModel model) {
            final DateView dateView = new DateView(context);
            final DateOptions params = model.getDateOptions();
            dateView.setParameters(params);

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            DialogUtils.applyTitle(dialog, model);
            DialogUtils.applyMessage(dialog, model);

            dialog.setView(dateView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback is read from the model at click time. If it is null, OK
                            // only closes the dialog and the picked date is dropped.
                            DateCallback callback = model.getCallback();
                            if (callback != null) {
                                callback.onDateSelected(dateView.getDate());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);

            // The neutral button is added with a null listener so the builder creates the button;
            // its real action is bound after create() below.
            if (params.isDismissOnSelect()) {
                dialog.setNeutralButton(R.string.lbl_Jetzt, null);
            }

            final AlertDialog result = dialog.create();
            // Under the same condition, the neutral button's click is bound after create() and
            // runs resetToNow on the view.
            if (params.isDismissOnSelect()) {
                DialogUtils.setNeutralListener(result, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dateView.resetToNow();
                    }
                });
            }
            result.show();

            return result;
        }

        /**
         * Maps mode to a title resource: 0 birth date, 1 and 2 share the valid-until title, 3
         * departure, 4 arrival.
         */
        @StringRes
        private static int getDatePickerTitle(int mode) {
            final int res;
            switch (mode) {
                case 0: {
                    res = R.string.lbl_geburtsdatum;
                    break;
                }

                case 1:
                case 2: {
                    res = R.string.lbl_GueltigBis;
                    break;
                }

                case 3: {
                    res = R.string.title_Abfahrt;
                    break;
                }

                case 4: {
                    res = R.string.title_Ankunft;
                    break;
                }

                // Any other mode gives 0, meaning no title resource is chosen here.
                default: {
                    res = 0;
                }

            }
            return res;
        }

    }

    /**
     * Information and question dialogs. All start from createInfoBuilder with the info icon; each
     * method sets its own title, message, button text and listener.
     */
    public static final class MessageDialogs {

        /**
         * Delegates with an empty title, so the default information title is used, and discards
         * the returned dialog.
         */
        public static void showMessageDialog(Context context, String message, EmptyDialogListener callback) {
            showMessageDialog(context, "", message, callback);
        }

        /**
         * A blank title is replaced by the default information title, so the dialog always has a
         * heading.
         */
        public static AlertDialog showMessageDialog(Context context, String title, String message, EmptyDialogListener callback) {
            return DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitle(StringUtils.isBlank(title) ? context.getString(R.string.title_Informations) : title)
                    .withMessage(message)
                    .withListener(callback)
                    .build());
        }

        /**
         * Goes through the optional path with no listener; it returns null and shows nothing when
         * the message is empty.
         */
        public static AlertDialog showMessageDialog(Context context, String message) {
            return showCancelMessageDialog(context, message, null);
        }

        /**
         * Optional dialog with a confirm and a cancel button. The listener hears onConfirm and
         * then onDismiss only on confirm; Cancel closes without a callback.
         */
        public static AlertDialog showCancelMessageDialog(Context context, String message, EmptyDialogListener callback) {
            return DialogBuilders.showOptionalDialog(context, createInfoBuilder()
                    .withTitle(context.getString(R.string.title_Informations))
                    .withMessage(message)
                    .withListener(callback)
                    .build());
        }

        public static AlertDialog showVerInfoDialog(Context context, String message) {
            return DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitle(context.getString(R.string.lbl_VerInfo))
                    .withMessage(message)
                    .build());
        }

        public static void showPinSentDialog(Context context, EmptyDialogListener callback) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.info_pin_per_sms)
                    .withListener(callback)
                    .build());
        }

        /**
         * The confirm button shows a delete label instead of the model's default positive text.
         */
        public static void showDeletePaymentDialog(Context context, EmptyDialogListener callback) {
            DialogBuilders.showOptionalDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.msg_delete_payment_confirm)
                    .withPositiveButtonRes(R.string.polish_command_delete)
                    .withListener(callback)
                    .build());
        }

        public static void showPaymentDeletedDialog(Context context, EmptyDialogListener callback) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.msg_payment_deleted)
                    .withListener(callback)
                    .build());
        }

        public static void showLoginRequiredDialog(Context context) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.ent_must_be_loggedin)
                    .build());
        }

        public static void showRegisterSuccessDialog(Context context, EmptyDialogListener callback) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.msg_register_success)
                    .withListener(callback)
                    .build());
        }

        /**
         * Returns the shown dialog as a plain Dialog so the caller can close it once a token has
         * been read.
         */
        public static Dialog showAssignTokenDialog(Context context) {
            return DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_assign_token)
                    .withMessageRes(R.string.lbl_read_token_hint)
                    .build());
        }

        public static void showBalanceDialog(Context context, String text, EmptyDialogListener listener) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.menu_Kontostand)
                    .withMessage(text)
                    .withListener(listener)
                    .build());
        }

        public static void showFilesLimitDialog(Context context) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.ent_5_files_allowed)
                    .build());
        }

        public static void showAttachFileDialog(Context context) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.ent_please_attach_file)
                    .build());
        }

        public static void showNoRegionInfoDialog(Context context, EmptyDialogListener listener) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_HT)
                    .withMessageRes(R.string.app_info_no_region)
                    .withListener(listener)
                    .build());
        }

        public static void showNoRegionFoundDialog(Context context) {
            DialogBuilders.showCancelableDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.noRegionFoundTitle)
                    .withMessageRes(R.string.noRegionFound)
                    .build());
        }

        public static void showKontrolMediumDialog(Context context) {
            DialogBuilders.showOkDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.types_of_kontrol_medium)
                    .build());
        }

        public static void showSaveSettingsDialog(Context context, EmptyDialogListener listener) {
            DialogBuilders.showOptionalDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.ask_save_settings)
                    .withListener(listener)
                    .build());
        }

        public static void showNightTimetableDialog(Context context, EmptyDialogListener listener) {
            DialogBuilders.showOptionalDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.title_open_night_timetable)
                    .withMessageRes(R.string.msg_open_night_timetable)
                    .withListener(listener)
                    .build());
        }

        public static void showDeleteDataDialog(Context context, EmptyDialogListener listener) {
            DialogBuilders.showOptionalDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.menu_DatenLoeschen)
                    .withMessageRes(R.string.msg_DatenLoeschen)
                    .withListener(listener)
                    .build());
        }

        public static void showPinSaveDialog(Context context, EmptyDialogListener listener) {
            DialogBuilders.showOptionalDialog(context, createInfoBuilder()
                    .withTitleRes(R.string.menu_PinSpeichern)
                    .withMessageRes(R.string.msg_PinSpeichernBeenden)
                    .withListener(listener)
                    .build());
        }

        /**
         * The page is loaded before the dialog exists on screen. The only way out is the Close
         * button, which has no listener.
         */
        public static void showWebViewDialog(Context context) {
            WebViewMinSize paymentInfoWebView = new WebViewMinSize(context);
            paymentInfoWebView.loadPage(ServerUrls.PaymentUrls.getPaymentInfoUrl());
            final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                    .setView(paymentInfoWebView)
                    .setNegativeButton(R.string.lbl_close, null)
                    .create();
            // The dialog is shown only when the page reports loaded; if that callback never fires,
            // the user sees nothing.
            paymentInfoWebView.setWebClient(new WebViewMinSize.OnLoadedListener() {
                @Override
                public void onLoaded() {
                    dialog.show();
                }
            });
        }

        /**
         * Sets only the info icon; callers supply title and message.
         */
        private static DialogModel.DialogModelBuilder createInfoBuilder() {
            return new DialogModel.DialogModelBuilder()
                    .withIconRes(R.drawable.ic_dialog_info);
        }

        /**
         * KVB migration notice, shown at most once within a day.
         */
        public static final class KvbMigrationDialog {

            /**
             * Returns the shown dialog, or null when less than a day has passed since the last
             * showing.
             */
            public static AlertDialog showKvbMigrationDialog(Context context, final EmptyDialogListener listener) {
                long now = System.currentTimeMillis();
                // Compares the current time with the stored time of the last showing; the stored
                // value is updated only when the dialog is actually shown.
                if (isOneDayElapsed(now, PrefsHelper.getLastKvbTime())) {
                    Spanned message = ColorUtils.fromHtml(context.getString(R.string.msg_kvb_migration_info));
                    final MessageView view = new MessageView(context);
                    view.setMessage(message);

                    // One listener serves both buttons: positive calls onConfirm, every other
                    // button calls onDismiss. A null listener is allowed, and back press closes
                    // the dialog without calling it.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (listener != null) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    listener.onConfirm();
                                } else {
                                    listener.onDismiss();
                                }
                            }
                        }
                    };

                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setView(view)
                            .setPositiveButton(R.string.lbl_leave_kvp, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .create();
                    dialog.show();
                    // Stored right after show(), so the one-day wait starts when the notice
                    // appears, whether or not the user answers it.
                    PrefsHelper.setLastKvbTime(now);

                    return dialog;
                }
                return null;
            }

            /**
             * The difference must be strictly greater than 86,400,000 ms. Example: last shown at
             * 10:00, a call at 10:00 the next day is exactly one day and is skipped; one
             * millisecond later it shows.
             */
            private static boolean isOneDayElapsed(long now, long kvbTime) {
                return (now - kvbTime) > TimeUnit.DAYS.toMillis(1);
            }

        }

        /**
         * Shows a billing code for a user id in an OK dialog with the control-notice title.
         */
        public static final class MnoBillingDialog {

            public static AlertDialog showMnoBillingDialog(Context context, String customUserId) {

                // The code is computed before the dialog is built and becomes the whole message.
                return DialogBuilders.showOkDialog(context, createInfoBuilder()
                        .withTitleRes(R.string.title_kontroll_hinweis)
                        .withMessage(computeBillingCode(context, customUserId))
                        .build());
            }

            /**
             * для МНО
             * @param context      the context
             * @param customUserId the user id
             * @return код для биллинга
             */
            private static String computeBillingCode(Context context, String customUserId) {
                // The text built here holds only decimal digits, derived from the encoded bytes
                // below.
                StringBuilder md5 = new StringBuilder();

                String versionName = VersionInfo.getInstance(context).getVersionName();

                // The input is the app version name, a dot and the user id. The loop below reads
                // the first seven bytes, so encodeBytes must return at least seven.
                byte[] bytes = new PinEncoder(versionName + "." + customUserId).encodeBytes();

                long sum = 1;

                // Multiplies the first seven bytes as signed values from -128 to 127. The largest
                // magnitude is 128^7 = 2^49, which fits in a long, so the product does not
                // overflow.
                for (int i = 0; i < 7; i++) {
                    sum *= bytes[i];
                }

                // The absolute value removes the sign that an odd number of negative bytes gives.
                // Example: bytes 2, -3, 1, 1, 1, 1, 1 give -6, written as "6".
                md5.append(Math.abs(sum));

                // The text is extended until it reaches at least 16 characters; a product that
                // already has 16 or more digits is left as it is.
                while (md5.length() < 16) {
                    md5.append("0").append(md5);
                }

                // The code is written to the app log under the tag "HtdDialog" before it is
                // returned.
                AppLog.info("HtdDialog", "MD5 für MNO-Billing: " + md5.toString());
                return md5.toString();
            }

        }

    }

    /**
     * Blocking progress dialogs; each returns the shown dialog so the caller can dismiss it when
     * the work ends.
     */
    public static final class ProgressDialogs {

        public static Dialog showWorkingDialog(Context context) {
            return showProgressDialog(context, R.string.msg_Working);
        }

        public static Dialog showUpdatingDialog(Context context) {
            return showProgressDialog(context, R.string.msg_Updating);
        }

        /**
         * Neither back press nor a touch outside closes the dialog, so only the caller's dismiss()
         * on the returned value removes it.
         */
        @SuppressLint("RestrictedApi")
        private static Dialog showProgressDialog(Context context, @StringRes int label) {
            ProgressWithLabelView progressWithLabelView = new ProgressWithLabelView(context);

            progressWithLabelView.setLabel(label);

            final AlertDialog progressDialog = DialogUtils.setCustomView(new AlertDialog.Builder(context), progressWithLabelView).create();
            // Both calls are needed: setCancelable(false) alone blocks back press, and this line
            // also blocks closing by a touch outside.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            return progressDialog;
        }

    }

    /**
     * Confirmation dialogs for upload, delete and entitlement flows.
     */
    public static final class ConfirmDialogs {

        /**
         * The message is formatted with the file name from StringUtils and uses no icon. The
         * listener hears onConfirm and then onDismiss on OK.
         */
        public static void showUploadSuccessDialog(Context context, EmptyDialogListener listener) {
            DialogBuilders.showOkDialog(context, new DialogModel.DialogModelBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessage(context.getString(R.string.ent_upload_success_msg, StringUtils.getFileName()))
                    .withListener(listener)
                    .build());
        }

        /**
         * Optional dialog whose confirm button reads as delete; the listener is told only when the
         * user confirms.
         */
        public static void showDeleteConfirmDialog(Context context, EmptyDialogListener listener) {
            DialogBuilders.showOptionalDialog(context, new DateDialogModel.DateDialogBuilder()
                    .withTitleRes(R.string.title_Informations)
                    .withMessageRes(R.string.ent_delete_confirm)
                    .withPositiveButtonRes(R.string.polish_command_delete)
                    .withListener(listener)
                    .build());
        }

        /**
         * The model supplies title, message and both button labels from the context and message
         * text.
         */
        public static void showEntitlementDialog(Context context, String msg, final EmptyDialogListener listener) {
            EntitlementDialogModel model = new EntitlementDialogModel(context, msg);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            DialogUtils.applyTitle(dialog, model);
            DialogUtils.applyMessage(dialog, model);
            // Unlike confirm(), the positive button calls only onConfirm and the negative button
            // only onDismiss, so the listener gets exactly one call per button. Back press reaches
            // neither.
            dialog.setPositiveButton(model.getPositiveButtonRes(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onConfirm();
                            }
                        }
                    })
                    .setNegativeButton(model.getNegativeButtonRes(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onDismiss();
                            }
                        }
                    })
                    .create()
                    .show();
        }

    }

    /**
     * Shared builders used by the holders above; package-private so only classes in this package
     * can reach them.
     */
    static final class DialogBuilders {

        /**
         * OK and yes close a dialog: the listener hears onConfirm, then onDismiss, since most
         * callers act on either one.
         */
        static void confirm(DialogListener listener) {
            if (listener != null) {
                listener.onConfirm();
                listener.onDismiss();
            }
        }

        /**
         * The listener is called only through OK. Closing by back press, when the model is
         * cancelable, gives no callback.
         */
        private static AlertDialog showOkDialog(Context context, final DialogModel model) {
            final AlertDialog dialog = createBaseBuilder(context, model)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirm(model.getListener());
                        }
                    })
                    .create();
            dialog.show();
            return dialog;
        }

        /**
         * Only a Cancel button is added. Its listener hears onDismiss and never onConfirm; a null
         * listener is skipped.
         */
        private static void showCancelableDialog(Context context, final DialogModel info) {
            createBaseBuilder(context, info)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EmptyDialogListener listener = info.getListener();
                            if (listener != null) {
                                listener.onDismiss();
                            }
                        }
                    }).create()
                    .show();
        }

        /**
         * Returns null and shows nothing when the model has neither message text nor a message
         * resource, so callers must allow a null result.
         */
        private static AlertDialog showOptionalDialog(Context context, DialogModel model) {
            AlertDialog dialog = null;
            if (!TextUtils.isEmpty(model.getMessage()) || model.getMessageRes() != 0) {
                dialog = createConfirmBuilder(context, model).create();
                dialog.show();
            }
            return dialog;
        }

        /**
         * The confirm button routes to confirm(), so the listener hears onConfirm and then
         * onDismiss. The negative button gets a null listener and only closes the dialog.
         */
        private static AlertDialog.Builder createConfirmBuilder(Context context, final DialogModel model) {
            return createBaseBuilder(context, model)
                    .setPositiveButton(model.getPositiveButtonRes(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirm(model.getListener());
                        }
                    })
                    .setNegativeButton(model.getNegativeButtonRes(), null);
        }

        /**
         * Title, message, icon and cancelability all come from the model; buttons are left to the
         * caller, which must add at least one.
         */
        private static AlertDialog.Builder createBaseBuilder(Context context, DialogModel model) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            DialogUtils.applyTitle(dialog, model);
            DialogUtils.applyMessage(dialog, model);
            dialog.setIcon(model.getIconRes());
            dialog.setCancelable(model.isCancelable());
            return dialog;
        }

    }

    /**
     * A list of choices in a dialog; choosing one closes it.
     */
    public static final class ListPopupDialogs {

        public static void showListPopup(Context context, List<PopupItem> items, PopupItemListener listener) {
            showListPopup(context, "", items, listener);
        }

        /**
         * A blank title leaves the list view without a title. The listener is called without a
         * null check, so it must not be null.
         */
        public static void showListPopup(Context context, String title, List<PopupItem> items, final PopupItemListener listener) {
            final ListPopupView listView = new ListPopupView(context);
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(listView)
                    .create();

            if (!StringUtils.isBlank(title)) {
                listView.setTitle(title);
            }

            // Wraps the caller's listener so that every selection first closes the dialog and then
            // passes mode and action on unchanged.
            listView.setItems(items, new PopupItemListener() {
                @Override
                public void onItemSelected(String mode, String action) {
                    dialog.dismiss();
                    listener.onItemSelected(mode, action);
                }
            });

            dialog.show();
        }

    }

    /**
     * Information dialogs that the user can silence with "don't show again"; the choice is kept as
     * a preference flag named by the acknowledge key.
     */
    public static final class InfoDialogs {

        /**
         * Uses the fixed key "DO_NOT_SHOW_VBA_SOFORT". Once the user ticks "don't show again" and
         * presses OK, later calls show nothing.
         */
        public static void showInfoDialogOnce(Context context, String message) {
            showInfoDialog(context, "", message, "DO_NOT_SHOW_VBA_SOFORT");
        }

        public static AlertDialog showInfoDialog(Context context, String title, String message) {
            return showInfoDialog(context, title, message, message, 0, null);
        }

        public static AlertDialog showInfoDialog(Context context, String title, String message, String acknowledgeKey, EmptyDialogListener listener) {
            return showInfoDialog(context, title, message, acknowledgeKey, 0, listener);
        }

        public static AlertDialog showInfoDialog(Context context, String title, String message, String acknowledgeKey) {
            return showInfoDialog(context, title, message, acknowledgeKey, 0, null);
        }

        /**
         * The callback ties the acknowledge key to PrefsHelper flags: a set flag skips the dialog,
         * and ticking the box sets the flag. A blank title becomes the default information title,
         * and icon is passed as setIconRes.
         */
        public static AlertDialog showInfoDialog(Context context, String title, String message, String acknowledgeKey,
                                                 int icon, EmptyDialogListener listener) {
            return createInfoDialog(context, (InfoDialogModel) new InfoDialogModel.InfoDialogBuilder()
                    .setCallback(new InfoActionCallback() {
                        @Override
                        public boolean shouldSkip(String key) {
                            // The key is used as the preference flag name, so two dialogs that
                            // share a key also share their silenced state.
                            return PrefsHelper.getFlag(key);
                        }

                        @Override
                        public void onAcknowledged(String key) {
                            // A blank key sets no flag. An unticked box passes null as the key, so
                            // nothing is stored and the dialog will appear again.
                            if (!StringUtils.isBlank(key)) {
                                PrefsHelper.setFlag(key);
                            }
                        }
                    })
                    .setText(acknowledgeKey)
                    .setIconRes(icon)
                    .withTitle(StringUtils.isBlank(title) ? context.getString(R.string.title_Informations) : title)
                    .withMessage(message)
                    .withListener(listener)
                    .build());
        }

        /**
         * Returns null when nothing is shown, either because the message is empty or because the
         * callback says to skip this key.
         */
        @SuppressLint("RestrictedApi")
        private static AlertDialog createInfoDialog(Context context, final InfoDialogModel model) {
            AlertDialog result = null;

            // The same empty-message rule as showOptionalDialog: with neither message text nor a
            // message resource, no dialog is built.
            if (!TextUtils.isEmpty(model.getMessage()) || model.getMessageRes() != 0) {
                final InfoActionCallback callback = model.getCallback();
                // A model without a callback is always shown; otherwise the key from getText()
                // decides whether it is skipped.
                if (callback == null || !callback.shouldSkip(model.getText())) {
                    final InfoDialogView view = new InfoDialogView(context);
                    // A second image is placed in the custom view only when its resource id is
                    // non-zero.
                    int icon2 = model.getIconRes2();
                    if (icon2 != 0) {
                        view.setImage(icon2);
                    }

                    AlertDialog.Builder dialog = DialogBuilders.createBaseBuilder(context, model);

                    DialogUtils.setCustomView(dialog, view)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callback != null) {
                                        // Reports the key only when "don't show again" is ticked,
                                        // otherwise null, so the preference is written only on an
                                        // explicit opt-out.
                                        callback.onAcknowledged(view.isDontShowAgainChecked() ? model.getText() : null);
                                    }

                                    // The model's listener hears onConfirm and then onDismiss
                                    // after the acknowledgement is stored. Cancel and back press
                                    // reach neither the callback nor the listener.
                                    DialogBuilders.confirm(model.getListener());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);
                    result = dialog.create();
                    result.show();
                }

            }

            return result;
        }

    }
}

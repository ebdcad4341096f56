/*
 * A WebViewClient that logs load errors, refuses HTTP authentication and decides where each
 * clicked URL opens. URLs ending in ".pdf" go to an external app, and all other URLs load in the
 * same WebView. For a PDF with no viewer app, it retries with the bare URL. If exactly one app
 * matches, a dialog is shown first and the app is launched when the dialog is dismissed.
 * pendingView and pendingIntent carry the launch from shouldOverrideUrlLoading to that dismiss
 * callback.
 */
package de.norlalin.htd.android.lib.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;

public class HtdWebViewClient extends WebViewClient {

    private View pendingView = null;
    private Intent pendingIntent = null;

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AppLog.info("HtdWebViewClient", failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        AppLog.info("HtdWebViewClient", host);
        // Cancelling makes the page load without credentials, so protected content fails instead
        // of prompting the user.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The check is a case-sensitive suffix test, so a URL such as "plan.pdf?x=1" or "PLAN.PDF"
        // does not match and loads in the WebView.
        if (url.endsWith(".pdf")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "application/pdf");
            PackageManager pm = view.getContext().getPackageManager();
            // Probing for a PDF handler first lets the fallback run when none is installed,
            // instead of relying on the exception.
            if (pm.queryIntentActivities(intent, 0).size() > 0) {
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(view.getContext(), view.getContext().getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG).show();
                }
            } else {
                // setData clears the type set above, so the next query matches any app that opens
                // the plain URL, not only PDF viewers.
                intent.setData(Uri.parse(url));
                // With exactly one match the user sees the dialog before leaving the app. With
                // zero or several matches the intent is started at once, and zero matches ends in
                // the toast.
                if (pm.queryIntentActivities(intent, 0).size() == 1) {
                    // Both are stored because the launch happens later, inside onDismiss.
                    pendingView = view;
                    pendingIntent = intent;
                    DialogFactory.MessageDialogs.showNightTimetableDialog(view.getContext(), new EmptyDialogListener() {

                        @Override
                        public void onDismiss() {
                            launchPendingIntent();
                        }
                    });
                } else {
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(view.getContext(), view.getContext().getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            view.loadUrl(url);
        }
        // Returning true tells the WebView this client handled every URL, including the ones
        // loaded via loadUrl above.
        return true;
    }

    /**
     * Runs at most once per stored intent: the fields are cleared afterwards, so a repeated
     * dismiss does nothing.
     */
    private void launchPendingIntent() {
        if (pendingView != null && pendingIntent != null) {
            try {
                pendingView.getContext().startActivity(pendingIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(pendingView.getContext(), pendingView.getContext().getText(R.string.err_kein_pdf_viewer), Toast.LENGTH_LONG).show();
            }
        }
        pendingView = null;
        pendingIntent = null;
    }
}

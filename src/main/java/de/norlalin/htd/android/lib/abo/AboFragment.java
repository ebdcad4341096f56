/*
 * Shows the subscription portal in a WebView: the subscriptions page when the feature config
 * reports an active abo, otherwise the order page. If the arguments set "check_abo_feature", the
 * page loads only after LogPayManager.isLogPayEnabled calls back and the feature config allows
 * abo. If abo is not allowed, a dialog is shown instead, and dismissing it goes back through the
 * host. Without that flag, onViewCreated loads the portal at once.
 */
package de.norlalin.htd.android.lib.abo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.dialog.DialogFactory.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.listener.EmptyDialogListener;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.logpay.settings.Callback;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.HtdWebViewClient;

/**
 * Subscription portal (page 660, start function 64): the abo provider's web view, its subscriptions
 * page when the user's abo is active, else its order page. With the argument "check_abo_feature"
 * the region's features are fetched first; without the abo feature a dialog leads back.
 */
public class AboFragment extends BaseFragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.frag_webview, container, false);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webView1);
        // The clients and JavaScript are set up here, before onViewCreated can load a page, so the
        // first load already uses them.
        webView.setWebViewClient(new HtdWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides at 100 and shows again for any lower progress of a following load.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        if (args != null && args.getBoolean("check_abo_feature")) {
            LogPayManager.getInstance().isLogPayEnabled(getContext(), new Callback<Boolean>() {
                @Override
                public void onResult(Boolean logPay) {
                    // Abo availability is read from AppState's feature config at the moment this
                    // callback runs.
                    if (AppState.getFeatureConfig().isAboAvailable()) {
                        loadPortal();
                    } else {
                        ErrorDialogs.showAboDisabledDialog(getContext(), new EmptyDialogListener() {
                            @Override
                            public void onDismiss() {
                                final ActivityCallback host = getSystemHost();
                                // getSystemHost can return null; in that case dismissing the
                                // dialog does nothing further.
                                if (host != null) {
                                    host.onBackPressed();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            loadPortal();
        }
    }

    private void loadPortal() {
        // isAboActive chooses the page: true gives the subscriptions URL, false the order URL.
        webView.loadUrl(AppState.getFeatureConfig().isAboActive()
                ? ServerUrls.AboUrls.getSubscriptionsUrl() : ServerUrls.AboUrls.getOrderUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the header is right again when the fragment comes back to the
        // front.
        setHeaderTitle(getString(R.string.title_abo_management));
    }

    @Override
    protected String getScreenName() {
        return "Abo";
    }
}

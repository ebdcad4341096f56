package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view that keeps half the screen's height while its page loads, so a dialog holding it
 * does not collapse.
 */
public class WebViewMinSize extends WebView {

    public interface OnLoadedListener {
        void onLoaded();
    }

    public WebViewMinSize(Context context) {
        super(context);
        setMinimumHeight(getResources().getDisplayMetrics().heightPixels / 2);
    }

    public void loadPage(String url) {
        loadUrl(url);
    }

    /**
     * The listener hears when the page has finished loading.
     */
    public void setWebClient(final OnLoadedListener listener) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onLoaded();
            }
        });
    }
}

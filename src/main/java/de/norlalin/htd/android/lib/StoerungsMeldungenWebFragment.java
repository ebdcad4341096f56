/*
 * Shows one disruption message in a WebView, loading its URL or else its inline HTML, with a
 * progress bar until loading completes. The Message constructor stores url and htmlData in the
 * arguments, and onActivityCreated reads them back. It then sets up the WebView with an
 * HtdWebViewClient and a chrome client that forwards progress to setProgress. The header title
 * comes from setTitle2 and is applied in onResume.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.ausk.Message;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.HtdWebViewClient;
import de.norlalin.htd.android.lib.util.StringUtils;

public class StoerungsMeldungenWebFragment extends BaseFragment {

	/**
	 * Default header title when setTitle2 is not called; it is a plain field, not kept in the
	 * arguments.
	 */
	private String title = "Störungsmeldung";
	private String url = null;
	private String htmlData = null;

	private ProgressBar progressBar = null;
	private WebView webView = null;
	private HtdWebViewClient webViewClient = null;

	/**
	 * The Android framework needs a no-argument constructor to recreate a fragment.
	 */
	public StoerungsMeldungenWebFragment() {
	}

	/**
	 * url and htmlData of the message go into the arguments, so a recreated fragment shows them
	 * again.
	 */
	@Deprecated
	public StoerungsMeldungenWebFragment(Message msg) {
		Bundle args = new Bundle();
		args.putString("url", msg.getUrl());
		args.putString("htmlData", msg.getHtmlContent());
		setArguments(args);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norlalin.htd.android.lib.BaseFragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.frag_webview, container,
				false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// 100 matches the 0 to 100 range that WebChromeClient reports.
		progressBar.setMax(100);
		progressBar.setVisibility(View.VISIBLE);

		webView = (WebView) view.findViewById(R.id.webView1);

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.norlalin.htd.android.lib.BaseFragment#onActivityCreated(android.os
	 * .Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.info("StoerungsMeldungenWebView", "onActivityCreated");
		// Needs the arguments set by the Message constructor; without them getArguments returns
		// null and this line throws.
		url = getArguments().getString("url");
		htmlData = getArguments().getString("htmlData");

		webViewClient = new HtdWebViewClient();
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(webViewClient);
		// JavaScript is switched on for whatever page or HTML is loaded.
		webView.getSettings().setJavaScriptEnabled(true);

		// The bar starts at 0 with the webview drawable before any load begins.
		progressBar.setProgress(0);
		progressBar
				.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

		// A URL wins when present. Otherwise the HTML is loaded as UTF-8, as it is: '#' and '%'
		// are text, not URL encoding.
		if (StringUtils.isNotBlank(url)) {
			webView.loadUrl(url);
		} else {
			// No base URL and no history URL are given.
			webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppLog.info("StoerungsMeldungenWebView", "onAttach()");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norlalin.htd.android.lib.BaseFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		AppLog.verbose("StoerungsMeldungenWebView", "onResume");
		setHeaderTitle(title);
	}

	public void setTitle2(String title) {
		this.title = title;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.norlalin.htd.android.lib.BaseFragment#getScreenName()
	 */
	@Override
	protected String getScreenName() {
		return "StoerungsMeldungenWebView";
	}

	/**
	 * Forwards each progress report from the WebView to setProgress before the default handling.
	 */
	class ProgressChromeClient extends WebChromeClient {

		private ProgressChromeClient() {
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}

	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		// At 45 the bar shows 45; at 100 it is hidden and nothing here shows it again.
		if (progress >= progressBar.getMax()) {
			progressBar.setVisibility(View.GONE);
		}
	}

}

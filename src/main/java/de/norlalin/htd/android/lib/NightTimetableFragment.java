/*
 * Shows a web page in a WebView with a loading bar, under a header title. Title and URL are set
 * through setTitleText and setUrl before the fragment is created, or by a subclass in its
 * onCreate, and they survive recreation through the saved state. onCreateView only finds the
 * views, onActivityCreated sets up the clients and loads the URL, and onResume sets the header.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.util.HtdWebViewClient;

/**
 * Shows a web page (night timetable, social links) under the given title.
 */
public class NightTimetableFragment extends BaseFragment {

	private String title = "";
	private String url = null;
	private ProgressBar progressBar = null;
	private WebView webView = null;

	public void setTitleText(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private static final String STATE_TITLE = "title";
	private static final String STATE_URL = "url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the setters are not called again, so title and URL come back from the
		// bundle written in onSaveInstanceState.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString(STATE_TITLE);
			url = savedInstanceState.getString(STATE_URL);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_TITLE, title);
		outState.putString(STATE_URL, url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.frag_webview, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// WebChromeClient reports progress from 0 to 100, so this max lets the values be passed on
		// unchanged.
		progressBar.setMax(100);
		webView = (WebView) view.findViewById(R.id.webView1);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		webView.setWebViewClient(new HtdWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides once the page reports 100 and shows again as soon as a new load
				// reports less.
				progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// Runs only after the views exist; url must be set by then through setUrl, a subclass's
		// onCreate or the restored state.
		webView.loadUrl(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on every resume, so the header shows this title again whenever the fragment comes
		// back to the front.
		setHeaderTitle(title);
	}

	@Override
	protected String getScreenName() {
		return "NightTimetable";
	}
}

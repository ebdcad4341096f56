package de.norlalin.htd.android.lib.logpay.payment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.R;

public class ThreeDsWebViewFragment extends DialogFragment {
	private WebView webView;
	private ProgressBar progressBar;

	private String htmlContent;
	private PaymentResultListener paymentListener;

	public ThreeDsWebViewFragment() {
	}

	/**
	 * Fragment to show the 3DS website for authenticating the payment method
	 * 
	 * @param htmlContent: The HTML source of the 3DS authentication page, kept in the arguments
	 * @param listener: The listener call back; a fragment is also kept as the target, which a
	 *                  recreated dialog calls back
	 */
	public ThreeDsWebViewFragment(String htmlContent, PaymentResultListener listener) {
		super();
		Bundle args = new Bundle();
		args.putString("htmlContent", htmlContent);
		setArguments(args);
		this.paymentListener = listener;
		if (listener instanceof Fragment) {
			setTargetFragment((Fragment) listener, 0);
		}
		// Not cancelable, so a back press or an outside touch cannot close the dialog. Only the
		// close button or a result URL dismisses it.
		this.setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_webview_3ds, container, false);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		webView = (WebView) v.findViewById(R.id.webView1);

		v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		htmlContent = getArguments().getString("htmlContent");
		if (paymentListener == null) {
			paymentListener = (PaymentResultListener) getTargetFragment();
		}

		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
				// check if in the url exists a .html matching the pattern PSP[a-zA-Z]+
				boolean checkUrl = req.getUrl().toString().matches("(.*)PSP[a-zA-Z]+([.]html)(.*)");
				// A URL with a PSP<letters>.html part ends the 3DS flow. The page is not loaded,
				// the listener gets the result, and the dialog closes. Example:
				// ".../PSPSuccess.html?payId=42" gives payId "42" and SUCCESS, while PSPFail.html
				// gives FAIL.
				if (checkUrl) {
					String url = req.getUrl().toString();
					// The payId is null when the URL has no payId query parameter.
					String payId = Uri.parse(url).getQueryParameter("payId");
					PaymentResult result = url.contains("PSPSuccess") ? PaymentResult.SUCCESS : PaymentResult.FAIL;
					paymentListener.onPaymentResult(payId, result);
					dismiss();
					return true;
				}
				// Any other URL loads normally inside the WebView.
				return false;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));
		// The page loads after both clients are set, so the first load already reports progress
		// and passes the URL check. '#' and '%' in the page are text, not URL encoding.
		webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
	}

	public void updateProgress(int progress) {
		progressBar.setProgress(progress);
		// The bar hides once progress reaches its max, which is 100 unless the layout changes it.
		if (progress >= progressBar.getMax()) {
			progressBar.setVisibility(View.GONE);
		}
	}

	class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			updateProgress(progress);
			super.onProgressChanged(view, progress);
		}
	}
}

/*
 * Shows a payment page in a WebView and turns certain page navigations into app actions. onCreate
 * reads the url and payment method from the arguments that newInstance built, and onCreateView
 * inflates the layout. onActivityCreated then configures the WebView, installs the URL interceptor
 * and loads the page. Intercepted confirm and cancel URLs start backend requests whose replies
 * come back through onResult, which leaves the screen; completion pages notify the optional
 * payment listener and pop the fragment. A back press walks the web history first and, at its
 * start, either cancels with a stored customer ID or falls back to the activity.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.logpay.settings.ValueCallback2;
import de.norlalin.htd.android.lib.network.HttpRequestStarter;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.network.data.RequestParams;
import de.norlalin.htd.android.lib.system.ActivityCallback;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceIdentifier;
import de.norlalin.htd.android.lib.util.HtdWebViewClient;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Set;

/**
 * Fragment, das eine Bezahlseite im WebView anzeigt und die Rückmeldungen
 * der Bezahlseite (Bestätigen, Abbrechen, Kreditkarte) auswertet.
 */
public class PaymentWebViewFragment extends BaseFragment implements NetworkCallback
{
	private String title="";
	// Die URL der zu öffnenden Seite
	private String url="";
	/**
	 * Used for analytics after a confirmed customer; it stays empty unless newInstance was given a
	 * non-empty value.
	 */
	private String paymentMethod = "";
	private ProgressBar progressBar=null;
	private WebView webView;
	private HtdWebViewClient webClient;
	/**
	 * Optional receiver of the card result: true for the success page and false for the fail page;
	 * when null, nobody is notified.
	 */
	private ValueCallback2<Boolean> paymentListener;



	public static PaymentWebViewFragment newInstanceForUrl(String url) {
		return newInstance(url, null);
	}

	/**
	 * Only non-empty values go into the arguments, so onCreate keeps its empty defaults when
	 * either value is null or empty.
	 */
	public static PaymentWebViewFragment newInstance(String url, String paymentMethod) {
		Bundle args = new Bundle();
		if (!TextUtils.isEmpty(paymentMethod)) {
			args.putString("paymentMethod",paymentMethod);
		}
		if (!TextUtils.isEmpty(url)) {
			args.putString("url",url);
		}

		PaymentWebViewFragment fragment = new PaymentWebViewFragment();
		fragment.setArguments(args);

		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			url = args.getString("url", "");
			// The key check keeps the empty default when no method was passed; url also defaults
			// to an empty string, and an empty url is never loaded.
			if (args.containsKey("paymentMethod")) {
				paymentMethod = args.getString("paymentMethod", "");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View contentView = inflater.inflate(R.layout.frag_webview, container, false);

		progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
		// WebChromeClient reports load progress from 0 to 100, so with this maximum updateProgress
		// can hide the bar once a page reports 100.
		progressBar.setMax(100);
		progressBar.setVisibility(View.VISIBLE);

		webView = (WebView) contentView.findViewById(R.id.webView1);


		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		AppLog.info("PaymentWebView", "onActivityCreated");

		webClient = new HtdWebViewClient();

		webView.setWebChromeClient(new WebProgressClient());
		webView.setWebViewClient(webClient);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDefaultTextEncodingName("");

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString)
			{
				// Confirmation URLs are handled in the app: the customer ID and organisation name
				// are read from the query and sent to ConfirmCustomerProcess. Returning true keeps
				// the WebView from loading the page. For example,
				// ".../confirm?kundeId=42&orgName=Shop" sends id "42" and org "shop". Because this
				// check comes first, such a URL never reaches the completion branch below.
				if (urlNewString.contains("/confirm?kundeId") || (urlNewString.contains(
                        "web.PaymentMethodsProcess.flow?") && urlNewString.contains("kunde_id"))) {
					String kundeId = extractKundeId(urlNewString);
                    String orgName = extractOrgName(urlNewString);
                    //Aufruf des Prozess mit der Kundennummer.
                    confirmCustomer(kundeId, orgName);
					return true;
				}

				// Cancel URLs send the customer ID to the cancel process instead of loading the
				// page; the reply, handled in onResult, then moves back through the host.
				if (urlNewString.contains("/cancel?kundeId")) {
					String kundeId = extractKundeId(urlNewString);

					//Aufruf des Prozess mit der Kundennummer.
					sendCancelCustomer(kundeId);
					return true;
				}

				// Completion pages: only the two card pages carry a result for the listener, and
				// the portal page notifies nobody. Returning false still lets the WebView load the
				// page while the fragment is being popped.
				if (urlNewString.contains("/portals/web/mobile") || urlNewString.contains
                        ("CCDPSuccess.html") || urlNewString.contains("CCDPFail.html")) {
					if (paymentListener != null) {
						if (urlNewString.contains("CCDPSuccess.html")) {
							paymentListener.onResult(true);
						} else if (urlNewString.contains("CCDPFail.html")) {
							paymentListener.onResult(false);
						}
					}

					// Runs only while the fragment is added. Analytics receives the paymethod_type
					// query value, which is null when that parameter is absent.
					if (isAdded()) {
						String paymentType = extractPaymentType(urlNewString);
						AnalyticsEvents.logAddPaymentInfo(paymentType);
						onFinished();
					}

					return false;
				}

				return false; //default case - it is a normal web page to render.
			}
		});

		progressBar.setProgress(0);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_webview));

	 	if (StringUtils.isNotEmpty(url)) {
			webView.loadUrl(url);
		}

		// The back listener added here is removed in onPause, and also in handleBackPressed when
		// the page is left.
		ActivityCallback system=getSystemHost();
		if(system!=null){
			system.addBackListener(this);
		}
		
	}

    /**
     * Pops only the top back stack entry; without an activity it does nothing.
     */
    private void onFinished() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		AppLog.info("PaymentWebView", "onAttach()");
	}


	@Override
	public void onResume()
	{
		super.onResume();
			
		AppLog.verbose("PaymentWebView", "onResume");

		// Titel nochmal setzen, jetzt wo Activity da ist		
		setHeaderTitle(title);
	}

	@Override
	public void onPause()
	{
		super.onPause();
        ActivityCallback systemHost=getSystemHost();
        if(systemHost!=null){
            systemHost.removeBackListener();
        }

	}

	@Override
	public void handleBackPressed() {
		super.handleBackPressed();
		
		// Web history is walked first, and back leaves the fragment only from the first page. A
		// customer ID stored under ID_TO_SEND turns the press into a cancel request, and the
		// screen is then left in onResult once the cancel reply arrives.
		if(!webView.canGoBack())
		{	ActivityCallback systemHost=getSystemHost();
			if(systemHost!=null){
				systemHost.removeBackListener();
			}

			String sKundenID = getIdToSend();
			if (StringUtils.isEmpty(sKundenID)) {
				//Fallback, wenn kein Kunden-ID vorhanden ist
				getActivity().onBackPressed();
			} else {
				//Wenn die KundenID vorhanden ist und das Abbrechen erfolgt, wird zunächst ein Request gesendet..
				sendCancelCustomer(sKundenID);
			}
		}
		else
		{	webView.goBack();
		}

	}
	
	/**
	 * Forwards each loading-progress update to the progress bar.
	 */
	class WebProgressClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			updateProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

	}

	public void setPaymentListener(ValueCallback2<Boolean> paymentListener) {
		this.paymentListener = paymentListener;
	}

	@Override
	protected String getScreenName() {
		return "PaymentWebView";
	}


	/**
	 * A stored error wins: the dialog is shown and ID_TO_SEND is kept. After a successful confirm
	 * or cancel the stored ID is removed. Confirm logs the payment method if one was given and
	 * pops two entries; cancel hands the back press to the host.
	 */
	@Override
	public void onResult(String sName) {

		String error = AppState.getLastError();
		if (!TextUtils.isEmpty(error)) {

			DialogFactory.ErrorDialogs.showErrorDialog(
					new ErrorDialogModel.ErrorDialogBuilder()
							.setContext(getActivity())
							.setTitle(sName)
							.setMessage(error)
							.build()
			);
		}
		else if (sName.equals("logpay.CancelCustomerProcess") || sName.equals("generic.ConfirmCustomerProcess")) {

			clearIdToSend();

			ActivityCallback systemHost=getSystemHost();

			if("generic.ConfirmCustomerProcess".equals(sName)) {

				if (!TextUtils.isEmpty(paymentMethod)) {
					AnalyticsEvents.logAddPaymentInfo(paymentMethod);
				}

				popTwoBackStackEntries();
			} else if(systemHost!=null){
				systemHost.onBackPressed();
			}
		}

	}

	/**
	 * Progress at or above the maximum of 100 hides the bar; nothing here makes it visible again
	 * for later page loads.
	 */
	public void updateProgress(int progress) {
		progressBar.setProgress(progress);

		if (progress >= progressBar.getMax()) {
			progressBar.setVisibility(View.GONE);
		}
	}

    /**
     * Passes this fragment as the callback, so the reply is handled by onResult.
     */
    private void sendCancelCustomer(String id) {
        //Sendet die Kunden-ID zurück ans Backend
        HttpRequestStarter.start(RequestFactory.createCancelCustomerRequest(PaymentWebViewFragment.this, getIdlingHost(), id)
                .build());
    }

    /**
     * Values are HTML-escaped so that & or < cannot break the XML fragment. For example, id "42"
     * and org "a&b" give "<kundeId>42</kundeId><orgName>a&amp;b</orgName>". The device ID is sent
     * with the request.
     */
    private void confirmCustomer(String kundeId, String orgName) {
        String sData = "<kundeId>" + TextUtils.htmlEncode(kundeId) +
                "</kundeId>" +
                "<orgName>" + TextUtils.htmlEncode(orgName) +
                "</orgName>";

        RequestParams.RequestBuilder builder = new RequestParams.RequestBuilder()
				.setCallback(this)
                .setProcess("generic.ConfirmCustomerProcess")
                .setData(sData);

        builder.setIdlingHost(getIdlingHost())
                .setDeviceId(DeviceIdentifier.getDeviceId());

        HttpRequestStarter.start(builder.build());
    }

    /**
     * Accepts both spellings used by the two intercepted URL forms and prefers kundeId; returns an
     * empty string when neither parameter is present.
     */
    private String extractKundeId(String urlNewString) {
        Uri uri = Uri.parse(urlNewString);
        String kundeId = "";
        Set<String> params = uri.getQueryParameterNames();
        if (params.contains("kundeId")) {
            kundeId = uri.getQueryParameter("kundeId");
        }
        else if (params.contains("kunde_id")) {
            kundeId = uri.getQueryParameter("kunde_id");
        }
        return kundeId;
    }

    /**
     * Uses the same lookup for the organisation name and lowercases a non-empty result, so "Shop"
     * is sent as "shop".
     */
    private String extractOrgName(String urlNewString) {
        Uri uri = Uri.parse(urlNewString);
        String orgName = "";
        Set<String> params = uri.getQueryParameterNames();
        if (params.contains("orgName")) {
            orgName = uri.getQueryParameter("orgName");
        }
        else if (params.contains("org_name")) {
            orgName = uri.getQueryParameter("org_name");
        }
        if (StringUtils.isNotEmpty(orgName)) {
            orgName = orgName.toLowerCase();
        }
        return orgName;
    }

    /**
     * An empty default means no cancel is pending, and the back press then falls through to the
     * activity.
     */
    private String getIdToSend() {
        SharedPreferences prefs = PrefsHelper.getPreferences();

        return  prefs.getString("ID_TO_SEND", "");

    }

    private void clearIdToSend() {
        SharedPreferences prefs = PrefsHelper.getPreferences();

        prefs.edit().remove("ID_TO_SEND").apply();
    }

	/**
	 * Both pops are queued on the fragment manager and remove the top two back stack entries;
	 * without an activity nothing happens.
	 */
	private void popTwoBackStackEntries() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.getSupportFragmentManager().popBackStack();
			activity.getSupportFragmentManager().popBackStack();
		}
	}

	private String extractPaymentType(String urlNewString) {
		return Uri.parse(urlNewString).getQueryParameter("paymethod_type");
	}

}

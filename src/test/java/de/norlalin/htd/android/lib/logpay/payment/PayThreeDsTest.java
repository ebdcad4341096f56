package de.norlalin.htd.android.lib.logpay.payment;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.norlalin.htd.android.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 3-D Secure dialog loads the page it is given; a PSP result link ends it with that result and
 * the link's payId, any other link loads in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PayThreeDsTest {

    private final List<String> results = new ArrayList<>();
    private ThreeDsWebViewFragment dialog;
    private WebView webView;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        dialog = new ThreeDsWebViewFragment("<html><body><form action=\"https://acs.example/auth\"></form></body></html>",
                new PaymentResultListener() {
                    @Override
                    public void onPaymentResult(String payId, PaymentResult result) {
                        results.add(payId + " " + result);
                    }
                });
        dialog.show(activity.getSupportFragmentManager(), "3ds");
        shadowOf(Looper.getMainLooper()).idle();
        webView = dialog.getView().findViewById(R.id.webView1);
    }

    private boolean open(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        boolean intercepted = client.shouldOverrideUrlLoading(webView, request(url));
        shadowOf(Looper.getMainLooper()).idle();
        return intercepted;
    }

    @Test
    public void successLink_endsTheDialogWithSuccess_otherLinksLoad() {
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("acs.example"));

        assertFalse(open("https://acs.example/auth?step=2"));
        assertTrue(results.isEmpty());

        assertTrue(open("https://psp.example/PSPSuccess.html?payId=42"));
        assertEquals("[42 SUCCESS]", results.toString());
        assertNull(dialog.getDialog());
    }

    @Test
    public void failLink_endsTheDialogWithFail() {
        assertTrue(open("https://psp.example/PSPFail.html?payId=43&reason=declined"));
        assertEquals("[43 FAIL]", results.toString());
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}

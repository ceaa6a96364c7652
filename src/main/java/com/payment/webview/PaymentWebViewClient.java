/*
 * Watches page loads in the payment WebView. When a finished page's URL matches the result-page
 * pattern, it injects script that reads the hidden paymentResponse field and passes it to the JS
 * bridge. It also keeps each link navigation inside the same WebView and reports load events to
 * the listener when one is set.
 */
package com.payment.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.payment.gateway.sdk.core.util.StringUtils;
import com.payment.gateway.sdk.core.callback.WebViewListener;
import com.payment.gateway.sdk.core.client.SdkConstants;

import java.util.regex.Pattern;

public final class PaymentWebViewClient extends WebViewClient {

    private final String callbackPattern = "(?i)^https://([a-zA-Z0-9]+).gateway.example/(.+?)/MPaymentPGW.aspx([?a-zA-Z0-9=&amp;]*)";

    private WebViewListener listener;

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // With no response return URL configured, the MPaymentPGW.aspx pattern applies. Otherwise
        // the result page is expected on a hash route under /#/mobile/info/.
        String regex = StringUtils.isEmpty(SdkConstants.responseReturnUrl) ? callbackPattern : "(?i)^https://([a-zA-Z0-9\\-]+).gateway.example/payment/(.+?)/#/mobile/info/(.+?)/";

        // matches() must cover the whole URL, so a URL with trailing text the pattern does not
        // allow skips the injection.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        // On the result page, pass the hidden payment response field to the JS bridge
        if (pattern.matcher(url).matches()) {
            view.loadUrl("javascript:( function () { var resultSrc = document.getElementById(\"paymentResponse\").value; window.CAPTURE.TransactionResultCallback(resultSrc); } ) ()");
        }
        if (listener != null) { listener.onPageLoadFinished(); }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (listener != null) { listener.onPageLoadStarted(); }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (listener != null) { listener.onUrlLoading(); }
        // Null or empty URLs are not loaded, yet true is still returned, so the WebView drops that
        // navigation.
        if (request != null && request.getUrl() != null && !StringUtils.isEmpty(request.getUrl().toString())) {
            view.loadUrl(request.getUrl().toString());
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (listener != null) { listener.onUrlLoading(); }
        // Returning true stops the WebView's own handling, so this loadUrl call is what keeps
        // navigation in the same view.
        view.loadUrl(url);
        return true;
    }
}

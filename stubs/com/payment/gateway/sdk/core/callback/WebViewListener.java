// Stands in for the payment gateway SDK's payment-page listener.
package com.payment.gateway.sdk.core.callback;

public interface WebViewListener {
    void onPageLoadStarted();

    void onPageLoadFinished();

    void onUrlLoading();
}

/*
 * Receives the payment result from page script and hands it to a ResultCallback2. An empty value
 * goes to onError. Otherwise the value is decoded with StringUtils.decode, parsed into a
 * PaymentResultResponse and passed to onResult.
 */
package com.payment.webview;

import android.webkit.JavascriptInterface;

import com.payment.gateway.sdk.core.util.Logger;
import com.payment.gateway.sdk.core.util.StringUtils;
import com.payment.gateway.sdk.core.callback.ResultCallback2;
import com.payment.model.internal.PaymentResultResponse;

public final class JavascriptResultBridge {
    private ResultCallback2<PaymentResultResponse> callback;
    private String tag = JavascriptResultBridge.class.getName();

    private JavascriptResultBridge() {}

    public JavascriptResultBridge(ResultCallback2<PaymentResultResponse> callback) {
        this.callback = callback;
    }

    /**
     * Called by the script that PaymentWebViewClient injects on the result page. With no callback,
     * only a message is logged and the value is dropped.
     */
    @JavascriptInterface public final void TransactionResultCallback(String responseJWT) {
        if (callback == null) {
            Logger.log(tag, "Callback unimplemented. Please implement callback.");
            return;
        }

        if (StringUtils.isEmpty(responseJWT)) {
            callback.onError(new Throwable("Failed to retrieve response from server."));
            return;
        }

        String paymentResponse = StringUtils.decode(responseJWT, false);
        PaymentResultResponse pgResponse = parsePgResponse(paymentResponse);
        // parse never returns null, so onError here fires only when decoding yields null.
        if (pgResponse != null) {
            callback.onResult(pgResponse);
        } else {
            callback.onError(new Throwable("Failed to parsing response from server."));
        }

    }

    private PaymentResultResponse parsePgResponse(String responseString) {
        if (responseString == null) {
            return null;
        }
        new PaymentResultResponse();
        return PaymentResultResponse.parse(responseString);
    }
}

// Stands in for the payment gateway SDK's constants.
package com.payment.gateway.sdk.core.client;

public final class SdkConstants {
    private SdkConstants() {}

    /** Empty: the gateway returns to its own result page (PaymentWebViewClient's default pattern). */
    public static String responseReturnUrl = "";
}

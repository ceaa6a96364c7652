/*
 * Maps each gateway deployment to the base URL of its payment API; getUrl returns the address
 * fixed when the constant is built.
 */
package com.payment.gateway.sdk.core.environment;

public enum Environment {
    Sandbox("https://sandbox-pgw.gateway.example/payment/4.1"),
    Production("https://pgw.gateway.example/payment/4.1"),
    ProductionIndonesia("https://pgwid.gateway.example/payment/4.1");

    private String url;

    Environment(String url) {
        this.url = url;
    }

    public final String getUrl() {
        return url;
    }
}

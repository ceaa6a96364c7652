// Stands in for the payment gateway SDK's payment-token request builder.
package com.payment.gateway.sdk.core.builder;

import com.payment.model.PaymentEnvelope;
import com.payment.model.internal.PaymentTokenRequest;

public class PaymentTokenBuilder {
    private final PaymentTokenRequest request;

    public PaymentTokenBuilder(String paymentToken) {
        request = new PaymentTokenRequest(paymentToken);
    }

    public PaymentTokenBuilder setPayment(PaymentEnvelope payment) {
        request.setPayment(payment);
        return this;
    }

    public PaymentTokenRequest build() {
        return request;
    }
}

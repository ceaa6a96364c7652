// Stands in for the payment gateway SDK's card payment builder.
package com.payment.gateway.sdk.core.builder;

import com.payment.model.AgentInfo;
import com.payment.model.PaymentEnvelope;
import com.payment.model.PaymentRequest;

public class PaymentRequestBuilder {
    private final AgentInfo agentInfo;
    private final PaymentRequest request = new PaymentRequest();

    public PaymentRequestBuilder(AgentInfo agentInfo, String cardNumber) {
        this.agentInfo = agentInfo;
        request.setCardNumber(cardNumber);
    }

    public PaymentRequestBuilder setExpireMonth(int month) {
        request.setExpiryMonth(month);
        return this;
    }

    public PaymentRequestBuilder setExpireYear(int year) {
        request.setExpiryYear(year);
        return this;
    }

    public PaymentRequestBuilder setCardName(String cardName) {
        request.setCardHolder(cardName);
        return this;
    }

    public PaymentRequestBuilder setEmail(String email) {
        request.setEmail(email);
        return this;
    }

    public PaymentRequestBuilder setCcv(String ccv) {
        request.setCvv(ccv);
        return this;
    }

    public PaymentEnvelope build() {
        PaymentEnvelope envelope = new PaymentEnvelope();
        envelope.setAgentInfo(agentInfo);
        envelope.setPaymentRequest(request);
        return envelope;
    }
}

// Stands in for the payment gateway SDK's JSON serialisation contract.
package com.payment.gateway.sdk.core.client.network.request.serialization;

public interface JsonConvertible {
    Object fromJson(String content);

    String toJson();
}

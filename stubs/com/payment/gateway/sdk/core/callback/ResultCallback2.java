// Stands in for the payment gateway SDK's result callback.
package com.payment.gateway.sdk.core.callback;

public interface ResultCallback2<T> {
    void onResult(T result);

    void onError(Throwable error);
}

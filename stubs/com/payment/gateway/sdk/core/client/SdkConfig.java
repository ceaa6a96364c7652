// Stands in for the payment gateway SDK's client: its configuration and the payment call, which the
// gateway stand-in (app.landenor.standin.PaymentGateway) answers on the main thread.
package com.payment.gateway.sdk.core.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.payment.gateway.sdk.core.callback.ResultCallback2;
import com.payment.gateway.sdk.core.environment.Environment;
import com.payment.gateway.sdk.core.json.JsonObject;
import com.payment.model.internal.PaymentResultResponse;
import com.payment.model.internal.PaymentTokenRequest;

import java.util.Locale;

import app.landenor.standin.PaymentGateway;

public class SdkConfig {
    private static SdkConfig instance;

    private final SdkSettings settings;
    private String clientId;

    public SdkConfig(Environment environment, String locale) {
        settings = new SdkSettings(environment, locale);
    }

    /** Installs the configuration that getInstance() returns. */
    public static void initialize(SdkConfig config) {
        instance = config;
    }

    /** Until one is installed, a sandbox configuration in the default locale. */
    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig(Environment.Sandbox, Locale.getDefault().getLanguage());
        }
        return instance;
    }

    public String getClientId() {
        return clientId;
    }

    public SdkSettings getSettings() {
        return settings;
    }

    /** Sends the request (card data encrypted) to the gateway; its answer comes on the main thread. */
    public void execute(PaymentTokenRequest request, final ResultCallback2<PaymentResultResponse> callback) {
        final String body = request.toJson();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                JsonObject answer = new JsonObject(PaymentGateway.pay(body));
                Parcel parcel = Parcel.obtain();
                parcel.writeString(answer.optString("respCode", ""));
                parcel.writeString(answer.optString("respDesc", ""));
                parcel.writeString(answer.optString("data", null));
                parcel.setDataPosition(0);
                PaymentResultResponse response = PaymentResultResponse.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                callback.onResult(response);
            }
        });
    }
}

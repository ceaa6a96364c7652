// Stands in for the payment gateway mobile SDK's configuration builder.
package com.payment.gateway.mobile.sdk.config;

import android.content.Context;

import com.payment.gateway.sdk.core.client.SdkConfig;
import com.payment.gateway.sdk.core.environment.Environment;

public class SdkConfigBuilder {
    private final Context context;
    private final Environment environment;

    public SdkConfigBuilder(Context context, Environment environment) {
        this.context = context;
        this.environment = environment;
    }

    /** The locale is the language the device shows. */
    public SdkConfig build() {
        return new SdkConfig(environment, context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}

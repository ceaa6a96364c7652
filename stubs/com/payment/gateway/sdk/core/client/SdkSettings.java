// Stands in for the payment gateway SDK's settings (environment and locale).
package com.payment.gateway.sdk.core.client;

import com.payment.gateway.sdk.core.environment.Environment;

public final class SdkSettings {
    private final Environment environment;
    private final String locale;

    SdkSettings(Environment environment, String locale) {
        this.environment = environment;
        this.locale = locale;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getLocale() {
        return locale;
    }
}

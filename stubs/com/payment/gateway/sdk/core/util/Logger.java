// Stands in for the payment gateway SDK's logger.
package com.payment.gateway.sdk.core.util;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}

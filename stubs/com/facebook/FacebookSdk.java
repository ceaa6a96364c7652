// Stand-in for the Facebook Android SDK (com.facebook:facebook-android-sdk 4.x): SDK set-up and the
// account the sign-in service would log in (set by tests; none set means every login is cancelled).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;
    private static String accountId, accountName, accountEmail;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /** Stand-in only: the account that the sign-in service logs in; null id = none (login cancels). */
    public static void setSignInAccount(String id, String name, String email) {
        accountId = id;
        accountName = name;
        accountEmail = email;
    }

    /** Stand-in only: {id, name, email} of that account, or null when none is set. */
    public static String[] getSignInAccount() {
        return accountId == null ? null : new String[] {accountId, accountName, accountEmail};
    }
}

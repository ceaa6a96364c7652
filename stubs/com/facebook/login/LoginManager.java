// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager: the sign-in service.
// A login completes with the account set by FacebookSdk.setSignInAccount, else it is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * No login screen opens and no activity result is needed: on the main thread, the callback
     * registered at call time gets a cancel when no account is set, or else a success with a new
     * token that expires in sixty days.
     */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] account = FacebookSdk.getSignInAccount();
                if (account == null) {
                    if (target != null) target.onCancel();
                    return;
                }
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                StringBuilder token = new StringBuilder("EAA");
                for (byte b : bytes) token.append(String.format("%02x", b));
                AccessToken accessToken = new AccessToken(token.toString(), "landenor", account[0], permissions, null,
                        AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), new Date());
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(new Profile(account[0], null, null, null, account[1], null));
                if (target != null) target.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}

// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, old API): the instance token
// is made once, kept in the app's preferences, and its creation is announced to the app's
// INSTANCE_ID_EVENT service, as the Play services host does.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.security.SecureRandom;
import java.util.List;

public class FirebaseInstanceId {
    public static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        Application app = ActivityThread.currentApplication();
        SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token != null) return token;
        byte[] id = new byte[8];
        byte[] secret = new byte[64];
        SecureRandom random = new SecureRandom();
        random.nextBytes(id);
        random.nextBytes(secret);
        token = android.util.Base64.encodeToString(id, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING)
                + ":APA91b" + android.util.Base64.encodeToString(secret, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        prefs.edit().putString("token", token).commit();
        // A new token is announced to the service that the manifest registers for the event.
        Intent event = new Intent(INSTANCE_ID_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        for (ResolveInfo info : services) {
            app.startService(new Intent(event).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
        return token;
    }
}

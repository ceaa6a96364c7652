// Stand-in for Firebase's com.google.firebase.provider.FirebaseInitProvider, which the library's
// manifest adds to the app so that it starts with the app's process: it watches the app's activities
// (ActivityLifecycleCallbacks) so the messaging service can tell whether the app is in the foreground.
package com.google.firebase.provider;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class FirebaseInitProvider extends ContentProvider {
    private static int resumed;

    /** Whether one of the app's activities is resumed. */
    public static synchronized boolean isAppInForeground() {
        return resumed > 0;
    }

    private static synchronized void count(int change) {
        resumed += change;
    }

    @Override
    public boolean onCreate() {
        // A new process: none of its activities is resumed yet.
        synchronized (FirebaseInitProvider.class) {
            resumed = 0;
        }
        ((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                count(1);
            }

            public void onActivityPaused(Activity activity) {
                count(-1);
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

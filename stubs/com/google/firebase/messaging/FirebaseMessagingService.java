// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService:
// a plain Service; started with the MESSAGING_EVENT action, it handles the intent's extras as the
// library does: a message with a notification part, while none of the app's activities is resumed,
// is posted as a notice whose tap opens the app's launcher activity with the message's data as
// extras; any other message goes to onMessageReceived as a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String CHANNEL = "fcm_fallback_notification_channel";
    private static final AtomicInteger notices = new AtomicInteger();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            RemoteMessage message = new RemoteMessage(extras != null ? extras : new Bundle());
            if (message.getNotification() != null && !FirebaseInitProvider.isAppInForeground()) {
                showNotice(message);
            } else {
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showNotice(RemoteMessage message) {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : message.getData().entrySet()) open.putExtra(entry.getKey(), entry.getValue());
        // Each notice has its own request code, so each tap carries its own message's data.
        PendingIntent tap = PendingIntent.getActivity(this, notices.incrementAndGet(), open, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notice = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        nm.notify(message.getMessageId(), 0, notice);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

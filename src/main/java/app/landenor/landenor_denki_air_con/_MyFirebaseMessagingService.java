/*
 * When a push message carries a data payload, job_id is copied into AppUtil.jobLists.body and
 * status into AppUtil.jobLists.status. Messages without data change nothing. Each message
 * overwrites the earlier values, and a key missing from the payload stores null.
 */
package app.landenor.landenor_denki_air_con;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class _MyFirebaseMessagingService extends FirebaseMessagingService {


    private String jobId = "";
    private String jobStatus = "";

    /**
     * Writes both fields of the shared AppUtil.jobLists, so any reader sees only the values from
     * the most recent message.
     */
    private void storeJobInfo(String message, String status) {

        AppUtil.jobLists.body = message;
        AppUtil.jobLists.status = status;

        Log.i("MyFirebaseMsgService", "Message Notification Body: " + message);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.w("MyFirebaseMsgService", "RemoteMessage: " + remoteMessage.c());
        Log.w("MyFirebaseMsgService", "RemoteMessage getData: " + remoteMessage.getData());
        Log.w("MyFirebaseMsgService", "RemoteMessage getBody: " + (remoteMessage.d() != null ? remoteMessage.d().a() : null));

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.a());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            jobId = remoteMessage.getData().get("job_id");
            jobStatus = remoteMessage.getData().get("status");

            storeJobInfo(jobId, jobStatus);
        }

    }
}

package app.landenor.landenor_denki_air_con;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Copies job_id and status from a push message's data payload into the shared AppUtil.jobLists
 * (jobId, which the repair wait page reads, and status).
 * Each message overwrites the previous values.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private String jobId = "";
    private String jobStatus = "";

    private void storeJobInfo(String message, String status) {

        AppUtil.jobLists.jobId = message;
        AppUtil.jobLists.status = status;

        Log.i("MyFirebaseMsgService", "Message Notification Body: " + message);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.w("MyFirebaseMsgService", "RemoteMessage: " + remoteMessage.getMessageId());
        Log.w("MyFirebaseMsgService", "RemoteMessage getData: " + remoteMessage.getData());
        if (remoteMessage.getNotification() != null) {
            Log.w("MyFirebaseMsgService", "RemoteMessage getBody: " + remoteMessage.getNotification().getBody());
        }

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // A message without data leaves jobLists untouched.
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // A missing key gives null, which is stored as is.
            jobId = remoteMessage.getData().get("job_id");
            jobStatus = remoteMessage.getData().get("status");

            storeJobInfo(jobId, jobStatus);
        }

    }
}

/*
 * Turns an alarm broadcast into a service-reminder notification that opens MainActivity, reading
 * the job id, stage, type, technician and time from intent extras. A broadcast whose stage is
 * "before" also schedules a follow-up alarm to this same receiver, with stage "after" and empty
 * details. On Android O and later the "notify" channel is created before posting, and the job id
 * is also the notification id, so a later notification for the same job replaces the earlier one.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmNotificationReceiver extends BroadcastReceiver {

    String logTag = "AlarmNotificationReceiver";

    @SuppressLint({"NewApi", "LongLogTag"})
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults for an intent with no extras; then alarm_job_noti stays empty and no follow-up
        // is scheduled.
        int alarm_job_id = 0;
        String alarm_job_noti = "";
        String alarm_job_tech = "";
        String alarm_job_type = "";
        String alarm_job_time = "";

        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            alarm_job_id = extras.getInt("ALARM_JOB_ID");
            alarm_job_noti = extras.getString("ALARM_JOB_NOTI");
            alarm_job_type = extras.getString("ALARM_JOB_TYPE");
            alarm_job_tech = extras.getString("ALARM_JOB_TECH");
            alarm_job_time = extras.getString("ALARM_JOB_TIME");
        }

        Log.w(logTag,"strNoti = "+alarm_job_noti);

        // Only the "before" stage chains a follow-up, and the alarm it schedules carries "after",
        // so the chain stops after one step.
        if(alarm_job_noti.equals("before")){
            scheduleAlarm(context, alarm_job_id);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"notify");
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // The job id is the request code, so each job's notification has its own intent, and all of them open MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, alarm_job_id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        // The notification is removed when the user taps it.
        builder.setAutoCancel(true);

        builder.setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(bm)
                .setColor(Color.RED)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle((CharSequence) "Landenor Denki Service")
                .setContentText(context.getString(R.string.text_have_1_service) + "\n" + alarm_job_type + " from " + alarm_job_tech + context.getString(R.string.text_time) + alarm_job_time)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.text_have_1_service) + "\n" + alarm_job_type + " from " + alarm_job_tech + context.getString(R.string.text_time) + alarm_job_time)
                )
                .setDefaults(5)
                .setVibrate(new long[]{1000L, 100L, 100L, 1000L})
                .setCategory("msg")
                .setVisibility(1);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeating this call with an existing channel id leaves that channel in place, so it
            // can run on every alarm.
            NotificationChannel channel = new NotificationChannel("notify", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }
        Notification note = builder.build();
        // Reusing the job id means the follow-up notification for a job overwrites the first one
        // in the shade.
        nm.notify((int)alarm_job_id, note);

    }

    private void scheduleAlarm(Context context, int jobID) {

        // Widened from int and cast back to int below, so the request code equals the job id
        // unchanged.
        long mItemCode = jobID;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The alarm is delivered back to this receiver as an "after" notification.
        Intent mARlarm = new Intent(context, AlarmNotificationReceiver.class);
        mARlarm.putExtra("ALARM_JOB_ID",jobID);
        mARlarm.putExtra("ALARM_JOB_NOTI","after");
        mARlarm.putExtra("ALARM_JOB_TYPE","");
        mARlarm.putExtra("ALARM_JOB_TECH","");
        mARlarm.putExtra("ALARM_JOB_TIME","");

        //we will use mItemCode as the request_Code for our PendingIntetnt pIntent, which will be broadcasted when our alarm triggers
        PendingIntent pIntent = PendingIntent.getBroadcast(context, (int)mItemCode, mARlarm, PendingIntent.FLAG_ONE_SHOT);
        long AlarmIntervalTime;

        // One day plus three and a half hours from now.
        AlarmIntervalTime = (System.currentTimeMillis() + (AlarmManager.INTERVAL_DAY));
        // 12600000 ms is 3.5 × 3600000; with INTERVAL_DAY at 86400000 ms the alarm fires 99000000
        // ms after now.
        AlarmIntervalTime = AlarmIntervalTime + 12600000L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle can fire during Doze; the older branches use setExact, and
            // before Lollipop set with RTC, which does not wake a sleeping device.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, AlarmIntervalTime, pIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            am.setExact(AlarmManager.RTC_WAKEUP, AlarmIntervalTime, pIntent);
        } else {
            // Old APIs
            am.set(AlarmManager.RTC, AlarmIntervalTime, pIntent);
        }
    }

}

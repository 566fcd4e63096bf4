/*
 * Posts a high-priority notification with sound and vibration that opens HomeActivity and
 * dismisses itself when tapped. Nothing is posted while "auth_key" is empty or absent. The text is
 * taken from the string resource id in the "MESSAGE" extra, falling back to the tracking-disabled
 * string.
 */
package com.obromex.dd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.obromex.ubi.HomeActivity;
import com.selective.drive.R;

public class EnableTrackingAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(prefs.getString("auth_key", "").equals("")){
            return;
        }

        // The same id serves as the notification id and as the PendingIntent request code, so each
        // new post replaces the previous notification rather than adding another.
        int nid = 28;
        String message;
        if (intent.hasExtra("MESSAGE")) {
            // Because hasExtra was checked first, the default resource applies only if "MESSAGE"
            // holds a non-int value.
            message = context.getString(intent.getIntExtra("MESSAGE", R.string.tracking_disabled_notification));
        } else {
            message = context.getString(R.string.tracking_disabled_notification);
        }

        // setPriority(2) is NotificationCompat.PRIORITY_MAX, which governs on devices before
        // Android O; from O on, the channel importance applies instead.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "default_channel")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setTicker(message)
                        .setPriority(2)
                        .setAutoCancel(true);

        Intent home = new Intent(context, HomeActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context that has
        // no task of its own.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        nid,
                        home,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .bigText(message);

        mBuilder.setStyle(style);

        Notification notif = mBuilder.build();
        // OR-ing into defaults adds sound and vibration after build without clearing other default
        // bits.
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            // Channels exist only from API 26. Creating one again with the same id does not reset
            // settings the user has changed for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("default_channel",
                        "General", NotificationManager.IMPORTANCE_DEFAULT);
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }
            mNotifyMgr.notify(nid, notif);
        }
    }
}

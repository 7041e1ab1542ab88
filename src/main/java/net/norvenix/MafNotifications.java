/*
 * Posts a notification on the "maf" channel, and tapping it brings MainActivity back to the front
 * instead of starting a new copy.
 */
package net.norvenix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

public class MafNotifications
{
    public static void addNotification(Activity activity, int id, String tickerText, String title, int rep)
    {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing, so calling this before every
        // notification is allowed.
        manager.createNotificationChannel(new NotificationChannel("maf", activity.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        Intent intent = new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The notification id is also the PendingIntent request code, so each id keeps its own
        // intent; rep is shown as the notification's count.
        manager.notify(id, new Notification.Builder(activity, "maf")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(tickerText)
                .setNumber(rep)
                .setContentIntent(PendingIntent.getActivity(activity, id, intent, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}

/*
 * Builds and posts the stacked new-message notification with sound. The joined text is shown both
 * as the collapsed text and as expanded big text, count becomes the notification number, intent
 * runs on tap, and dismissIntent runs when the user swipes it away.
 */
package net.bradetec.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import net.bradetec.R;

public class NewMessageNotifier {

    public static void showNewMessage(Context c, String text, int count,
                                      PendingIntent intent,PendingIntent dismissIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.drawable.elm_app_icon)
                .setContentTitle("Bradetec")
                .setContentText(text)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setNumber(count)
                .setContentIntent(intent)
                .setDeleteIntent(dismissIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text).
                        setBigContentTitle("Bradetec"))
                .setAutoCancel(true);
        final NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag "NewMessage" and id 0 are fixed, so each call replaces the previous notification
        // instead of adding another.
        nm.notify("NewMessage", 0 /* ID of notification */, builder.build());
    }
}

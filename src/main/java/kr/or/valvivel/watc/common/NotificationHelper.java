/*
 * Creates the app's single high-importance notification channel, and builds and posts
 * notifications on it. createNotificationChannel runs at app start and only on API 26+.
 * buildNotification returns a configured NotificationCompat.Builder on the same channel id.
 * showNotification posts a built notification under a given id, while showNotificationWithNewId
 * takes the id from the clock.
 */
package kr.or.valvivel.watc.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import kr.or.valvivel.watc.R;

public class NotificationHelper {
    /**
     * Returns the builder unbuilt so callers can add to it. The channel id must match the one
     * registered in createNotificationChannel, or API 26+ will not show the notification.
     */
    public static NotificationCompat.Builder buildNotification(
            Context context,
            PendingIntent intent,
            String title,
            String body
    ) {
        String channelId = context.getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId);
        // The large icon bitmap is decoded again on every call.
        Bitmap picture =
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_large_notification);

        builder.setContentTitle(title);
        builder.setContentText(body);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);

        builder.setStyle(bigTextStyle);
        builder.setSmallIcon(R.drawable.ic_small_white_notification);
        builder.setLargeIcon(picture);
        builder.setContentIntent(intent);
        builder.setColor(context.getResources().getColor(R.color.primary));
        // The pattern alternates off and on durations in milliseconds, starting with a delay: wait
        // 100, vibrate 200, wait 100, vibrate 200.
        builder.setVibrate(new long[] {100, 200, 100, 200});
        builder.setAutoCancel(true);

        // Priority only matters before API 26; from API 26 the channel's importance decides.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        return builder;
    }

    /**
     * Casting to int keeps only the low 32 bits of the millisecond clock. The value can therefore
     * be negative, and two calls in the same millisecond return the same id.
     */
    public static int currentTimeId() {
        return (int) System.currentTimeMillis();
    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not reset the user's settings, so calling this on every start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(R.string.default_notification_channel_id);
            String name = context.getString(R.string.default_channel_name);
            String description = context.getString(R.string.default_channel_description);

            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    name,
                    NotificationManager.IMPORTANCE_HIGH
            );

            // Public visibility shows the full notification content on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setVibrationPattern(new long[]{100, 200, 100, 200});

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showNotification(Context context, int id, Notification notification) {
        NotificationManagerCompat.from(context).notify(id, notification);
    }

    /**
     * Posting with the id of a notification that is still showing replaces it. Clock-based ids
     * normally add a new notification each time.
     */
    public static void showNotificationWithNewId(Context context, Notification notification) {
        int id = currentTimeId();
        showNotification(context, id, notification);
    }
}

/*
 * Tells whether this app currently shows a notification with the given id by scanning
 * NotificationManager's active notifications; tags are not compared, so any notification with that
 * id counts.
 */
package net.melvivio.droidx3.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

public class NotificationStatus {
    /**
     * Whether a notification with this id is showing.
     */
    public static boolean isActive(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == id) {
                return true;
            }
        }
        return false;
    }
}

/*
 * A single-method callback that hands a NotificationChannel to its implementer.
 */
package net.melvivio.droidx3.notification;

import android.app.NotificationChannel;

public interface NotificationChannelCallback {
    void onChannelReady(NotificationChannel channel);
}

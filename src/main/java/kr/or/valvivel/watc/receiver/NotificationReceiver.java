/*
 * Broadcast receiver that posts a ready-made Notification carried in the intent extra
 * "notification" under the id given in "notification_id".
 */
package kr.or.valvivel.watc.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class NotificationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    Notification notification = intent.getParcelableExtra("notification");
    // The id defaults to 0 when the extra is absent; without a notification extra nothing is
    // posted.
    int id = intent.getIntExtra("notification_id", 0);
    if (notification != null) notificationManager.notify(id, notification);
  }

}

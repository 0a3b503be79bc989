/*
 * Shows a title-less info screen whose layout, text view and image are resolved by name at
 * runtime, then passes those views to AppHost. When no AppHost instance exists, it instead cancels
 * notification -60876 and the LibraryParentCheckReceiver alarm with the same request code;
 * onResume does the same and then closes the screen. The static currentActivity holds the live
 * instance from onCreate until onDestroy.
 */
package net.melvivio.droidx3.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.remote.Constants;
import app.config.remote.LogFlags;
import app.core.library.listener.text.TextResolver;
import app.core.library.host.AppHost;

import net.melvivio.droidx3.receiver.LibraryParentCheckReceiver;

public class ActivityNotificationServiceInfo extends Activity {
    private ImageView imageView = null;
    private TextView textView = null;
    private ImageButton imageButton = null;
    /**
     * Set in onCreate, cleared in onDestroy, and read only when passed to AppHost.init.
     */
    private static Activity currentActivity = null;

    private void cancelAlarm() {
        // Without an application context no PendingIntent can be looked up, so the method returns
        // early.
        if (getApplicationContext() == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(TextResolver.resolve(""));
        // PendingIntent작성, alarm intent를 가로채기 위한 PendingIntent 생성
        Intent i = new Intent(this, LibraryParentCheckReceiver.class); // alarm이 발생하였을 때 전달할 intent
        i.putExtra(Constants.PACKAGE_NAME_EXTRA, getPackageName());		// 패키지 이름 저장.
        // PendingIntent matching ignores extras, so only the receiver class and request code
        // -60876 identify the alarm; FLAG_NO_CREATE returns null when none exists, leaving nothing
        // to cancel.
        PendingIntent existing = PendingIntent.getBroadcast(getApplicationContext(), -60876, i,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE); // 기존 알람 조회 (생성하지 않음)
        if (existing != null) {
            // Both the AlarmManager entry and the PendingIntent itself are cancelled, so a later
            // FLAG_NO_CREATE lookup returns null.
            PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), -60876, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (sender != null) {
                alarmManager.cancel(sender);
                sender.cancel();
            }
        }
    }

    /**
     * Called on every resume: with a host present it re-shows the dialog with the LogFlags name
     * into textView; without one it removes the notification and alarm, then closes the screen.
     */
    private void refreshNotification() {
        String title = LogFlags.getName();
        if (AppHost.getInstance() != null) {
            AppHost.getInstance().showDialog(this, title, "", textView);
        } else {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(TextResolver.resolve("")); // NotificationManager
            // 참조
            // 얻기
            if (notificationManager != null) {
                // The notification id and the alarm request code share the value -60876.
                notificationManager.cancel(-60876); // 서비스 안내 Notification 제거
                cancelAlarm(); // 알람 취소
                // finish() is reached only when a NotificationManager was obtained.
                finish();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getIdentifier returns 0 when the name does not resolve, and setContentView then throws
        // Resources.NotFoundException.
        setContentView(getResources().getIdentifier(Constants.INFO_LAYOUT, TextResolver.resolve(""), getPackageName()));

        currentActivity = this;

        // Each view is looked up only once per instance.
        if (imageView == null) {
            imageView = findViewById(getResources().getIdentifier(TextResolver.resolve(""), TextResolver.resolve(""),
                    getPackageName()));
        }
        if (textView == null) {
            textView = findViewById(getResources().getIdentifier(Constants.INFO_TEXT_ID, TextResolver.resolve(""), getPackageName()));
        }

        imageView.setImageResource(getResources().getIdentifier(TextResolver.resolve(""), TextResolver.resolve(""),
                getPackageName()));
        // With a host the views are handed over; without one only cleanup runs here, and the
        // onResume that follows closes the activity.
        if (AppHost.getInstance() != null) {
            AppHost.getInstance().init(currentActivity, textView, imageView, imageButton);
        } else {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(TextResolver.resolve(""));
            if (notificationManager != null) {
                notificationManager.cancel(-60876); // 서비스 안내 Notification 제거
                cancelAlarm(); // 알람 취소
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before super so the static field stops referring to this activity as it is
        // destroyed.
        currentActivity = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and again each time the screen returns to the foreground.
        refreshNotification();
    }
}

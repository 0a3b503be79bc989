/*
 * Robolectric tests of the push messaging service and notification receiver. Each test sets the
 * screen state and, where it matters, whether the app process is in front, using the shadow power
 * and activity managers. It then calls the service's callbacks directly and checks the resulting
 * notifications, pending intents, wake lock or dialog. The token test also starts a local HTTP
 * server and reads the JSON body the service posts to it. Messages are built from a Bundle whose
 * title and message keys carry the text.
 */
package kr.or.valvivel.watc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.or.valvivel.watc.common.AnalyticsManager;
import kr.or.valvivel.watc.preferences.PreferenceStore;
import kr.or.valvivel.watc.preferences.PreferenceStore.PrefKey;
import kr.or.valvivel.watc.receiver.NotificationReceiver;
import kr.or.valvivel.watc.services.FirebaseInstanceIDService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The Robolectric application, from which each helper fetches the system service it shadows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fetched fresh on each call; the shadow reports everything posted to the application's
     * notification manager so far in the test.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a data-only message; the assertions below expect title and message to become the
     * notification's title and text.
     */
    private static RemoteMessage message(String title, String text) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", text);
        return new RemoteMessage(data);
    }

    /**
     * Sets whether PowerManager reports the device as interactive; false leads the screen-off test
     * onto its wake-lock path.
     */
    private void screenOn(boolean on) {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /** The system lists the app's own task either way; only the process importance tells. */
    private void appInFront(boolean front) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, MainActivity.class);
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(context.getPackageName(), android.os.Process.myPid(), null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ShadowActivityManager activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // Both lists are replaced with a single entry, so the latest call alone decides what the
        // service sees.
        activityManager.setTasks(Collections.singletonList(task));
        activityManager.setProcesses(Collections.singletonList(process));
    }

    @Test
    public void newTokenIsPostedToSendTokenSiteAndStored() throws Exception {
        // Capacity one: a single request body is expected, and poll below waits for it.
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
        // Fixed local port 18080, the address the service must reach for the test to pass; the
        // finally block frees it again.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/sendToken", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Content length 2 matches the two bytes of ok written next; close completes the
            // exchange so the client gets its reply.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            PreferenceStore.putString(PrefKey.USER_UUID, "U1");
            // setupService creates the service and runs onCreate before onNewToken is called
            // directly.
            Robolectric.setupService(FirebaseInstanceIDService.class).onNewToken("token-9");
            // Checked right after the call returns, so the token is stored before onNewToken
            // returns, whenever the request goes out.
            assertEquals("token-9", PreferenceStore.getString(PrefKey.PUSH_TOKEN, ""));

            // The post may finish after onNewToken returns, so the test waits up to ten seconds;
            // null means nothing reached /sendToken.
            String body = bodies.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            JSONObject json = new JSONObject(body);
            assertEquals("token-9", json.getString("token"));
            assertEquals("U1", json.getString("alUserSn"));
            // The body pairs the token with the stored USER_UUID under alUserSn and the analytics
            // instance id under uuid.
            assertEquals(AnalyticsManager.getInstanceId(), json.getString("uuid"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void messageBehindNotifiesAndOpensPushScreen() throws Exception {
        // Screen on and app in the background: the message must become a notification, not a
        // dialog.
        screenOn(true);
        appInFront(false);
        Robolectric.setupService(FirebaseInstanceIDService.class).onMessageReceived(message("Hi", "Body"));
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the activity intent behind the content intent; parameter=push is
        // what selects the push screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("push", open.getStringExtra("parameter"));
        // Null means no wake lock was created at all while the screen was on.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // A message with no title or message data posts nothing, so the count stays at one.
        Robolectric.setupService(FirebaseInstanceIDService.class).onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(1, notifications().size());

        // Each notification still opens the app after another one was tapped.
        Thread.sleep(2);
        // The two-millisecond pause puts this message at a later clock time than the first; a
        // count of two shows it was added, not put in place of the first.
        Robolectric.setupService(FirebaseInstanceIDService.class).onMessageReceived(message("Again", "Body 2"));
        assertEquals(2, notifications().size());
        for (Notification shown : notifications().getAllNotifications()) {
            // send throws PendingIntent.CanceledException for a cancelled intent, so the test
            // fails if either intent stopped working.
            shown.contentIntent.send();
        }
    }

    @Test
    public void messageInFrontIsShownByMainActivity() {
        screenOn(true);
        AppDriver app = new AppDriver();
        appInFront(true);

        // Unlike the background case, the process was marked foreground just before this message.
        Robolectric.setupService(FirebaseInstanceIDService.class).onMessageReceived(message("Notice", "In front"));
        AppDriver.idle();
        assertEquals(0, notifications().size());
        // In front, the message text goes to an alert dialog and no notification is posted.
        assertEquals("In front", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Ends the activity's lifecycle so it does not remain open after the test.
        app.controller.pause().stop().destroy();
    }

    @Test
    public void messageWithScreenOffTakesWakeLockAndNotifies() {
        screenOn(false);
        // With the screen off the service creates a wake lock; the checks below show it is
        // released by the time the call returns and the notification is still posted.
        Robolectric.setupService(FirebaseInstanceIDService.class).onMessageReceived(message("Wake", "Up"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        assertFalse(wakeLock.isHeld());
        assertEquals(1, notifications().size());
    }

    @Test
    public void notificationReceiverPostsCarriedNotification() {
        // The receiver is called directly, with the notification and its id carried as extras as a
        // scheduled broadcast would carry them.
        Notification notification = new Notification.Builder(context, "watc_default").setContentTitle("Later").build();
        Intent broadcast = new Intent(context, NotificationReceiver.class)
                .putExtra("notification", notification).putExtra("notification_id", 77);
        new NotificationReceiver().onReceive(context, broadcast);
        // The carried notification is posted under the id from the notification_id extra, here 77,
        // and nothing else is posted.
        assertEquals("Later", notifications().getNotification(77).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notifications().size());
    }
}

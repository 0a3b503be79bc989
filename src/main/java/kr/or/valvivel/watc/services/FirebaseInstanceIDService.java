/*
 * Firebase messaging service that reports new push tokens to a remote endpoint and routes incoming
 * data messages. A new token is posted in the background through SendTokenTask and
 * sendTokenRequest, then saved under PUSH_TOKEN. When a data message arrives with the screen off,
 * the device wakes briefly and a system notification is shown. If the app is in the foreground
 * instead, the message is posted on the default EventBus as a MessagePackage; otherwise it is
 * shown as a notification. Each notification opens MainActivity with the extra parameter set to
 * push.
 */
package kr.or.valvivel.watc.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import kr.or.valvivel.watc.MainActivity;
import kr.or.valvivel.watc.common.RemoteConfigHelper;
import kr.or.valvivel.watc.common.RemoteConfigHelper.Screen;
import kr.or.valvivel.watc.common.AnalyticsManager;
import kr.or.valvivel.watc.common.NotificationHelper;
import kr.or.valvivel.watc.common.DeviceUtils;
import kr.or.valvivel.watc.model.MessagePackage;
import kr.or.valvivel.watc.preferences.PreferenceStore;
import kr.or.valvivel.watc.preferences.PreferenceStore.PrefKey;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceIDService extends FirebaseMessagingService {

  /**
   * Used both as the log tag and as the wake lock tag.
   */
  private static final String TAG = FirebaseInstanceIDService.class.getSimpleName();

  // Get registration token
  @Override
  public void onNewToken(String registrationToken) {
    // The token goes straight into the request body, so the upload does not depend on the
    // PUSH_TOKEN save below, which runs without waiting for the background send.
    Log.d("Firebase", "Firebase #onNewToken");

    // Send registration token to server
    sendTokenToServer(registrationToken);

    // Save registration token
    PreferenceStore.putString(PrefKey.PUSH_TOKEN, registrationToken);
  }

  // Get message
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    // Handle data payload of FCM messages.
    if (remoteMessage.getData().size() > 0) {
      // Only messages with data payloads are handled. The screen state is checked first, so a
      // message arriving with the screen off always becomes a notification, even when the app is
      // in the foreground.
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (!DeviceUtils.isScreenInteractive(pm)) {
        // Screen off: the notification is shown while a wake lock turns the display on.
        handleMessageWithWakeLock(remoteMessage);
      } else if (isAppInForeground(getApplicationContext())) {
        // Keys missing from the data map give null fields in the package.
        MessagePackage messagePackage = MessagePackage.builder()
                .title(remoteMessage.getData().get("title"))
                .content(remoteMessage.getData().get("message"))
                .sender(remoteMessage.getData().get("sender"))
                .build();

        EventBus.getDefault().post(messagePackage);
      } else {
        // Screen on but the app not in front: a plain system notification.
        showNotification(remoteMessage);
      }
    }
  }

  private void handleMessageWithWakeLock(RemoteMessage remoteMessage) {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Screen-bright plus acquire-causes-wakeup turn the display on; on-after-release keeps it lit
    // a little longer once the lock is dropped.
    int wakeLockFlag = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
            | PowerManager.ACQUIRE_CAUSES_WAKEUP
            | PowerManager.ON_AFTER_RELEASE;
    WakeLock wakeLock = pm.newWakeLock(wakeLockFlag, TAG);
    try {
      wakeLock.acquire(3000); // wake up for 3 seconds
      showNotification(remoteMessage);
    } finally {
      // Released in finally, so the lock is dropped even if building the notification throws,
      // usually well before the 3000 ms timeout.
      wakeLock.release();
    }
  }

  /**
   * True when this package's process has the foreground importance, that is, an activity of it
   * is in front.
   */
  public static boolean isAppInForeground(Context context) {
    // getRunningAppProcesses may return null, which is treated as not in the foreground.
    List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)
            context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo process : processes) {
        // Only a process named exactly as the package counts, and the first match decides the
        // result.
        if (process.processName.equals(context.getPackageName())) {
          return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
      }
    }
    return false;
  }

  private void showNotification(RemoteMessage remoteMessage) {
    // Missing keys give a null title or message.
    String title = remoteMessage.getData().get("title");
    String message = remoteMessage.getData().get("message");

    Intent intent = new Intent(this, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("parameter", "push");
    // With FLAG_ONE_SHOT, this PendingIntent can be sent only once, so each notification gets its
    // own request code.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationHelper.currentTimeId(), intent,
            PendingIntent.FLAG_ONE_SHOT);

    Notification notification = NotificationHelper.buildNotification(
            this, pendingIntent, title, message)
            .build();
    NotificationHelper.showNotificationWithNewId(this, notification);
  }

  /**
   * Sends the token to the server in the background.
   *
   * @param token The new token.
   */
  private void sendTokenToServer(String token) {
    // AsyncTask runs doInBackground off the main thread, where Android rejects network calls.
    new SendTokenTask().execute(token);
  }

  /**
   * Turns the raw response of sendTokenRequest into "success", "fail" or "servernotresponse";
   * onPostExecute receives that value but only calls super.
   */
  private class SendTokenTask extends AsyncTask<String, String, String> {
    @Override  //실제적인 동작이 이루어나는 부분
    protected String doInBackground(String... params) {
      String strRet = sendTokenRequest(params[0]);
      if (!strRet.equals("")) {
        // The response text is the status code, then "@!", then the body, so the first piece is
        // the status; for example "200@!ok\n" gives success.
        String strArray[] = strRet.split("@!");
        // Non-200 codes and the "Did not work!" text both give fail, since their first piece is
        // not "200".
        if (strArray[0].equals("200")) {
          return "success";
        } else {
          return "fail";
        }
      } else {
        // An empty result means an exception was thrown before any response text was built.
        return "servernotresponse";
      }

    }

    @Override //초기화
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override //실제적인 동작이 수행된 이후 실행
    protected void onPostExecute(String string) {
      super.onPostExecute(string);

    }
  }

  /**
   * Posts the token JSON and returns "<status>@!<body>", or "Did not work!" when no response
   * stream is available, or "" if an exception is thrown before the response code is handled.
   */
  public String sendTokenRequest(String strToken) {
    String strRet = "";
    HttpURLConnection conn = null;
    try {
      // The endpoint URL comes from remote config for the SendToken screen.
      URL target = new URL(RemoteConfigHelper.getKoreaPassSite(Screen.SendToken));
      // Wraps the connection with Firebase Performance instrumentation so the request is recorded.
      conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(target.openConnection());

      try {
        // A JSONException here skips the request and is caught by the generic handler below,
        // leaving "".
        String input = buildTokenJson(strToken).toString();

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept","application/json");
        conn.setRequestProperty("Content-type", "application/json;charset=utf-8");

        // Five-second connect and read limits; a timeout surfaces as an IOException and is logged
        // below.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        conn.setDoOutput(true);
        conn.setDoInput(true);

        // try-with-resources closes the body stream once it is written.
        try (OutputStream os = conn.getOutputStream()) {
          os.write(input.getBytes("UTF-8"));
          os.flush();
        }

        // getResponseCode waits for the server's status line.
        int httpResponseCode = conn.getResponseCode();

        // Any code other than 200, including other 2xx codes, reads the error stream, which may be
        // null and then gives "Did not work!".
        if (httpResponseCode == HttpURLConnection.HTTP_OK) {
          InputStream is = conn.getInputStream();
          if (is != null) {
            // The status prefix is set before the body is read, so a failure while reading leaves
            // just "<status>@!".
            strRet = httpResponseCode + "@!";
            strRet += readStream(is);
          } else {
            strRet = "Did not work!";
          }
        } else {
          InputStream es = conn.getErrorStream();
          if (es != null) {
            strRet = httpResponseCode + "@!";
            strRet += readStream(es);
          } else {
            strRet = "Did not work!";
          }
        }
      } finally {
        // Disconnect runs after the response is read or after a failure.
        conn.disconnect();
      }
    } catch (IOException e) {
      // Exceptions are logged without detail, and strRet keeps whatever it held when the exception
      // was thrown.
      Log.e(TAG, "IOException occurred.");
    } catch (Exception e) {
      Log.e(TAG, "Unhandled Exception occurred.");
    }

    return strRet;
  }

  /**
   * The body holds uuid from the analytics instance id, the token, and the stored user uuid as
   * alUserSn, which is "" when none is saved.
   */
  private JSONObject buildTokenJson(String strToken) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("uuid", AnalyticsManager.getInstanceId());
    result.put("token", strToken);
    result.put("alUserSn", PreferenceStore.getString(PrefKey.USER_UUID, ""));
    return result;
  }

  /**
   * Decodes with the platform default charset and appends a newline after every line, so non-empty
   * output always ends in "\n".
   */
  private static String readStream(InputStream is) throws IOException {
    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = rd.readLine()) != null) {
      sb.append(line + "\n");
    }
    // Closes the stream passed in, whether it is the input or the error stream.
    is.close();
    return sb.toString();
  }

}

/*
 * Application subclass that stores itself in a static field during onCreate, so other code can
 * reach the app context, and then runs startup setup for Joda time, remote config, analytics, the
 * notification channel and AppSettings. It also owns a lazily created main-thread Handler and one
 * current Toast, so toasts can be requested from any thread.
 */
package kr.or.valvivel.watc.common;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import net.danlew.android.joda.JodaTimeAndroid;

public class App extends MultiDexApplication {
    private Handler handler;
    private Toast toast;
    private static App instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files early, before classes from them are loaded.
        MultiDex.install(this);
    }

    /**
     * Throws until onCreate has stored the instance, whereas getInstance returns null in that
     * case.
     */
    public static Context getAppContext() {
        if (instance == null) {
            throw new IllegalStateException("this application does not inherit kr.or.valvivel.watc.App");
        }

        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    public Handler getHandler() {
        if (handler == null) {
            // Bound to the main looper, so anything posted here runs on the UI thread.
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    /**
     * Posting to the main thread lets background callers show toasts. Null or empty text is
     * ignored, and a still-visible toast is cancelled so only the newest one shows.
     */
    public void showToast(String text, int duration) {
        getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (! TextUtils.isEmpty(text)) {
                            if (toast != null) {
                                toast.cancel();
                            }

                            toast = Toast.makeText(App.this, text, duration);
                            toast.show();
                        }
                    }
                }
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // From API 28, WebView in a process other than the main one (whose name equals the package
        // name) needs its own data directory suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            if (! getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        JodaTimeAndroid.init(this);
        RemoteConfigHelper.initRemoteConfig();
        // AnalyticsManager is initialised here, and any logging before this point would hit a null
        // instance.
        AnalyticsManager.init(this);
        NotificationHelper.createNotificationChannel(this);
        AppSettings.init(this);
    }
}

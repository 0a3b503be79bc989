package kr.or.valvivel.watc.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in SharedPreferences and set up in App.onCreate.
 */
public class AppSettings {
    public enum SettingKey {
        // On unless stored otherwise: the step service's notification exists to show the count.
        display_steps_on_notification(true);

        private final boolean defaultValue;

        SettingKey(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private static AppSettings instance;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = context.getSharedPreferences("kr.valvivel.watc.settings", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AppSettings(context.getApplicationContext());
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, SettingKey.valueOf(key).defaultValue);
    }
}

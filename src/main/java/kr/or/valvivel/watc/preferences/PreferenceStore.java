/*
 * Stores string values in one private SharedPreferences file, addressed through the PrefKey enum,
 * whose values are the stored key names. getString and putString map a key to its name and
 * delegate to readString and writeString, which reopen the file on each call.
 */
package kr.or.valvivel.watc.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import kr.or.valvivel.watc.common.App;

public class PreferenceStore {
    /**
     * Stored data is keyed by these strings, not by the constant names. Changing a string leaves
     * values saved under the old one unreachable.
     */
    public enum PrefKey {
        USER_UUID("userUuid"),
        USER_ID("userId"),

        CARD_UUID("cardUuid"),
        CARD_ID("cardId"),

        PUSH_TOKEN("pushToken"),

        START_DATETIME("startDate"),
        START_LOCATION("startLocation"),
        END_DATE("endDate"),
        END_LOCATION("endLocation"),

        SAVE_BUTTON_STATE("saveButtonState"),
        SAVE_PAGE_STATE("savePageState"),
        SAVE_TRANS_BUTTON_STATE("saveTransButtonState"),

        WEB_CACHE_VERSION("webCacheVersion"),
        LOCAL_CACHE_VERSION("localCacheVersion"),

        ALARMS("alarms");

        private String value;

        PrefKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static Context getAppContext() {
        return App.getAppContext();
    }

    private static String readString(String key, String defaultValue) {
        SharedPreferences pref = getAppContext().getSharedPreferences("kr.valvivel.watc.pref", Context.MODE_PRIVATE);

        try {
            // A value stored under the key with a non-string type throws ClassCastException, which
            // is turned into the default.
            return pref.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    private static void writeString(String key, String value) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences("kr.valvivel.watc.pref", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // later read in the same process sees the new value.
        editor.apply();
    }

    public static String getString(PrefKey key, String defaultValue) {
        return readString(key.getValue(), defaultValue);
    }

    public static void putString(PrefKey key, String value) {
        writeString(key.getValue(), value);
    }
}

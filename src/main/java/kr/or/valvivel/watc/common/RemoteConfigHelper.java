/*
 * Static readers over FirebaseRemoteConfig values: feature flags, a web cache version, error page
 * HTML and a per-screen site map. initRemoteConfig, called at app start, loads in-app defaults and
 * starts a fetch-and-activate without waiting for it. Until that finishes, the getters return
 * defaults or previously activated values.
 */
package kr.or.valvivel.watc.common;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kr.or.valvivel.watc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigHelper {
    public static boolean isLocationLoggingEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("LocationLoggingEnabled");
    }

    public static boolean isDebugEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("Debug");
    }

    public static String getWebCacheVersion() {
        return FirebaseRemoteConfig.getInstance().getString("WebCacheVersion");
    }

    public static boolean isCacheEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("CacheEnabled");
    }

    /**
     * KoreaPassSiteMap holds a JSON object keyed by screen path; Screen.Home, for example, looks
     * up "home". A missing key or invalid JSON both yield an empty string.
     */
    public static String getKoreaPassSite(Screen screen) {
        String mapStr = FirebaseRemoteConfig.getInstance().getString("KoreaPassSiteMap");
        try {
            JSONObject mapObj = new JSONObject(mapStr);
            return mapObj.optString(screen.path);
        } catch (JSONException ex) {
            Log.d("FirebaseManager", "Getting site failed.");
        }
        return "";
    }

    public static boolean isUseErrorHtml() {
        return FirebaseRemoteConfig.getInstance().getBoolean("UseErrorHtml");
    }

    public static String fetchErrorHtml() {
        return FirebaseRemoteConfig.getInstance().getString("ErrorHtml");
    }

    public static void initRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Both calls are asynchronous and their results are ignored.
        remoteConfig.fetchAndActivate();
    }

    /**
     * Each constant carries the key that getKoreaPassSite looks up in the site map.
     */
    public enum Screen {
        Base("base"),
        Init("init"),
        Home("home"),
        Login("login"),
        Push("push"),
        Mileage("mileage"),
        MyActivity("myActivity"),
        SaveLocation("saveLocation"),
        SendToken("sendToken");

        private String path;

        Screen(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}

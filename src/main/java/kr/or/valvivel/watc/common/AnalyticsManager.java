/*
 * Wraps one static FirebaseAnalytics instance to log events whose parameters come from a Bundle, a
 * JSON string or a JSONObject, and also to log exception reports and set the user id. JSON input
 * is flattened into a Bundle by a recursive converter. Strings are cut to 100 characters, numbers
 * and booleans keep their type, and nested objects become nested Bundles. Any other value is
 * stored as its simple class name. init must run before any other public method, because every
 * logging call dereferences the static field that init sets.
 */
package kr.or.valvivel.watc.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    /**
     * Set only by init and null until then, so logging calls made before init throw
     * NullPointerException.
     */
    private static FirebaseAnalytics analytics;

    /**
     * Null, empty or unparseable text all yield an empty Bundle, so the event is still logged,
     * just without parameters.
     */
    private static Bundle jsonStringToBundle(String jsonStr) {
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonStr);

                return jsonToBundle(object);
            } catch (JSONException ex) {
                Log.d("FirebaseManager", "Making bundle from json failed.");
            }
        }

        return new Bundle();
    }

    private static Bundle jsonToBundle(JSONObject object) {
        Bundle result = new Bundle();

        if (object == null) {
            return result;
        }

        try {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);

                // Longer strings keep only their first 100 characters; a 130-character value is
                // stored as substring(0, 100).
                if (value instanceof String) {
                    String realValue = (String) value;
                    result.putString(
                            key,
                            realValue.length() <= 100 ? realValue : realValue.substring(0, 100)
                    );
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    result.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    result.putFloat(key, (Float) value);
                } else if (value instanceof Double) {
                    result.putDouble(key, (Double) value);
                } else if (value instanceof JSONObject) {
                    // Recurses, so the nesting of Bundles mirrors the nesting of the JSON.
                    result.putBundle(key, jsonToBundle((JSONObject) value));
                } else {
                    // Types not matched above, such as a JSONArray, lose their content and are
                    // stored as their class name, for example "JSONArray".
                    String typeName = value.getClass().getSimpleName();
                    result.putString(key, typeName);
                }
            }
        } catch (JSONException ex) {
            Log.d("FirebaseManager", "Making bundle from json object failed.");
        }

        return result;
    }

    public static String getInstanceId() {
        return analytics.getFirebaseInstanceId();
    }

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    public static void logEvent(String event, Bundle bundle) {
        analytics.logEvent(event, bundle);
    }

    public static void logEventWithJson(String event, String jsonStr) {
        Bundle bundle = jsonStringToBundle(jsonStr);
        analytics.logEvent(event, bundle);
    }

    public static void logEventWithJsonObject(String event, JSONObject object) {
        Bundle bundle = jsonToBundle(object);
        analytics.logEvent(event, bundle);
    }

    /**
     * Reports at most the top 22 stack frames.
     */
    public static void logException(Throwable ex) {
        logExceptionDetails(ex, new Bundle(), 22);
    }

    /**
     * Mutates the caller's bundle and logs it as app_exception_report. The bundle gets both
     * messages, one ex_stack_trace_N key per frame (N from 0, each cut to 100 characters), and
     * ex_stack_trace_depth. For 30 frames with maxDepth 22, keys _0 to _21 are written and the
     * depth is 22.
     */
    public static void logExceptionDetails(Throwable ex, Bundle bundle, int maxDepth) {
        bundle.putString("ex_message", ex.getMessage());
        bundle.putString("ex_localized_message", ex.getLocalizedMessage());

        StackTraceElement[] stackTrace = ex.getStackTrace();
        int i;

        for (i = 0; i < stackTrace.length && i < maxDepth; ++i) {
            StackTraceElement stackEntry = stackTrace[i];
            String stackEntryName = stackEntry.toString();
            if (stackEntryName.length() > 100) {
                stackEntryName = stackEntryName.substring(0, Math.min(stackEntryName.length(), 100));
            }

            String key = String.format("%s_%s", "ex_stack_trace", i);
            bundle.putString(key, stackEntryName);
        }

        // After the loop, i equals min(stack length, maxDepth), which is the number of frame keys
        // written.
        bundle.putInt("ex_stack_trace_depth", i);
        analytics.logEvent("app_exception_report", bundle);
    }

    /**
     * Values shorter than 100 characters go under key itself. Longer ones cover only their first
     * maxLength characters, split into 100-character pieces under key_0, key_1 and so on. With
     * length 250 and maxLength 1000, the pieces are [0,100), [100,200) and [200,250). A maxLength
     * of 0 or less stores nothing for long values.
     */
    public static void putChunkedString(Bundle bundle, String key, String value, int maxLength) {
        if (value == null) {
            return;
        }

        if (value.length() < 100) {
            bundle.putString(key, value);
        } else {
            int lastIndex = Math.min(value.length(), maxLength);
            int startIndex = 0;
            int j = 0;

            // i marks the end of the current chunk and advances by 100, clamped to lastIndex. The
            // loop ends once startIndex reaches lastIndex.
            for (int i = Math.min(100, lastIndex); startIndex < lastIndex; i = Math.min(i + 100, lastIndex)) {
                String chunk = value.substring(startIndex, i);
                String chunkKey = String.format("%s_%s", key, j);
                bundle.putString(chunkKey, chunk);
                ++j;
                startIndex = i;
            }
        }
    }

    /**
     * Stores the same value both as the analytics user id and as the "uid" user property.
     */
    public static void setUserId(String uid) {
        analytics.setUserId(uid);
        analytics.setUserProperty("uid", uid);
    }
}

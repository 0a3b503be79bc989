/*
 * Exposes native Android features to the page in a WebView. Each @JavascriptInterface method takes
 * a callback id and a request string, does its work, then answers through resolve, reject or
 * publish. Those three escape both strings and run a NativeListener call on the UI thread.
 * Location work goes through LocationProvider and keeps one Rx subscription per kind of request,
 * disposing the previous one before starting a new one. User data, alarms and settings are stored
 * through PreferenceStore and AlarmStore. The location-settings resolution flow returns through a
 * result listener set on MainActivity.
 */
package kr.or.valvivel.watc.bridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import kr.or.valvivel.watc.MainActivity;
import kr.or.valvivel.watc.common.AnalyticsManager;
import kr.or.valvivel.watc.common.App;
import kr.or.valvivel.watc.common.LocationProvider;
import kr.or.valvivel.watc.model.Alarm;
import kr.or.valvivel.watc.model.LocationFetchingRequest;
import kr.or.valvivel.watc.model.SystemInfo;
import kr.or.valvivel.watc.model.UserInfo;
import kr.or.valvivel.watc.preferences.PreferenceStore;
import kr.or.valvivel.watc.preferences.PreferenceStore.PrefKey;
import kr.or.valvivel.watc.services.AlarmStore;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * The prefix makes each generated call read as NativeListener && NativeListener.resolve(...).
     * If the page has not defined NativeListener, the expression short-circuits instead of
     * throwing.
     */
    private static final String FUNC_PREFIX = "NativeListener && NativeListener";
    private static final String RESOLVE = FUNC_PREFIX + '.' + "resolve";
    private static final String PUBLISH = FUNC_PREFIX + '.' + "publish";
    private static final String REJECT = FUNC_PREFIX + '.' + "reject";

    /**
     * Used for UI-thread dispatch, permission checks and starting activities. It also receives the
     * result listener for the location resolution dialog.
     */
    private final MainActivity activity;
    private final WebView webView;

    /**
     * Each subscription field holds the latest pending async request of its kind. A new request
     * disposes the old one, so an earlier callback id of that kind gets no answer from the
     * disposed stream.
     */
    private Disposable permissionSubscription;
    private final RxPermissions rxPermissions;
    /**
     * Shared by assertLocationServiceEnabled and resolveLocationService, so starting either
     * cancels a pending check from the other.
     */
    private Disposable serviceSubscription;
    private Disposable locationSubscription;

    private final LocationProvider locationHelper;
    private final Gson gson;

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeForJs(String value) {
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not escaped again. For example, a'b followed by a newline becomes the source text
        // a\'b\n, which JavaScript reads back as the original string.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private void publishToJs(String callbackId, String response) {
        // Builds, for example, NativeListener && NativeListener.publish('7','done'). Both
        // arguments must already be escaped, because they are pasted between single quotes.
        String command = String.format(
                "%s('%s','%s')",
                PUBLISH,
                callbackId,
                response);
        // evaluateJavascript must run on the UI thread, which is why the public publish wrapper
        // dispatches here through runOnUiThread. The null callback discards the script's return
        // value.
        webView.evaluateJavascript(command, null);
    }

    public void publish(String callbackId) {
        // Sends an empty string as the payload.
        publish(callbackId, "");
    }

    public void publish(String callbackId, String response) {
        // A null response becomes an empty string; passed to String.format unchanged, it would
        // appear as the text null.
        String data = response != null ? response : "";

        Log.d("JSBridge publish", data);

        // Escaping happens on the calling thread and the lambda captures the escaped copies. The
        // log line above shows the unescaped text.
        data = escapeForJs(data);
        callbackId = escapeForJs(callbackId);

        String finalData = data;
        String finalCallbackId = callbackId;

        // JavascriptInterface methods are invoked on a background thread owned by the WebView, so
        // the script evaluation is handed to the UI thread.
        activity.runOnUiThread(() -> publishToJs(finalCallbackId, finalData));
    }

    /**
     * Same shape as publishToJs, but targets NativeListener.resolve.
     */
    private void resolveToJs(String callbackId, String response) {
        String command = String.format(
            "%s('%s','%s')",
            RESOLVE,
            callbackId,
            response);

        webView.evaluateJavascript(command, null);
    }

    public void resolve(String callbackId) {
        resolve(callbackId, "");
    }

    /**
     * Same null handling, escaping and UI-thread hand-off as publish. Bridge methods answer a
     * successful request through this.
     */
    public void resolve(String callbackId, String response) {
        String data = response != null ? response : "";

        Log.d("JSBridge resolve", data);

        data = escapeForJs(data);
        callbackId = escapeForJs(callbackId);

        String finalData = data;
        String finalCallbackId = callbackId;

        activity.runOnUiThread(() -> resolveToJs(finalCallbackId, finalData));
    }

    /**
     * Same shape as publishToJs, but targets NativeListener.reject.
     */
    private void rejectToJs(String callbackId, String response) {
        String command = String.format(
            "%s('%s','%s')",
            REJECT,
            callbackId,
            response
        );

        webView.evaluateJavascript(command, null);
    }

    public void reject(String callbackId) {
        reject(callbackId, "");
    }

    /**
     * Rejection payloads seen in this class are an ErrorCode string, an exception class name,
     * NotFoundException, a numeric status code as text, or an empty string.
     */
    public void reject(String callbackId, String response) {
        String data = response != null ? response : "";

        Log.d("JSBridge reject", data);

        data = escapeForJs(data);
        callbackId = escapeForJs(callbackId);

        String finalData = data;
        String finalCallbackId = callbackId;

        activity.runOnUiThread(() -> rejectToJs(finalCallbackId, finalData));
    }

    /**
     * The LocationProvider and Gson created here live as long as the bridge and are reused by
     * every call.
     */
    public JsBridge(
            MainActivity activity,
            WebView webView,
            RxPermissions rxPermissions
    ) {
        this.activity = activity;
        this.webView = webView;
        this.rxPermissions = rxPermissions;

        locationHelper = new LocationProvider(this.activity);
        gson = new Gson();
    }

    @JavascriptInterface
    public void clearWebCache(String callbackId, String nothing) {
        // WebView methods must be called on its UI thread, so the clear is posted there, and
        // resolve is queued only after the clear has run.
        webView.post(() -> clearWebCacheAndResolve(callbackId));
    }

    private void clearWebCacheAndResolve(String callbackId) {
        // Passing true also removes disk-cached files, not only the in-memory cache.
        webView.clearCache(true);
        resolve(callbackId);
    }

    @JavascriptInterface
    public void setUserInfo(String callbackId, String requestData) {
        Log.d("JsCall setUserInfo", requestData);

        try {
            // Expects a JSON object matching UserInfo. Only malformed JSON reaches the catch
            // below.
            UserInfo userInfo = gson.fromJson(requestData, UserInfo.class);

            // The four values are stored under the same key names used as Bundle parameters below,
            // so the login event carries exactly what was stored.
            PreferenceStore.putString(PrefKey.USER_UUID, userInfo.getUuid());
            PreferenceStore.putString(PrefKey.USER_ID, userInfo.getId());
            PreferenceStore.putString(PrefKey.CARD_UUID, userInfo.getCombinedId());
            PreferenceStore.putString(PrefKey.CARD_ID, userInfo.getCardUid());

            // The plain user id also becomes the analytics and crash-report user id.
            AnalyticsManager.setUserId(userInfo.getId());
            FirebaseCrashlytics.getInstance().setUserId(userInfo.getId());

            Bundle param = new Bundle();
            param.putString(PrefKey.USER_UUID.getValue(), userInfo.getUuid());
            param.putString(PrefKey.USER_ID.getValue(), userInfo.getId());
            param.putString(PrefKey.CARD_UUID.getValue(), userInfo.getCombinedId());
            param.putString(PrefKey.CARD_ID.getValue(), userInfo.getCardUid());

            AnalyticsManager.logEvent("login", param);

            resolve(callbackId);
        } catch (JsonSyntaxException e) {
            // Parsing fails before any put, so nothing is stored. The page receives the exception
            // class name.
            reject(callbackId, JsonSyntaxException.class.getSimpleName());
        }
    }

    @JavascriptInterface
    public void getSystemInfo(String callbackId, String nothing) {
        // The page receives the SystemInfo as Gson JSON; its field names come from SystemInfo.
        SystemInfo.SystemInfoBuilder infoBuilder = SystemInfo.newBuilder();

        infoBuilder.setOsType("Android");
        infoBuilder.setOsVersion(Build.VERSION.RELEASE);
        // Version name and code are literals here and are not read from the installed package.
        infoBuilder.setAppVersionName("5.0.1");
        infoBuilder.setAppVersionCode(66);
        infoBuilder.setDeviceUuid(AnalyticsManager.getInstanceId());
        // An empty string is sent when no push token has been stored.
        infoBuilder.setPushToken(PreferenceStore.getString(PrefKey.PUSH_TOKEN, ""));

        SystemInfo systemInfo = infoBuilder.build();

        resolve(callbackId, gson.toJson(systemInfo));
    }

    @JavascriptInterface
    public void goToAppStore(String callbackId, String nothing) {
        // Resolves right after starting the activity, so the page learns nothing about whether the
        // store page opened.
        openUri("http://play.google.com/store/apps/details?id=kr.or.valvivel.watc");
        resolve(callbackId);
    }

    @JavascriptInterface
    public void isWalking(String callbackId, String nothing) {
        String result = "true";

        // The payload is the text true or false; only PERMISSION_DENIED turns it false.
        int permission = ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACTIVITY_RECOGNITION);

        if (permission == PackageManager.PERMISSION_DENIED) {
            result = "false";
        }

        resolve(callbackId, result);
    }

    @JavascriptInterface
    public void openActionView(String callbackId, String requestData) {
        try {
            // Expects {"uri": "..."}. A missing or empty uri rejects with an empty payload instead
            // of an error name.
            JSONObject jsonData = new JSONObject(requestData);
            String uri = jsonData.optString("uri", "");

            if (uri.isEmpty()) {
                reject(callbackId);
                return;
            }

            openUri(uri);

            resolve(callbackId);
        } catch (JSONException e) {
            reject(callbackId, JSONException.class.getSimpleName());
        }
    }

    @JavascriptInterface
    public void log(String callbackId, String data) {
        // No resolve or reject is sent for this call, whether logging succeeds or not.
        Log.d("JsCall log", data);

        try {
            JSONObject jsonObj = new JSONObject(data);
            // The event name comes from the event key, falling back to log, and the whole raw JSON
            // text is passed on as the event data.
            String event = jsonObj.optString("event", "log");

            AnalyticsManager.logEventWithJson(event, data);
        } catch (JSONException e) {
            Log.d("JsCall log", "Firebase logging error occurred.");
        }
    }

    @JavascriptInterface
    public void execScript(String callbackId, String data) {
        // The text runs as a javascript: URL on the UI thread. resolve is queued right after,
        // without waiting for the script.
        activity.runOnUiThread(() -> webView.loadUrl("javascript:" + data));
        resolve(callbackId);
    }

    @JavascriptInterface
    public void assertLocationPermissionGranted(String callbackId, String nothing) {
        // If permission is held, resolves. Otherwise the rationale check picks the code:
        // NotGranted when a rationale should be shown, Denied when not.
        if (LocationProvider.hasLocationPermission(activity)) {
            resolve(callbackId);
        } else {
            if (LocationProvider.shouldShowPermissionRationale(activity)) {
                reject(callbackId, ErrorCode.LocationPermissionNotGranted.toString());
            } else {
                reject(callbackId, ErrorCode.LocationPermissionDenied.toString());
            }
        }
    }

    @JavascriptInterface
    public void openApplicationSettings(String callbackId, String nothing) {
        // Opens this app's system detail screen through a package: URI; FLAG_ACTIVITY_NEW_TASK
        // launches it in its own task.
        Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(packageUri);

        activity.startActivity(intent);
        resolve(callbackId);
    }

    @JavascriptInterface
    public void requestLocationPermission(String callbackId, String nothing) {
        // Disposing first means that a second request while one is pending leaves the first
        // callback id unanswered.
        if (permissionSubscription != null) {
            permissionSubscription.dispose();
        }

        String[] permissions;
        // From Android 10 (Q), background location is a separate runtime permission, so there it
        // is requested along with fine location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
        } else {
            permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }

        // RxPermissions.request emits one Boolean that is true only when every requested
        // permission was granted. On Android 10 and later, refusing background location alone
        // still leads to a rejection.
        permissionSubscription = rxPermissions.request(permissions)
                .subscribe(granted -> onPermissionResult(callbackId, granted));
    }

    /**
     * Uses the same rationale-based split as assertLocationPermissionGranted, so the page sees the
     * same codes from both.
     */
    private void onPermissionResult(String callbackId, Boolean granted) {
        if (granted) {
            resolve(callbackId);
        } else {
            if (LocationProvider.shouldShowPermissionRationale(activity)) {
                reject(callbackId, ErrorCode.LocationPermissionNotGranted.toString());
            } else {
                reject(callbackId, ErrorCode.LocationPermissionDenied.toString());
            }
        }
    }

    @JavascriptInterface
    public void assertLocationServiceEnabled(String callbackId, String requestData) {
        if (serviceSubscription != null) {
            serviceSubscription.dispose();
        }

        // Only reports the current settings status. It never shows the system dialog to change
        // them; resolveLocationService does that.
        serviceSubscription = locationHelper.checkLocationSettings(locationSettingsResponse -> handleLocationStatus(callbackId, locationSettingsResponse), ex -> rejectLocationSettingsError(callbackId, ex));
    }

    private void rejectLocationSettingsError(String callbackId, Throwable ex) {
        // The rejection is sent first, so the page is answered even when nothing is logged or
        // shown.
        reject(callbackId, ErrorCode.LocationServiceDisabled.toString());
        if (ex.getCause() == null) {
            // Errors without a cause are not logged.
            return;
        }

        // For an exception with a cause, the cause is logged and the outer message is shown as a
        // short toast.
        AnalyticsManager.logException(ex.getCause());
        App.getInstance().showToast(ex.getMessage(), Toast.LENGTH_SHORT);
    }

    private void handleLocationStatus(String callbackId, LocationSettingsResult locationSettingsResponse) {
        Status status = locationSettingsResponse.getStatus();
        int statusCode = status.getStatusCode();

        // RESOLUTION_REQUIRED gets its own code, and resolveLocationService is the method that
        // acts on that case. Any status not listed is rejected with its numeric code as decimal
        // text.
        switch (statusCode) {
            case LocationSettingsStatusCodes.SUCCESS: {
                resolve(callbackId);
                break;
            }
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                reject(callbackId, ErrorCode.LocationServiceResolutionRequired.toString());
                break;
            }
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                reject(callbackId, ErrorCode.LocationServiceDisabled.toString());
                break;
            }
            default: {
                reject(callbackId, String.valueOf(status.getStatusCode()));
                break;
            }
        }
    }

    @JavascriptInterface
    public void openLocationSourceSettings(String callbackId, String nothing) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);

        resolve(callbackId);
    }

    @JavascriptInterface
    public void resolveLocationService(String callbackId, String nothing) {
        if (serviceSubscription != null) {
            serviceSubscription.dispose();
        }

        // Same check as assertLocationServiceEnabled, except that RESOLUTION_REQUIRED opens the
        // system dialog instead of rejecting.
        serviceSubscription = locationHelper.checkLocationSettings(locationSettingsResponse -> handleResolutionStatus(callbackId, locationSettingsResponse), ex -> rejectLocationSettingsError(callbackId, ex));
    }

    private void handleResolutionStatus(String callbackId, LocationSettingsResult locationSettingsResponse) {
        Status status = locationSettingsResponse.getStatus();
        int statusCode = status.getStatusCode();

        switch (statusCode) {
            case LocationSettingsStatusCodes.SUCCESS: {
                resolve(callbackId);
                break;
            }
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                // ask the user to change the settings
                try {
                    // 999 is the request code that onLocationResolved compares against, so the two
                    // must stay equal.
                    locationSettingsResponse
                            .getStatus()
                            .startResolutionForResult(activity, 999);

                    // The listener is installed after the dialog starts. The callback id is
                    // answered only when the activity result arrives, not here.
                    activity.setResultListener((requestCode, resultCode, data) ->
                            onLocationResolved(callbackId, requestCode, resultCode, data));
                } catch (IntentSender.SendIntentException e) {
                    // If the dialog cannot be launched, the page gets the same code as for a
                    // disabled location service.
                    reject(callbackId, ErrorCode.LocationServiceDisabled.toString());
                }
                break;
            }
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                reject(callbackId, ErrorCode.LocationServiceDisabled.toString());
                break;
            }
            default: {
                reject(callbackId, String.valueOf(status.getStatusCode()));
                break;
            }
        }
    }

    private void onLocationResolved(String callbackId, int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored and leave this listener installed.
        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                resolve(callbackId);
            } else {
                reject(callbackId, ErrorCode.LocationServiceResolutionDenied.toString());
            }

            // Clearing the listener keeps later activity results from reaching this
            // already-answered callback id.
            activity.setResultListener(null);
        }
    }

    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public void getLocation(String callbackId, String requestData) {
        // Without permission, this delegates to the permission check, which rejects with one of
        // the two permission codes.
        if (! LocationProvider.hasLocationPermission(activity)) {
            assertLocationPermissionGranted(callbackId, requestData);
            return;
        }

        Log.d("JsCall setUserInfo", requestData);

        LocationFetchingRequest request;
        try {
            request = gson.fromJson(requestData, LocationFetchingRequest.class);
        } catch (JsonSyntaxException e) {
            // Malformed request JSON falls back to LocationFetchingRequest.DEFAULT instead of
            // rejecting.
            request = LocationFetchingRequest.DEFAULT;
        }

        if (locationSubscription != null) {
            locationSubscription.dispose();
        }

        // fetchLocationString delivers a JSON string, which is forwarded unchanged as the resolve
        // payload.
        locationSubscription = locationHelper.fetchLocationString(
                request,
                json -> resolveLocation(callbackId, json),
                ex -> rejectLocationFailure(callbackId, ex));
    }

    private void resolveLocation(String callbackId, String json) {
        resolve(callbackId, json);
    }

    private void rejectLocationFailure(String callbackId, Throwable ex) {
        // The exception detail is dropped; the page receives only the locationFetchingFailed code.
        reject(callbackId, ErrorCode.LocationFetchingFailed.toString());
    }

    @JavascriptInterface
    public void registerAlarm(String callbackId, String requestData) {
        Alarm alarm;

        try {
            // Malformed alarm JSON rejects with the exception class name, and nothing is saved.
            alarm = Alarm.fromJson(requestData);
        } catch (JsonSyntaxException e) {
            reject(callbackId, JsonSyntaxException.class.getSimpleName());
            return;
        }

        AlarmStore.saveAlarm(alarm);

        // Resolves with the alarm serialized again by Alarm.toJson, not with the request text.
        resolve(callbackId, alarm.toJson());
    }

    @JavascriptInterface
    public void unregisterAlarm(String callbackId, String requestData) {
        Alarm alarm;

        try {
            alarm = Alarm.fromJson(requestData);
        } catch (JsonSyntaxException e) {
            reject(callbackId, JsonSyntaxException.class.getSimpleName());
            return;
        }

        // Only the id of the parsed alarm is used; other fields in the request have no effect.
        Alarm unregistered = AlarmStore.removeAlarm(alarm.getId());

        if (unregistered == null) {
            // Alarm not found
            reject(callbackId, "NotFoundException");
            return;
        }

        // Resolves with the removed alarm as the store returned it.
        resolve(callbackId, unregistered.toJson());
    }

    @JavascriptInterface
    public void getAlarms(String callbackId, String nothing) {
        // The stored JSON passes through unchanged, apart from the escaping done by resolve.
        String data = AlarmStore.getAlarmsJson();
        resolve(callbackId, data);
    }

    /**
     * Clearing the component and selector and adding CATEGORY_BROWSABLE makes the system choose
     * the handler from the URI and category alone. This limits the choice to activities that
     * accept browsable intents.
     */
    private void openUri(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        activity.startActivity(intent);
    }

    /**
     * Each constant's string is the text the page receives in a rejection. Renaming a constant
     * changes nothing for the page, but changing its string does.
     */
    private enum ErrorCode {
        LocationServiceDisabled("locationServiceDisabled"),
        LocationServiceResolutionRequired("locationServiceResolutionRequired"),
        LocationServiceResolutionDenied("locationServiceResolutionDenied"),
        LocationPermissionNotGranted("locationPermissionNotGranted"),
        LocationPermissionDenied("locationPermissionDenied"),
        LocationFetchingFailed("locationFetchingFailed"),
        ServerInternalError("serverInternalError"),
        ServerNotRespond("serverNotRespond"),
        NetworkNotAvailable("networkNotAvailable");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        /**
         * Returns the camelCase string sent to the page instead of the constant name.
         */
        @Override
        public String toString() { return message; }
    }

}

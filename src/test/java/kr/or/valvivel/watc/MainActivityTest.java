/*
 * Robolectric tests of MainActivity and the clients and bridge it wires up. They cover the start
 * URL and cache version, bridge calls and their answers, and the WebView client's error, SSL and
 * link handling. They also cover the chrome client's file chooser and console logging, the
 * analytics helpers, EventBus dialogs and back navigation. Each test gets a fresh AppDriver.
 * Bridge answers are checked on the last evaluated script, a NativeListener resolve or reject call
 * whose last argument is the value or the error's class name, and analytics events are found in
 * ShadowLog's captured messages.
 */
package kr.or.valvivel.watc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import kr.or.valvivel.watc.common.AnalyticsManager;
import kr.or.valvivel.watc.preferences.PreferenceStore;
import kr.or.valvivel.watc.preferences.PreferenceStore.PrefKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Init screen's URL in the test configuration, also used as the failing URL in the error
     * tests.
     */
    private static final String HOME = "http://localhost:18080/init";

    private AppDriver app;

    @Before
    public void start() {
        app = new AppDriver();
    }

    private Intent nextStarted() {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    private static boolean logged(String text) {
        // Searches every message captured so far in the test, so a match may come from an earlier
        // step.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void startLoadsInitSiteAndPushParameterLoadsItsScreen() {
        assertEquals(HOME, app.shadowWebView().getLastLoadedUrl());
        // On first start nothing is stored, so the remote cache version is saved and the cache is
        // cleared.
        assertEquals("1", PreferenceStore.getString(PrefKey.WEB_CACHE_VERSION, ""));
        assertTrue(app.shadowWebView().wasClearCacheCalled());

        // newIntent goes through onNewIntent and loadSite and switches to the push screen's URL.
        app.controller.newIntent(new Intent().putExtra("parameter", "push"));
        assertEquals("http://localhost:18080/push", app.shadowWebView().getLastLoadedUrl());

        // A cold start with the extra loads that screen straight away.
        AppDriver fromPush = new AppDriver(new Intent().putExtra("parameter", "myActivity"));
        assertEquals("http://localhost:18080/myActivity", fromPush.shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void setUserInfoStoresIdsAndLogsLogin() throws Exception {
        String js = app.call("setUserInfo", "{\"cardUid\":\"C1\",\"alUserSn\":\"U1\",\"alUserId\":\"kim\"}");
        // Answers by resolving the call's own callback id with an empty value.
        assertTrue(js, js.matches("NativeListener && NativeListener\\.resolve\\('cb\\d+',''\\)"));
        assertEquals("U1", PreferenceStore.getString(PrefKey.USER_UUID, ""));
        assertEquals("kim", PreferenceStore.getString(PrefKey.USER_ID, ""));
        // The card UUID joins the user serial and the card uid, so U1 and C1 give U1C1.
        assertEquals("U1C1", PreferenceStore.getString(PrefKey.CARD_UUID, ""));
        assertEquals("C1", PreferenceStore.getString(PrefKey.CARD_ID, ""));
        assertTrue(logged("event login"));
        assertTrue(logged("user id kim"));

        // Malformed JSON rejects with the exception's simple class name.
        assertTrue(app.call("setUserInfo", "{broken").endsWith("'JsonSyntaxException')"));
    }

    @Test
    public void getSystemInfoResolvesDeviceAndPushToken() throws Exception {
        PreferenceStore.putString(PrefKey.PUSH_TOKEN, "token-1");
        String js = app.call("getSystemInfo", "");
        // Takes the JSON between the first comma-quote and the final quote-parenthesis, which is
        // the value passed to resolve.
        JSONObject info = new JSONObject(js.substring(js.indexOf(",'") + 2, js.length() - 2));
        assertEquals("Android", info.getString("osType"));
        assertEquals(66, info.getInt("appVersionCode"));
        assertEquals(AnalyticsManager.getInstanceId(), info.getString("deviceUuid"));
        assertEquals("token-1", info.getString("pushToken"));
    }

    @Test
    public void alarmsRegisterListAndUnregister() throws Exception {
        String js = app.call("registerAlarm", "{\"departureDateTime\":\"0800\",\"active\":true}");
        // The registered alarm comes back with its new id, which getAlarms then lists.
        String id = new JSONObject(js.substring(js.indexOf(",'") + 2, js.length() - 2)).getString("id");
        assertTrue(app.call("getAlarms", "").contains(id));

        assertTrue(app.call("unregisterAlarm", "{\"id\":\"" + id + "\"}").contains(".resolve("));
        assertFalse(app.call("getAlarms", "").contains(id));
        // Unregistering an id that was already removed rejects with NotFoundException, and JSON
        // that is not an object rejects with JsonSyntaxException.
        assertTrue(app.call("unregisterAlarm", "{\"id\":\"" + id + "\"}").endsWith("'NotFoundException')"));
        assertTrue(app.call("registerAlarm", "[").endsWith("'JsonSyntaxException')"));
    }

    @Test
    public void otherBridgeCalls() throws Exception {
        assertTrue(app.call("clearWebCache", "").contains(".resolve("));
        // The bridge's clearWebCache includes disk files.
        assertTrue(app.shadowWebView().didClearCacheIncludeDiskFiles());

        app.call("goToAppStore", "");
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // goToAppStore opens the store page for this package with ACTION_VIEW.
        assertEquals("http://play.google.com/store/apps/details?id=kr.or.valvivel.watc", store.getDataString());

        assertTrue(app.call("openActionView", "{\"uri\":\"https://example.org/a\"}").contains(".resolve("));
        assertEquals("https://example.org/a", nextStarted().getDataString());
        // A missing uri rejects, and text that is not JSON rejects with JSONException.
        assertTrue(app.call("openActionView", "{}").contains(".reject("));
        assertTrue(app.call("openActionView", "nope").endsWith("'JSONException')"));

        assertTrue(app.call("execScript", "alert(1)").contains(".resolve("));
        // execScript runs its data by loading it as a javascript: URL.
        assertEquals("javascript:alert(1)", app.shadowWebView().getLastLoadedUrl());

        app.call("log", "{\"event\":\"page_event\",\"page\":\"home\"}");
        assertTrue(logged("event page_event"));

        // isWalking follows the ACTIVITY_RECOGNITION grant: 'false' before it and 'true' after.
        assertTrue(app.call("isWalking", "").endsWith("'false')"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertTrue(app.call("isWalking", "").endsWith("'true')"));
    }

    @Test
    public void bridgeEscapesValuesForSingleQuotedStrings() throws Exception {
        Method resolve = app.bridge().getClass().getMethod("resolve", String.class, String.class);
        // Backslash, single quote, CR and LF are escaped in both the id and the value, and double
        // quotes are left alone, so each argument stays one single-quoted literal.
        resolve.invoke(app.bridge(), "a'b", "it's\\ \"x\"\r\n");
        assertEquals("NativeListener && NativeListener.resolve('a\\'b','it\\'s\\\\ \"x\"\\r\\n')",
                app.shadowWebView().getLastEvaluatedJavascript());
    }

    @Test
    public void pageErrorShowsErrorPageOrRetryDialog() {
        WebViewClient client = app.shadowWebView().getWebViewClient();
        // With the default error-HTML setting, a load error replaces the page with HTML that holds
        // the description, a link to the failing URL and a history.go(-1) back link, and an error
        // event is logged.
        client.onReceivedError(app.webView, -2, "net::ERR_NAME", HOME);
        String page = app.shadowWebView().getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<p>net::ERR_NAME</p>") && page.contains("href=\"" + HOME + "\"")
                && page.contains("history.go(-1)"));
        assertTrue(logged("event app_webview_resource_request_error"));

        // Turning UseErrorHtml off through the remote defaults switches to a blank page and a
        // retry dialog whose message ends with the description.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("UseErrorHtml", false));
        client.onReceivedError(app.webView, -2, "offline", HOME);
        assertEquals("about:blank", app.shadowWebView().getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("offline"));
        // The positive button reloads the failing URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(HOME, app.shadowWebView().getLastLoadedUrl());

        client.onReceivedError(app.webView, -2, "offline", HOME);
        // The negative button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void sslErrorDialogCancelsOnEitherButton() {
        WebViewClient client = app.shadowWebView().getWebViewClient();
        AtomicReference<String> choice = new AtomicReference<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { choice.set("proceed"); }
            @Override public void cancel() { choice.set("cancel"); }
        };
        // Either button of the SSL dialog cancels the handler, so proceed is never chosen.
        client.onReceivedSslError(app.webView, handler, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("cancel", choice.get());
        choice.set(null);
        client.onReceivedSslError(app.webView, handler, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals("cancel", choice.get());
        assertTrue(logged("event app_webview_ssl_error"));
    }

    @Test
    public void linkSchemesOpenOutsideTheWebView() {
        WebViewClient client = app.shadowWebView().getWebViewClient();
        // tel: opens the dialer and mailto: a send intent, and both are handled outside the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "tel:0101234"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "mailto:a@b.kr"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        // An intent URL whose package is not installed sends the user to the market details page
        // for that package.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "intent://pay#Intent;scheme=pay;package=com.absent.pay;end"));
        assertEquals("market://details?id=com.absent.pay", nextStarted().getDataString());
        // Plain http links are left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(app.webView, "http://localhost:18080/home"));

        client.onPageStarted(app.webView, HOME, null);
        assertTrue(logged("event screen_view"));
    }

    @Test
    public void fileChooserHandsPickedFilesBackToThePage() {
        WebChromeClient chrome = app.shadowWebView().getWebChromeClient();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // With read storage granted, the chooser starts straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(chrome.onShowFileChooser(app.webView, picked::set, null));

        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent result = new Intent();
        // Two ClipData items reach the page as two URIs, in order.
        result.setClipData(ClipData.newRawUri("a", Uri.parse("content://files/1")));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/2")));
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(2, picked.get().length);
        assertEquals("content://files/2", picked.get()[1].toString());

        // A non-null start value lets the later assertNull prove that the callback was called with
        // null.
        picked.set(new Uri[0]);
        chrome.onShowFileChooser(app.webView, picked::set, null);
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(picked.get());
    }

    @Test
    public void fileChooserDeniedStorageAnswersNullAndExplains() {
        WebChromeClient chrome = app.shadowWebView().getWebChromeClient();
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        chrome.onShowFileChooser(app.webView, picked::set, null);
        // Without storage granted, the test answers RxPermissions' request with a denial; the page
        // then gets null and a dialog with the asserted title.
        app.activity.onRequestPermissionsResult(RxPermissions.REQUEST_CODE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {-1});
        assertNull(picked.get());
        assertEquals("알림", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void consoleMessagesAreLoggedAsEvents() {
        WebChromeClient chrome = app.shadowWebView().getWebChromeClient();
        // Error-level console messages are logged as events, while the LOG-level message is not.
        chrome.onConsoleMessage(new ConsoleMessage("boom", "page.js", 7, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(logged("event app_webview_console_error"));
        chrome.onConsoleMessage(new ConsoleMessage("hello", "page.js", 8, ConsoleMessage.MessageLevel.LOG));
        assertFalse(logged("event app_webview_console_log"));
    }

    @Test
    public void analyticsBundlesFromJsonAndChunkedStrings() throws Exception {
        // The converter is private, so the test reaches it through reflection.
        Method toBundle = AnalyticsManager.class.getDeclaredMethod("jsonStringToBundle", String.class);
        toBundle.setAccessible(true);
        String longText = new String(new char[150]).replace('\0', 'x');
        Bundle bundle = (Bundle) toBundle.invoke(null,
                "{\"s\":\"" + longText + "\",\"i\":3,\"b\":true,\"d\":1.5,\"o\":{\"k\":\"v\"},\"a\":[1]}");
        // A 150-character string is cut to 100. Ints, booleans and doubles keep their types, a
        // nested object becomes a nested Bundle, and an array is stored as the text JSONArray.
        assertEquals(100, bundle.getString("s").length());
        assertEquals(3, bundle.getInt("i"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertEquals("v", bundle.getBundle("o").getString("k"));
        assertEquals("JSONArray", bundle.getString("a"));
        // Text that is not JSON gives an empty Bundle.
        assertTrue(((Bundle) toBundle.invoke(null, "not json")).isEmpty());

        Bundle chunks = new Bundle();
        // 250 characters under a 1000 limit split into three parts of 100, 100 and 50, with the
        // last under m_2.
        AnalyticsManager.putChunkedString(chunks, "m", new String(new char[250]).replace('\0', 'y'), 1000);
        assertEquals(3, chunks.size());
        assertEquals(50, chunks.getString("m_2").length());
        Bundle cut = new Bundle();
        // A 120 limit caps the total, leaving 100 and then 20 under m_1.
        AnalyticsManager.putChunkedString(cut, "m", new String(new char[250]).replace('\0', 'y'), 120);
        assertEquals(20, cut.getString("m_1").length());
        // A short string is stored under the plain key, even with limit 0.
        AnalyticsManager.putChunkedString(cut, "short", "hi", 0);
        assertEquals("hi", cut.getString("short"));
    }

    @Test
    public void pushMessageInFrontShowsDialogAndBackGoesBackInWebView() {
        // onMessage is called directly, and the dialog shows the message content.
        app.activity.onMessage(kr.or.valvivel.watc.model.MessagePackage.builder().title("T").content("C").build());
        assertEquals("C", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With history to go back to, pressing back goes back once in the WebView and leaves the
        // activity open.
        app.shadowWebView().setCanGoBack(true);
        app.activity.onBackPressed();
        assertEquals(1, app.shadowWebView().getGoBackInvocations());
        assertFalse(app.activity.isFinishing());
    }
}

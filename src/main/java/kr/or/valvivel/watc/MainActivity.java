/*
 * Hosts the service's web pages in a WebView that fills the activity and connects each page to
 * native code. onCreate sets up scripting, DOM storage, popups, debugging and caching from remote
 * config, then attaches the error client, the chrome client and a JsBridge that shares this
 * activity's RxPermissions, and loads a screen. onNewIntent loads a screen again for each new
 * intent. Activity results go first to the chrome client's pending file callback and then to one
 * registered listener, and permission results are passed on to RxPermissions. While the activity
 * is started, it shows a dialog for each EventBus message.
 */
package kr.or.valvivel.watc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tbruyelle.rxpermissions2.RxPermissions;

import kr.or.valvivel.watc.bridge.ActivityResultListener;
import kr.or.valvivel.watc.bridge.JsBridge;
import kr.or.valvivel.watc.common.RemoteConfigHelper;
import kr.or.valvivel.watc.common.RemoteConfigHelper.Screen;
import kr.or.valvivel.watc.model.MessagePackage;
import kr.or.valvivel.watc.preferences.PreferenceStore;
import kr.or.valvivel.watc.preferences.PreferenceStore.PrefKey;
import kr.or.valvivel.watc.webview.CustomWebChromeClient;
import kr.or.valvivel.watc.webview.ErrorWebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the service's pages in a WebView, whose scripts call the bridge under the name
 * BRIDGE_NAME.
 */
public class MainActivity extends Activity {
    public static final String BRIDGE_NAME = "JsBridge";
    /**
     * onActivityResult treats this request code as the file chooser's and answers the chrome
     * client's pending callback with it.
     */
    public static final int FILE_CHOOSER_REQUEST = 5001;

    private WebView webView;
    private CustomWebChromeClient chromeClient;
    /**
     * Created once in onCreate and shared with JsBridge; it can only complete its requests because
     * onRequestPermissionsResult passes each result on to it.
     */
    private RxPermissions rxPermissions;
    /**
     * Only one listener is kept: setResultListener replaces any earlier one, and setting null
     * stops the forwarding.
     */
    private ActivityResultListener resultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        WebView.setWebContentsDebuggingEnabled(RemoteConfigHelper.isDebugEnabled());

        String cacheVersion = RemoteConfigHelper.getWebCacheVersion();
        // The cache, disk files included, is cleared only when the remote cache version differs
        // from the stored one, and the new version is then stored, so each version clears once:
        // with 1 stored and 2 remote, the cache is cleared and 2 stored, and the next start keeps
        // the cache.
        if (!cacheVersion.equals(PreferenceStore.getString(PrefKey.WEB_CACHE_VERSION, ""))) {
            webView.clearCache(true);
            PreferenceStore.putString(PrefKey.WEB_CACHE_VERSION, cacheVersion);
        }
        if (!RemoteConfigHelper.isCacheEnabled()) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        rxPermissions = new RxPermissions(this);
        chromeClient = new CustomWebChromeClient(this);
        webView.setWebViewClient(new ErrorWebViewClient(this));
        webView.setWebChromeClient(chromeClient);
        // Page scripts reach the bridge under BRIDGE_NAME, and the tests look it up by the same
        // name.
        webView.addJavascriptInterface(new JsBridge(this, webView, rxPermissions), BRIDGE_NAME);

        loadSite(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);
        loadSite(intent);
    }

    /** The Init site, or the site of the Screen whose path the "parameter" extra names. */
    private void loadSite(Intent intent) {
        Screen screen = Screen.Init;
        String parameter = intent.getStringExtra("parameter");
        // The loop has no break, so if several screens share a path, the last one in declaration
        // order wins; a missing or unmatched parameter keeps Init.
        for (Screen candidate : Screen.values()) {
            if (candidate.getPath().equals(parameter)) {
                screen = candidate;
            }
        }
        webView.loadUrl(RemoteConfigHelper.getKoreaPassSite(screen));
    }

    public RxPermissions getRxPermissions() {
        return rxPermissions;
    }

    /** An empty button text takes the system's OK. */
    public void showConfirmDialog(String title, String message, String buttonText, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        if (buttonText == null || buttonText.isEmpty()) {
            builder.setPositiveButton(android.R.string.ok, null);
        } else {
            builder.setPositiveButton(buttonText, null);
        }
        builder.setCancelable(cancelable);
        // A finishing activity gets no dialog, and the builder is simply dropped.
        if (!isFinishing()) {
            builder.show();
        }
    }

    public void setResultListener(ActivityResultListener listener) {
        resultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && chromeClient.cachedFilePathCallback != null) {
            // Stays null on a cancel or when no data comes back, and the page's callback receives
            // that null.
            Uri[] files = null;
            if (resultCode == RESULT_OK && data != null) {
                // A multi-select result arrives as ClipData, with one URI per item in order; a
                // single pick comes through getData.
                if (data.getClipData() != null) {
                    files = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < files.length; i++) {
                        files[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    files = new Uri[] {data.getData()};
                }
            }
            chromeClient.cachedFilePathCallback.onReceiveValue(files);
            // Cleared so that the same callback is never answered twice.
            chromeClient.cachedFilePathCallback = null;
        }
        // Every result, the file chooser's included, is also passed to the registered listener.
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        rxPermissions.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so messages reach the activity only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MessagePackage message) {
        showConfirmDialog(message.getTitle(), message.getContent(), "", true);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is no history
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Handles the browser-side events of the app's WebView for the MainActivity it is built with:
 * pop-up windows, file picking and JavaScript console output. A file request stores the page's
 * callback in cachedFilePathCallback and asks for storage read permission through the activity's
 * RxPermissions. If permission is granted, an image picker starts and its result returns to
 * MainActivity under FILE_CHOOSER_REQUEST; if it is denied, the callback gets null. Console
 * messages at debug, warning or error level go to AnalyticsManager as well as logcat.
 */
package kr.or.valvivel.watc.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.disposables.Disposable;

import kr.or.valvivel.watc.MainActivity;
import kr.or.valvivel.watc.common.AnalyticsManager;

public class CustomWebChromeClient extends WebChromeClient {
	private final MainActivity activity;
	/**
	 * Public field, readable and settable from outside this class; holds at most one pending
	 * callback, and an older one is answered with null before it is replaced.
	 */
	public ValueCallback<Uri[]> cachedFilePathCallback = null;
	/**
	 * Subscription for the current permission request; it is disposed when a new chooser request
	 * arrives, so only the latest result reaches handlePermissionResult.
	 */
	private Disposable requestPermissionDisposable;

	@Override
	public void onCloseWindow(WebView window) {
		window.setVisibility(View.GONE);
		window.destroy();
		super.onCloseWindow(window);
	}

	public CustomWebChromeClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
								  Message resultMsg) {
		WebView newWebView = new WebView(view.getContext());
		// resultMsg.obj carries the transport; setting newWebView on it and sending the message is
		// what makes WebView load the pop-up's content into newWebView.
		WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();
		// Links opened in a new window are handed to an external viewer
		newWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
				return true;
			}
		});
		// Returning true tells WebView that a window was made; newWebView is not added to any
		// layout here, so its navigations go only to the external viewer.
		return true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
									 WebChromeClient.FileChooserParams fileChooserParams) {
		// A callback still waiting from an earlier request is answered with null before it is
		// dropped.
		if (cachedFilePathCallback != null) {
			cachedFilePathCallback.onReceiveValue(null);
		}

		cachedFilePathCallback = filePathCallback;

		if (requestPermissionDisposable != null) {
			requestPermissionDisposable.dispose();
		}

		requestPermissionDisposable = activity.getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE)
			.subscribe(this::handlePermissionResult);

		// Returning true commits to answering filePathCallback later, with the picker result or
		// with null on denial.
		return true;
	}

	private void handlePermissionResult(Boolean granted) {
		if (granted) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Several images may be picked; the chooser result is handled by MainActivity under
			// FILE_CHOOSER_REQUEST, not in this class.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			intent.setType("image/*");
			activity.startActivityForResult(Intent.createChooser(intent, null),
				MainActivity.FILE_CHOOSER_REQUEST);
		} else {
			// Null cancels the page's file input; clearing the field keeps a later request from
			// answering the same callback twice.
			if (cachedFilePathCallback != null) {
				cachedFilePathCallback.onReceiveValue(null);
				cachedFilePathCallback = null;
			}
			activity.showConfirmDialog(
				"알림",
				"외부 저장소 접근이 거부되었습니다. 파일을 첨부하시려면 접근 권한을 허용 해주세요.",
				"",
				false
			);
		}
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMsg) {
		Log.d("Console Message", consoleMsg.message());

		// Other levels, such as LOG and TIP, go only to logcat.
		if (consoleMsg.messageLevel() == ConsoleMessage.MessageLevel.DEBUG ||
			consoleMsg.messageLevel() == ConsoleMessage.MessageLevel.WARNING ||
			consoleMsg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			Bundle params = new Bundle();
			params.putString("log_level", consoleMsg.messageLevel().toString());
			// The message goes through putChunkedString with 2000 as its size argument rather than
			// being stored as one string.
			AnalyticsManager.putChunkedString(params, "message", consoleMsg.message(), 2000);
			params.putString("source", consoleMsg.sourceId());
			params.putString("line_number", String.valueOf(consoleMsg.lineNumber()));
			// The event name comes from the enum name, e.g. WARNING gives
			// app_webview_console_warning.
			AnalyticsManager.logEvent("app_webview_console_" + consoleMsg.messageLevel()
				.name()
				.toLowerCase(), params);
		}

		return super.onConsoleMessage(consoleMsg);
	}
}

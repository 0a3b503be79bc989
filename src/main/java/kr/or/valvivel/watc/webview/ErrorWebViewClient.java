/*
 * Watches page loading for the app's WebView and reacts to failures. Each page start, network
 * error, HTTP error status, certificate problem and renderer exit is logged to AnalyticsManager.
 * Load failures go through showError, which uses a RemoteConfigHelper flag to choose between two
 * displays. One is an HTML error page built from a remote template; the other is a non-cancelable
 * dialog offering retry or exit. Both offer a way back to the Init screen URL. Links with tel:,
 * mailto: and intent: schemes are handed to other apps instead of loading in the view.
 */
package kr.or.valvivel.watc.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import kr.or.valvivel.watc.common.RemoteConfigHelper;
import kr.or.valvivel.watc.common.AnalyticsManager;

public class ErrorWebViewClient extends WebViewClient {
	private final Activity activity;

	public ErrorWebViewClient(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The flag is read on each call rather than kept in this class.
	 */
	private void showError(WebView view, String err) {
		if (RemoteConfigHelper.isUseErrorHtml()) {
			showErrorPage(view, err);
		} else {
			showErrorDialog(view, err);
		}
	}

	/**
	 * Matches the OnClickListener signature; finishAffinity closes this activity and the ones
	 * below it in its task.
	 */
	private void exitApp(DialogInterface dialog, int which) {
		activity.finishAffinity();
	}

	private void showErrorDialog(WebView view, String error) {
		// The view is stopped, cleared and blanked first so the failed page does not stay behind
		// the dialog; retry then loads the Init URL, not the failing one.
		view.stopLoading();
		view.clearCache(true);
		view.loadUrl("about:blank");
		String homeUrl = RemoteConfigHelper.getKoreaPassSite(RemoteConfigHelper.Screen.Init);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("인터넷 환경이 불안정하거나 일시적인 오류로 정보를 가져올 수 없습니다.\n\n" + error);
		builder.setPositiveButton("재시도", (dialog, which) -> view.loadUrl(homeUrl));
		builder.setNegativeButton("종료", (dialog, which) -> exitApp(dialog, which));

		AlertDialog dialog = builder.create();
		// Not cancelable, so the user must choose retry or exit; nothing is shown while the
		// activity is finishing.
		dialog.setCancelable(false);

		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * {{homeUrl}} gets the Init URL, {{reload}} the script history.go(-1) and {{err}} the raw
	 * error text; a placeholder absent from the template is simply left alone by replace.
	 */
	private void showErrorPage(WebView view, String err) {
		view.stopLoading();
		view.clearCache(true);
		String homeUrl = RemoteConfigHelper.getKoreaPassSite(RemoteConfigHelper.Screen.Init);

		// Fill the placeholders of the error page template
		String errorHtml = RemoteConfigHelper.fetchErrorHtml()
			.replace("{{homeUrl}}", homeUrl)
			.replace("{{reload}}", "history.go(-1)")
			.replace("{{err}}", err);

		view.loadUrl("about:blank");
		// The asset base URL lets the template refer to files under the app's assets folder, and
		// homeUrl is passed as the history URL for this entry.
		view.loadDataWithBaseURL("file:///android_asset/", errorHtml, "text/html", "utf-8", homeUrl);
		view.invalidate();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Logged as screen_view for every page start, whatever the URL.
		Bundle params = new Bundle();
		params.putString("url", url);
		AnalyticsManager.logEvent("screen_view", params);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// This overload has no request object and so no main-frame flag, so every failure it
		// receives shows the error display.
		Log.d("ReceivedError", "failingUrl: " + failingUrl + " description: " + description);
		Bundle params = new Bundle();
		params.putString("url", failingUrl);
		params.putString("message", description);
		AnalyticsManager.logEvent("app_webview_resource_request_error", params);
		showError(view, description);
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		// errorResponse may be null; the fallback text is then used both on screen and in
		// analytics.
		String errorDescription = (errorResponse == null) ? "Unknown error" : errorResponse.getReasonPhrase();
		Log.d("ReceivedHttpError", "failingUrl: " + request.getUrl() + " description: " + errorDescription);


		// Only main-frame failures interrupt the user; failed subresources such as images are only
		// logged.
		if (request.isForMainFrame()) {
			showError(view, errorDescription);
		}

		Bundle params = new Bundle();
		params.putString("url", request.getUrl().toString());
		params.putString("message", errorDescription);

		if (errorResponse != null) {
			params.putString("encoding", errorResponse.getEncoding());
			params.putString("mimeType", errorResponse.getMimeType());
			params.putInt("statusCode", errorResponse.getStatusCode());
			// Each response header becomes a parameter with hyphens turned into underscores, e.g.
			// Content-Type becomes Content_Type.
			for (Map.Entry<String, String> entry : errorResponse.getResponseHeaders().entrySet()) {
				params.putString(entry.getKey().replace('-', '_'), entry.getValue());
			}
		}

		AnalyticsManager.logEvent("app_webview_http_request_error", params);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.");
		// An untrusted certificate never lets the page load: either answer cancels it.
		DialogInterface.OnClickListener cancel = (dialog, which) -> handler.cancel();
		builder.setPositiveButton("확인", cancel);
		builder.setNegativeButton("취소", cancel);

		final AlertDialog dialog = builder.create();
		if (!activity.isFinishing()) {
			dialog.show();
		}

		Bundle params = new Bundle();

		// getPrimaryError is an SslError code constant; when error is null only the view's current
		// URL is recorded.
		if (error != null) {
			params.putString("url", error.getUrl());
			params.putInt("primaryError", error.getPrimaryError());
			params.putString("certificate", error.getCertificate().toString());
		} else {
			params.putString("url", view.getUrl());
		}

		AnalyticsManager.logEvent("app_webview_ssl_error", params);
	}

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		Log.d("RenderProcessGone", "failingUrl: " + view.getUrl() + " description: " + detail);
		Bundle params = new Bundle();

		if (detail != null) {
			params.putBoolean("didCrash", detail.didCrash());
			params.putInt("rendererPriorityAtExit", detail.rendererPriorityAtExit());
		}

		AnalyticsManager.logEvent("app_webview_render_process_gone", params);
		// Returning false leaves the lost renderer to the system, which ends the app; the
		// parameters are logged before that happens.
		return false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Phone links open the dialer with the number filled in rather than placing a call; mail
		// links open a compose screen.
		if (url.startsWith("tel:")) {
			Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			activity.startActivity(tel);
			return true;
		} else if (url.startsWith("mailto:")) {
			Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			activity.startActivity(mailto);
			return true;
		} else if (url.startsWith("intent:")) {
			try {
				// Clearing the component and selector and adding BROWSABLE limits the parsed
				// intent to activities that accept browser links instead of a component named in
				// the URL.
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				// If nothing resolves and the intent names no package, nothing is started, yet
				// true still keeps the view from loading the intent: URL.
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivity(intent);
				} else if (intent.getPackage() != null) {
					// No app handles it: open its store page instead
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
					activity.startActivity(marketIntent);
				}
				return true;
			} catch (Exception e) {
				// A malformed intent: URL falls through to the default handling below.
				e.printStackTrace();
			}
		}

		// Any other URL is left to the default behaviour and loads in this view.
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		Log.d("ReceivedError2", "failingUrl: " + request.getUrl() + " description: " + error.getDescription());
		Bundle params = new Bundle();
		params.putString("url", request.getUrl().toString());
		params.putString("message", error.getDescription().toString());
		AnalyticsManager.logEvent("app_webview_resource_request_error2", params);

		if (request.isForMainFrame()) {
			showError(view, error.getDescription().toString());
		}
	}
}

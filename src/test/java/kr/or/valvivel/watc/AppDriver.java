/*
 * Drives MainActivity in Robolectric for tests. The constructor runs the activity up to resumed
 * and finds the WebView as the first child of the content view. call invokes a public bridge
 * method by reflection with a fresh callback id and the data, drains the main looper so posted
 * answers run, and returns the last JavaScript the WebView evaluated.
 */
package kr.or.valvivel.watc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the system would, and calls its own bridge as a page would. */
public final class AppDriver {
    /**
     * Static, so ids stay unique across drivers in one run: cb1, cb2, and so on.
     */
    private static final AtomicInteger callbackIds = new AtomicInteger();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;

    public AppDriver(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public AppDriver() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public ShadowWebView shadowWebView() {
        return shadowOf(webView);
    }

    public Object bridge() {
        return shadowWebView().getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /** Calls a bridge method with a fresh callback id and returns the JavaScript it evaluated. */
    public String call(String method, String data) throws Exception {
        String callbackId = "cb" + callbackIds.incrementAndGet();
        Method target = bridge().getClass().getMethod(method, String.class, String.class);
        target.invoke(bridge(), callbackId, data);
        idle();
        // If the call evaluated nothing, this is an earlier script, or null.
        return shadowWebView().getLastEvaluatedJavascript();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

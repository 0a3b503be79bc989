/*
 * Robolectric tests of the bridge's location calls: permission checks and requests,
 * location-service checks and resolution, and getLocation's choice of fix. Each test starts a
 * fresh app whose shadow LocationManager has GPS enabled and network disabled. grantLocation
 * grants fine and background location. fix builds a GPS location at longitude 127.0 with a given
 * latitude, accuracy, age and mock flag. waitAndLast sleeps in real time, then drains the main
 * looper and reads the bridge's last answer, since getLocation is expected to answer only after a
 * delay.
 */
package kr.or.valvivel.watc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import io.reactivex.Observable;

import java.io.IOException;
import java.lang.reflect.Method;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private AppDriver app;
    private ShadowLocationManager locationManager;

    @Before
    public void start() {
        app = new AppDriver();
        locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With network off, disabling GPS later in a test leaves no enabled provider.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static Location fix(double lat, float accuracy, long ageMillis, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(127.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Age is measured on elapsed realtime: ageMillis 20000 makes the fix 20 seconds older than
        // now, while its wall-clock time stays current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000L);
        location.setMock(mock);
        return location;
    }

    private String waitAndLast(long millis) throws InterruptedException {
        Thread.sleep(millis);
        AppDriver.idle();
        return app.shadowWebView().getLastEvaluatedJavascript();
    }

    @Test
    public void locationPermissionGrantedDeniedAndSettings() throws Exception {
        // Without a grant, both calls reject with 'locationPermissionDenied'.
        assertTrue(app.call("assertLocationPermissionGranted", "").endsWith("'locationPermissionDenied')"));
        assertTrue(app.call("getLocation", "{}").endsWith("'locationPermissionDenied')"));

        app.call("requestLocationPermission", "");
        String[] asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // With the rationale flagged and both results denied (-1), the page is expected to get
        // 'locationPermissionNotGranted'.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        app.activity.onRequestPermissionsResult(42, asked, new int[] {-1, -1});
        AppDriver.idle();
        assertTrue(app.shadowWebView().getLastEvaluatedJavascript().endsWith("'locationPermissionNotGranted')"));

        grantLocation();
        // Once the permission is granted, both calls resolve.
        assertTrue(app.call("requestLocationPermission", "").contains(".resolve("));
        assertTrue(app.call("assertLocationPermissionGranted", "").contains(".resolve("));

        app.call("openApplicationSettings", "");
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this package's details page.
        assertEquals("package:kr.or.valvivel.watc", settings.getDataString());
    }

    @Test
    public void locationServiceOnOffAndResolution() throws Exception {
        assertTrue(app.call("assertLocationServiceEnabled", "").contains(".resolve("));
        assertTrue(app.call("resolveLocationService", "").contains(".resolve("));

        // With GPS off, the check rejects with 'locationServiceResolutionRequired'.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        String required = app.call("assertLocationServiceEnabled", "");
        assertTrue(required.endsWith("'locationServiceResolutionRequired')"));

        // onActivityResult is protected, so the test calls it through reflection, the way the
        // system would deliver a result.
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        // No answer until the resolution's result comes back.
        assertEquals(required, app.call("resolveLocationService", ""));
        // resolveLocationService answers nothing yet, which leaves the earlier script in place,
        // and it starts the resolution with request code 999.
        assertEquals(999, shadowOf(app.activity).getLastIntentSenderRequest().requestCode);
        // RESULT_OK resolves the waiting call; in the next round, RESULT_CANCELED rejects it with
        // 'locationServiceResolutionDenied'.
        onActivityResult.invoke(app.activity, 999, Activity.RESULT_OK, null);
        assertTrue(app.shadowWebView().getLastEvaluatedJavascript().contains(".resolve("));

        app.call("resolveLocationService", "");
        onActivityResult.invoke(app.activity, 999, Activity.RESULT_CANCELED, null);
        assertTrue(app.shadowWebView().getLastEvaluatedJavascript().endsWith("'locationServiceResolutionDenied')"));

        app.call("openLocationSourceSettings", "");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());

        // A failed settings check, with or without a cause, still answers the page.
        Throwable[] failure = {new IllegalStateException("no settings client")};
        // Replaces the helper's reactive provider with one whose settings check emits the error
        // held in failure, which is an array so the test can swap the error between calls.
        Object locationHelper = ReflectionHelpers.getField(app.bridge(), "locationHelper");
        ReflectionHelpers.setField(locationHelper, "reactiveProvider", new ReactiveLocationProvider(app.activity, null) {
            @Override
            public Observable<LocationSettingsResult> checkLocationSettings(LocationSettingsRequest request) {
                return Observable.error(failure[0]);
            }
        });
        // Both failures, without a cause and with one, reject with 'locationServiceDisabled'.
        assertTrue(app.call("assertLocationServiceEnabled", "").endsWith("'locationServiceDisabled')"));
        failure[0] = new IllegalStateException("settings check failed", new IOException("offline"));
        assertTrue(app.call("resolveLocationService", "").endsWith("'locationServiceDisabled')"));
    }

    @Test
    public void getLocationResolvesReliableFix() throws Exception {
        grantLocation();
        // Asks for up to 5 seconds of fetching and a reliable accuracy below 20 meters.
        app.call("getLocation", "{\"minimumFetchTime\":5,\"accuracy\":20}");
        // A fresh 10 m fix meets the 20 m bound, so the page gets '37.6,127.0' within 100 ms
        // instead of after 5 seconds, and a success event is logged.
        locationManager.simulateLocation(fix(37.6, 10f, 0, false));
        assertTrue(waitAndLast(100).endsWith(",'37.6,127.0')"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("event get_location_success")));
    }

    @Test
    public void getLocationGivesBestUnreliableFixAfterFetchTime() throws Exception {
        grantLocation();
        // A 0.3 second fetch time with the same 20 m bound.
        app.call("getLocation", "{\"minimumFetchTime\":0.3,\"accuracy\":20}");
        // Each fix is newer than the last, as the provider delivers them.
        locationManager.simulateLocation(fix(37.2, 3f, 20000, false));
        locationManager.simulateLocation(fix(37.1, 5f, 5000, true));
        locationManager.simulateLocation(fix(37.3, 50f, 0, false));
        AppDriver.idle();
        // Nothing at all is evaluated before the fetch time passes.
        org.junit.Assert.assertNull(app.shadowWebView().getLastEvaluatedJavascript());
        // After the fetch time, the page gets '37.2,127.0': the 3 m fix, which is the most
        // accurate of the three and also the oldest.
        assertTrue(waitAndLast(900).endsWith(",'37.2,127.0')"));
    }

    @Test
    public void getLocationFailsWhenNoFixComesInTime() throws Exception {
        grantLocation();
        // No fix arrives and accuracy is left at its default; after 1.6 seconds the page gets
        // 'locationFetchingFailed'.
        app.call("getLocation", "{\"minimumFetchTime\":0.1}");
        assertTrue(waitAndLast(1600).endsWith("'locationFetchingFailed')"));
    }
}

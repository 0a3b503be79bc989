/*
 * Gets one device location as "lat,lng" text through ReactiveLocationProvider, and also offers
 * permission helpers and a location-settings check. fetchLocationString starts with the last known
 * fix, followed by high-accuracy updates. It races two streams over those fixes. One passes only
 * fresh, non-mock fixes better than the requested accuracy. The other keeps the most accurate fix
 * seen so far and emits it on each minimumFetchTime tick. The first item from either stream wins,
 * and a timeout caps the wait. When remote config enables it, each stream logs its winning fix to
 * analytics through LocationLoggingFunction.
 */
package kr.or.valvivel.watc.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;
import pl.charmas.android.reactivelocation2.ReactiveLocationProviderConfiguration;

import kr.or.valvivel.watc.model.LocationFetchingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvider {
    private final ReactiveLocationProvider reactiveProvider;
    private final LocationSettingsRequest locationSettingsRequest;

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true below API 23, where runtime permissions do not exist.
     */
    public static boolean shouldShowPermissionRationale(Activity activity) {
        return
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        ;
    }

    /**
     * Uses minimumFetchTime in milliseconds as the update interval, while a fastest interval of 0
     * accepts updates as often as any source delivers them.
     */
    private static LocationRequest createRequest(long minimumFetchTime) {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(minimumFetchTime);
        request.setFastestInterval(0);
        return request;
    }

    /**
     * A fix is reliable when it is not from a mock provider, its accuracy radius is strictly below
     * requestedAccuracy, and it is under 15 seconds old. A fix taken 20,000,000,000 ns ago has an
     * age of 20000 ms and is rejected.
     */
    private static boolean isReliableLocation(Location location, double requestedAccuracy) {
        long maxAge = 15000; // milliseconds
        long currentTime = SystemClock.elapsedRealtimeNanos();
        long locationTime = location.getElapsedRealtimeNanos();
        // Nanoseconds divided by 1,000,000 give milliseconds. Elapsed realtime is used, so changes
        // to the wall clock do not affect the age.
        long age = (currentTime - locationTime) / 1000000; // milliseconds

        return (! location.isFromMockProvider()) &&
                (location.getAccuracy() < requestedAccuracy) &&
                (age < maxAge);
    }

    private Location logLocation(String logMessage, String logTag, Location location) {
        AnalyticsManager.logEventWithJsonObject(
                logMessage,
                locationToJson(location)
        );

        Log.i(logTag, location.toString());

        return location;
    }

    private Observable<Location> withLocationLogging(Observable<Location> locationPublisher, String logMessage, String logTag) {
        return locationPublisher.map(
                new LocationLoggingFunction(this, logMessage, logTag)
        );
    }

    /**
     * Same "lat,lng" format as the text produced by fetchLocationString.
     */
    public static String defaultLocation = "0.0,0.0";

    /**
     * Enables a retry when the connection is suspended. The settings request asks for high
     * accuracy, and setAlwaysShow(true) asks Play services to always show the resolution dialog.
     */
    public LocationProvider(Context context) {
        ReactiveLocationProviderConfiguration.Builder builder = ReactiveLocationProviderConfiguration.builder();
        builder.setRetryOnConnectionSuspended(true);
        ReactiveLocationProviderConfiguration config = builder.build();
        reactiveProvider = new ReactiveLocationProvider(context, config);

        LocationSettingsRequest.Builder locationRequestBuilder = new LocationSettingsRequest.Builder();
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setFastestInterval(0L);
        locationRequestBuilder.addLocationRequest(request);
        locationRequestBuilder.setAlwaysShow(true);
        locationSettingsRequest = locationRequestBuilder.build();
    }

    /**
     * Stores the keys horizontalAccuracy, latitude and longitude. If a put fails, the partly
     * filled object is still returned.
     */
    private JSONObject locationToJson(Location location) {
        JSONObject data = new JSONObject();
        try {
            data.put("horizontalAccuracy", location.getAccuracy());
            data.put("latitude", location.getLatitude());
            data.put("longitude", location.getLongitude());
        } catch (JSONException ex) {
            Log.e("JSONException", "Error occurred while parsing json");
        }

        return data;
    }

    /**
     * The returned Disposable lets the caller cancel the check.
     */
    public Disposable checkLocationSettings(
            Consumer<? super LocationSettingsResult> onSettingsChecked,
            Consumer<? super Throwable> onLocationError
    ) {
        return
                reactiveProvider.checkLocationSettings(locationSettingsRequest).subscribe(onSettingsChecked, onLocationError)
        ;
    }

    public Disposable fetchLocationString(
            LocationFetchingRequest request,
            Consumer<String> onLocationRetrieved,
            Consumer<? super Throwable> onLocationError
    ) {
        Log.i("Location Request", request.toString());

        boolean enableLocationLogging = RemoteConfigHelper.isLocationLoggingEnabled();
        // Converts seconds to milliseconds, so 2.5 becomes 2500.
        long minimumFetchTime = (long) (request.getMinimumFetchTime() * 1000.0);

        Observable<Location> locationResponse = reactiveProvider
                .getLastKnownLocation()
                .concatWith(reactiveProvider.getUpdatedLocation(createRequest(minimumFetchTime)));

        Observable<Location> preciseLocationPublisher = locationResponse
                .filter(location -> isReliableLocation(location, request.getAccuracy()));

        if (enableLocationLogging) {
            preciseLocationPublisher = withLocationLogging(
                    preciseLocationPublisher,
                    "get_location_success",
                    "ReliableLocationFetched"
            );
        }

        // Emits the smallest accuracy radius seen so far. On a tie it keeps the newer fix,
        // location2.
        Observable<Location> bestLocationPublisher = locationResponse
                .scan((location1, location2) -> location1.getAccuracy() < location2.getAccuracy() ? location1 : location2);

        // On each tick, emits the current best fix, but only if a new fix arrived since the
        // previous tick.
        Observable<Location> timedBestLocationPublisher = bestLocationPublisher
                .sample(minimumFetchTime, TimeUnit.MILLISECONDS);

        if (enableLocationLogging) {
            timedBestLocationPublisher = withLocationLogging(
                    timedBestLocationPublisher,
                    "get_location_timeout",
                    "BestLocationFetched"
            );
        }

        // firstElement takes whichever stream emits first and then stops listening. If neither
        // emits within minimumFetchTime plus 1 second (3500 ms for 2500), onLocationError receives
        // a timeout error instead.
        return preciseLocationPublisher
                .mergeWith(timedBestLocationPublisher)
                .firstElement()
                .timeout(minimumFetchTime + 1000L, TimeUnit.MILLISECONDS)
                .map(location -> location.getLatitude() + "," + location.getLongitude())
                .subscribe(onLocationRetrieved, onLocationError);
    }

    // Called by LocationLoggingFunction to log a location and pass it on unchanged.
    public Location logAndPassLocation(String message, String tag, Location location) {
        return logLocation(message, tag, location);
    }
}

// Stand-in for android-reactive-location2's provider. The real one works only through Google Play
// services, which these machines lack, so this one is backed by android.location.LocationManager.
package pl.charmas.android.reactivelocation2;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import io.reactivex.Observable;

@SuppressLint("MissingPermission")
public class ReactiveLocationProvider {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final LocationManager locationManager;

    public ReactiveLocationProvider(Context context, ReactiveLocationProviderConfiguration configuration) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** SUCCESS when a provider is enabled, else RESOLUTION_REQUIRED opening the location settings. */
    public Observable<LocationSettingsResult> checkLocationSettings(LocationSettingsRequest request) {
        // The request is ignored, so any enabled provider passes. The library checks the settings
        // that the request's location requests need.
        return Observable.fromCallable(() -> {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    return new LocationSettingsResult(new Status(0));
                }
            }
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
            return new LocationSettingsResult(new Status(6, null, resolution));
        });
    }

    /** The newest last fix of the providers, if there is one. */
    public Observable<Location> getLastKnownLocation() {
        return Observable.create(emitter -> {
            Location best = null;
            for (String provider : PROVIDERS) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                emitter.onNext(best);
            }
            emitter.onComplete();
        });
    }

    /** The updates of every enabled provider, until disposed. */
    public Observable<Location> getUpdatedLocation(LocationRequest request) {
        return Observable.create(emitter -> {
            LocationListener listener = emitter::onNext;
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Only the request's interval is used. Its priority, minimum displacement and
                    // number of updates are ignored, unlike the library, which passes the whole
                    // request on.
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, Looper.getMainLooper());
                }
            }
            emitter.setCancellable(() -> locationManager.removeUpdates(listener));
        });
    }
}

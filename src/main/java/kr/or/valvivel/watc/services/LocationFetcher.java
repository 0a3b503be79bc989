package kr.or.valvivel.watc.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import kr.or.valvivel.watc.common.LocationProvider;

/**
 * Asks LocationManager for a fresh fix and gives the latest one as "lat,lng".
 */
@SuppressLint("MissingPermission")
public class LocationFetcher {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;

    // The manager keeps each fix it delivers as its last known location, which getLocation reads.
    private final LocationListener listener = location -> { };

    public LocationFetcher(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation() {
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // Without the location permission no fix comes, and getLocation gives the default.
        }
    }

    /** The latest fix, or LocationProvider.defaultLocation when there is none. */
    public String getLocation() {
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (best == null || known.getTime() > best.getTime())) {
                    best = known;
                }
            }
        } catch (SecurityException e) {
            // Without the location permission there is no fix, and the default is given.
        }
        return best == null ? LocationProvider.defaultLocation : best.getLatitude() + "," + best.getLongitude();
    }
}

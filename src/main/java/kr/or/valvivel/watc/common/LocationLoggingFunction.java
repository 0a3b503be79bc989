/*
 * RxJava map function that passes each Location to LocationProvider.logAndPassLocation with a
 * fixed event name and log tag. This lets the provider add logging to a location stream without
 * changing the items in it.
 */
package kr.or.valvivel.watc.common;

import android.location.Location;

import io.reactivex.functions.Function;

/**
 * Logs each location through the provider and passes it on unchanged.
 */
public final class LocationLoggingFunction implements Function<Location, Location> {
    public final LocationProvider locationProvider;
    /**
     * Analytics event name sent with the location's accuracy, latitude and longitude.
     */
    public final String eventName;
    /**
     * Tag for the Android info log line that prints the location.
     */
    public final String logTag;

    public LocationLoggingFunction(LocationProvider locationProvider, String eventName, String logTag) {
        this.locationProvider = locationProvider;
        this.eventName = eventName;
        this.logTag = logTag;
    }

    @Override
    public final Location apply(Location location) {
        return locationProvider.logAndPassLocation(eventName, logTag, location);
    }
}

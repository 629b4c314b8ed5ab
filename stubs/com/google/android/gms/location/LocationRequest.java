/*
 * Stand-in for Google Play services' location request: it holds the served request's default
 * interval, one hour, which the stand-in's client hands on to the GPS provider as its minimum time.
 */
package com.google.android.gms.location;

public class LocationRequest {

    private final long interval = 60 * 60 * 1000;

    public long getInterval() {
        return interval;
    }
}

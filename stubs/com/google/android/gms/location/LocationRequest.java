/*
 * Stand-in for Google Play services' location request; the stand-in's client asks the GPS provider
 * for every fix, so the request holds no settings.
 */
package com.google.android.gms.location;

public class LocationRequest {
}

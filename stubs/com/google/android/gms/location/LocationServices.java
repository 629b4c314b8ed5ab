/*
 * Stand-in for Google Play services location, whose client needs the Play services app that this
 * host lacks: the fused client hands on to the platform LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}

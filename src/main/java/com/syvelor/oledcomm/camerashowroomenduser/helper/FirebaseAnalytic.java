/*
 * Builds Firebase Analytics events for sign-in, sign-out, LiFi detection and content download, and
 * sends them through one shared static instance. Each event's Bundle carries the user id and
 * System.currentTimeMillis() as timestamp, plus any event-specific strings, and is passed to
 * logEvent. Each send is then noted through OlcLog at error level. initFirebaseAnalytic must run
 * before any fire method, since they all call logEvent on the stored field.
 */
package com.syvelor.oledcomm.camerashowroomenduser.helper;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalytic {

    /**
     * Null until initFirebaseAnalytic assigns it; every fire method uses it.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    public static void initFirebaseAnalytic(Activity activity) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public static void fireSignInEvent(String userUuid) {

        Bundle bundle = new Bundle();
        bundle.putString("user_uuid", userUuid);
        bundle.putLong("timestamp", System.currentTimeMillis());

        firebaseAnalytics.logEvent("user_login_event", bundle);
        OlcLog.e("firebase_analytics", "fireSignInEvent");
    }

    public static void fireSignOutEvent(String userUuid) {

        Bundle bundle = new Bundle();
        bundle.putString("user_uuid", userUuid);
        bundle.putLong("timestamp", System.currentTimeMillis());

        firebaseAnalytics.logEvent("user_logout_event", bundle);
        OlcLog.e("firebase_analytics", "fireSignOutEvent");
    }


    /**
     * lampGroupName is sent under the place_id key, and lampMacAddress under mac_address.
     */
    public static void fireLifiDetectedEvent(String userUuid, String lampMacAddress, String lampGroupName) {

        Bundle bundle = new Bundle();
        bundle.putString("user_uuid", userUuid);
        bundle.putLong("timestamp", System.currentTimeMillis());
        bundle.putString("mac_address", lampMacAddress);
        bundle.putString("place_id", lampGroupName);

        firebaseAnalytics.logEvent("lifi_detected_event", bundle);
        OlcLog.e("firebase_analytics", "fireLifiDetectedEvent");
    }

    public static void fireContentDownloadedEvent(String userUuid, String contentUuid, String contentName, String placeId) {

        Bundle bundle = new Bundle();
        bundle.putString("user_uuid", userUuid);
        bundle.putLong("timestamp", System.currentTimeMillis());
        // contentName is stored as content_type and contentUuid as content_id.
        bundle.putString("content_type", contentName);
        bundle.putString("content_id", contentUuid);
        bundle.putString("place_id", placeId);

        firebaseAnalytics.logEvent("content_downloaded_event", bundle);
        OlcLog.e("firebase_analytics", "fireContentDownloadedEvent");
    }
}

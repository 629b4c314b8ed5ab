/*
 * Tests DecidePlaceActivity's two ways of choosing a place. With option2 the user types an access
 * code into a dialog; with option1 the screen checks that GPS is on and location permission is
 * granted, shows a progress dialog and waits for a fix. Each path ends either in a dialog message
 * or in a started ContentActivity that carries the chosen Place as its "selectedPlace" extra.
 * Every test begins from a fresh activity with its queue of started activities cleared, and
 * dialogs are answered through their positive button.
 */
package com.syvelor.oledcomm.camerashowroomenduser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvelor.oledcomm.camerashowroomenduser.activity.ContentActivity;
import com.syvelor.oledcomm.camerashowroomenduser.activity.DecidePlaceActivity;
import com.syvelor.oledcomm.camerashowroomenduser.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DecidePlaceActivityTest {

    private DecidePlaceActivity activity;

    /**
     * Idling after setup lets start-up work posted to the main looper run before the queue is
     * cleared.
     */
    @Before
    public void open() {
        activity = Robolectric.setupActivity(DecidePlaceActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The location permission requests
        shadowOf(activity).clearNextStartedActivities();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search for the first EditText in a view tree; returns null when there is none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Presses the latest dialog's positive button, then idles so that work posted by its handler
     * runs.
     */
    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterCode(String code) {
        activity.findViewById(R.id.option2).performClick();
        // The code is typed into the first EditText in the dialog's window before Yes is pressed.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(code);
        clickYes();
    }

    /**
     * Takes the next started activity, checks that it targets ContentActivity and returns its
     * Place extra; fails with an exception if nothing was started.
     */
    private Place nextPlace() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra("selectedPlace");
    }

    @Test
    public void accessCodeOpensItsPlace() {
        enterCode("5678");
        assertEquals("Lyon Showroom", nextPlace().getName());
        // Once, though the places are read again by each DecidePlaceActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownAccessCodeShowsSorry() {
        enterCode("0000");
        assertEquals("Sorry, your code doesn't have a match in the system ! Please verify !.", message());
    }

    /**
     * Sets the GPS provider's state in the shadow LocationManager and returns that manager, so
     * callers can simulate fixes on it.
     */
    private LocationManager gps(boolean enabled) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return locationManager;
    }

    @Test
    public void gpsOffOffersTheSettings() {
        gps(false);
        activity.findViewById(R.id.option1).performClick();
        assertEquals("Your GPS seems to be disabled, do you want to enable it?", message());
        clickYes();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void missingPermissionShowsItsDialog() {
        gps(true);
        // Both location permissions are denied, so neither one satisfies the check.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.option1).performClick();
        assertTrue(message().startsWith("Please make sure to allow location updates"));
    }

    private void locate(double latitude, double longitude) {
        LocationManager locationManager = gps(true);
        // Granting only fine location is enough to reach the progress dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.option1).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager).simulateLocation(location);
        // Advances the looper clock 800 ms so the fix is handled and the progress dialog is
        // dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(!progress.isShowing());
        // One fix is enough.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsFixOpensTheNearestPlace() {
        // A fix close to the Paris place's coordinates selects that place.
        locate(48.86, 2.29);
        assertEquals("place-paris", nextPlace().getUuid());
    }

    @Test
    public void noPlaceNearShowsItsDialog() {
        // A fix with no place near enough shows the dialog that asks the user to check Internet
        // access and permission.
        locate(45.76, 4.84);
        assertEquals("please make sure you have Internet access, verify your location permission and try again.", message());
    }
}

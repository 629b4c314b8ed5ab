/*
 * A start screen where the user picks a place, either the nearest one found by GPS or one matched
 * by a typed numeric access code. onCreate loads all places once from the database into a static
 * list, and both choices search that list. The GPS path asks the fused location client for
 * updates, keeps only the first fix and, 800 ms later, picks the nearest place with a known
 * position. A found place is passed as a Parcelable extra to ContentActivity.
 */
package com.syvelor.oledcomm.camerashowroomenduser.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.syvelor.oledcomm.camerashowroomenduser.R;
import com.syvelor.oledcomm.camerashowroomenduser.helper.OlcLog;
import com.syvelor.oledcomm.camerashowroomenduser.model.Place;

import java.util.ArrayList;

public class DecidePlaceActivity extends AppCompatActivity {

    final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    private TextView gpsButton;
    private TextView accessCodeButton;
    ProgressDialog dialog;
    private DatabaseReference ref;
    /**
     * Filled by the one-shot read at the end of onCreate and cleared before each refill. Until the
     * read arrives, both choices search an empty list and find nothing.
     */
    private static ArrayList<Place> places = new ArrayList<>();
    private Place selectedPlace = null;
    private FusedLocationProviderClient client;
    private LocationCallback locationCallback;


    public DecidePlaceActivity() {
        ref = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decide_place);
        // Lets the window lay out beyond the usual screen decor limits.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        //init Buttons
        gpsButton = findViewById(R.id.option1);
        accessCodeButton = findViewById(R.id.option2);
        // Only one request can be in flight, so both permissions are asked in one.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        //declare location client
        client = LocationServices.getFusedLocationProviderClient(this);
        //declare callback method to handle once the location is detected.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(final LocationResult locationResult) {
                // One fix is enough
                client.removeLocationUpdates(this);
                //handle the location after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (locationResult == null) {
                            return;
                        }
                        // Takes the first location in the result batch.
                        Location location = locationResult.getLocations().get(0);
                        OlcLog.d("longlat", location.getLongitude() + ";" + location.getLatitude());
                        // Null when no place with a position lies within 30000 m, or when the
                        // place list has not arrived yet.
                        selectedPlace = findNearestPlace(location);
                        if (selectedPlace != null) {
                            continueToSearchActivity();
                        }else{
                            new AlertDialog.Builder(DecidePlaceActivity.this)
                                    .setTitle("No GeoLiFi place found around you in 10km")
                                    .setMessage("please make sure you have Internet access, verify your location permission and try again.")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    }

                }, 800);

            }
        };
        //method to be called when the user wants to choose place by GPS
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //first check is gps is enabled.
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buildAlertMessageNoGps();
                } else {

                    // Runtime permissions exist only from Android M on. The alert appears only
                    // when both fine and coarse location are denied, so coarse alone is enough to
                    // go on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        new AlertDialog.Builder(DecidePlaceActivity.this)
                                .setTitle("Permission required")
                                .setMessage("Please make sure to allow location updates in your phone's setting, and allow this application to access your location information")
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        // Kept in the field so the location callback can dismiss it; the spinner
                        // has no progress value.
                        dialog = ProgressDialog.show(DecidePlaceActivity.this, "", "Loading. Please wait...", true);
                        // Uses a default LocationRequest; the callback removes itself after its
                        // first result.
                        client.requestLocationUpdates(new LocationRequest(), locationCallback, getMainLooper());
                    }
                }
            }
        });

        //method to be called when the user wants to choose place by Accesscode
        accessCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(DecidePlaceActivity.this);
                // Numeric keyboard only. The match below is exact string equality, so "0123" and
                // "123" are different codes.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                AlertDialog.Builder builder = new AlertDialog.Builder(DecidePlaceActivity.this)
                        .setTitle("Please provide Access Code:")
                        .setView(input)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String code = input.getText().toString();
                                Boolean matched = false;
                                // The first place with an equal code wins; places without a code
                                // are skipped.
                                for (Place place : places) {
                                    if (place.getAccessCode() != null) {
                                        if (code.equals(place.getAccessCode())) {
                                            matched = true;
                                            selectedPlace = place;
                                            continueToSearchActivity();
                                            break;
                                        }
                                    }
                                }
                                if (!matched) {
                                    new AlertDialog.Builder(DecidePlaceActivity.this)
                                            .setTitle("Sorry")
                                            .setMessage("Sorry, your code doesn't have a match in the system ! Please verify !.")
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            }})
                        .setNegativeButton(android.R.string.no, null);
                builder.show();
            }
        });

        ref.child("places").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                places.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    String uuid = ds.getKey();
                    // The casts expect string values. Coordinates are stored as strings and parsed
                    // to doubles below, and a missing child reads as null.
                    String accessCode = (String)ds.child("accesscode").child("code").getValue();
                    String image = (String)ds.child("image").getValue();
                    String lat = (String)ds.child("lat").getValue();
                    String longi = (String)ds.child("long").getValue();
                    String name = (String)ds.child("name").getValue();
                    Location location = null;
                    // A place with no lat or long keeps a null location. findNearestPlace skips
                    // it, but its access code still works.
                    if (lat != null && longi != null) {
                        //position is set for that place
                        location = new Location("");
                        location.setLongitude(Double.parseDouble(longi));
                        location.setLatitude(Double.parseDouble(lat));
                    }
                    Place place = new Place(accessCode, image, lat, longi, name, uuid, location);
                    places.add(place);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }

        });

    }

    @Override
    protected void onDestroy() {
        // Stops a location request still waiting for its fix
        client.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Neither outcome does anything here. The GPS button checks the permission again at
            // click time.
            case MY_PERMISSIONS_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                }
                return;
            }

        }
    }


    /**
     * A linear scan that keeps the closest place under the current limit, which starts at 30000 m.
     * For places at 12000 m and then 4000 m, the first lowers the limit to 12000 and the second
     * wins at 4000. A place 30000 m or more away is never chosen, and null means no place
     * qualified.
     */
    public Place findNearestPlace(Location userLocation) {
        Place tempPlace = null;
        float lastTempDistance = 30000;
        for (Place place : places) {
            if (userLocation != null && place.getLocation() != null) {
                OlcLog.d("distance", userLocation + ";" + userLocation.distanceTo(place.getLocation()));
                if (userLocation.distanceTo(place.getLocation()) < lastTempDistance) {
                    lastTempDistance = userLocation.distanceTo(place.getLocation());
                    tempPlace = place;
                }
            }
        }
        return tempPlace;
    }

    public void continueToSearchActivity() {
        Intent intent = new Intent(this, ContentActivity.class);
        // Place travels as a Parcelable extra, which ContentActivity reads back with
        // getParcelableExtra under the same key.
        intent.putExtra("selectedPlace", selectedPlace);
        startActivity(intent);
    }

    /**
     * Offers to open the system location settings; setCancelable(false) stops back presses and
     * outside touches from dismissing it, so it closes only through Yes or No.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}

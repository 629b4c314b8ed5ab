/*
 * Shows the media content tied to the lamps that the LiFi SDK detects at one place, which the
 * previous screen passes in the intent. onCreate starts three one-shot database reads that fill
 * static dictionaries: lamp contents keyed by lamp and group, group priorities, and the signed-in
 * user's groups. The SDK runs from onResume to onPause once camera permission is granted, and each
 * new tag goes through receiveLiFiTag. That method picks the default content or the content of the
 * user's highest-priority group. The choice is shown as a web page, or it is resolved to a Storage
 * download URL and sent by file extension to the image, video, audio or PDF view, with stopAll
 * hiding the other views first.
 */
package com.syvelor.oledcomm.camerashowroomenduser.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.syvelor.oledcomm.camera_lifisdk_android.ILiFiPosition;
import com.syvelor.oledcomm.camera_lifisdk_android.LiFiSdkManager;
import com.syvelor.oledcomm.camera_lifisdk_android.V1.LiFiLocationManagerV1;
import com.syvelor.oledcomm.camerashowroomenduser.R;
import com.syvelor.oledcomm.camerashowroomenduser.helper.FirebaseAnalytic;
import com.syvelor.oledcomm.camerashowroomenduser.helper.OlcLog;
import com.syvelor.oledcomm.camerashowroomenduser.model.ContentKey;
import com.syvelor.oledcomm.camerashowroomenduser.model.Lamp;
import com.syvelor.oledcomm.camerashowroomenduser.model.Place;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentActivity extends AppCompatActivity {


    private ImageView imageView;
    private VideoView videoView;
    /**
     * Static so that the static RetrievePDFStream task can reach the view in onPostExecute without
     * holding the activity.
     */
    private static PDFView pdfView;
    private WebView webView;
    private FirebaseAuth mAuth;
    private StorageReference img_place;
    private StorageReference content_url;
    private DatabaseReference ref;
    private FirebaseStorage storage;
    private StorageReference storageRef;
    private LiFiSdkManager liFiSdkManager;
    private TextView txtTag;
    /**
     * Last tag handled. receiveLiFiTag ignores repeats of it and resets it to empty when a tag has
     * no default content, so that tag is taken again on its next detection.
     */
    private String currentTag = "";
    /**
     * Static state shared by every instance; the init methods clear and refill it on each
     * onCreate.
     */
    private static Place selectedPlace;
    private static HashMap<String, Lamp> lampDictionary = new HashMap<>();
    /**
     * Keys pair a lamp id with a group name, where "default" is the fallback group. Each value is
     * either an http(s) URL or a file name under the place's content folder in Storage.
     */
    private static HashMap<ContentKey, String> contentDictionary = new HashMap<>();
    /**
     * Group name to priority; in receiveLiFiTag a larger number wins.
     */
    private static HashMap<String, Integer> groupPriorityDictionary = new HashMap<>();
    private static ArrayList<String> userGroups = new ArrayList<>();
    /**
     * Sent with every analytics event; stays "Anonyme" unless initUserProfile finds a current
     * user.
     */
    private String userUuid = "Anonyme";
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    /**
     * Set when the camera request is refused, so onResume does not ask again. It is an instance
     * field, so a new instance of the screen starts at false.
     */
    private boolean cameraDenied = false;

    /**
     * The Firebase handles are obtained at construction, so they are ready before onCreate and the
     * init methods use them.
     */
    public ContentActivity() {
        mAuth = FirebaseAuth.getInstance();
        ref = FirebaseDatabase.getInstance().getReference();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        //initialize firebase Analytics module
        FirebaseAnalytic.initFirebaseAnalytic(this);
        //if not authenticated, connect as anonymous
        if (mAuth.getCurrentUser() == null) {
            OlcLog.e("notLogIn", "notLogIn");
            // signInAnonymously completes asynchronously, so initUserProfile, called later in this
            // same onCreate, can still find no current user and keep the anonymous uuid.
            mAuth.signInAnonymously();
        }
        //INIT VIEWS
        imageView = findViewById(R.id.image_search);
        videoView = findViewById(R.id.video_search);
        pdfView = findViewById(R.id.pdf_search);
        txtTag = findViewById(R.id.txtTag);
        webView = findViewById(R.id.webview);
        // Needed by the pages that setWeb loads when a lamp's content is an http(s) URL.
        webView.getSettings().setJavaScriptEnabled(true);


        //Get the selected place from intent
        selectedPlace = getIntent().getParcelableExtra("selectedPlace");
        // The Parcelable extra put by DecidePlaceActivity.continueToSearchActivity; every later
        // read and Storage path depends on its uuid.
        OlcLog.e("place", selectedPlace.toString());
        new AlertDialog.Builder(this)
                .setTitle("Welcome !")
                .setMessage("Welcome to " + selectedPlace.getName() + ", please go around and place your phone under GEOLiFi lamps.")
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();

        // The four calls return before their data arrives, and the callbacks can land in any
        // order. A tag detected before the lamp records are read finds no default content and is
        // retried on its next detection.
        initLampRecords();
        initUserProfile();
        initGroups();
        setImagePlace();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request code is handled; on a grant the SDK starts here, and onResume
        // then sees a non-null manager and does not start a second one.
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //granted
                    startLiFiSDK();
                } else {
                    //denied: not asked again until the screen is opened again
                    cameraDenied = true;
                    Toast.makeText(this, "You declined to allow the app to access your camera.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the start in onResume, so the camera is held only while this screen is in
        // front.
        stopLiFiSDK();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Covers three cases. With no permission and no refusal yet, it asks. With no permission
        // after a refusal, it does nothing. With permission and no running manager, it starts the
        // SDK.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (!cameraDenied) {
                // The answer comes back asynchronously in onRequestPermissionsResult, which starts
                // the SDK on a grant.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                Toast.makeText(this, "Please grant camera access so this app can use the LiFi Sdk to detect lamps.", Toast.LENGTH_SHORT).show();
            }

        } else if (liFiSdkManager == null) {
            // The SDK may already run, started by onRequestPermissionsResult just before.
            startLiFiSDK();
        }


    }





    // this method initialize and start LifiSDK
    private void startLiFiSDK() {
        // Initialize the SDK for current activity
        liFiSdkManager = new LiFiSdkManager(this,
                1,
                "token",
                "user",
                new ILiFiPosition() {
                    @Override
                    public void onLiFiPositionUpdate(String liFiTag) {
                        // The SDK reports status strings as well as tags. The two status values
                        // shown are dropped, and any other string is treated as a lamp tag.
                        switch (liFiTag) {
                            case "No lamp detected":
                            case "Weak signal": {
                                break;
                            }
                            default: {
                                receiveLiFiTag(liFiTag);
                                break;
                            }
                        }
                    }
                });
        // Set the location request mode
        liFiSdkManager.setLocationRequestMode(3);
        // Initialize input surface
        liFiSdkManager.init(R.id.content_activity, LiFiLocationManagerV1.FRONT_CAMERA);
        // Start the SDK
        liFiSdkManager.start();
    }


    private void stopLiFiSDK() {
        // Stop & release the SDK
        if (liFiSdkManager != null && liFiSdkManager.isStarted()) {
            liFiSdkManager.stop();
            liFiSdkManager.release();
            liFiSdkManager = null;
        }
    }

    //this method is called when an LiFi tag is detected
    //this method first get the default content
    // and then iterate the user's groups and check if each group has a higher priority when content is not null
    public void receiveLiFiTag(final String tagId) {
        //send debug info via Firebase
        FirebaseAnalytic.fireLifiDetectedEvent(userUuid, tagId, selectedPlace.getUuid());
        //avoid to receive the same tag for nothing.
        if (!currentTag.equals(tagId)) {
            OlcLog.e("receiveLiFi", "enter receiving main method with :" + tagId);
            currentTag = tagId;
        } else {
            return;
        }

        String tempContentName = null;
        // Starting at -1 lets any group with priority 0 or more replace the default. For example,
        // take default "a.jpg", user groups [vip, staff], vip=2 with content and staff=5 without
        // content. vip beats -1 and its content is taken. staff beats 2 but has no content, so it
        // is logged and the priority stays 2. The result is vip's content.
        Integer tempPriority = -1;
        //first find the default
        ContentKey defaultKey = new ContentKey(tagId, "default");
        if (contentDictionary.containsKey(defaultKey)) {
            //set the memory to the first
            tempContentName = contentDictionary.get(defaultKey);
            // Because the comparison is strict, a group whose priority equals the current best
            // does not replace it, so among equal priorities the earlier group in userGroups keeps
            // the choice.
            for (String group : userGroups) {
                //group is existing in placegroup, so lets go further
                if (groupPriorityDictionary.containsKey(group)) {
                    Integer temp = groupPriorityDictionary.get(group);
                    if (temp != null && temp > tempPriority) {
                        ContentKey contentKey = new ContentKey(tagId, group);
                        if (contentDictionary.containsKey(contentKey)) {
                            //find a higher priority content
                            tempContentName = contentDictionary.get(contentKey);
                            tempPriority = temp;
                        } else {
                            OlcLog.e("contentNotFound", "cannot find content for " + tagId + ":" + group);
                        }
                    }
                } else {
                    //not existing group, check other group
                    continue;
                }
            }
        } else {
            OlcLog.e("NoDefaultContent", "cannot find content for " + tagId + ":default");
            // The lamps may not be read yet: the tag is taken again when next detected.
            currentTag = "";
            return;
        }

        if (tempContentName == null) return;
        final String contentName = tempContentName;

        OlcLog.e("contentName", "name of content: " + contentName);
        // indexOf returning 0 means the name starts with the scheme. Such content goes straight to
        // the WebView, without a Storage lookup.
        if (contentName.indexOf("http://") == 0 || contentName.indexOf("https://") == 0) {
            setWeb(Uri.parse(contentName));
            return;
        }

        // Resolves to the Storage path places/<place uuid>/content/<content name>.
        content_url = storageRef.child("places").child(selectedPlace.getUuid()).child("content").child(contentName);
        // Only success is handled. If the lookup fails, txtTag keeps its text and the current view
        // stays on screen.
        content_url.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                //Got the download URL for the content
                txtTag.setText("");
                OlcLog.e("uri", uri.toString());

                // Each test looks for the extension anywhere in the URL string, not only at its
                // end, and the first match wins: video, then audio, PDF and image. For example,
                // ".../tour.mp4?alt=media" contains ".mp4" and goes to setVideo. A URL matching
                // none of them only clears txtTag.
                if (uri.toString().indexOf(".mp4") > 0 || uri.toString().indexOf(".flv") > 0 || uri.toString().indexOf(".3gp") > 0 || uri.toString().indexOf(".avi") > 0 || uri.toString().indexOf(".mpg") > 0) {
                    setVideo(uri);
                    //send debug info via Firebase
                    FirebaseAnalytic.fireContentDownloadedEvent(userUuid, contentName, "VIDEO", selectedPlace.getUuid());
                } else if (uri.toString().indexOf(".mp3") > 0) {
                    setAudio(uri);
                    FirebaseAnalytic.fireContentDownloadedEvent(userUuid, contentName, "AUDIO", selectedPlace.getUuid());
                } else if (uri.toString().indexOf(".pdf") > 0) {
                    setPDF(uri);
                    FirebaseAnalytic.fireContentDownloadedEvent(userUuid, contentName, "PDF", selectedPlace.getUuid());
                } else if (uri.toString().indexOf(".jpg") > 0 || uri.toString().indexOf(".png") > 0 || uri.toString().indexOf(".jpeg") > 0) {
                    setImage(uri);
                    FirebaseAnalytic.fireContentDownloadedEvent(userUuid, contentName, "IMAGE", selectedPlace.getUuid());
                }
            }
        });
    }




    /**
     * A null uri loads the place's Storage object places/<uuid>/image without hiding the other
     * views. A non-null uri hides every content view first. Either way Picasso scales the image to
     * fit the view and shows R.drawable.user if loading fails.
     */
    public void setImage(Uri uri) {
        if (uri == null) {
            img_place = storageRef.child("places").child(selectedPlace.getUuid()).child("image");
            img_place.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    Picasso.with(ContentActivity.this)
                            .load(uri)
                            .error(R.drawable.user)
                            .fit().centerInside()
                            .into(imageView);
                }
            });
        } else {
            stopAll();
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(uri)
                    .error(R.drawable.user)
                    .fit().centerInside()
                    .into(imageView);
        }
    }





    /**
     * A null uri falls back to the place image; otherwise the other views are hidden and playback
     * starts with a media controller attached.
     */
    public void setVideo (Uri uri) {
        if (uri == null) {
            setImagePlace();
        } else {
            stopAll();
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri);
            videoView.setMediaController(new MediaController(this));
            videoView.start();
        }
    }

    /**
     * Audio plays through the same VideoView as video, with a media controller, so showing it also
     * hides the other content views.
     */
    public void setAudio (Uri uri) {
        if (uri == null) {
            setImagePlace();
        } else {
            stopAll();
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(uri);
            videoView.setMediaController(new MediaController(this));
            videoView.start();
        }
    }

    public void setPDF (Uri uri) {
        if (uri == null) {
            setImagePlace();
        } else {
            stopAll();
            pdfView.setVisibility(View.VISIBLE);
            // The stream is fetched on a background thread, since Android does not allow network
            // access on the main thread. onPostExecute then hands it to the view on the main
            // thread.
            new RetrievePDFStream().execute(uri.toString());
        }
    }

    /**
     * No null check. In this class it is called only from receiveLiFiTag, with a parsed http(s)
     * name.
     */
    public void setWeb (Uri uri) {
        stopAll();
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(uri.toString());
    }

    /**
     * Works in two steps. The database value at places/<uuid>/image holds a file name, and that
     * name is resolved under places/<uuid>/ in Storage. The resulting URL goes to setImage, which
     * hides the other views.
     */
    private void setImagePlace() {
        ref.child("places").child(selectedPlace.getUuid()).child("image").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A place without an image keeps the default one.
                if (dataSnapshot.getValue() == null) return;
                String fileName = dataSnapshot.getValue().toString();
                OlcLog.e("fileName", fileName);
                img_place = storageRef.child("places").child(selectedPlace.getUuid()).child(fileName);
                img_place.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        //Got the download URL for image
                        setImage(uri);
                        FirebaseAnalytic.fireContentDownloadedEvent(userUuid, fileName, "IMAGE", selectedPlace.getUuid());
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }

        });

    }

    /**
     * Hides every content view and pauses video playback, so the set method that called it shows
     * its own view alone.
     */
    private void stopAll () {
        stopImage();
        stopVideo();
        stopWeb();
        stopPdf();
    }

    private void stopImage() {
        imageView.setVisibility(View.INVISIBLE);
    }

    private void stopVideo() {
        videoView.pause();
        videoView.setVisibility(View.INVISIBLE);
    }

    private void stopPdf() {
        pdfView.setVisibility(View.INVISIBLE);
    }

    private void stopWeb() {
        webView.setVisibility(View.INVISIBLE);
    }

    private void initGroups(){
        // Cleared before the read starts, so entries from a previously opened place are gone even
        // while the new read is pending.
        groupPriorityDictionary.clear();
        //read all group informations of the place
        ref.child("admins").child(selectedPlace.getUuid()).child("groups").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    String groupName = ds.getKey();
                    // toString before parsing accepts a priority stored either as a number or as a
                    // numeric string.
                    Integer priority = Integer.parseInt(ds.child("priority").getValue().toString());
                    groupPriorityDictionary.put(groupName, priority);
                    OlcLog.e("groupPriorityDictionary", groupName + ";" + priority);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void initLampRecords(){
        // Both dictionaries are refilled from one read. Each lamp key is the tag id that
        // receiveLiFiTag matches, and its content children are keyed by group name or "default".
        lampDictionary.clear();
        contentDictionary.clear();
        //read all lamp information of the place in database
        ref.child("admins").child(selectedPlace.getUuid()).child("lamps").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                OlcLog.e("data", dataSnapshot.toString());
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    //for all lamps
                    String lampid = ds.getKey();
                    String lampName = ds.child("name").getValue().toString();
                    Lamp lamp = new Lamp(lampid, lampName);
                    lampDictionary.put(lampid, lamp);
                    //for this lamp
                    for (DataSnapshot ds2 : ds.child("content").getChildren()) {
                        //for every groups
                        ContentKey contentKey = new ContentKey(lampid, ds2.getKey());
                        String contentRef = ds2.getValue().toString();
                        contentDictionary.put(contentKey, contentRef);
                        OlcLog.e("contentDictionary", lampid + ";" + ds2.getKey() + ";" + contentRef);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }

        });
    }

    //this methods searches the user profile in the firebase database and read all groups the current user belongs to
    private void initUserProfile(){
        // Cleared before the user check, so an anonymous user has no groups and receiveLiFiTag can
        // only pick default content.
        userGroups.clear();
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            //the current authenticated user is end-user.
            userUuid = FirebaseAuth.getInstance().getCurrentUser().getUid();

            // The group names are the values of the children under
            // admins/<place>/endusers/<uid>/groups, not their keys.
            ref.child("admins").child(selectedPlace.getUuid()).child("endusers").child(userUuid).child("groups").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        userGroups.add(ds.getValue().toString());
                        OlcLog.e("group", ds.getValue().toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        } else {
            // UserProfile uuid is not set;
            OlcLog.e("mode", "mode anonymous");
        }


    }




    /**
     * Fetches a PDF URL in the background. It returns a buffered stream on HTTP 200, and null on
     * any other status or on an IOException.
     */
    static class RetrievePDFStream extends AsyncTask<String, Void, InputStream> {

        @Override
        protected InputStream doInBackground(String... strings) {
            InputStream inputStream = null;
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                }
            } catch (IOException e) {
                return null;
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream inputStream) {
            // The view reads the stream itself when loading it.
            pdfView.fromStream(inputStream).load();

        }
    }

}

/*
 * Checks ContentActivity under Robolectric. Each test builds the screen with a Place extra, drives
 * its lifecycle through an ActivityController, and feeds it LiFi tags, either directly through
 * receiveLiFiTag or as camera frames sent with the LiFiCameraTest helpers. Results are read from
 * toasts, dialogs, view visibility, the WebView's last loaded URL and the last message logged
 * under the tag "uri". FirebaseAuth is signed out before every test so that no session carries
 * over, and await bridges work that finishes off the main thread.
 */
package com.syvelor.oledcomm.camerashowroomenduser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.auth.FirebaseAuth;
import com.syvelor.oledcomm.camera_lifisdk_android.V1.LampFrames;
import com.syvelor.oledcomm.camera_lifisdk_android.V1.LiFiCamera;
import com.syvelor.oledcomm.camera_lifisdk_android.V1.LiFiCameraTest;
import com.syvelor.oledcomm.camerashowroomenduser.activity.ContentActivity;
import com.syvelor.oledcomm.camerashowroomenduser.model.Place;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    @Before
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Tests rely on its name "Paris Showroom" in the welcome dialog and on its uuid "place-paris"
     * in content URIs.
     */
    static final Place PARIS = new Place("1234", "showroom.png", "48.8584", "2.2945", "Paris Showroom", "place-paris", null);

    /** The screen resumed; the controller has run the tasks that its start posted. */
    static ActivityController<ContentActivity> setup(Place place) {
        // The place travels as the extra "selectedPlace", the same key DecidePlaceActivity puts on
        // the intent it starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("selectedPlace", place);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup();
    }

    static ContentActivity open() {
        return open(PARIS);
    }

    /**
     * Idles the main looper once more after setup, so tasks posted during start have run before
     * the caller uses the activity.
     */
    static ContentActivity open(Place place) {
        ContentActivity activity = setup(place).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Answers the camera request as the platform does, while the screen is paused behind its dialog. */
    private static void answerCameraRequest(ActivityController<ContentActivity> controller, int result) {
        // The permission request shows up as a started activity; taking it off the queue leaves
        // only later activities for getNextStartedActivity.
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        // The outer result is RESULT_OK; the grant or denial is the single int in
        // EXTRA_REQUEST_PERMISSIONS_RESULTS, matching the one CAMERA name.
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with its clock, until done holds: Picasso and AsyncTask work on other threads. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Makes up to 100 rounds, each advancing the looper clock 50 ms and sleeping 50 ms of real
        // time, so about 5 seconds of both pass before the final assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void welcomesShowsThePlaceImageAndAsksForTheCameraOnce() throws Exception {
        ActivityController<ContentActivity> controller = setup(PARIS);
        shadowOf(Looper.getMainLooper()).idle();
        ContentActivity activity = controller.get();
        // The toast and the welcome dialog are both up on start, before the permission request is
        // answered.
        assertEquals("Please grant camera access so this app can use the LiFi Sdk to detect lamps.", ShadowToast.getTextOfLatestToast());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Welcome to Paris Showroom,"));
        ImageView image = activity.findViewById(R.id.image_search);
        await(() -> image.getDrawable() != null);
        // The loaded drawable must not be the one created from R.drawable.user.
        assertNotEquals(R.drawable.user, shadowOf(image.getDrawable()).getCreatedFromResId());

        answerCameraRequest(controller, PackageManager.PERMISSION_DENIED);
        assertEquals("You declined to allow the app to access your camera.", ShadowToast.getTextOfLatestToast());
        // After a denial the screen starts no other activity, so the camera is not asked for
        // again.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraGrantedOnRequestStartsOneLiFiSdk() {
        LiFiCameraTest.addFrontCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        ActivityController<ContentActivity> controller = setup(PARIS);
        // The shadow application grants CAMERA before the result arrives, so permission checks
        // agree with the grant being delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerCameraRequest(controller, PackageManager.PERMISSION_GRANTED);
        // Counts the LiFiCamera fragments among all fragments of the screen; exactly one is
        // expected after both the grant and the resume.
        assertEquals(1, controller.get().getFragmentManager().getFragments().stream().filter(LiFiCamera.class::isInstance).count());
    }

    @Test
    public void lampSeenBeforeTheLampsAreReadIsTakenWhenSeenAgain() {
        // Seen right after onCreate, before the place's lamps arrive.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                ((ContentActivity) activity).receiveLiFiTag("11111111");
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        ContentActivity activity = open();
        // The same tag received again after open loads the lamp's web link.
        activity.receiveLiFiTag("11111111");
        assertEquals("https://www.example.com/showroom", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Returns the message of the latest entry logged under the tag "uri", or an empty string if
     * there is none, so endsWith checks return false instead of throwing.
     */
    static String lastUri() {
        List<ShadowLog.LogItem> uris = ShadowLog.getLogsForTag("uri");
        return uris.isEmpty() ? "" : uris.get(uris.size() - 1).msg;
    }

    @Test
    public void anonymousVisitorGetsTheLampsDefaultImageAndWebLinkOfThisPlaceOnly() throws Exception {
        // The groups of a user who came before and signed out, and the lamps of an earlier place, are not kept.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@showroom.test", "lifi-showroom");
        // The first open runs signed in and the second signed out.
        open();
        FirebaseAuth.getInstance().signOut();
        ContentActivity activity = open();
        View image = activity.findViewById(R.id.image_search);
        WebView web = activity.findViewById(R.id.webview);
        activity.receiveLiFiTag("01101100");
        // The image content for this tag shows the image view and hides the web view.
        await(() -> lastUri().endsWith("/places/place-paris/content/welcome.png"));
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // A tag whose content is a web link swaps the two views: the web view shows and the image
        // view hides.
        activity.receiveLiFiTag("11111111");
        assertEquals("https://www.example.com/showroom", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());

        // A second place with null coordinates and its own uuid; the tag that had a web link in
        // Paris loads no URL here.
        ContentActivity lyon = open(new Place("5678", "showroom.png", null, null, "Lyon Showroom", "place-lyon", null));
        WebView lyonWeb = lyon.findViewById(R.id.webview);
        lyon.receiveLiFiTag("11111111");
        assertNull(shadowOf(lyonWeb).getLastLoadedUrl());
    }

    @Test
    public void signedInUserGetsTheContentOfHisGroupWithTheHighestPriority() throws Exception {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("alice@showroom.test", "lifi-showroom");
        ContentActivity activity = open();
        VideoView video = activity.findViewById(R.id.video_search);
        View pdf = activity.findViewById(R.id.pdf_search);
        // None of her groups has content for this lamp: the default.
        activity.receiveLiFiTag("11100100");
        await(() -> video.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/places/place-paris/content/demo.mp4"));

        // Content for her group but no default: nothing is shown.
        activity.receiveLiFiTag("00011011");
        // After the looper is idled, the video from the earlier tag is still visible, so this tag
        // replaced nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, video.getVisibility());

        // vip (2) wins over staff (1).
        activity.receiveLiFiTag("01101100");
        await(() -> pdf.getVisibility() == View.VISIBLE);
        assertTrue(lastUri().endsWith("/places/place-paris/content/catalogue.pdf"));
        // Showing the PDF hides the video.
        assertEquals(View.INVISIBLE, video.getVisibility());
    }

    @Test
    public void lifiSdkRunsWhileResumedAndCameraFramesShowTheLampsContent() throws Exception {
        LiFiCameraTest.addFrontCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ContentActivity activity = open();
        // The SDK's fragment sits in the layout's content_activity view, with its own view as a
        // direct child of it.
        Fragment camera = activity.getFragmentManager().findFragmentById(R.id.content_activity);
        assertSame(activity.findViewById(R.id.content_activity), camera.getView().getParent());
        // Index 1 is the front camera that addFrontCamera registered.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Camera device = LiFiCameraTest.startPreview(camera);
        byte[] frame = LampFrames.frame("01101100");
        // Two frames are sent because the SDK reports a tag only after two agreeing decodes.
        shadowOf(device).invokePreviewCallback(frame);
        shadowOf(device).invokePreviewCallback(frame);
        await(() -> lastUri().endsWith("/places/place-paris/content/welcome.png"));

        // Calling onPause and then idling removes the SDK's fragment, so it does not stay in place
        // while the screen is paused.
        activity.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content_activity));
    }
}

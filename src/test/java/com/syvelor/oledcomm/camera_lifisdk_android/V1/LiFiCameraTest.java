/*
 * Drives the LiFi camera SDK under Robolectric. Each camera test registers a fake camera with both
 * the camera2 CameraManager shadow and the camera API 1 ShadowCamera, then lets the SDK add its
 * fragment to a FrameLayout with id CONTAINER. It then pushes synthetic lamp frames through the
 * preview callback and checks the strings collected in updates. The decoder tests call LifiFrame,
 * Imfunctions, Signals and VlcDecoder directly, with no camera. Before sending frames, the tests
 * fire the surface callbacks through startPreview, and they idle the main looper (as frames and
 * cameraFragment do) before reading results; addFrontCamera and startPreview are public static so
 * other test classes reuse them.
 */
package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Jama.LUDecomposition;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvelor.oledcomm.camera_lifisdk_android.LiFiSdkManager;
import com.syvelor.oledcomm.camera_lifisdk_android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiFiCameraTest {

    /**
     * View id given to the host FrameLayout; the SDK's init and LiFiLocationManagerV1 receive it,
     * and cameraFragment looks the fragment up by it.
     */
    static final int CONTAINER = 42;
    /**
     * Eight-bit tag that the frame tests encode with LampFrames and expect back from the decoder
     * or from the SDK's callback.
     */
    static final String TAG = "01101100";
    private Activity activity;
    /**
     * Collects, in order, every string the SDK hands to its callback through updates::add, both
     * statuses and decoded tags; JUnit builds a new test instance per test, so each test starts
     * with an empty list.
     */
    private final List<String> updates = new ArrayList<>();

    /**
     * Each test gets a freshly set-up Activity whose whole content is an empty FrameLayout with id
     * CONTAINER, where the SDK's fragment goes.
     */
    @Before
    public void host() {
        activity = Robolectric.setupActivity(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
    }

    /** A camera2 camera with that id (also its camera API 1 index) facing that way. */
    static CameraCharacteristics addCamera(int id, int facing, int hardwareLevel) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        // Registering the characteristics under the string form of id makes the camera visible to
        // camera2 queries, such as the hardware-level check behind getApiLevel.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(String.valueOf(id), characteristics);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera API 1 only knows front and back, so every lens facing other than front is mapped
        // to back.
        info.facing = facing == CameraCharacteristics.LENS_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera API 1 entry uses the same number as the camera2 id, so Camera.open(id) opens
        // the camera that the camera2 lookup found.
        ShadowCamera.addCameraInfo(id, info);
        return characteristics;
    }

    /** The front camera, which the SDK opens as camera API 1 index 1. */
    public static CameraCharacteristics addFrontCamera(int hardwareLevel) {
        return addCamera(1, CameraCharacteristics.LENS_FACING_FRONT, hardwareLevel);
    }

    /**
     * Reads a private field with the given name, unchecked-cast to whatever type the caller
     * assigns it to; getDeclaredField does not search superclasses, so the field must be declared
     * on the object's runtime class.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /** Fires the SurfaceView's callbacks as the platform does once the surface exists. */
    public static Camera startPreview(Fragment liFiCamera) throws ReflectiveOperationException {
        SurfaceView view = liFiCamera.getView().findViewById(R.id.surfaceView);
        // The fake holder's registered callbacks are called by hand with the view's own holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // Reads the camera from the fragment's private field named camera; the assertion fails the
        // test if surfaceCreated left it without a running preview.
        Camera camera = field(liFiCamera, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    /**
     * Fragment transactions are committed on the main looper, so the looper is idled before
     * looking up the fragment in CONTAINER; the result is null when nothing was added there.
     */
    private Fragment cameraFragment() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(CONTAINER);
    }

    /**
     * Set by start and by the busy-camera test, so a test can later stop the SDK or ask whether it
     * is started.
     */
    private LiFiSdkManager sdk;

    /**
     * Builds the whole SDK path for a mode bit mask: a legacy-level front camera, a manager that
     * reports into updates, init on CONTAINER with FRONT_CAMERA, start, then the surface
     * callbacks; returns the previewing camera.
     */
    private Camera start(int mode) throws ReflectiveOperationException {
        addFrontCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        sdk = new LiFiSdkManager(activity, 1, "token", "user", updates::add);
        sdk.setLocationRequestMode(mode);
        sdk.init(CONTAINER, LiFiLocationManagerV1.FRONT_CAMERA);
        sdk.start();
        return startPreview(cameraFragment());
    }

    /**
     * Feeds the frames through the preview callback in the order given, then idles the main looper
     * once so anything the callback posted there has run before the caller asserts on updates.
     */
    private void frames(Camera camera, byte[]... frames) {
        for (byte[] frame : frames) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Decodes one frame through the lower layers with no SDK: a LifiFrame built with height before
     * width, its lamp with id 0, and getTag with a filter factorisation made by hpfilterInit(400,
     * 7200 * 2); the tests expect null when no valid tag is read.
     */
    static String decode(byte[] frame) {
        LifiFrame lifiFrame = new LifiFrame(frame, LampFrames.HEIGHT, LampFrames.WIDTH, true);
        return lifiFrame.getLampByID(0).getTag(lifiFrame.getGrayFrame(), LampFrames.HEIGHT, LampFrames.WIDTH, Signals.hpfilterInit(400, 7200 * 2));
    }

    @Test
    public void decoderReadsTheTagAndRejectsABadChecksum() {
        assertEquals(TAG, decode(LampFrames.frame(TAG)));
        assertEquals("11111111", decode(LampFrames.frame("11111111")));
        // 01 10 11 00 sum to 6, and a checksum of 3 makes 9.
        assertNull(decode(LampFrames.bands(TAG + "011")));
    }

    @Test
    public void blobThatTouchesTwoEarlierLabelsIsOneLamp() {
        // Bars A (label 1) and B (label 2) start on the first lit column and C (label 3) later. C
        // first joins B, then A, so the three are one blob.
        int size = 100;
        // A 100 by 100 image that is zero except for five rectangles set to 255; each bar is
        // {first row, end row, first column, end column}, with both ends exclusive.
        byte[] frame = new byte[size * size];
        int[][] bars = {{10, 90, 10, 20}, {10, 90, 70, 80}, {20, 90, 40, 50}, {30, 40, 40, 80}, {60, 70, 10, 50}};
        for (int[] bar : bars) {
            for (int k = bar[0]; k < bar[1]; k++) {
                Arrays.fill(frame, k * size + bar[2], k * size + bar[3], (byte) 255);
            }
        }
        // getLampsCoordinates takes the frame, a label array of the same size and the two sizes;
        // the merged labels must come out as a single lamp.
        assertEquals(1, Imfunctions.getLampsCoordinates(frame, new int[size][size], size, size).size());
    }

    /** A lamp's 400x400 window: unit rows for each bit, from bit first on, bright 230 and dark 30. */
    private static int[][] window(String bits, int unit, int first) {
        int[][] window = new int[400][400];
        for (int row = 0; row < 400; row++) {
            // Row r shows bit (r / unit + first) % length; for example, with unit 6 and first 0,
            // rows 0 to 5 show bit 0 and rows 6 to 11 show bit 1, and the pattern wraps after its
            // last bit.
            Arrays.fill(window[row], bits.charAt((row / unit + first) % bits.length()) == '1' ? 230 : 30);
        }
        return window;
    }

    /**
     * A decoder that never returns fails the test after 60 seconds rather than hanging the run.
     */
    @Test(timeout = 60000)
    public void decoderStartsAfreshOnEachFrameAndPassesZeros() {
        // The zero counts with the negative run.
        assertEquals(Arrays.asList(1), Signals.zeroCrossing(new double[]{1, 0, -1, 1}));
        // The start bits, then TAG and its checksum 001 Manchester-coded.
        String tag = "11100100110100110100101010110";
        // One decoder and one filter factorisation serve all three windows, so the third decode
        // shows whether anything from the second carried over.
        VlcDecoder decoder = new VlcDecoder();
        LUDecomposition lu = Signals.hpfilterInit(400, 7200 * 2);
        assertEquals(TAG, decoder.decodeFrame(window(tag, 6, 0), 400, 400, lu));
        // Even bands, then a long bright one 7 from the end of the bright runs, where one dark run
        // too few is left and the decoder stops: no tag, and nothing kept for the next frame, whose
        // tag only its first candidate reads.
        assertNull(decoder.decodeFrame(window("0" + "10".repeat(29) + "11111111" + "01".repeat(6) + "0", 5, 0), 400, 400, lu));
        // With unit 8, rows 0 to 15 show bits 27 and 28, so the start bits begin at row 16; the
        // window's 50 bit slots hold the 29-bit pattern once in full plus 19 wrapped bits.
        assertEquals(TAG, decoder.decodeFrame(window(tag, 8, 27), 400, 400, lu));
    }

    @Test
    public void tagNeedsTwoAgreeingDecodesAndStatusesAreAskedFor() throws Exception {
        Camera camera = start(LiFiSdkManager.LOCATION_TAG | LiFiSdkManager.LOCATION_STATUS);
        assertTrue(sdk.isStarted());
        byte[] tagFrame = LampFrames.frame(TAG);
        // A dark plain frame and a bright plain frame give the two statuses, and a single decode
        // of the tag frame is not yet reported.
        frames(camera, LampFrames.plain(20), LampFrames.plain(230), tagFrame);
        assertEquals(Arrays.asList("No lamp detected", "Weak signal"), updates);
        // A second decode that agrees with the first makes the SDK report TAG.
        frames(camera, tagFrame);
        assertEquals(Arrays.asList("No lamp detected", "Weak signal", TAG), updates);
        // Each buffer goes back to the camera.
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().contains(tagFrame));

        sdk.stop();
        // After stop, neither tag frames nor a dark frame add entries, so updates keeps its three.
        frames(camera, tagFrame, tagFrame, LampFrames.plain(20));
        assertEquals(3, updates.size());
        assertFalse(sdk.isStarted());
    }

    @Test
    public void restartOpensTheCameraAgainAndKeepsDecoding() throws Exception {
        Camera camera = start(LiFiSdkManager.LOCATION_TAG);
        LiFiCamera fragment = (LiFiCamera) cameraFragment();
        // restart releases the first camera and stores a newly opened one in the same field; on
        // that new camera, the tag is still reported only after two frames.
        fragment.restart();
        Camera reopened = field(fragment, "camera");
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(reopened).isPreviewing());
        frames(reopened, LampFrames.frame(TAG), LampFrames.frame(TAG));
        assertEquals(Arrays.asList(TAG), updates);
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Every Camera.open under this shadow throws, so the SDK never obtains a camera.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Config installs the BusyCamera shadow for this test only.
     */
    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraStartsNoPreviewAndItsSurfaceGoesWithoutCrash() {
        addFrontCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        sdk = new LiFiSdkManager(activity, 1, "token", "user", updates::add);
        sdk.init(CONTAINER, LiFiLocationManagerV1.FRONT_CAMERA);
        sdk.start();
        LiFiCamera camera = (LiFiCamera) cameraFragment();
        SurfaceView view = camera.getView().findViewById(R.id.surfaceView);
        // Each callback gets a surface created and then destroyed, with a check in between that no
        // preview started; the test passes only if neither call throws.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            assertFalse(camera.isPreviewStarted());
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    @Test
    public void tagModeReportsNoStatus() throws Exception {
        // Without LOCATION_STATUS in the mode, the dark and bright frames produce no statuses, so
        // only the tag is reported.
        Camera camera = start(LiFiSdkManager.LOCATION_TAG);
        frames(camera, LampFrames.plain(20), LampFrames.plain(230), LampFrames.frame(TAG), LampFrames.frame(TAG));
        assertEquals(Arrays.asList(TAG), updates);
    }

    /**
     * Builds a fresh manager for the front camera, with null as its second argument, and reads the
     * API level it derives from whatever cameras are registered at that moment.
     */
    private int apiLevel() {
        return new LiFiLocationManagerV1(activity, null, LiFiLocationManagerV1.FRONT_CAMERA, CONTAINER).getLiFiCamParameters().getApiLevel();
    }

    @Test
    public void apiLevelFollowsTheHardwareLevel() {
        // Each pair is {hardware level, expected API level}: legacy gives 1 and each other listed
        // level gives 2.
        int[][] levels = {{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, 1},
                {CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, 2},
                {CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 2},
                {CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3, 2}};
        for (int[] level : levels) {
            addFrontCamera(level[0]);
            assertEquals(level[1], apiLevel());
            // Removing camera "1" lets addFrontCamera register it again with the next hardware
            // level.
            shadowOf(activity.getSystemService(CameraManager.class)).removeCamera("1");
        }
        // With only a back camera left, asking for the front camera gives API level 0.
        addCamera(0, CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertEquals(0, apiLevel());

        LiFiLocationManagerV1 manager = new LiFiLocationManagerV1(activity, null, LiFiLocationManagerV1.FRONT_CAMERA, CONTAINER);
        // At API level 0, openCamera followed by watchLocation adds no fragment to CONTAINER.
        manager.openCamera();
        manager.watchLocation();
        assertNull(cameraFragment());
    }

    @Test
    public void managerSizesSwitchesAndSetsTheCamera() throws Exception {
        addFrontCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        addCamera(0, CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        LiFiLocationManagerV1 manager = new LiFiLocationManagerV1(activity, null, LiFiLocationManagerV1.FRONT_CAMERA, CONTAINER);
        // The size is set before openCamera and ends up as the SurfaceView's layout params, width
        // 200 and height 100.
        manager.setCameraLayoutSize(200, 100);
        manager.openCamera();
        manager.watchLocation();
        Fragment front = cameraFragment();
        ViewGroup.LayoutParams size = front.getView().findViewById(R.id.surfaceView).getLayoutParams();
        assertEquals(200, size.width);
        assertEquals(100, size.height);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // switchCamera opens camera API 1 index 0, records BACK_CAMERA in the parameters and
        // replaces the front fragment with a new one.
        manager.switchCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(LiFiLocationManagerV1.BACK_CAMERA, manager.getLiFiCamParameters().getCamID());
        Fragment back = cameraFragment();
        assertNotSame(front, back);
        assertFalse(front.isAdded());

        Camera camera = startPreview(back);
        LiFiLocationManagerV1.LiFiCamParameters parameters = manager.getLiFiCamParameters();
        // The parameters are read, changed and passed back; setLiFiCamParameters applies the
        // exposure compensation to the open camera.
        parameters.setExposureCompensation(2);
        manager.setLiFiCamParameters(parameters);
        assertEquals(2, camera.getParameters().getExposureCompensation());

        // A device with only a variable range that passes 30 fps gets that range.
        camera.getParameters().set("preview-fps-range-values", "(7000,60000)");
        manager.setLiFiCamParameters(parameters);
        // getPreviewFpsRange fills the array with minimum then maximum, both scaled by 1000, so
        // 7000 and 60000 stand for 7 and 60 frames per second.
        int[] fps = new int[2];
        camera.getParameters().getPreviewFpsRange(fps);
        assertArrayEquals(new int[]{7000, 60000}, fps);
    }

    @Test
    public void saveNextFramesWritesThemThenShowsTheToast() throws Exception {
        Camera camera = start(LiFiSdkManager.LOCATION_TAG);
        ((LiFiCamera) cameraFragment()).saveNextFrames("iso", "800", 2);
        // Two saves are asked for with prefix iso and value 800, then three tag frames go through.
        frames(camera, LampFrames.frame(TAG), LampFrames.frame(TAG), LampFrames.frame(TAG));
        File directory = Environment.getExternalStorageDirectory();
        // The file iso_800_1.yuv in external storage must hold width * height * 3 / 2 bytes, the
        // size of one YUV 4:2:0 frame.
        assertEquals(LampFrames.WIDTH * LampFrames.HEIGHT * 3 / 2, new File(directory, "iso_800_1.yuv").length());
        assertFalse(new File(directory, "iso_800_2.yuv").exists());
        assertEquals("Frames saved!!!", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric test that drives LiFiLocationManagerV1 on an emulated full-level front camera
 * through the camera API 2 path. It gives the camera YUV sizes and exposure ranges and checks the
 * parameters derived from them. It then makes the surface available, waits for capture to start,
 * and feeds ImageReader images whose Y plane is a synthetic lamp frame. The static yPlane is
 * shared between the test and the image shadow, so it must be set before each image is produced.
 */
package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.syvelor.oledcomm.camera_lifisdk_android.ILiFiLocationListener;
import com.syvelor.oledcomm.camera_lifisdk_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the image shadow, so every ImageReader image in the test returns the current yPlane.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiFiCamera2Test.YPlaneImage.class)
public class LiFiCamera2Test {

    /** The luminance that the next ImageReader images hold. */
    static byte[] yPlane;

    /**
     * Replaces getPlanes on the platform's reader image with one plane over yPlane. Its row stride
     * equals the width, so onImageAvailable copies the rows straight through.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class YPlaneImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return LampFrames.WIDTH;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(yPlane);
                }
            }};
        }
    }

    private final List<String> tags = new ArrayList<>();

    /**
     * Posting an empty canvas to the reader's surface makes a new image available. Idling the
     * worker looper runs onImageAvailable and the decode. Idling the main looper then delivers the
     * result posted there.
     */
    private static void image(ImageReader reader, Looper worker) {
        Canvas canvas = reader.getSurface().lockCanvas(null);
        reader.getSurface().unlockCanvasAndPost(canvas);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullCameraRunsOnCamera2AndReportsTheTagOfItsImages() throws Exception {
        // Offers three sizes, so the one nearest 640x480 has to be chosen over a smaller and a
        // larger one.
        CameraCharacteristics characteristics = LiFiCameraTest.addFrontCamera(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10000L, 100000000L));
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 6400));

        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        container.setId(LiFiCameraTest.CONTAINER);
        activity.setContentView(container);
        LiFiLocationManagerV1 manager = new LiFiLocationManagerV1(activity, new ILiFiLocationListener() {
            @Override
            public void onLocationSuccess(String tag) {
                tags.add(tag);
            }

            @Override
            public void onLocationError(int error) {
            }
        }, LiFiLocationManagerV1.FRONT_CAMERA, LiFiCameraTest.CONTAINER);
        // Parameters set before the camera is opened are kept.
        manager.setLiFiCamParameters(manager.getLiFiCamParameters());
        manager.openCamera();
        manager.watchLocation();
        LiFiLocationManagerV1.LiFiCamParameters parameters = manager.getLiFiCamParameters();
        // Expected values: API level 2 for this full-level camera, the 640x480 size, its
        // 460800-byte buffer, the lowest compensation and exposure time, and ISO 3200, which lies
        // within 100 to 6400.
        assertEquals(2, parameters.getApiLevel());
        assertEquals(640, parameters.getPreviewWidth());
        assertEquals(480, parameters.getPreviewHeight());
        assertEquals(640 * 480 * 3 / 2, parameters.getBufferSize());
        assertEquals(-12, parameters.getExposureCompensation());
        assertEquals(1 / 6f, parameters.getExposureCompensationStep(), 0);
        assertEquals(10000L, parameters.getExposureTime());
        assertEquals("3200", parameters.getIso());

        // Idling the main looper lets the fragment transaction run, so the fragment and its
        // TextureView exist.
        shadowOf(Looper.getMainLooper()).idle();
        LiFiCamera2 camera = (LiFiCamera2) activity.getFragmentManager().findFragmentById(LiFiCameraTest.CONTAINER);
        TextureView preview = camera.getView().findViewById(R.id.textureView);
        // No window draws in the test, so the surface callback is called by hand. After it, the
        // camera is expected to reach started, which await polls for.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        com.syvelor.oledcomm.camerashowroomenduser.ContentActivityTest.await(camera::isStarted);
        CaptureRequest request = LiFiCameraTest.field(camera, "captureRequest");
        assertEquals(Integer.valueOf(3200), request.get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_OFF), request.get(CaptureRequest.CONTROL_AE_MODE));

        ImageReader reader = LiFiCameraTest.field(camera, "imageReader");
        Looper worker = LiFiCameraTest.<Handler>field(camera, "mCameraHandler").getLooper();
        // Keeps only the 307200-byte luminance part of the frame, matching the shadow's single
        // plane.
        yPlane = Arrays.copyOf(LampFrames.frame(LiFiCameraTest.TAG), LampFrames.WIDTH * LampFrames.HEIGHT);
        image(reader, worker);
        // The first decode only stores previousTag. The tag is reported at the second identical
        // decode.
        assertTrue(tags.isEmpty());
        image(reader, worker);
        assertEquals(Arrays.asList(LiFiCameraTest.TAG), tags);

        // Passing new parameters to a started camera rebuilds captureRequest with the new exposure
        // time.
        parameters.setExposureTime(20000L);
        manager.setLiFiCamParameters(parameters);
        request = LiFiCameraTest.field(camera, "captureRequest");
        assertEquals(Long.valueOf(20000L), request.get(CaptureRequest.SENSOR_EXPOSURE_TIME));

        // Saves one frame, named from "et" and "20000" with index 0, holding the 307200-byte Y
        // plane. The toast shows the worker's callback reached the UI thread.
        camera.saveNextFrames("et", "20000", 1);
        image(reader, worker);
        assertEquals(LampFrames.WIDTH * LampFrames.HEIGHT, new File(Environment.getExternalStorageDirectory(), "et_20000_0.yuv").length());
        assertEquals("Frames saved!!!", ShadowToast.getTextOfLatestToast());
    }
}

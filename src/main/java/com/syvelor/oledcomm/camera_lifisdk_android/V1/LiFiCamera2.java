/*
 * Runs a camera API 2 device inside a fragment. A TextureView shows the preview, and an
 * ImageReader's images are cut down to their luminance rows and decoded by a CameraHandlerThread.
 * Device state, session, capture and image callbacks all run on that thread's looper, through
 * mCameraHandler. Decode results come back on the thread that called openCamera. There, a tag is
 * passed on only when it equals the tag decoded just before it. Destroying the surface closes the
 * device and the reader and ends the thread, so the next openCamera starts over with a new one.
 */
package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import Jama.LUDecomposition;

import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syvelor.oledcomm.camera_lifisdk_android.ILiFiLocationListener;
import com.syvelor.oledcomm.camera_lifisdk_android.R;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The LiFi camera on camera API 2: a TextureView preview and a YUV_420_888 ImageReader whose Y
 * plane is decoded by CameraHandlerThread. The sequence is surface available, openCamera, camera
 * opened, init, session configured, setParameters, start.
 */
public class LiFiCamera2 extends Fragment implements TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener {

    private String TAG = "LiFiCamera2";
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;
    private Surface previewSurface;
    private ImageReader imageReader;
    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest captureRequest;
    private ILiFiLocationListener liFiLocationListener = null;
    /**
     * Created only when null in openCamera and set back to null when the surface is destroyed, so
     * each new surface gets a fresh worker thread.
     */
    private CameraHandlerThread mCameraThread = null;
    /**
     * Handler on the worker thread's looper. It receives the device state callbacks, the session
     * callbacks, the repeating capture and every ImageReader callback.
     */
    private Handler mCameraHandler;
    /**
     * Computed once when the fragment is built and handed to each worker thread, which uses it for
     * every frame's tag decoding.
     */
    private LUDecomposition luDecomposition = Signals.hpfilterInit(400, 7200 * 2);
    /**
     * The view size, 1x1 until setLayoutSize runs. It is applied only in onViewCreated, so
     * setLayoutSize must come before the view is created.
     */
    private int width = 1;
    private int height = 1;
    /**
     * cameraConfigured becomes true in onConfigured, and started becomes true after a successful
     * setRepeatingRequest. Both go back to false when the surface is destroyed.
     */
    private boolean cameraConfigured = false, started = false;
    /**
     * The last tag decoded. It starts as null, so the first success is never reported. Error
     * frames don't reset it, so equal tags with errors between them still count as consecutive.
     */
    private String previousTag;
    private StateCallback1 stateCallback1;
    private StateCallback2 stateCallback2;

    /**
     * OnSurfaceAvailable comes from onSurfaceTextureAvailable. OnCameraOpened comes from the
     * device's onOpened on the worker thread.
     */
    public interface StateCallback1 {
        void OnSurfaceAvailable();

        void OnCameraOpened();
    }

    /**
     * Called from onConfigured on the worker thread, after captureSession is stored and
     * cameraConfigured is set.
     */
    public interface StateCallback2 {
        void OnCameraConfigured();
    }

    public void setStateCallback1(StateCallback1 stateCallback1) {
        this.stateCallback1 = stateCallback1;
    }

    public void setStateCallback2(StateCallback2 stateCallback2) {
        this.stateCallback2 = stateCallback2;
    }

    public void setLayoutSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setILiFiLocationListener(ILiFiLocationListener iLiFiLocationListener) {
        liFiLocationListener = iLiFiLocationListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.lificamera2_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.textureView);
        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        // The size from setLayoutSize replaces the inflated size. The listener is set last, so
        // surface events start reaching this fragment only once the view is ready.
        lp.width = width;
        lp.height = height;
        textureView.setLayoutParams(lp);
        textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Kept for init, which sizes this texture and wraps it in the preview Surface. init can't
        // run before this call.
        surfaceTexture = surface;
        if (stateCallback1 != null) {
            stateCallback1.OnSurfaceAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (cameraDevice != null) {
            // Closing the device also ends its capture session and the repeating request, so no
            // new images arrive after this.
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
        }
        // quitSafely still runs the messages already queued, such as pending frames, and then ends
        // the looper.
        mCameraThread.quitSafely();
        mCameraThread = null;
        cameraConfigured = false;
        started = false;
        Log.i(TAG, "Destroying LiFiCamera2 ...");
        // Returning true lets the TextureView release the SurfaceTexture right away.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Fills the parameters from the last camera facing the requested way: ranges, the YUV size
     * closest to 640x480, and starting values (lowest exposure compensation and time, ISO up to
     * 3200).
     */
    public void getCameraParameters(Context context, LiFiLocationManagerV1.LiFiCamParameters lightCollectParameters) {
        CameraCharacteristics characteristics = null;
        try {
            CameraManager camMg = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Every camera is scanned without stopping, so when several face the requested way,
            // the last one listed wins.
            for (String cameraID : camMg.getCameraIdList()) {
                CameraCharacteristics camCharacteristics = camMg.getCameraCharacteristics(cameraID);
                if (camCharacteristics.get(CameraCharacteristics.LENS_FACING) == lightCollectParameters.getCamID()) {
                    cameraId = cameraID;
                    characteristics = camCharacteristics;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // On access failure nothing is filled in, and cameraId keeps whatever it held before.
            return;
        }

        Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
        // Picks the size whose width and height differences from 640x480 give the shortest
        // hypotenuse. For 320x240, 640x480 and 1280x720 these are 400, 0 and about 684, so 640x480
        // wins. On a tie the strict less-than keeps the earlier size.
        Size size = sizes[0];
        for (Size s : sizes) {
            if (Math.hypot(640 - s.getWidth(), 480 - s.getHeight()) < Math.hypot(640 - size.getWidth(), 480 - size.getHeight())) {
                size = s;
            }
        }
        Log.i(TAG, "Better Preview Size : " + size.getWidth() + "x" + size.getHeight());
        lightCollectParameters.setPreviewWidth(size.getWidth());
        lightCollectParameters.setPreviewHeight(size.getHeight());
        // YUV_420_888 counts 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800 bytes.
        lightCollectParameters.setBufferSize(size.getWidth() * size.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);

        lightCollectParameters.setExposureCompensationRange(characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE));
        lightCollectParameters.setExposureCompensationStep(characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue());
        lightCollectParameters.setExposureTimeRange(characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
        lightCollectParameters.setIsoRange(characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));

        // Starts from the lowest compensation and the lowest exposure time. ISO is 3200 clamped
        // into the sensor range, so 100 to 6400 gives "3200" and a range ending at 1600 gives
        // "1600". ISO is stored as text and parsed back in setParameters.
        lightCollectParameters.setExposureCompensation(lightCollectParameters.getExposureCompensationRange().getLower());
        lightCollectParameters.setExposureTime(lightCollectParameters.getExposureTimeRange().getLower());
        lightCollectParameters.setIso(String.valueOf(lightCollectParameters.getIsoRange().clamp(3200)));
    }

    /**
     * new Handler() binds to the calling thread's looper, so openCamera must run on a looper
     * thread. Decode results are posted back to that thread.
     */
    public void openCamera(LiFiLocationManagerV1.LiFiCamParameters lightCollectParameters) {
        if (mCameraThread == null) {
            mCameraThread = new CameraHandlerThread("LiFiCamera2Handler", new Handler(), luDecomposition, new CameraHandlerThread.Callback() {
                @Override
                public void onSuccess(String message) {
                    // A tag is reported only when two consecutive decodes agree
                    if (message.equals(previousTag) && liFiLocationListener != null) {
                        liFiLocationListener.onLocationSuccess(message);
                    }
                    // Stored after the comparison, so three equal decodes in a row report twice:
                    // at the second and at the third.
                    previousTag = message;
                }

                @Override
                public void onError(int codeError) {
                    // Errors are passed on at once and leave previousTag unchanged.
                    if (liFiLocationListener != null) {
                        liFiLocationListener.onLocationError(codeError);
                    }
                }

                @Override
                public void onFramesSaved() {
                    // onFramesSaved runs on the worker thread, so the toast is posted to the
                    // activity's UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), "Frames saved!!!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
            // The thread must be started before getLooper, which blocks until the looper exists.
            mCameraThread.start();
            mCameraHandler = new Handler(mCameraThread.getLooper());
        }
        try {
            ((CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE)).openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    if (stateCallback1 != null) {
                        stateCallback1.OnCameraOpened();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnected or failing device is closed without calling either state
                    // callback.
                    camera.close();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "Camera error : " + error);
                    camera.close();
                }
            }, mCameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Camera not opened : " + e);
        }
    }

    // Builds the capture session with the preview surface and the ImageReader.
    public void init(LiFiLocationManagerV1.LiFiCamParameters lightCollectParameters) {
        // Needs the opened device, the available surface and the worker thread. setupFrame gets
        // the reader's size, so processFrame reads rows of the width the reader produces.
        mCameraThread.setupFrame(lightCollectParameters.getBufferSize(), lightCollectParameters.getPreviewWidth(), lightCollectParameters.getPreviewHeight());
        // Holds at most two images. Because onImageAvailable uses acquireLatestImage, older images
        // are dropped when decoding falls behind, instead of the stream stalling.
        imageReader = ImageReader.newInstance(lightCollectParameters.getPreviewWidth(), lightCollectParameters.getPreviewHeight(), ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(this, mCameraHandler);
        // The preview buffer takes the capture size, so both session outputs use a size the camera
        // listed for YUV.
        surfaceTexture.setDefaultBufferSize(lightCollectParameters.getPreviewWidth(), lightCollectParameters.getPreviewHeight());
        previewSurface = new Surface(surfaceTexture);
        try {
            // Both surfaces belong to one session, so a single request can target both.
            // Configuration finishes later, on the worker thread.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    cameraConfigured = true;
                    if (stateCallback2 != null) {
                        stateCallback2.OnCameraConfigured();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // On failure cameraConfigured stays false and OnCameraConfigured is never
                    // called.
                    Log.e(TAG, "Capture session not configured");
                }
            }, mCameraHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Capture session not created : " + e);
        }
    }

    public boolean isCameraConfigured() {
        return cameraConfigured;
    }

    // Manual exposure: auto-exposure off, exposure time and ISO from the parameters.
    public void setParameters(LiFiLocationManagerV1.LiFiCamParameters lightCollectParameters) {
        try {
            // Only builds the request; it takes effect when start submits it. Needs cameraDevice,
            // previewSurface and imageReader, so it must follow init.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            builder.addTarget(imageReader.getSurface());
            // With auto-exposure off, the device uses the exposure time and sensitivity set below.
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, lightCollectParameters.getExposureCompensation());
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, lightCollectParameters.getExposureTime());
            // getIso must hold a decimal integer, or parseInt throws NumberFormatException.
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.parseInt(lightCollectParameters.getIso()));
            captureRequest = builder.build();
        } catch (CameraAccessException e) {
            // On failure captureRequest keeps its previous value.
            Log.e(TAG, "Capture request not built : " + e);
        }
    }

    public void start() {
        try {
            // No capture listener is passed. A new call replaces the current repeating request,
            // which restart relies on. started becomes true only if the call doesn't throw.
            captureSession.setRepeatingRequest(captureRequest, null, mCameraHandler);
            started = true;
        } catch (CameraAccessException e) {
            Log.e(TAG, "Capture not started : " + e);
        }
    }

    public boolean isStarted() {
        return started;
    }

    // The new request replaces the repeating one.
    public void restart(LiFiLocationManagerV1.LiFiCamParameters lightCollectParameters) {
        setParameters(lightCollectParameters);
        start();
    }

    public void saveNextFrames(String str, String tagbin, int numFrames) {
        // Ignored when no worker thread exists, that is before openCamera or after the surface is
        // destroyed.
        if (mCameraThread != null) {
            mCameraThread.saveNextFrames(str, tagbin, numFrames);
        }
    }

    // Copies the Y plane row after row, without the row padding, and decodes it.
    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage returns null when no new image is ready. It also closes any older
        // images it skips over.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // The Y plane of YUV_420_888 has pixel stride 1, but rowStride can exceed the width. So
        // each row is copied on its own, without the padding. For width 640 and stride 704, row 2
        // reads from byte 1408 and writes at 1280.
        byte[] data = new byte[image.getWidth() * image.getHeight()];
        for (int row = 0; row < image.getHeight(); row++) {
            buffer.position(row * plane.getRowStride());
            buffer.get(data, row * image.getWidth(), image.getWidth());
        }
        // data is a copy, so the image goes back to the reader before decoding starts.
        image.close();
        // Runs on the worker thread, the reader's handler. processFrame reads data using the width
        // and height given to setupFrame.
        mCameraThread.processFrame(data);
    }
}

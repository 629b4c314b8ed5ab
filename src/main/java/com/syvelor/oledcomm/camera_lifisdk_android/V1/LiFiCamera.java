/*
 * Shows a camera preview inside a fragment and streams its frames to a worker thread that decodes
 * light tags, passing confirmed tags and error codes to a listener. The caller sizes the view with
 * setLayoutSize before the view is created, calls openCamera to open and configure the camera
 * through the worker, then calls start to register for surface events; surfaceCreated then starts
 * the preview. Configuration first probes device defaults into the shared LiFiCamParameters and
 * then applies them, and that object is kept so restart can close and reopen the camera with it.
 * The flags startSurface and startPreview track whether a preview is pending or running.
 */
package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import Jama.LUDecomposition;

import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syvelor.oledcomm.camera_lifisdk_android.ILiFiLocationListener;
import com.syvelor.oledcomm.camera_lifisdk_android.R;

import java.util.ArrayList;
import java.util.List;

public class LiFiCamera extends Fragment implements SurfaceHolder.Callback {

    private String TAG = "LiFiCamera";
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private ILiFiLocationListener liFiLocationListener = null;
    private CameraHandlerThread mCameraThread = null;
    /**
     * Built once when the fragment is constructed and handed to each new worker thread in
     * openCameraNew.
     */
    private LUDecomposition luDecomposition = Signals.hpfilterInit(400, 7200 * 2);
    /**
     * Frame size in bytes, set by getDefaultParameters and used by initPreview to allocate the
     * callback buffers, so it stays 0 until a camera has been probed.
     */
    private int bufferSize = 0;
    /**
     * Defaults of 1x1 leave the preview surface practically invisible unless setLayoutSize is
     * called before onViewCreated.
     */
    private int width = 1;
    private int height = 1;
    /**
     * startSurface means a preview should be started once the surface allows it; initPreview
     * clears it on success. startPreview is true only while a preview started by initPreview is
     * running.
     */
    private boolean startSurface = false, startPreview = false, surfaceAvailable = false;
    /**
     * Last two decoded messages, compared by tagValidate; they are not reset by disconnect, so a
     * restart keeps the previous decode.
     */
    private String previousTag, newTag;
    private int idCam;
    private StateCallback stateCallback;
    private LiFiLocationManagerV1.LiFiCamParameters camParameters;

    /**
     * Notified from onResume, so the owner learns when the fragment is resumed and start can be
     * called.
     */
    public interface StateCallback {
        void OnSurfaceAvailable();
    }

    public void setStateCallback(StateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView...");
        View rootView = inflater.inflate(R.layout.lificamera1_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated...");
        // The layout size comes from setLayoutSize, so changing it after this point has no effect
        // on the view.
        surfaceView = view.findViewById(R.id.surfaceView);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        surfaceView.setLayoutParams(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume...");
        // The callback runs before surfaceAvailable is set, so on the first resume
        // isSurfaceAvailable still returns false inside it.
        if (stateCallback != null) {
            stateCallback.OnSurfaceAvailable();
        }
        surfaceAvailable = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach...");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach...");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause...");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy...");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the preview only if start was called and no preview has started since; see
        // startCamera.
        startCamera();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // After a successful preview startSurface is false, so size changes no longer restart it;
        // after a failed attempt this retries.
        refreshSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // disconnect releases the camera and its worker. The listener is also dropped, so it must
        // be set again after the camera is reopened.
        disconnect();
        liFiLocationListener = null;
        startSurface = false;
        Log.i(TAG, "Destroying LiFiCamera ...");
    }

    public boolean isSurfaceAvailable() {
        return surfaceAvailable;
    }

    public void setILiFiLocationListener(ILiFiLocationListener iLiFiLocationListener) {
        liFiLocationListener = iLiFiLocationListener;
    }

    private void setTag(String tag) {
        // Messages are dropped while no listener is set, for example after surfaceDestroyed
        // cleared it.
        if (liFiLocationListener != null) {
            liFiLocationListener.onLocationSuccess(tag);
        }
    }

    private void setError(int error) {
        if (liFiLocationListener != null) {
            liFiLocationListener.onLocationError(error);
        }
    }

    private void getDefaultParameters(LiFiLocationManagerV1.LiFiCamParameters lightCollectParameters) {

        Camera.Parameters camParams = camera.getParameters();

        // Rotates only the displayed preview to portrait; frame data handed to the worker keeps
        // the sensor orientation.
        camera.setDisplayOrientation(90);

        String zsl_param = getZSL(camParams);
        lightCollectParameters.setZslString(zsl_param);

        //Preview Size
        int[] previewSize = findPreviewSize(camParams.getSupportedPreviewSizes());

        lightCollectParameters.setPreviewWidth(previewSize[0]);
        lightCollectParameters.setPreviewHeight(previewSize[1]);

        // NV21 layout: one luma byte per pixel plus interleaved chroma at quarter resolution with
        // two bytes per sample. For 640x480 this gives 307200 + 320*240*2 = 460800 bytes, 1.5
        // bytes per pixel.
        bufferSize = previewSize[0] * previewSize[1] + (previewSize[0] / 2) * (previewSize[1] / 2) * 2;

        lightCollectParameters.setBufferSize(bufferSize);

        lightCollectParameters.setExposureCompensationRange(new Range(camParams.getMinExposureCompensation()
                , camParams.getMaxExposureCompensation()));

        lightCollectParameters.setExposureCompensationStep(camParams.getExposureCompensationStep());

        // Starts at the lowest exposure compensation the device allows.
        lightCollectParameters.setExposureCompensation(lightCollectParameters.getExposureCompensationRange().getLower());

        String flattenedParams = camParams.flatten();
        // ISO has no typed accessor, so the device-specific key is found by scanning the flattened
        // key=value list; values is null when no key is found, and ISO is then left unset.
        String[] values = getIsoStrings(flattenedParams);

        if (values != null) {
            String[] paramsValuesString = getIsoValuesString(values[1]);
            lightCollectParameters.setIsoValuesArray(paramsValuesString);

            // An ISO already set by the caller is kept; otherwise the device's list is searched,
            // falling back to "800" when the list key has no value.
            if (lightCollectParameters.getIso() == null ) {
                if (paramsValuesString != null)
                    lightCollectParameters.setIso(getIsoValueInString(paramsValuesString));
                else
                    lightCollectParameters.setIso("800");
            }
            lightCollectParameters.setIsoString(values[0]);
            Log.i(TAG, "iso parameter : " + values[0]);
            Log.i(TAG, "iso value : " + lightCollectParameters.getIso());
        }
    }

    public void setParameters(LiFiLocationManagerV1.LiFiCamParameters lightCollectParameters) {
        // Kept for restart, which opens the camera again.
        camParameters = lightCollectParameters;

        // Requires an opened camera and an existing worker thread, since both are used directly.
        Camera.Parameters camParams = camera.getParameters();

        camera.setDisplayOrientation(90);

        //Preview Size
        camParams.setPreviewSize(lightCollectParameters.getPreviewWidth(), lightCollectParameters.getPreviewHeight());

        // The worker is told the buffer size and frame dimensions so it can read the NV21 buffers
        // delivered by initPreview.
        mCameraThread.setupFrame(lightCollectParameters.getBufferSize()
                , lightCollectParameters.getPreviewWidth(), lightCollectParameters.getPreviewHeight());

        camParams.setExposureCompensation(lightCollectParameters.getExposureCompensation());

        List<int[]> supportedFpsRanges = camParams.getSupportedPreviewFpsRange();
        int maxFps = findFPS(supportedFpsRanges);
        // Only a listed range can be set. Of those holding maxFps, the one with the highest minimum
        // is taken, which is the constant maxFps,maxFps when it is listed; else the last one.
        int[] previewFps = null;
        for (int[] range : supportedFpsRanges) {
            if (range[0] <= maxFps && maxFps <= range[1] && (previewFps == null || range[0] > previewFps[0]))
                previewFps = range;
        }
        if (previewFps == null) previewFps = supportedFpsRanges.get(supportedFpsRanges.size() - 1);
        // Example: with ranges [15000,30000] and [30000,30000] and maxFps 30000, both hold 30000,
        // and the second wins because its minimum is higher.
        camParams.setPreviewFpsRange(previewFps[0], previewFps[1]);

        camParams.setPreviewFormat(ImageFormat.NV21);

        //ZSL

        if (lightCollectParameters.getZslString() != null) {
            // zslString is the key found by getZSL, such as "zsd-mode"; it is switched on only
            // when the device exposes one.
            camParams.set(lightCollectParameters.getZslString(), "on");
        }

        //ISO
        if (lightCollectParameters.getIsoString() != null) {
            camParams.set(lightCollectParameters.getIsoString(), lightCollectParameters.getIso());
            Log.i(TAG, "iso parameter : " + lightCollectParameters.getIsoString());
            Log.i(TAG, "iso value : " + lightCollectParameters.getIso());
        }

        // Every change above is built on the local copy and takes effect only with this single
        // call.
        camera.setParameters(camParams);

        // Read back for logging only, to show what the device actually accepted.
        Camera.Parameters camParamsResult = camera.getParameters();
        Log.i(TAG, "zsl param value : " + camParamsResult.get(lightCollectParameters.getZslString()));
        Log.i(TAG, "Resolution : " + camParamsResult.getPreviewSize().width + "x" + camParamsResult.getPreviewSize().height);

        int[] fpsRange = new int[2];

        camParamsResult.getPreviewFpsRange(fpsRange);
        Log.i(TAG, "FPS Minimum : " + fpsRange[0]);
        Log.i(TAG, "FPS Maximum : " + fpsRange[1]);
        Log.i(TAG, "Preview format : " + camParamsResult.getPreviewFormat());
        Log.i(TAG, "Picture format : " + camParamsResult.getPictureFormat());
        Log.i(TAG, "FPS maxFPS : " + maxFps);
    }

    /**
     * If opening throws a RuntimeException, it is printed and the method returns without probing
     * or applying parameters, leaving camera null.
     */
    public void openCamera(LiFiLocationManagerV1.LiFiCamParameters lightCollectParameters, int idCam) {
        this.idCam = idCam;

        try {
            openCameraNew();
        } catch (RuntimeException e) {
            System.err.println(e);
            return;
        }

        getDefaultParameters(lightCollectParameters);

        setParameters(lightCollectParameters);
    }

    private void openCameraNew() {
        // The worker is created once and reused by later calls until disconnect clears it. Decoded
        // messages go through tagValidate, errors go to the listener, and the saved-frames notice
        // is shown on the UI thread.
        if (mCameraThread == null) {
            // Start up the worker thread.
            mCameraThread = new CameraHandlerThread("LiFiCameraHandler", new Handler(), luDecomposition, new CameraHandlerThread.Callback() {
                @Override
                public void onSuccess(String message) {
                    tagValidate(message);
                }

                @Override
                public void onError(int codeError) {
                    setError(codeError);
                }

                @Override
                public void onFramesSaved() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity().getApplicationContext(), "Frames saved!!!", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            });
            mCameraThread.start();
            // prepareHandler is called after start, since the worker's thread must be running
            // first.
            mCameraThread.prepareHandler();
        }

        // Camera is opened on the worker thread
        Runnable r = new Runnable() {
            @Override
            public void run() {
                openCameraOld();
                mCameraThread.notifyCameraOpened();
            }
        };

        // The open request is handed to the worker while holding its monitor; notifyCameraOpened
        // is called on the same object once Camera.open returns.
        synchronized (mCameraThread) {
            mCameraThread.openCamera(r);
        }
    }

    private void openCameraOld() {
        camera = Camera.open(idCam);
    }

    // Picks the supported preview size closest to 640x480
    private int[] findPreviewSize(List<Camera.Size> sizes) {
        int size[] = new int[2];
        int i_min = 0;
        double min = Math.sqrt((640 - sizes.get(i_min).width) * (640 - sizes.get(i_min).width) + (480 - sizes.get(i_min).height) * (480 - sizes.get(i_min).height));

        for (int i_an = 1; i_an < sizes.size(); i_an++) {
            double distance = Math.sqrt((640 - sizes.get(i_an).width) * (640 - sizes.get(i_an).width) + (480 - sizes.get(i_an).height) * (480 - sizes.get(i_an).height));
            if (distance < min) {
                i_min = i_an;
                min = distance;
            }
        }

        Log.i(TAG, "Better Preview Size : " + sizes.get(i_min).width + "x" + sizes.get(i_min).height);
        size[0] = sizes.get(i_min).width;
        size[1] = sizes.get(i_min).height;

        return size;
    }

    /**
     * Values are in frames per second times 1000. Scanning from the last range, any range of
     * exactly 30000,30000 or any bound above 30000 gives 30000; otherwise the last range's maximum
     * is used. Example: a last range of [7500,24000] with no larger range gives 24000.
     */
    private int findFPS(List<int[]> ranges) {
        int maxFps = ranges.get(ranges.size() - 1)[1];

        for(int i = ranges.size() - 1 ; i >= 0 ; i--){
            if(ranges.get(i)[1] == 30000 && ranges.get(i)[0] == 30000){
                maxFps = 30000;
                break;
            }
            if(ranges.get(i)[1] > 30000 || ranges.get(i)[0] > 30000){
                maxFps = 30000;
                break;
            }
        }

        return maxFps;
    }

    private String getZSL(Camera.Parameters camParams) {
        String zsl_param = null;
        // Probes the known zero-shutter-lag keys in a fixed order ("zsl", then "zsd-mode", "zsd",
        // "zsl-mode") and returns the first key present, or null when none is present.
        if (camParams.get("zsl") == null) {
            if (camParams.get("zsd-mode") != null)
                zsl_param = "zsd-mode";
            else if (camParams.get("zsd") != null)
                zsl_param = "zsd";
            else if (camParams.get("zsl-mode") != null)
                zsl_param = "zsl-mode";
        } else {
            zsl_param = "zsl";
        }

        return zsl_param;
    }

    private String[] getIsoStrings(String flattenedParams) {
        String[] splitParams = flattenedParams.split(";");
        List<String> splitIsoParams = new ArrayList<>();

        for (int i = 0; i < splitParams.length; i++) {
            // Keeps only entries that look like a settable ISO key and value, excluding lists,
            // limits, current readings, priority and EXIF entries.
            if (splitParams[i].contains("iso") && !splitParams[i].contains("values") && !splitParams[i].contains("min") &&
                    !splitParams[i].contains("max") && !splitParams[i].contains("cur") &&
                    !splitParams[i].contains("priority") && !splitParams[i].contains(",") && !splitParams[i].contains("/")
                    && !splitParams[i].contains("exif"))
                splitIsoParams.add(splitParams[i]);
        }

        String isoString = null, isoStringValue = null;

        if (!splitIsoParams.isEmpty()) {
            // With a single candidate, its key is used as is. With several, the first entry in
            // list order that matches one of the known key forms, or that has value auto or 0, is
            // used.
            if (splitIsoParams.size() == 1) {
                isoString = splitIsoParams.get(0).substring(0, splitIsoParams.get(0).indexOf('='));
                isoStringValue = isoString + "-values";
            } else {
                for (int i = 0; i < splitIsoParams.size(); i++) {
                    if (splitIsoParams.get(i).contains("iso=")) {
                        isoString = splitIsoParams.get(i).substring(0, splitIsoParams.get(i).indexOf('='));
                        isoStringValue = isoString + "-values";
                        break;
                    } else if (splitIsoParams.get(i).contains("iso-speed=")) {
                        isoString = splitIsoParams.get(i).substring(0, splitIsoParams.get(i).indexOf('='));
                        isoStringValue = isoString + "-values";
                        break;
                    } else if (splitIsoParams.get(i).contains("iso-mode=")) {
                        isoString = splitIsoParams.get(i).substring(0, splitIsoParams.get(i).indexOf('='));
                        isoStringValue = isoString + "-values";
                        break;
                    } else if (splitIsoParams.get(i).contains("nv-picture-iso=")) {
                        isoString = splitIsoParams.get(i).substring(0, splitIsoParams.get(i).indexOf('='));
                        isoStringValue = isoString + "-values";
                        break;
                    } else if (splitIsoParams.get(i).contains("=auto") || splitIsoParams.get(i).contains("=0")) {
                        isoString = splitIsoParams.get(i).substring(0, splitIsoParams.get(i).indexOf('='));
                        isoStringValue = isoString + "-values";
                        break;
                    }
                }
            }
        }
        String[] values;
        // Returns [isoKey, isoKey + "-values"], the second naming the parameter that lists allowed
        // ISO values, or null when no key was chosen.
        if (isoString != null && isoStringValue != null) {
            values = new String[2];
            values[0] = isoString;
            values[1] = isoStringValue;
        } else {
            values = null;
        }
        return values;
    }

    private String[] getIsoValuesString(String string) {
        // Reads the list from the camera again rather than from the flattened string, and returns
        // null when the device has no such key.
        String valuesString = camera.getParameters().get(string);
        String[] paramsValuesString = null;
        if (valuesString != null) {
            paramsValuesString = valuesString.split(",");
        }
        return paramsValuesString;
    }

    private String getIsoValueInString(String[] paramsValuesString) {
        String isoValue = "400";
        // Scans from the end of the list and takes the first entry containing 3200, 1600 or 800,
        // so the match is per entry rather than by a global preference. Example:
        // "auto,100,200,400,800,1600" yields "1600"; a list without these values yields "400".
        for (int i = paramsValuesString.length - 1; i >= 0; i--) {
            Log.i(TAG, "paramsValuesString[" + i + "] : " + paramsValuesString[i]);
            if (paramsValuesString[i].contains("3200")) {
                isoValue = paramsValuesString[i];
                break;
            } else if (paramsValuesString[i].contains("1600")) {
                isoValue = paramsValuesString[i];
                break;
            } else if (paramsValuesString[i].contains("800")) {
                isoValue = paramsValuesString[i];
                break;
            }
        }

        return isoValue;
    }

    public void start() {
        startInit();
    }

    private void startInit() {
        // Only registers for surface events; the preview itself starts in surfaceCreated.
        startSurface = true;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public int getIdCam() {
        return idCam;
    }

    private boolean disconnect() {
        // Callbacks are cleared before stopping and releasing, so no frame is handed to the worker
        // after release. The camera is missing when opening failed, and both are after a release.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setOneShotPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }
        camera = null;

        if (mCameraThread != null) {
            // quitSafely, available from API 18, lets messages already due run before the looper
            // stops; older devices fall back to quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mCameraThread.quitSafely();
            } else {
                mCameraThread.quit();
            }
        }
        mCameraThread = null;
        startPreview = false;
        return true;
    }

    // disconnect released the camera and its worker, so both are opened again, with the last
    // parameters, before the preview starts again on the same surface.
    private boolean connect() {
        // Uses the parameters kept by the last setParameters, so openCamera must have succeeded at
        // least once before restart.
        openCameraNew();
        setParameters(camParameters);
        // Re-arms startSurface so startCamera runs initPreview on the surface that is still
        // attached.
        startSurface = true;
        startCamera();
        return true;
    }

    public boolean restart() {
        disconnect();
        connect();
        return true;
    }

    public boolean isPreviewStarted() {
        return startPreview;
    }

    // A tag is reported only when two consecutive decodes agree
    private void tagValidate(String message) {
        // Example: decodes A, A give A on the second; A, B, B give B on the third; A, A, A report
        // A twice, since every agreeing pair counts.
        if (previousTag == null) {
            previousTag = message;
        } else {
            newTag = message;
            if (newTag.equals(previousTag)) {
                setTag(message);
            }
            previousTag = newTag;
        }
    }

    private void getLuDecomposition() {
        luDecomposition = Signals.hpfilterInit(400, 7200 * 2);
    }


    public void saveNextFrames(String str, String tagbin, int numFrames) {
        // Does nothing while no worker exists, as before openCamera or after disconnect.
        if (mCameraThread != null) {
            mCameraThread.saveNextFrames(str, tagbin, numFrames);
        }
    }

    private void startCamera() {
        if (startSurface) {
            initPreview();
        }
    }

    private boolean refreshSurface() {
        if (startSurface) {
            try {
                // Stopping may throw when no preview is running yet, and that case is ignored.
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            initPreview();
        }
        return true;
    }

    private void initPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            // Plain and one-shot callbacks are cleared so frames arrive only through the buffered
            // callback to the worker.
            camera.setPreviewCallback(null);
            camera.setOneShotPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(mCameraThread);

            // Four buffers rotate between camera and worker; with buffered callbacks Android drops
            // frames while none is free, and the sizes must match bufferSize from
            // getDefaultParameters.
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);

            camera.startPreview();
            startSurface = false;
            startPreview = true;
        } catch (Exception e) {
            // On failure startSurface stays true, so a later surfaceChanged tries again.
            startPreview = false;
        }
    }

    /**
     * Applied by onViewCreated, so it must be called before the fragment's view is created.
     */
    public void setLayoutSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

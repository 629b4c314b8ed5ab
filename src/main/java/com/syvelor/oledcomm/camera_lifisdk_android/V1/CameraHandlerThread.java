package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import Jama.LUDecomposition;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Worker thread of the LiFi cameras. The API 1 camera is opened here, so its frames arrive here;
 * LiFiCamera2 hands its frames to processFrame. Each frame is decoded and the result goes to the
 * callback on the UI handler: onSuccess with the tag, or onError with 1 (no lamp in the frame) or 2
 * (a lamp but no tag). onFramesSaved is called from this thread.
 */
class CameraHandlerThread extends HandlerThread implements Camera.PreviewCallback {

    interface Callback {
        void onSuccess(String message);

        void onError(int codeError);

        void onFramesSaved();
    }

    private String TAG = "CameraHandlerThread";
    private Handler mUiHandler;
    private Handler mWorkerHandler;
    private LUDecomposition luDecomposition;
    private Callback mCallback;
    private boolean cameraOpened = false;
    private RuntimeException openFailure;
    private int width;
    private int height;
    private String framesName;
    private int savedFrames;
    private volatile int framesToSave = 0;

    CameraHandlerThread(String name, Handler uiHandler, LUDecomposition luDecomposition, Callback callback) {
        super(name);
        mUiHandler = uiHandler;
        this.luDecomposition = luDecomposition;
        mCallback = callback;
    }

    // Blocks until the thread's looper exists, so it must run after start().
    void prepareHandler() {
        mWorkerHandler = new Handler(getLooper());
    }

    // Runs r on this thread and waits until r calls notifyCameraOpened. What r throws, such as a
    // busy camera's RuntimeException, is thrown here, on the caller's thread.
    synchronized void openCamera(final Runnable r) {
        cameraOpened = false;
        openFailure = null;
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    openFailure = e;
                    notifyCameraOpened();
                }
            }
        });
        while (!cameraOpened) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (openFailure != null) {
            throw openFailure;
        }
    }

    synchronized void notifyCameraOpened() {
        cameraOpened = true;
        notifyAll();
    }

    // The buffers themselves are sized by the camera, so bufferSize isn't kept.
    void setupFrame(int bufferSize, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        processFrame(data);
        // The buffer goes back to the camera for a later frame.
        camera.addCallbackBuffer(data);
    }

    /**
     * data starts with the width x height luminance plane, row after row; the lamp nearest the
     * centre is decoded.
     */
    void processFrame(byte[] data) {
        if (framesToSave > 0) {
            saveFrame(data);
        }
        LifiFrame lifiFrame = new LifiFrame(data, height, width, true);
        Lamp lamp = lifiFrame.getLampByID(0);
        // getLampsCoordinates returns a lamp without pixels when the frame holds no blob; such a
        // frame is not decoded.
        final boolean lampFound = lamp.getNumberOfPixels() > 0;
        final String tag = lampFound ? lamp.getTag(lifiFrame.getGrayFrame(), height, width, luDecomposition) : null;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tag != null) {
                    mCallback.onSuccess(tag);
                } else {
                    mCallback.onError(lampFound ? 2 : 1);
                }
            }
        });
    }

    // The next numFrames frames are written to files named after str and tagbin.
    void saveNextFrames(String str, String tagbin, int numFrames) {
        framesName = str + "_" + tagbin;
        savedFrames = 0;
        framesToSave = numFrames;
    }

    private void saveFrame(byte[] data) {
        File file = new File(Environment.getExternalStorageDirectory(), framesName + "_" + savedFrames + ".yuv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "Frame not saved : " + e);
        }
        savedFrames++;
        if (--framesToSave == 0) {
            mCallback.onFramesSaved();
        }
    }
}

/*
 * Drives a LiFi camera session inside an Activity, choosing between two camera fragment types by
 * the hardware level of the camera that faces the requested way. The constructor builds a
 * LiFiCamParameters holding the camera side and API level. openCamera then creates the matching
 * fragment, adds it to the given container and wires the listener. watchLocation starts capture at
 * once, or once the fragment reports it is ready. The parameters object is passed to the fragments
 * and, for API 2, filled with device values during openCamera. Calls go constructor, optional
 * setCameraLayoutSize, openCamera, then watchLocation; release removes the fragment, and
 * switchCamera runs the whole sequence again for the other side.
 */
package com.syvelor.oledcomm.camera_lifisdk_android.V1;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;
import android.util.Range;

import com.syvelor.oledcomm.camera_lifisdk_android.ILiFiLocationListener;
import com.syvelor.oledcomm.camera_lifisdk_android.ILiFiUniformSDKInterface;

public class LiFiLocationManagerV1 implements ILiFiUniformSDKInterface {

    /**
     * These values equal the Camera2 LENS_FACING constants (front 0, back 1), which getApiLevel
     * compares camID against directly.
     */
    public static final int FRONT_CAMERA = 0;

    public static final int BACK_CAMERA = 1;

    private String TAG = "LiFiLocationManagerV1";

    private Context mContext;

    /**
     * Stays null when camID is neither FRONT_CAMERA nor BACK_CAMERA; the other methods read its
     * API level without a null check, so they need a valid camID.
     */
    private LiFiCamParameters liFiCamParameters;

    private int camID;

    /**
     * Only the fragment matching the API level is created, in openCamera; the other field stays
     * null.
     */
    private LiFiCamera liFiCamera1;

    private LiFiCamera2 liFiCamera2;

    private ILiFiLocationListener mILiFiLocationListener;

    /**
     * The 1x1 default is used unless setCameraLayoutSize runs before openCamera, which hands the
     * size to the new fragment.
     */
    private int width = 1 ;

    private int height = 1;

    /**
     * Resource id of the container view that openCamera adds the camera fragment to.
     */
    private int layout;

    /**
     * Only stores the arguments and resolves the API level; no camera or fragment exists until
     * openCamera.
     */
    public LiFiLocationManagerV1(Context context, ILiFiLocationListener iLiFiLocationListener, int camID, int layout) {
        mContext = context;
        mILiFiLocationListener = iLiFiLocationListener;
        this.camID = camID;
        this.layout = layout;

        liFiCamParameters = getLiFiCamParameters();
    }

    /**
     * Needs openCamera to have run, since it uses the fragment created there. If that fragment is
     * not ready yet, the start is deferred to its callback rather than dropped; with API level 0
     * nothing happens.
     */
    public void watchLocation() {
        if (liFiCamParameters.getApiLevel() == LiFiCamParameters.API1) {
            if (liFiCamera1.isSurfaceAvailable()) {
                liFiCamera1.start();
                Log.i(TAG, "Starting LiFiCamera api 1 ...");
            } else liFiCamera1.setStateCallback(new LiFiCamera.StateCallback() {
                @Override
                public void OnSurfaceAvailable() {
                    liFiCamera1.start();
                    Log.i(TAG, "Starting LiFiCamera api 1 ...");
                }
            });
        } else if (liFiCamParameters.getApiLevel() == LiFiCamParameters.API2) {
            if (liFiCamera2.isCameraConfigured()) {
                // Parameters are pushed again right before start, so values set through
                // setLiFiCamParameters while the camera was stopped take effect here.
                liFiCamera2.setParameters(liFiCamParameters);
                liFiCamera2.start();
                Log.i(TAG, "Starting LiFiCamera api 2 ...");
            } else liFiCamera2.setStateCallback2(new LiFiCamera2.StateCallback2() {
                @Override
                public void OnCameraConfigured() {
                    // The field is read when the callback fires, so it sees any parameters object
                    // set after watchLocation returned.
                    liFiCamera2.setParameters(liFiCamParameters);
                    liFiCamera2.start();
                    Log.i(TAG, "Starting LiFiCamera api 2 ...");
                }
            });
        } //else if
    } // watchLocation

    /**
     * Affects only fragments created by later openCamera calls.
     */
    public void setCameraLayoutSize(int cameraLayoutWidth, int cameraLayoutHeight) {
        width = cameraLayoutWidth;
        height = cameraLayoutHeight;
    }

    /**
     * Does nothing unless the context is an Activity, because the fragment manager comes from it.
     */
    public void openCamera() {
        if (mContext instanceof Activity) {
            FragmentTransaction transaction = ((Activity) mContext).getFragmentManager().beginTransaction();

            if (liFiCamParameters.getApiLevel() == LiFiCamParameters.API1) {
                liFiCamera1 = new LiFiCamera();

                liFiCamera1.setLayoutSize(width, height);
                liFiCamera1.setILiFiLocationListener(mILiFiLocationListener);

                transaction.add(layout, liFiCamera1);
                transaction.commit();


                // Flips the index: camID 0 gives 1 and camID 1 gives 0, so the id handed to
                // LiFiCamera is the opposite of the facing value.
                int backCamID = (camID - 1) * -1;
                liFiCamera1.openCamera(liFiCamParameters, backCamID);
                Log.i(TAG, "Opening LiFiCamera api 1 ...");

            } else if (liFiCamParameters.getApiLevel() == LiFiCamParameters.API2) {
                liFiCamera2 = new LiFiCamera2();

                liFiCamera2.setLayoutSize(width, height);

                // Fills the parameters with the device's values before the fragment is added,
                // replacing any values set earlier.
                liFiCamera2.getCameraParameters(mContext, liFiCamParameters);
                Log.i(TAG, "ExposureCompensation from LiFiCamera2 : " + liFiCamParameters.getExposureCompensation());
                Log.i(TAG, "ExposureTime from LiFiCamera2 : " + liFiCamParameters.getExposureTime());
                Log.i(TAG, "ISO from LiFiCamera2 : " + liFiCamParameters.getIso());

                liFiCamera2.setILiFiLocationListener(mILiFiLocationListener);

                // Opening waits for the fragment's surface and init waits for the camera to open,
                // so after the commit the fragment drives the rest of the start-up.
                liFiCamera2.setStateCallback1(new LiFiCamera2.StateCallback1() {
                    @Override
                    public void OnSurfaceAvailable() {
                        liFiCamera2.openCamera(liFiCamParameters);
                        Log.i(TAG, "Opening LiFiCamera api 2 ...");

                    }

                    @Override
                    public void OnCameraOpened() {
                        liFiCamera2.init(liFiCamParameters);
                    }
                });
                transaction.add(layout, liFiCamera2);
                transaction.commit();
            } // if
        } // if
    }

    public void switchCamera() {
        // Must come before the parameters are replaced, because release reads the old API level to
        // pick which fragment to remove.
        release();
        // Any camID other than FRONT_CAMERA becomes FRONT_CAMERA.
        camID = (camID == FRONT_CAMERA)?BACK_CAMERA:FRONT_CAMERA;
        // Clearing is needed because getLiFiCamParameters returns the cached object when one is
        // set; parameters given through setLiFiCamParameters are dropped here.
        liFiCamParameters = null;
        liFiCamParameters = getLiFiCamParameters();
        openCamera();
        watchLocation();
    }

    /**
     * With API 1 this needs openCamera to have run first. With API 2 the new values apply at once
     * only if the camera is started; otherwise they are used at the next start, and openCamera
     * first fills in the device's values again.
     */
    public void setLiFiCamParameters(LiFiCamParameters liFiCamParameters) {
        this.liFiCamParameters = liFiCamParameters;
        // Branches on the new object's API level, not the one in use; with API 1 the fragment
        // receives the values directly.
        if (this.liFiCamParameters.getApiLevel() == LiFiCamParameters.API1)
            liFiCamera1.setParameters(this.liFiCamParameters);
        else if (this.liFiCamParameters.getApiLevel() == LiFiCamParameters.API2)
            if (liFiCamera2 != null && liFiCamera2.isStarted())
                liFiCamera2.restart(this.liFiCamParameters);
    }

    /**
     * Forwards to the fragment matching the API level; before openCamera that field is null and
     * the call does nothing.
     */
    private void saveNextFrames(String cameraPara, String paraValue, int numFrames) {
        if (liFiCamParameters.getApiLevel() == LiFiCamParameters.API1) {
            if (liFiCamera1 != null)
                liFiCamera1.saveNextFrames(cameraPara, paraValue, numFrames);

        } else if (liFiCamParameters.getApiLevel() == LiFiCamParameters.API2)
            if (liFiCamera2 != null)
                liFiCamera2.saveNextFrames(cameraPara, paraValue, numFrames);

    }

    /**
     * Needs a non-null parameters object to choose the fragment.
     */
    public void release() {
        if (mContext instanceof Activity) {
            FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
            if (liFiCamParameters.getApiLevel() == LiFiCamParameters.API1) {
                fragmentManager.beginTransaction().remove(liFiCamera1).commit();
                // executePendingTransactions runs the removal now, so the fragment is gone on
                // return and switchCamera can add a new one to the same container.
                fragmentManager.executePendingTransactions();
            } else if (liFiCamParameters.getApiLevel() == LiFiCamParameters.API2) {
                fragmentManager.beginTransaction().remove(liFiCamera2).commit();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    public void clearLocation() {

    }

    @Override
    public String getSDKType() {
        return "FAGNIERES";
    }

    @Override
    public String getSDKVersion() {
        return "Camera V0.1";
    }

    // To give all information to specify the camera
    // API V1 ~= LEGACY
    // API V2 ~= LIMITED
    public class LiFiCamParameters {

        public static final int API1 = 1;

        public static final int API2 = 2;

        private int camID;

        private int apiLevel;

        private int exposureCompensation;

        private int previewWidth;

        private int previewHeight;

        private int bufferSize;

        private long exposureTime = 0;

        private float exposureStep = 0;

        private String iso = null;

        private String zslString = null;  //ZSL = "zero shutter latency"

        private String isoString = null;

        /**
         * Ranges start as (0,0) rather than null, so toString can read their bounds before any
         * setter runs.
         */
        private Range<Long> etRange = new Range<Long>((long) 0, (long) 0);

        private Range<Integer> isoRange = new Range<Integer>(0, 0);

        private Range<Integer> ecRange = new Range<Integer>(0, 0);;

        private String[] isoValuesArray = null;

        /**
         * Only the camera side and API level are fixed here; every other value comes from the
         * setters.
         */
        public LiFiCamParameters(int camID, int api_level){
            this.camID = camID;
            this.apiLevel = api_level;
        }

        //Getters / Setters

        public void setExposureCompensation(int exposureCompensation) {
            this.exposureCompensation = exposureCompensation;
        }

        public void setPreviewWidth(int previewWidth) {
            this.previewWidth = previewWidth;
        }

        public void setPreviewHeight(int previewHeight) {
            this.previewHeight = previewHeight;
        }

        public void setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
        }

        public void setExposureTime(long exposureTime) {
            this.exposureTime = exposureTime;
        }

        public void setExposureCompensationStep(float exposureStep) {
            this.exposureStep = exposureStep;
        }

        public void setIso(String iso) {
            this.iso = iso;
        }

        public void setZslString(String zslString) {
            this.zslString = zslString;
        }

        public void setIsoString(String isoString) {
            this.isoString = isoString;
        }

        public void setExposureTimeRange(Range<Long> etRange) {
            this.etRange = etRange;
        }

        public void setExposureCompensationRange(Range<Integer> ecRange) {
            this.ecRange = ecRange;
        }

        public void setIsoRange(Range<Integer> isoRange) {
            this.isoRange = isoRange;
        }

        public void setIsoValuesArray(String[] isoValuesArray) {
            this.isoValuesArray = isoValuesArray;
        }

        public int getCamID() {
            return camID;
        }

        public int getApiLevel() {
            return apiLevel;
        }

        public int getExposureCompensation() {
            return exposureCompensation;
        }

        public int getPreviewWidth() {
            return previewWidth;
        }

        public int getPreviewHeight() {
            return previewHeight;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public long getExposureTime() {
            return exposureTime;
        }

        public float getExposureCompensationStep() {
            return exposureStep;
        }

        public String getIso() {
            return iso;
        }

        public String getZslString() {
            return zslString;
        }

        public String getIsoString() {
            return isoString;
        }

        public Range<Long> getExposureTimeRange() {
            return etRange;
        }

        public Range<Integer> getExposureCompensationRange() {
            return ecRange;
        }

        public Range<Integer> getIsoRange() {
            return isoRange;
        }

        public String[] getIsoValuesArray() {
            return isoValuesArray;
        }

        @Override
        public String toString() {
            String s = "cameraID = " + camID + ";" +
                    "api_level = " + apiLevel + ";" +
                    "exposureCompensation = " + exposureCompensation + ";" +
                    "previewWidth = " + previewWidth + ";" +
                    "previewHeight = " + previewHeight + ";" +
                    "bufferSize = " + bufferSize + ";" +
                    "exposureTime = " + exposureTime + ";" +
                    "exposureStep = " + exposureStep + ";" +
                    "iso = " + iso + ";" +
                    "zslString = " + zslString + ";" +
                    "isoString = " + isoString + ";" +
                    "exposureTimeRange = " + etRange.getLower() + "," + etRange.getUpper() + ";" +
                    "exposureCompensationRange = " + ecRange.getLower() + "," + ecRange.getUpper() + ";" +
                    "isoRange = " + isoRange.getLower() + "," + isoRange.getUpper() + ";" +
                    "isoValuesArray = ";
            // Entries are joined with commas and the closing ';' is added only when the array has
            // entries, e.g. {"100","200"} gives "isoValuesArray = 100,200;", while null or empty
            // leaves the string ending in "isoValuesArray = ".
            if(isoValuesArray != null && isoValuesArray.length > 0) {
                for (int i = 0; i < isoValuesArray.length - 1; i++) {
                    s += isoValuesArray[i];
                    s += ",";
                }
                s += isoValuesArray[isoValuesArray.length - 1] + ";";
            }


            return s;
        }

    }

    /**
     * Returns 0 when no camera faces that way or its level is none of the four listed; a
     * CameraAccessException partway through keeps whatever level was found so far.
     */
    private int getApiLevel(int camID)
    {
        int apiLevel = 0;  //0 : no matching camera, 1 : camera API 1, 2 : camera API 2

        CameraManager camMg = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        try {
            //Get a list of available cameras
            String[] cameraIDList = camMg.getCameraIdList();

            //Select a camera; the last one facing the requested way decides
            for (String cameraID : cameraIDList) {
                CameraCharacteristics camCharacteristics = camMg.getCameraCharacteristics(cameraID);

                int camFacing = camCharacteristics.get(CameraCharacteristics.LENS_FACING);

                if (camFacing == camID) { // 0 : front, 1 : back
                    int hardwareLevel = camCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    switch (hardwareLevel) {
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                            apiLevel = LiFiCamParameters.API1;
                            break;
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                            apiLevel = LiFiCamParameters.API2;
                            break;
                        // Other hardware levels leave apiLevel unchanged, so an earlier matching
                        // camera can still decide.
                        default:
                            break;

                    }
                }
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return apiLevel;
    }


    // camID : 0 frontcam, 1 backcam
    public LiFiCamParameters getLiFiCamParameters() {
        // A new object is returned without being stored in the field; the constructor and
        // switchCamera store it. A camID other than 0 or 1 yields null.
        if (this.liFiCamParameters == null) {
            if (camID == FRONT_CAMERA || camID == BACK_CAMERA) {
                return new LiFiCamParameters(this.camID, getApiLevel(this.camID));
            }
        }
        else {
            return this.liFiCamParameters;
        }
        return null;
    }
}

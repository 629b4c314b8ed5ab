package com.syvelor.oledcomm.camera_lifisdk_android;

import android.content.Context;

import com.syvelor.oledcomm.camera_lifisdk_android.V1.LiFiLocationManagerV1;

/**
 * Entry point of the SDK. The version picks the implementation (1: LiFiLocationManagerV1). The
 * location request mode is read as flags: LOCATION_TAG reports decoded tags, LOCATION_STATUS the
 * "No lamp detected" and "Weak signal" messages. Nothing is reported after stop.
 */
public class LiFiSdkManager {

    public static final int LOCATION_TAG = 1;

    public static final int LOCATION_STATUS = 2;

    private Context mContext;

    private int version;

    private ILiFiPosition mILiFiPosition;

    private int locationRequestMode = LOCATION_TAG;

    private LiFiLocationManagerV1 liFiLocationManagerV1;

    private boolean started = false;

    public LiFiSdkManager(Context context, int version, String token, String user, ILiFiPosition iLiFiPosition) {
        mContext = context;
        this.version = version;
        mILiFiPosition = iLiFiPosition;
    }

    public void setLocationRequestMode(int locationRequestMode) {
        this.locationRequestMode = locationRequestMode;
    }

    /**
     * layout is the id of the view that receives the camera view; camID is
     * LiFiLocationManagerV1.FRONT_CAMERA or BACK_CAMERA.
     */
    public void init(int layout, int camID) {
        if (version == 1) {
            liFiLocationManagerV1 = new LiFiLocationManagerV1(mContext, new ILiFiLocationListener() {
                @Override
                public void onLocationSuccess(String tag) {
                    report(LOCATION_TAG, tag);
                }

                @Override
                public void onLocationError(int error) {
                    report(LOCATION_STATUS, error == 1 ? "No lamp detected" : "Weak signal");
                }
            }, camID, layout);
            liFiLocationManagerV1.openCamera();
        }
    }

    private void report(int mode, String message) {
        if (started && (locationRequestMode & mode) != 0) {
            mILiFiPosition.onLiFiPositionUpdate(message);
        }
    }

    public void start() {
        liFiLocationManagerV1.watchLocation();
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void stop() {
        started = false;
        liFiLocationManagerV1.clearLocation();
    }

    public void release() {
        liFiLocationManagerV1.release();
    }
}

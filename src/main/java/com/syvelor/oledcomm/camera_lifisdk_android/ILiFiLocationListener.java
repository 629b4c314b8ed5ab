package com.syvelor.oledcomm.camera_lifisdk_android;

/**
 * Receives from the camera a validated tag, or the code of a frame that gave none: 1 when the frame
 * holds no lamp, 2 when a lamp was found but no tag decoded.
 */
public interface ILiFiLocationListener {

    void onLocationSuccess(String tag);

    void onLocationError(int error);
}

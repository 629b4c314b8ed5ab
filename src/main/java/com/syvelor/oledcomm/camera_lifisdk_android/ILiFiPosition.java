package com.syvelor.oledcomm.camera_lifisdk_android;

/**
 * Receives from LiFiSdkManager the decoded lamp tags and, when asked for, the status messages.
 */
public interface ILiFiPosition {

    void onLiFiPositionUpdate(String liFiTag);
}

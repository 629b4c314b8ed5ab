/*
 * Declares which SDK implementation is in use and its version, both as strings.
 */
package com.syvelor.oledcomm.camera_lifisdk_android;

public interface ILiFiUniformSDKInterface {

    String getSDKType();

    String getSDKVersion();
}

package com.syvelor.oledcomm.camerashowroomenduser.helper;

import android.util.Log;

/**
 * A very basic set of log methods, useful for debugging.
 */
public class OlcLog {

    /**
     * While true, every call forwards to android.util.Log; nothing in this class changes it.
     */
    private static boolean isDebug = true;

    public static void i(String tag, String text) {
        if(isDebug) Log.i(tag, text);
    }

    public static void d(String tag, String text) {
        if(isDebug) Log.d(tag, text);
    }

    public static void e(String tag, String text) {
        if(isDebug) Log.e(tag, text);
    }
}

/* Replacement for OpenCV's Android OpenCVLoader: loads the desktop OpenCV JNI library (Debian's libopencv_java). */
package org.opencv.android;

import android.util.Log;

import org.opencv.core.Core;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (loaded) return true;
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            loaded = true;
        } catch (Throwable ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        return loaded;
    }
}

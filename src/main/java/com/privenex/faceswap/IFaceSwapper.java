/*
 * Loads the faceaiapp native library when the class is first initialised and exposes static native
 * entry points for face swapping on still images and camera frames, passing long values named as
 * addresses along with byte arrays and bitmaps.
 */
package com.privenex.faceswap;

import android.graphics.Bitmap;
import android.util.Log;

public class IFaceSwapper {

    static {
        // Class initialisation runs this before any native method below can run, so the library is
        // bound first.
        try {
            System.loadLibrary("faceaiapp");
            Log.e("IFaceSwapper","loadLibrary success !!!");
        }catch (Exception ex){
            Log.e("IFaceSwapper",Log.getStackTraceString(ex));
        }
    }

    public static native void deepFake(long targetAddr, long sourceAddr, long outAddr, long targetPointsAddr, long sourcePointsAddr);
    public static native  void swapFaces(long mergedAddr, long rectsAddr, long pointsAddr);
    public static native void processFrame(byte[] byteFrame, int w, int h, Bitmap back, long faceDetectorAddr, long modelAddr, long matTargetAddr, boolean isFlipped);
    public  static  native  void realtimeProcess(Bitmap qFrame, Bitmap result, Bitmap out, long faceDetectorAddr, long modelAddr, long matTargetAddr);
    public  static  native  void realtimeDeepFake(byte[] byteFrame, int w, int h, Bitmap back, long faceDetectorAddr, long modelAddr, long matTargetAddr);
}

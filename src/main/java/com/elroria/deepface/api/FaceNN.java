/*
 * Wraps an MNN face detector: initialize creates it from a Context, and getDetectionReport then
 * runs it on a bitmap. Both log failures instead of throwing. If initialize failed or was never
 * called, the field stays null, and getDetectionReport returns null through its catch.
 */
package com.elroria.deepface.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.android.mnnkit.actor.FaceDetector;
import com.alibaba.android.mnnkit.entity.FaceDetectionReport;

public class FaceNN {
    private static final String TAG = "FaceNN";
    private FaceDetector faceDetector;

    public void initialize(Context context) {
        try {
            faceDetector = FaceDetector.createInstance(context);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    // The faces found, largest first; null when there is none.
    public FaceDetectionReport[] getDetectionReport(Bitmap bitmap) {
        try {
            return faceDetector.inference(bitmap);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }
}

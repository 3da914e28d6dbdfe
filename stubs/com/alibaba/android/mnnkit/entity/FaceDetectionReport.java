/* Stand-in for MNNKit's FaceDetectionReport: only the fields the app reads. */
package com.alibaba.android.mnnkit.entity;

import android.graphics.Rect;

public class FaceDetectionReport {
    public Rect rect;
    public float[] keyPoints; // 106 points as x,y pairs
}

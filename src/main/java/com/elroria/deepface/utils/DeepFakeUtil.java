package com.elroria.deepface.utils;

import android.graphics.PointF;

public class DeepFakeUtil {
    // The 11 points swapFaces aligns on, as indices into the detector's 106 key points: brow outer
    // corners, eye centres, nose tip, mouth corners, chin, jaw sides, upper lip.
    private static final int[] FEATURES = {33, 50, 74, 83, 56, 84, 90, 16, 6, 26, 93};

    public static PointF[] convertPoints(float[] keyPoints) {
        PointF[] points = new PointF[keyPoints.length / 2];
        for (int i = 0; i < points.length; i++)
            points[i] = new PointF(keyPoints[i * 2], keyPoints[i * 2 + 1]);
        return points;
    }

    public static PointF[] getFeaturePoints(PointF[] points) {
        PointF[] features = new PointF[FEATURES.length];
        for (int i = 0; i < FEATURES.length; i++)
            features[i] = points[FEATURES[i]];
        return features;
    }
}

/*
 * Stand-in for MNNKit's face detector: no landmark model can be had here, so this plainly finds faces
 * with OpenCV's Haar cascade (Debian's opencv-data) and lays out the 106 key points from a fixed,
 * normalized face template scaled into each rectangle found. Only what FaceNN calls.
 * Key point layout: 0-32 jaw (left temple, chin 16, right temple), 33-41 / 42-50 brows, 51-56 nose
 * bridge (tip 56), 57-65 nostrils, 66-73 left eye (outer corner 66) + centre 74, 75-82 right eye
 * (outer corner 79) + centre 83, 84-95 outer lips (corners 84, 90), 96-103 inner lips, 104-105 pupils.
 */
package com.alibaba.android.mnnkit.actor;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.util.Arrays;

public class FaceDetector {
    private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";
    private static final float[] TEMPLATE = new float[212];
    private static int count;

    static {
        arc(0.5f, 0.38f, 0.46f, 0.62f, 0, 180, 33, false);   // jaw
        arc(0.30f, 0.30f, 0.13f, 0.04f, 0, -180, 9, false);  // left brow
        arc(0.70f, 0.30f, 0.13f, 0.04f, 0, -180, 9, false);  // right brow
        arc(0.5f, 0.50f, 0f, 0.12f, -90, 90, 6, false);      // nose bridge
        arc(0.5f, 0.60f, 0.09f, 0.05f, 0, 180, 9, false);    // nostrils
        arc(0.31f, 0.40f, 0.09f, 0.035f, 0, 360, 8, true);   // left eye
        arc(0.31f, 0.40f, 0f, 0f, 0, 0, 1, false);
        arc(0.69f, 0.40f, 0.09f, 0.035f, 0, 360, 8, true);   // right eye
        arc(0.69f, 0.40f, 0f, 0f, 0, 0, 1, false);
        arc(0.5f, 0.80f, 0.16f, 0.06f, 0, 360, 12, true);    // outer lips
        arc(0.5f, 0.80f, 0.10f, 0.02f, 0, 360, 8, true);     // inner lips
        arc(0.31f, 0.40f, 0f, 0f, 0, 0, 1, false);           // pupils
        arc(0.69f, 0.40f, 0f, 0f, 0, 0, 1, false);
    }

    // n points at angles a0..a1 (degrees) on the ellipse x = cx - rx cos a, y = cy + ry sin a
    private static void arc(float cx, float cy, float rx, float ry, float a0, float a1, int n, boolean closed) {
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(a0 + (a1 - a0) * i / (closed ? n : Math.max(1, n - 1)));
            TEMPLATE[count++] = (float) (cx - rx * Math.cos(a));
            TEMPLATE[count++] = (float) (cy + ry * Math.sin(a));
        }
    }

    private final CascadeClassifier classifier = new CascadeClassifier(CASCADE);

    public static FaceDetector createInstance(Context context) {
        OpenCVLoader.initDebug();
        return new FaceDetector();
    }

    // Faces found, largest first; null when there is none.
    public FaceDetectionReport[] inference(Bitmap bitmap) {
        Mat gray = new Mat();
        Utils.bitmapToMat(bitmap, gray);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.equalizeHist(gray, gray);
        MatOfRect found = new MatOfRect();
        classifier.detectMultiScale(gray, found, 1.1, 5);
        Rect[] rects = found.toArray();
        if (rects.length == 0) return null;
        Arrays.sort(rects, (a, b) -> b.width * b.height - a.width * a.height);
        FaceDetectionReport[] reports = new FaceDetectionReport[rects.length];
        for (int i = 0; i < rects.length; i++) {
            Rect r = rects[i];
            FaceDetectionReport report = new FaceDetectionReport();
            report.rect = new android.graphics.Rect(r.x, r.y, r.x + r.width, r.y + r.height);
            report.keyPoints = new float[212];
            for (int j = 0; j < 212; j += 2) {
                report.keyPoints[j] = r.x + TEMPLATE[j] * r.width;
                report.keyPoints[j + 1] = r.y + TEMPLATE[j + 1] * r.height;
            }
            reports[i] = report;
        }
        return reports;
    }
}

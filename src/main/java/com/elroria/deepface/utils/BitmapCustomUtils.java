/*
 * Bitmap helpers for resizing, EXIF rotation, JPEG saving and side-by-side merging. Each helper
 * returns a new bitmap or its input, and none recycles the input.
 */
package com.elroria.deepface.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapCustomUtils {

    private static final String TAG = "BitmapCustomUtils";
    private static final int WORK_SIZE = 640;

    /**
     * Stretches the bitmap to exactly width by height, ignoring the aspect ratio.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap) {
        return scaleDown(bitmap, WORK_SIZE, true);
    }

    /**
     * The smaller ratio makes the longer side fit. For example, 1280x960 with a limit of 640 gives
     * min(0.5, 0.667) = 0.5, so 640x480. A bitmap already within the limit is returned as is and
     * never enlarged.
     */
    public static Bitmap scaleDown(Bitmap bitmap, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / bitmap.getWidth(), maxImageSize / bitmap.getHeight());
        if (ratio >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(ratio * bitmap.getWidth()), Math.round(ratio * bitmap.getHeight()), filter);
    }

    public static Bitmap checkImageRotation(String path, Bitmap bitmap) {
        try {
            // Only the three pure rotations are handled. A mirrored orientation, a missing tag or
            // a read error returns the input unchanged.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // A rotation of 90 or 270 swaps width and height.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            return bitmap;
        }
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Failures to open or write the file are only logged, so the caller is not told.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    public static Bitmap mergeBitmap(Bitmap first, Bitmap second) {
        // Width is the sum and height the larger of the two. For example, 300x400 and 200x500 give
        // 500x500, with second drawn from x = 300 and the area below the shorter one left
        // transparent.
        Bitmap merged = Bitmap.createBitmap(first.getWidth() + second.getWidth(),
                Math.max(first.getHeight(), second.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, first.getWidth(), 0, null);
        return merged;
    }
}

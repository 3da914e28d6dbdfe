/*
 * Draws a fixed text stamp onto a bitmap in place.
 */
package com.elroria.deepface.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BitmapDrawUtils {

    private static final String STAMP = "DeepFace";

    /** Draws the app's stamp in the bottom right corner of the (mutable) bitmap. */
    public static void doStampOn(Bitmap bitmap) {
        // A Canvas on an immutable bitmap throws IllegalStateException.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text is a twelfth of the height, but at least 12 px. A 480-high bitmap gets 40 px text
        // with a 20 px margin.
        paint.setTextSize(Math.max(12, bitmap.getHeight() / 12f));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        float margin = paint.getTextSize() / 2;
        canvas.drawText(STAMP, bitmap.getWidth() - margin, bitmap.getHeight() - margin, paint);
    }
}

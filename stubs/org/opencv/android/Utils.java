/* Replacement for OpenCV's Android Utils: Bitmap <-> RGBA CV_8UC4 Mat in plain Java. */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    // Like the real one, this also writes into an immutable bitmap: the pixels go through a mutable
    // copy and copyPixelsFromBuffer, which does not check mutability.
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int w = mat.cols(), h = mat.rows();
        byte[] rgba = new byte[w * h * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        Bitmap tmp = Bitmap.createBitmap(w, h, bitmap.getConfig());
        tmp.setPixels(pixels, 0, w, 0, 0, w, h);
        ByteBuffer buffer = ByteBuffer.allocate(tmp.getByteCount());
        tmp.copyPixelsToBuffer(buffer);
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        tmp.recycle();
    }
}

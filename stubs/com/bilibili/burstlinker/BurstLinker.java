// Replacement for bilibili's BurstLinker GIF encoder: writes a looping animated GIF with the JDK's javax.imageio
// GIF writer (its own palette; quantizer, dither, offsets and threads are not used).
package com.bilibili.burstlinker;

import android.graphics.Bitmap;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

public class BurstLinker {
    private static final String TAG = "BurstLinker";
    private static final String GIF_FORMAT = "javax_imageio_gif_image_1.0";
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private int width;
    private int height;
    private ImageWriter writer;
    private ImageOutputStream out;
    private boolean first = true;

    public void init(int width, int height, String path, int threads) throws IOException {
        this.width = width;
        this.height = height;
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        file.delete();
        out = new FileImageOutputStream(file);
        writer = ImageIO.getImageWritersByFormatName("gif").next();
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
    }

    public void connect(Bitmap bitmap, int quantizer, int dither, int x, int y, int delayMs) throws IOException {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);

        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        IIOMetadataNode root = new IIOMetadataNode(GIF_FORMAT);
        IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
        gce.setAttribute("disposalMethod", "none");
        gce.setAttribute("userInputFlag", "FALSE");
        gce.setAttribute("transparentColorFlag", "FALSE");
        gce.setAttribute("delayTime", String.valueOf(delayMs / 10));
        gce.setAttribute("transparentColorIndex", "0");
        root.appendChild(gce);
        if (first) {
            IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
            IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
            loop.setAttribute("applicationID", "NETSCAPE");
            loop.setAttribute("authenticationCode", "2.0");
            loop.setUserObject(new byte[]{1, 0, 0});
            apps.appendChild(loop);
            root.appendChild(apps);
            first = false;
        }
        meta.mergeTree(GIF_FORMAT, root);
        writer.writeToSequence(new IIOImage(image, null, meta), null);
    }

    public void release() {
        if (writer == null) return;
        try {
            writer.endWriteSequence();
            out.close();
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        } finally {
            writer.dispose();
        }
    }
}

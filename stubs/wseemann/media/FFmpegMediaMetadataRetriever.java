// Replacement for wseemann's FFmpegMediaMetadataRetriever: reads an MP4 (H.264) with jcodec (pure Java):
// "duration" (ms) and "framerate" metadata, and the frame closest to a time as an ARGB_8888 Bitmap.
package wseemann.media;

import android.graphics.Bitmap;
import android.util.Log;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;

public class FFmpegMediaMetadataRetriever {
    private static final String TAG = "FFmpegRetriever";
    private SeekableByteChannel channel;
    private FrameGrab grab;

    public void setDataSource(String path) {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            grab = FrameGrab.createFrameGrab(channel);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public String extractMetadata(String key) {
        DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
        if ("duration".equals(key)) return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
        if ("framerate".equals(key)) return String.valueOf(meta.getTotalFrames() / meta.getTotalDuration());
        return null;
    }

    /** The frame closest to timeUs (microseconds); option is not used. Null if there is none. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            // jcodec hands frames out in decoding order: decode from the key frame before the time and keep the closest
            double time = timeUs / 1e6;
            double best = Double.MAX_VALUE;
            Picture yuv = null;
            PictureWithMetadata frame;
            grab.seekToSecondSloppy(time);
            while (best > 0.001 && (frame = grab.getNativeFrameWithMetadata()) != null && frame.getTimestamp() < time + 0.5) {
                if (Math.abs(frame.getTimestamp() - time) < best) {
                    best = Math.abs(frame.getTimestamp() - time);
                    yuv = frame.getPicture().cloneCropped();
                }
            }
            if (yuv == null) return null;
            int w = yuv.getWidth();
            int h = yuv.getHeight();
            Picture rgb = Picture.create(w, h, ColorSpace.RGB);
            ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
            byte[] data = rgb.getPlaneData(0);
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                // jcodec keeps samples as value - 128
                pixels[i] = 0xff000000 | ((data[3 * i] + 128) << 16) | ((data[3 * i + 1] + 128) << 8) | (data[3 * i + 2] + 128);
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    public void release() {
        NIOUtils.closeQuietly(channel);
    }
}

// Stands in for the native EZMediaUtils (libEZMediaUtils), which can't be had: frames are decoded with jcodec.
package cn.sytalia.ezmediautils;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.BufferH264ES;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.Format;
import org.jcodec.common.JCodecUtil;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.nio.ByteBuffer;

public class EZMediaUtils {

    /**
     * Decodes the first frame of a video file: an MP4/MOV, or the raw H.264 key frame ("idr")
     * that the camera sends as a video thumbnail. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeFrameWithFilePath(String path) {
        try {
            Picture rgb = decodeRgbFrame(new File(path));
            if (rgb == null) {
                return null;
            }
            return Bitmap.createBitmap(toArgb(rgb), rgb.getWidth(), rgb.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static Picture decodeRgbFrame(File file) throws Exception {
        Picture frame;
        if (JCodecUtil.detectFormat(file) == Format.MOV) {
            frame = FrameGrab.getFrameAtSec(file, 0);
        } else {
            // raw H.264 elementary stream: decode its first frame
            ByteBuffer data = NIOUtils.fetchFromFile(file);
            H264Decoder decoder = new H264Decoder();
            Size size = decoder.getCodecMeta(data.duplicate()).getSize();
            Packet packet = new BufferH264ES(data).nextFrame();
            if (packet == null) {
                return null;
            }
            Picture buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15, ColorSpace.YUV420J);
            frame = decoder.decodeFrame(packet.getData(), buffer.getData());
        }
        if (frame == null) {
            return null;
        }
        frame = frame.cropped();
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        return rgb;
    }

    /** jcodec keeps 8-bit samples as (value - 128), packed R, G, B. */
    static int[] toArgb(Picture rgb) {
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[rgb.getWidth() * rgb.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[3 * i] + 128;
            int g = data[3 * i + 1] + 128;
            int b = data[3 * i + 2] + 128;
            pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return pixels;
    }
}

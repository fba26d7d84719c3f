package com.dravivia.icam.sportdv.app.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.List;

public class BitmapUtils {

    /**
     * Scales to the given width, keeping the aspect ratio; a width <= 0 returns the source.
     */
    public static Bitmap fitBitmap(Bitmap src, int width) {
        if (src == null || width <= 0 || src.getWidth() <= 0) {
            return src;
        }
        // The same width returns the source object itself, not a copy.
        if (src.getWidth() == width) {
            return src;
        }
        // The height keeps the ratio: 1920×1080 scaled to width 640 gives 360. It is at least 1,
        // since createScaledBitmap rejects a zero size.
        int height = Math.max(1, Math.round((float) src.getHeight() * width / src.getWidth()));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * Joins the frames left to right into one filmstrip; null for an empty list.
     */
    public static Bitmap stitchingBitmap(List<Bitmap> bitmaps) {
        if (bitmaps == null || bitmaps.isEmpty()) {
            return null;
        }
        // Frames sit side by side, top-aligned: 160×90 and 160×120 give 320×120.
        int width = 0;
        int height = 0;
        for (Bitmap bitmap : bitmaps) {
            width += bitmap.getWidth();
            height = Math.max(height, bitmap.getHeight());
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int left = 0;
        for (Bitmap bitmap : bitmaps) {
            canvas.drawBitmap(bitmap, left, 0, null);
            left += bitmap.getWidth();
        }
        return result;
    }
}

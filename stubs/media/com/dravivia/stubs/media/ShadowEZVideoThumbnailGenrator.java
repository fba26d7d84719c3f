// Stands in for the native side of cn.sytalia.ezmediautils.EZVideoThumbnailGenrator (libEZMediaUtils +
// FFmpeg): it really decodes the frames (jcodec, see MediaStub.frame).
package com.dravivia.stubs.media;

import android.graphics.Bitmap;

import cn.sytalia.ezmediautils.EZVideoThumbnailGenrator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EZVideoThumbnailGenrator.class)
public class ShadowEZVideoThumbnailGenrator {
    private String movie;
    private int width;
    private int height;
    private volatile boolean cancelled;

    @Implementation
    protected static void __staticInitializer__() {} // skips System.loadLibrary

    /** The frame at time seconds, scaled to width x height; null when it can't be decoded. */
    @Implementation
    protected static Bitmap genrateThumbnailImage(String url, float width, float height, float time) {
        return MediaStub.frame(url, time, (int) width, (int) height);
    }

    @Implementation
    protected long create() {
        return MediaStub.newHandle();
    }

    @Implementation
    protected void destory() {}

    @Implementation
    protected void setMovieFile(String url) {
        movie = url;
    }

    @Implementation
    protected void resize(float width, float height) {
        this.width = (int) width;
        this.height = (int) height;
    }

    @Implementation
    protected void cancel() {
        cancelled = true;
    }

    /** Blocks: onGenratedImage(frame, index) for each time that decodes, then onComplete. */
    @Implementation
    protected void genrateThumbnailImages(float[] times, EZVideoThumbnailGenrator.Listener listener) {
        int failed = 0;
        for (int i = 0; i < times.length && !cancelled; i++) {
            Bitmap frame = MediaStub.frame(movie, times[i], width, height);
            if (frame == null) {
                failed++;
            } else {
                listener.onGenratedImage(frame, i);
            }
        }
        if (cancelled) {
            listener.onComplete(-1, "cancelled");
        } else {
            listener.onComplete(failed == 0 ? 0 : -1, failed == 0 ? "ok" : failed + " frame(s) not decoded");
        }
    }
}

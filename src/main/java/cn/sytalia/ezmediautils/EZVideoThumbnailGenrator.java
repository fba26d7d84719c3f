/*
 * Wraps a native thumbnail generator from EZMediaUtils. The static genrateThumbnailImage returns
 * one Bitmap for a url, size and time without needing an instance. An instance holds a handle from
 * create, takes a movie through setMovieFile and a size through resize. It answers
 * genrateThumbnailImages through Listener, giving an image and index for each result and then a
 * completion code and message.
 */
package cn.sytalia.ezmediautils;

import android.graphics.Bitmap;

public class EZVideoThumbnailGenrator {
    static {
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avfilter");
        System.loadLibrary("avdevice");
        System.loadLibrary("EZMediaUtils");
    }

    public static native Bitmap genrateThumbnailImage(String url, float width, float height, float time);

    public EZVideoThumbnailGenrator() {
        objectPointer = create();
    }

    public void finalize() {
        // The -1 check and reset let finalize free the handle at most once.
        if (-1 != objectPointer) {
            try {
                super.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            destory();
            objectPointer = -1;
        }
    }

    public native void setMovieFile(String url);

    public native void resize(float width, float height);

    public native void genrateThumbnailImages(float[] times, Listener listener);

    public native void cancel();

    protected native long create();

    protected native void destory();

    protected long objectPointer = -1;

    public interface Listener {
        void onGenratedImage(Bitmap image, int index);

        void onComplete(int code, String msg);
    }

}

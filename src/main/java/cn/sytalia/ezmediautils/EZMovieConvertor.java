/*
 * Wraps a native conversion job from the EZMediaUtils library, holding the handle that doCreate
 * returns. setInputFile, setOutputFile and setTimeRange pass settings to that job. start reports
 * through Listener with progress values and then a final state and message, and cancel is a native
 * call on the same job.
 */
package cn.sytalia.ezmediautils;

import java.util.EventListener;

public class EZMovieConvertor {
    static {
        // The FFmpeg libraries are loaded ahead of EZMediaUtils so they are present when it loads.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avfilter");
        System.loadLibrary("avdevice");
        System.loadLibrary("EZMediaUtils");
    }

    public EZMovieConvertor() {
        objectPointer = doCreate();
    }

    public native void setInputFile(String file);

    public native void setOutputFile(String file);

    public native void setTimeRange(float from, float to);

    public native void start(Listener listener);

    public native void cancel();

    protected native long doCreate();

    protected native void doDestory();

    protected void finalize() {
        System.out.println("######=finialize");
        // Runs super.finalize first, then frees the handle and sets -1, so a repeated call skips
        // this block.
        if (-1 != objectPointer) {
            try {
                super.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            doDestory();
            objectPointer = -1;
        }

    }

    protected long objectPointer = -1;
    private static String TAG = "EZMovieConvertor";

    public interface Listener extends EventListener {
        void onProcess(final float progress);
        void onComplete(final int state,final String msg);
    }
}

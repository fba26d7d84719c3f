/*
 * Wraps a native publisher object from the EZ360Cam library. The constructor stores the handle
 * that create returns, and the native setters, start, stop and enqueue calls act on it. finalize
 * releases that handle once. Events reach Java through the Listener callbacks, while state returns
 * a plain int rather than the state enum.
 */
package cn.sytalia.Media;

import java.util.EventListener;

public class LiveStreamPublisher {
    static {
        System.loadLibrary("EZ360Cam");
    }

    public static native void cancel();

    public static native void test(String output, String input, int w, int h);

    public LiveStreamPublisher(String url) {
        // objectPointer stays -1 until create returns, and finalize treats -1 as meaning there is
        // nothing to release.
        objectPointer = create(url);
    }

    public void finalize() throws Throwable {
        // Setting -1 after destory makes a second finalize call do nothing; super.finalize is
        // reached only on this path.
        if (-1 != objectPointer) {
            destory();
            objectPointer = -1;
            super.finalize();
        }

    }

    private native long create(String url);

    private native void destory();

    /**
     * The player argument is a long, the same type as the handle Player.getObjectPointer exposes.
     */
    public native void setPlayerDataSource(long player, boolean isInner);

    public native void setListener(Listener listener);

    public native void setVideoProperties(int w, int h, int fps);

    public native void setVideoEnable(boolean enable);

    public native void setAudioEnable(boolean enable);

    public native void openMicrophone(boolean open);

    public native void setAudioProperties(int sampleRate, int channels, int bitRate);

    public native void setCacheSize(int size);

    public native int state();

    public native void start();

    public native void stop();

    public native void enqueueBitmapData(byte[] pixelData, int width, int height, long pts, int format, int stride);

    public native void enqueueH264Data(byte[] pixelData, long pts, long flags);

    private long objectPointer = -1;

    public enum state {
        Idle, Connecting, Connected, RequestData, Running, WillStop, Stopped, Flush
    }

    public interface Listener extends EventListener {
        void onStart();

        void onConnecting();

        void onStop(final int code, final String msg);
    }

}

/*
 * Wraps a native playback object from the EZ360Cam library, keeping its handle in objectPointer
 * from construction until finalize releases it. Playback control, capture and listener
 * registration are all native calls on that handle. play and stop each have an overload that first
 * registers a listener through a private native setter and then calls the plain native method. The
 * handle is readable through getObjectPointer, so other code can pass it on as a long.
 */
package cn.sytalia.Media;

import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.EventListener;

public class Player {
    static {
        System.loadLibrary("EZ360Cam");
    }

    public Player() {
        objectPointer = create();
    }

    public native void enableSoftDecoder(boolean soft);

    /**
     * Returns the value create produced, or -1 once finalize has run.
     */
    public long getObjectPointer() {
        return objectPointer;
    }

    public void finalize() throws Throwable {
        // Setting -1 after destory makes any later finalize call a no-op; super.finalize is
        // reached only on this path.
        if (-1 != objectPointer) {
            destory();
            objectPointer = -1;
            super.finalize();
        }

    }

    private native long create();

    private native void destory();

    public native void setListener(Listener listener);

    public native void setMovie(String url);

    public native void setTransport(String transport);

    public native void setAudioSampleRate(int rate);

    public native void setCacheSize(int size);

    private native void setOnPlayListener(onPlayListener listener);

    private native void setOnStopListener(onStopListener listener);

    public native void startCapture(onSampleDataLisener listener);

    public native void stopCapture();

    public native void play();

    /**
     * The listener is set before play so that it is already in place when playback is started.
     */
    public void play(onPlayListener listener) {
        setOnPlayListener(listener);
        play();
    }

    public native void resume();

    public native void pause();

    public native void stop();

    public void stop(onStopListener listener) {
        setOnStopListener(listener);
        stop();
    }

    public native int state();

    private long objectPointer = -1;

    public enum PlayerState {
        Inited, StatePerpared, Playing, Paused, WillStop, Stopped
    }

    public interface Listener extends EventListener {
        void onPerpare();

        void onPlay();

        void onStop();

        void onPlaying(final float progress);

        void onError(final int code, final String msg);

        void onCheckoutInfo(final ArrayList<MediaFormat> infos);

        void onComplete();

    }

    public interface onCompleteListener {
        void onComplete();
    }

    public interface onPlayListener {
        void onPlay();
    }

    public interface onStopListener {
        void onStop();
    }


    /**
     * 获取到的数据流信息回调
     */
    public interface onSampleDataLisener {
        void onSampleData(MediaFormat mediaFormat, byte[] sampleData, float sampleTimeUs);
    }
}

/*
 * Wraps a native movie player from the EZMediaPlayer library, holding its handle in objectPointer
 * from docreate until finalize calls dodestory. Each public method forwards directly to a
 * protected native counterpart without checking objectPointer. State comes back as an int, which
 * getState maps onto EZMoviePlayerState. Listeners reach native code through setListener, which
 * also keeps a Java reference. They can also arrive through the play and stop overloads, which
 * register a start or completion callback first.
 */
package cn.sytalia.mediacodec;

import android.view.Surface;

import java.util.EventListener;

public class EZMoviePlayer {
    static {
        // The FFmpeg libraries load before EZMediaPlayer so they are present when it loads.
        System.loadLibrary("swscale");
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avdevice");
        System.loadLibrary("avfilter");
        System.loadLibrary("EZMediaPlayer");
    }

    public EZMoviePlayer() {
        objectPointer = docreate();
    }

    protected native long docreate();

    public void finalize() {
        // super.finalize runs before dodestory, and the -1 reset stops a later call from freeing
        // the handle twice.
        if (-1 != objectPointer) {
            try {
                super.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            dodestory();
            objectPointer = -1;
        }
    }

    protected native void dodestory();

    public void setMovie(String filePath) {
        dosetMovie(filePath);
    }

    protected native void dosetMovie(String filePath);

    public void setSoftCoder(boolean enable) {
        dosetCoder(enable);
    }

    protected native void dosetCoder(boolean enable);

    public boolean perpare() {
        return doperpare();
    }

    public void disableAudio(boolean disable) {
        doDisableAudio(disable);
    }

    protected native void doDisableAudio(boolean disable);

    protected native boolean doperpare();

    public void setListener(Listener l) {
        // The field holds the same listener object that is handed to native code.
        listener = l;
        dosetListener(listener);
    }

    protected native void dosetListener(Listener l);



    /**
     * set the player displayer
     * @param surface surface maybe nativeWindow or TextureView Surface
     */
    public void setSurface(Surface surface) {
        dosetSurface(surface);
    }

    protected native void dosetSurface(Surface surface);

    public void play() {
        doplay();
    }

    protected native void doplay();

    public void pause() {
        dopause();
    }

    protected native void dopause();

    public void resume() {
        doresume();
    }

    protected native void doresume();

    public void stop() {
        dostop();
    }

    protected native void dostop();

    protected native void doshutdown();

    public void shutdown() {
        doshutdown();
    }

    protected long objectPointer = -1;
    protected Listener listener;
    private static String TAG = "EZMoviePlayer";

    public void play(onStartListener listener) {
        // The start listener is registered before doplay, so it is already set when playback
        // begins.
        dosetOnStartListener(listener);
        doplay();
    }

    protected native void dosetOnStartListener(onStartListener listener);

    public void stop(onCompleteListener listener) {
        // This follows the same order as play: the completion listener is set before dostop runs.
        dosetOnCompleteListener(listener);
        dostop();
    }

    protected native void dosetOnCompleteListener(onCompleteListener listener);

    public boolean seekTo(float seconds) {
        // Returns the result of doseekTo unchanged, and seconds is passed through as given.
        return doseekTo(seconds);
    }

    protected native boolean doseekTo(float seconds);

    public void playBetween(float start, float end) {
        doplayBetween(start, end);
    }

    protected native void doplayBetween(float start, float end);

    public void rewind() {
        dorewind();
    }

    protected native void dorewind();

    public EZMoviePlayerState getState() {
        // Inited is the fallback. A code of 3 from dogetState maps to Paused, while any code
        // outside 0 to 5, for example 7, leaves the result as Inited.
        EZMoviePlayerState state = EZMoviePlayerState.Inited;
        switch (dogetState()) {
            case 0:
                state = EZMoviePlayerState.Inited;
                break;
            case 1:
                state = EZMoviePlayerState.StatePerpared;
                break;

            case 2:
                state = EZMoviePlayerState.Playing;
                break;

            case 3:
                state = EZMoviePlayerState.Paused;
                break;
            case 4:
                state = EZMoviePlayerState.WillStop;
                break;
            case 5:
                state = EZMoviePlayerState.Stopped;
                break;
        }
        return state;
    }

    protected native int dogetState();

    /**
     * The declared order matches the codes 0 to 5 that getState maps from, and Player.PlayerState
     * lists the same six names.
     */
    public enum EZMoviePlayerState {
        Inited, StatePerpared, Playing, Paused, WillStop, Stopped
    }

    public interface Listener extends EventListener {
        void onPerpare();

        void onStart();

        void onStop();

        void onPlaying(final float progress);

        void onError(final int code, final String msg);

        void onCheckoutInfo(final int width, final int height, final float duration);

        void onComplete();
    }

    public interface onCompleteListener {
        void onComplete();
    }

    public interface onStartListener {
        void onStart();
    }

}

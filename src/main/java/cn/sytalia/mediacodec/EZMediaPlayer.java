/*
 * Wraps a native player and picks its JNI library by Android version. Every public method checks
 * objectPointer, so nothing reaches native code once the handle is -1. Besides the native state it
 * keeps its own int state: 2 for playing, 3 for paused and 4 for stopping, updated in play, pause,
 * resume and stop. The listener is kept in a field as well as passed to native code.
 */
package cn.sytalia.mediacodec;

import android.os.Build;
import android.view.Surface;

public class EZMediaPlayer {
    static {
        System.loadLibrary("swscale");
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avdevice");
        System.loadLibrary("avfilter");
        // API 21 and above load EZMediaPlayer; older devices load EZMediaPlayerJni_B5.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            System.loadLibrary("EZMediaPlayer");
        } else {
            System.loadLibrary("EZMediaPlayerJni_B5");
        }
    }

    public EZMediaPlayer() {
        objectPointer = docreate();
    }

    protected native long docreate();

    public void finalize() {
        if (-1 != objectPointer) {
            dodestory();
            objectPointer = -1;
        }
    }

    protected native void dodestory();

    public void setMovie(String filePath) {
        if (-1 != objectPointer) {
            dosetMovie(filePath);
        }
    }

    protected native void dosetMovie(String filePath);

    public boolean perpare() {
        // Without a handle there is nothing to prepare, so this returns false instead of calling
        // native code.
        if (-1 == objectPointer) {
            return false;
        }
        return doperpare();
    }

    protected native boolean doperpare();

    public void setListener(EZMediaPlayerListener listener) {
        if (-1 != objectPointer) {
            // The listener is stored only when a handle exists, so the field stays null after a
            // call made with no handle.
            this.listener = listener;
            dosetListener(this.listener);
        }
    }

    protected native void dosetListener(EZMediaPlayerListener listener);

    /**
     * set the player displayer
     *
     * @param surface surface maybe nativeWindow or TextureView Surface
     */

    public void setSurface(Surface surface) {
        if (-1 != objectPointer) {
            dosetSurface(surface);
        }
    }

    protected native void dosetSurface(Surface surface);

    public void play() {
        // 2: playing
        if (-1 != objectPointer && 2 != state) {
            state = 2;
            doplay();
        }
    }

    protected native void doplay();

    public void pause() {
        if (-1 != objectPointer) {
            // 3: paused
            state = 3;
            dopause();
        }
    }

    protected native void dopause();

    public void resume() {
        if (-1 != objectPointer) {
            // state becomes 2 only after doresume returns.
            doresume();
            state = 2;
        }
    }

    protected native void doresume();

    public void stop() {
        if (-1 != objectPointer) {
            // 4: stopping
            state = 4;
            dostop();
        }
    }

    protected native void dostop();

    public void checkoutInfos() {
        if (-1 != objectPointer) {
            docheckoutInfos();
        }
    }

    protected native void docheckoutInfos();

    protected long objectPointer = -1;
    protected EZMediaPlayerListener listener;
    protected int state = 0;
    private static String TAG = "EZMediaPlayer";
}

// Stands in for the native side of cn.sytalia.mediacodec.EZMoviePlayer (libEZMediaPlayer + FFmpeg).
// It draws nothing; it keeps the player's state and calls the listener from its own thread.
package com.dravivia.stubs.media;

import android.view.Surface;

import cn.sytalia.mediacodec.EZMoviePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EZMoviePlayer.class)
public class ShadowEZMoviePlayer {
    private volatile EZMoviePlayer.Listener listener;
    private volatile EZMoviePlayer.onStartListener onStart;
    private volatile EZMoviePlayer.onCompleteListener onComplete;
    private volatile Surface surface;

    private final MediaStub.Playback playback = new MediaStub.Playback() {
        @Override
        protected void started(MediaStub.Info info) {
            EZMoviePlayer.Listener l = listener;
            if (l != null) {
                l.onCheckoutInfo(info.width, info.height, info.durationSec * 1e6f); // microseconds
                l.onStart();
            }
            if (onStart != null) {
                onStart.onStart();
            }
        }

        @Override
        protected void playing(float fraction) {
            EZMoviePlayer.Listener l = listener;
            if (l != null) {
                l.onPlaying(fraction);
            }
        }

        @Override
        protected void stopped(String error) {
            EZMoviePlayer.Listener l = listener;
            if (l != null) {
                if (error != null) {
                    l.onError(-1, error);
                }
                l.onStop();
                l.onComplete();
            }
            if (onComplete != null) {
                onComplete.onComplete();
            }
        }
    };

    /** The source given to setMovie, for tests. */
    public String getSource() {
        return playback.source;
    }

    /** The last surface given to setSurface, for tests. */
    public Surface getSurface() {
        return surface;
    }

    @Implementation
    protected static void __staticInitializer__() {} // skips System.loadLibrary

    @Implementation
    protected long docreate() {
        return MediaStub.newHandle();
    }

    @Implementation
    protected void dodestory() {
        playback.destroy();
    }

    @Implementation
    protected void dosetMovie(String filePath) {
        playback.source = filePath;
    }

    @Implementation
    protected void dosetCoder(boolean soft) {}

    @Implementation
    protected void doDisableAudio(boolean disable) {}

    @Implementation
    protected boolean doperpare() {
        boolean readable = playback.prepare();
        EZMoviePlayer.Listener l = listener;
        if (l != null) {
            new Thread(l::onPerpare).start();
        }
        return readable;
    }

    @Implementation
    protected void dosetListener(EZMoviePlayer.Listener l) {
        listener = l;
    }

    @Implementation
    protected void dosetSurface(Surface s) {
        surface = s;
    }

    @Implementation
    protected void doplay() {
        playback.play();
    }

    @Implementation
    protected void doplayBetween(float start, float end) {
        playback.playBetween(start, end); // the callers pass the end time, not a duration
    }

    @Implementation
    protected void dopause() {
        playback.pause();
    }

    @Implementation
    protected void doresume() {
        playback.resume();
    }

    @Implementation
    protected void dostop() {
        playback.stop();
    }

    @Implementation
    protected void doshutdown() {
        playback.shutdown();
    }

    @Implementation
    protected boolean doseekTo(float sec) {
        playback.seek(sec);
        return true;
    }

    @Implementation
    protected void dorewind() {
        playback.seek(0);
    }

    @Implementation
    protected int dogetState() {
        return playback.state();
    }

    @Implementation
    protected void dosetOnStartListener(EZMoviePlayer.onStartListener l) {
        onStart = l;
    }

    @Implementation
    protected void dosetOnCompleteListener(EZMoviePlayer.onCompleteListener l) {
        onComplete = l;
    }
}

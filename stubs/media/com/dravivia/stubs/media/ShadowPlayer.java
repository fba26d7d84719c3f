// Stands in for the native side of cn.sytalia.Media.Player (libEZ360Cam), the 360 player behind GLView.
// It decodes nothing; it keeps the player's state and calls the listener from its own thread.
package com.dravivia.stubs.media;

import android.media.MediaFormat;

import cn.sytalia.Media.Player;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(Player.class)
public class ShadowPlayer {
    private volatile Player.Listener listener;
    private volatile Player.onPlayListener onPlay;
    private volatile Player.onStopListener onStop;

    private final MediaStub.Playback playback = new MediaStub.Playback() {
        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        protected void started(MediaStub.Info info) {
            if (onPlay != null) {
                onPlay.onPlay();
            }
            Player.Listener l = listener;
            if (l != null) {
                l.onPlay();
                // Declared ArrayList<Float>, but every caller reads item 0 as a MediaFormat.
                MediaFormat format = MediaFormat.createVideoFormat(info.mime, info.width, info.height);
                format.setFloat("durationUs", info.durationSec * 1e6f);
                ArrayList list = new ArrayList();
                list.add(format);
                l.onCheckoutInfo(list);
            }
        }

        @Override
        protected void playing(float fraction) {
            Player.Listener l = listener;
            if (l != null) {
                l.onPlaying(fraction);
            }
        }

        @Override
        protected void stopped(String error) {
            Player.Listener l = listener;
            if (l != null) {
                if (error != null) {
                    l.onError(-1, error);
                }
                l.onStop();
                l.onComplete();
            }
            if (onStop != null) {
                onStop.onStop();
            }
        }
    };

    /** The source given to setMovie, for tests. */
    public String getSource() {
        return playback.source;
    }

    @Implementation
    protected static void __staticInitializer__() {} // skips System.loadLibrary

    @Implementation
    protected long create() {
        return MediaStub.newHandle();
    }

    @Implementation
    protected void destory() {
        playback.destroy();
    }

    @Implementation
    protected void enableSoftDecoder(boolean soft) {}

    @Implementation
    protected void setListener(Player.Listener l) {
        listener = l;
    }

    @Implementation
    protected void setMovie(String url) {
        playback.source = url;
    }

    @Implementation
    protected void setTransport(String transport) {}

    @Implementation
    protected void setAudioSampleRate(int rate) {}

    @Implementation
    protected void setCacheSize(int size) {}

    @Implementation
    protected void setOnPlayListener(Player.onPlayListener l) {
        onPlay = l;
    }

    @Implementation
    protected void setOnStopListener(Player.onStopListener l) {
        onStop = l;
    }

    @Implementation
    protected void startCapture(Player.onSampleDataLisener l) {} // nothing is decoded, so no samples

    @Implementation
    protected void stopCapture() {}

    @Implementation
    protected void play() {
        playback.play();
    }

    @Implementation
    protected void resume() {
        playback.resume();
    }

    @Implementation
    protected void pause() {
        playback.pause();
    }

    @Implementation
    protected void stop() {
        playback.stop();
    }

    @Implementation
    protected int state() {
        return playback.state();
    }
}

/*
 * Callbacks that EZMediaPlayer hands to native code: prepare, position, completion, and stream
 * size and duration.
 */
package cn.sytalia.mediacodec;

import java.util.EventListener;

public interface EZMediaPlayerListener extends EventListener {
    void onPerpare();

    void onPlayPositionChanged(final float pts);

    void onPlayComplete();

    void onCheckoutInfo(final int width, final int height, final float duration);
}

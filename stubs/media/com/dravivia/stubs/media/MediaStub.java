// Media work for the shadows of the native cn.sytalia classes: reads an MP4/MOV header and
// grabs a frame (jcodec), cuts a time range (mp4parser), and keeps a player's clock (Playback).
package com.dravivia.stubs.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.scale.ColorUtil;
import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class MediaStub {

    /** Playback speed of the stand-in players (1 = real time); tests may raise it. */
    public static volatile float speed = 1f;

    private static final AtomicLong HANDLES = new AtomicLong();

    private MediaStub() {
    }

    /** A new native-style handle (never -1) for the shadows' create methods. */
    public static long newHandle() {
        return HANDLES.incrementAndGet();
    }

    /** What a player reports in onCheckoutInfo. A stream (URL) has width 0 and duration 0. */
    public static final class Info {
        public int width, height;
        public float durationSec;
        public String mime;
    }

    /** The header of a local MP4/MOV, an empty Info for a URL, or null when the file can't be read. */
    public static Info probe(String source) {
        Info info = new Info();
        if (source != null && source.contains("://")) {
            return info;
        }
        try {
            MovieBox movie = MP4Util.parseMovie(new File(source));
            info.durationSec = (float) movie.getDuration() / movie.getTimescale();
            TrakBox video = movie.getVideoTrack();
            if (video != null) {
                info.width = video.getCodedSize().getWidth();
                info.height = video.getCodedSize().getHeight();
                String fourcc = video.getSampleEntries()[0].getFourcc();
                info.mime = fourcc.startsWith("avc") ? "video/avc"
                        : fourcc.startsWith("hvc") || fourcc.startsWith("hev") ? "video/hevc"
                        : "video/" + fourcc.trim();
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The frame at sec seconds (clamped into the movie), scaled to w x h when both are > 0; null on failure. */
    public static Bitmap frame(String path, double sec, int w, int h) {
        try (SeekableByteChannel ch = NIOUtils.readableChannel(new File(path))) {
            FrameGrab grab = FrameGrab.createFrameGrab(ch);
            double duration = grab.getVideoTrack().getMeta().getTotalDuration();
            Picture pic = grab.seekToSecondPrecise(Math.max(0, Math.min(sec, duration - 0.1))).getNativeFrame();
            Bitmap bitmap = pic == null ? null : toBitmap(pic);
            return bitmap == null || w <= 0 || h <= 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);
        } catch (Exception e) {
            return null;
        }
    }

    /** A decoded jcodec Picture (any colour space) as an ARGB_8888 Bitmap. */
    public static Bitmap toBitmap(Picture src) {
        Picture pic = src.cropped();
        Picture rgb = pic;
        if (pic.getColor() != ColorSpace.RGB) {
            rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
        }
        byte[] data = rgb.getPlaneData(0); // packed R,G,B, each stored as value - 128
        int[] argb = new int[rgb.getWidth() * rgb.getHeight()];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xff000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
        }
        return Bitmap.createBitmap(argb, rgb.getWidth(), rgb.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes seconds [from, to] of input to output, without re-encoding. The start moves back to
     * the sync (key) frame at or before from; to is clamped to the movie's end.
     */
    public static void cut(String input, String output, double from, double to) throws IOException {
        Movie movie = MovieCreator.build(input);
        for (Track track : movie.getTracks()) {
            long[] sync = track.getSyncSamples();
            if (sync != null && sync.length > 0) {
                double[] times = sampleTimes(track);
                if (from >= times[times.length - 1]) {
                    throw new IOException("the range starts after the end of " + input);
                }
                double keyTime = 0;
                for (long s : sync) {
                    if (times[(int) s - 1] <= from + 1e-6) {
                        keyTime = Math.max(keyTime, times[(int) s - 1]);
                    }
                }
                from = keyTime;
                break;
            }
        }
        List<Track> clipped = new ArrayList<>();
        for (Track track : movie.getTracks()) {
            double[] times = sampleTimes(track);
            int n = times.length - 1, first = 0, end = 0;
            while (first < n && times[first] < from - 1e-6) {
                first++;
            }
            while (end < n && times[end] < to - 1e-6) {
                end++;
            }
            if (end > first) { // samples [first, end) start inside the range
                clipped.add(new ClippedTrack(track, first, end));
            }
        }
        if (clipped.isEmpty()) {
            throw new IOException("nothing in [" + from + ", " + to + "] of " + input);
        }
        movie.setTracks(clipped);
        Container out = new DefaultMp4Builder().build(movie);
        try (FileOutputStream fos = new FileOutputStream(output)) {
            out.writeContainer(fos.getChannel());
        }
    }

    /** The start time (s) of each sample of a track; one extra entry holds the track's end. */
    private static double[] sampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        double scale = track.getTrackMetaData().getTimescale();
        double[] times = new double[durations.length + 1];
        for (int i = 0; i < durations.length; i++) {
            times[i + 1] = times[i] + durations[i] / scale;
        }
        return times;
    }

    /**
     * The clock of a stand-in player: its state (the ints of EZMoviePlayerState / PlayerState) and
     * position, and a thread of its own that calls the hooks: started, then playing(fraction) every
     * 100 ms, and at the end (or after stop) stopped. A stream has no duration: it plays until stopped.
     */
    public abstract static class Playback {
        public static final int INITED = 0, PREPARED = 1, PLAYING = 2, PAUSED = 3, WILL_STOP = 4, STOPPED = 5;

        public volatile String source;
        private int state = INITED;
        private int run;             // bumped to silence the running thread (shutdown, destroy)
        private Thread thread;
        private float pos, from, to; // seconds
        private long anchor;         // System.nanoTime() when pos was set while playing

        /** onCheckoutInfo and onStart / onPlay. */
        protected abstract void started(Info info);

        protected abstract void playing(float fraction);

        /** onError(-1, error) when error is not null, then onStop and onComplete. */
        protected abstract void stopped(String error);

        public synchronized int state() {
            return state;
        }

        public synchronized boolean prepare() {
            if (state == INITED || state == STOPPED) {
                state = PREPARED;
            }
            return probe(source) != null;
        }

        /** Plays from the current position to the end; resumes when paused. */
        public synchronized void play() {
            if (state == PAUSED) {
                resume();
            } else if (state != PLAYING) {
                start(pos, 0, Float.MAX_VALUE);
            }
        }

        /** Plays seconds [start, end]; playing(fraction) counts within that range. */
        public synchronized void playBetween(float start, float end) {
            start(start, start, end);
        }

        private void start(float at, float rangeFrom, float rangeTo) {
            final int me = ++run;
            state = PLAYING;
            pos = at;
            from = rangeFrom;
            to = rangeTo;
            anchor = System.nanoTime();
            thread = new Thread(() -> loop(me), getClass().getName());
            thread.setDaemon(true);
            thread.start();
        }

        public synchronized void pause() {
            if (state == PLAYING) {
                pos = position();
                state = PAUSED;
            }
        }

        public synchronized void resume() {
            if (state == PAUSED) {
                anchor = System.nanoTime();
                state = PLAYING;
            }
        }

        /** Moves to sec seconds; negative values (the callers' "refresh") are ignored. */
        public synchronized void seek(float sec) {
            if (sec >= 0) {
                pos = sec;
                anchor = System.nanoTime();
            }
        }

        /** WillStop, then (from the player's thread) Stopped and stopped(). */
        public synchronized void stop() {
            if (state == WILL_STOP || state == STOPPED) {
                return;
            }
            state = WILL_STOP;
            if (thread == null || !thread.isAlive()) {
                final int me = run;
                thread = new Thread(() -> finish(me, null), getClass().getName());
                thread.setDaemon(true);
                thread.start();
            }
        }

        /** Drops the movie (a pending stop still reports) and goes back to Inited. */
        public void shutdown() {
            Thread t;
            synchronized (this) {
                if (state != WILL_STOP) {
                    run++;
                }
                t = thread;
            }
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (this) {
                run++;
                state = INITED;
                pos = 0;
                thread = null;
            }
        }

        /** Ends the thread without any callback. */
        public synchronized void destroy() {
            run++;
            state = INITED;
            thread = null;
        }

        private float position() {
            return state == PLAYING ? pos + (System.nanoTime() - anchor) / 1e9f * speed : pos;
        }

        private void loop(int me) {
            Info info = probe(source);
            boolean live = info != null && info.durationSec <= 0;
            boolean go;
            synchronized (this) {
                if (me != run) {
                    return;
                }
                if (info != null && !live) {
                    to = Math.min(to, info.durationSec);
                    pos = pos < from || pos >= to ? from : pos;
                }
                anchor = System.nanoTime(); // the clock starts after the header was read
                go = info != null && state != WILL_STOP;
            }
            if (go) {
                started(info);
            }
            while (go) {
                float fraction = -1;
                boolean end = false;
                synchronized (this) {
                    if (me != run) {
                        return;
                    }
                    if (state == WILL_STOP) {
                        break;
                    }
                    if (state == PLAYING && !live) {
                        float now = position();
                        end = now >= to;
                        fraction = end ? 1f : (now - from) / (to - from);
                    }
                }
                if (fraction >= 0) {
                    playing(fraction);
                }
                if (end) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            finish(me, info == null ? "cannot open " + source : null);
        }

        private void finish(int me, String error) {
            synchronized (this) {
                if (me != run) {
                    return;
                }
                state = STOPPED;
                pos = 0;
            }
            stopped(error);
        }
    }
}

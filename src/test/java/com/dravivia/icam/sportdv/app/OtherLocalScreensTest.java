/*
 * Drives local, camera-free screens through Robolectric: an ad page, a plain web page, and two
 * video players. Each test builds its activity from an intent, clicks its views and steps the main
 * looper with Screens. A WebApiStub started before each test and stopped after it records the
 * feedback the ad screen posts, which reported() counts. The players are fed jcodec-made MP4
 * files, through shadowed MediaExtractor and MediaCodec where the decoder needs them. They end by
 * checking that their helper threads have stopped, against counts taken at the start.
 */
package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.activity.EZADActivity;
import com.dravivia.icam.sportdv.app.activity.EZPlayer;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.activity.PlayerVideoActivity;
import com.dravivia.icam.sportdv.app.activity.WebViewActivity;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.common.VideoDecoder;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;
import com.dravivia.icam.sportdv.stub.WebApiStub;
import com.dravivia.stubs.media.MediaStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OtherLocalScreensTest {

    /**
     * Fresh per test: startWebApi builds and starts it, and stopWebApi stops it, so feedback never
     * carries across tests.
     */
    private WebApiStub web;

    @Before
    public void startWebApi() throws Exception {
        web = new WebApiStub(8888).start();
    }

    @After
    public void stopWebApi() {
        web.stop();
    }

    /**
     * True only when exactly count feedback records have the given type, so an extra report fails
     * the check as surely as a missing one.
     */
    private boolean reported(int type, int count) {
        int n = 0;
        for (Map<String, Object> r : web.popupFeedback()) {
            // Both sides go through String.valueOf, so a type stored as an Integer, a Long or a
            // String all match; for example, 9 matches "9".
            n += String.valueOf(type).equals(String.valueOf(r.get("type"))) ? 1 : 0;
        }
        return n == count;
    }

    @Test
    public void adShowsReportsScrollsMailsBlocksAndCloses() {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        GlobalApp.screenWidth = dm.widthPixels;   // as the launcher (ADActivity) sets them
        GlobalApp.screenHeight = dm.heightPixels;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EZADActivity.class)
                .putExtra("extra_intent_ez_ad_url", "ad/summer.html");
        EZADActivity ad = Robolectric.buildActivity(EZADActivity.class, intent).setup().get();
        WebView page = ad.findViewById(R.id.webview_layout);
        // The relative ad path from the extra is expected to be loaded under the ad server's base,
        // not as given.
        assertEquals("http://api.camserver.example/ad/summer.html", shadowOf(page).getLastLoadedUrl());
        // Showing the ad posts one type-0 report; the wait gives the app's own thread time to post
        // it.
        assertTrue(Screens.waitFor(() -> reported(0, 1), 5000));
        assertEquals("ad/summer.html", web.popupFeedback().get(0).get("url"));

        // the keyboard shows: the window shrinks (adjustResize), the ad scrolls to its bottom
        View decor = ad.getWindow().getDecorView();
        // The decor view's current size is the full window; halving only the height imitates a
        // soft keyboard under adjustResize.
        int w = decor.getWidth(), h = decor.getHeight();
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h / 2, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h / 2);
        // Layout alone does not notify listeners, so the global-layout callback is fired by hand
        // for the screen to react.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        ScrollView scroll = ad.findViewById(R.id.ad_scroll);
        // Advances the looper clock so that a delayed scroll can run before scrollY is read.
        Screens.pass(1000);
        assertTrue("scrollY " + scroll.getScrollY(), scroll.getScrollY() > 0);

        // a mailto: link opens the mail chooser
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@ads.example");
        // The mailto link is expected to start a chooser that wraps a SENDTO intent carrying the
        // same URI.
        Intent chooser = Screens.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@ads.example", mail.getDataString());

        // a block: link reports type 1, keeps the ad blocked and closes
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "block:ad");
        // Both must hold together: one type-1 report and the ad screen finishing.
        assertTrue(Screens.waitFor(() -> reported(1, 1) && ad.isFinishing(), 5000));
        // The blocked ad's path is kept in the "ad_block" preference.
        assertEquals("ad/summer.html", PreferencesUtils.getValue(ad, "ad_block", ""));

        // the close button reports type 9 and counts the week's closes
        PreferencesUtils.saveValue(ad, "ad_link", "ad/winter.html");
        for (int i = 1; i <= 2; i++) {
            // Each pass builds a new screen with no intent and closes it through its close view,
            // giving two type-9 reports in all.
            EZADActivity next = Robolectric.buildActivity(EZADActivity.class).setup().get();
            next.findViewById(R.id.webview_close).performClick();
            assertTrue(next.isFinishing());
        }
        assertTrue(Screens.waitFor(() -> reported(9, 2), 5000));
        assertEquals("ad/winter.html", web.popupFeedback().get(web.popupFeedback().size() - 1).get("url"));
        assertEquals(1, PreferencesUtils.getValue(ad, "ONE_WEEK_RIGHT_BTN_CLOSED", -1));
    }

    @Test
    public void webPageShowsItsImageAndGoesBackToMain() {
        web.putImage("http://img.example/banner.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("extra_webview_load_url", "http://www.sportnews.example/show/news.php?catalog=1")
                .putExtra("extra_webview_load_title", "News")
                .putExtra("extra_webview_load_img_url", "http://img.example/banner.png");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("http://www.sportnews.example/show/news.php?catalog=1", shadowOf(webView).getLastLoadedUrl());
        ImageView image = page.findViewById(R.id.img);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(Screens.waitFor(() -> image.getBackground() != null, 5000));
        assertEquals(1, web.requests("img.example", "/banner.png").size());

        page.findViewById(R.id.left_img_back).performClick();
        assertEquals(MainFragActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    /** Robolectric's MediaExtractor has no sample clock: each advance moves it one frame on (the host's part). */
    @Implements(MediaExtractor.class)
    public static class SampleClock extends ShadowMediaExtractor {
        /**
         * Static, so the test sets one frame length before any extractor exists; every shadow
         * instance reads it.
         */
        static long frameUs;
        private long time;

        @Implementation
        protected boolean advance() {
            // Time moves on before the real advance, so the first sample reads 0 and each later
            // one is a frame further on.
            time += frameUs;
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            return time;
        }
    }

    /** A real MP4 of the given length (2 frames a second), made with jcodec. */
    private static File video(String name, int seconds) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Two frames per second, so a clip of n seconds gets 2n frames; for example, 8 seconds
        // gives 16 frames.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 2);
        for (int i = 0; i < seconds * 2; i++) {
            encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
        }
        encoder.finish();
        return file;
    }

    /** How many threads of the given class run. */
    private static long running(String type) {
        // Counts live threads whose runtime class is the given name, inner classes included with
        // their '$' form.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals(type)).count();
    }

    /**
     * The fake holder never creates a surface, so every callback registered on it is called by
     * hand, as created or as destroyed.
     */
    private static void surface(PlayerVideoActivity player, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) player.findViewById(R.id.surface1)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Test
    @Config(shadows = SampleClock.class)
    public void videoPlaysPausesHidesSharesAndCloses() throws IOException {
        // Thread counts are taken before anything starts, so threads left by earlier tests do not
        // count against this one.
        String timer = PlayerVideoActivity.class.getName() + "$HideTimerThread";
        long timers = running(timer), decoders = running(VideoDecoder.class.getName());
        File file = video("clip.mp4", 8);
        MediaStub.Info info = MediaStub.probe(file.getPath());
        MediaFormat format = MediaFormat.createVideoFormat(info.mime, info.width, info.height);
        // The duration key is in microseconds; a probed 8.0 s gives 8,000,000.
        format.setLong(MediaFormat.KEY_DURATION, (long) (info.durationSec * 1e6));
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Added first, the audio track takes index 0, so the player has to find the video track
        // rather than use the first one.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[0]); // its audio track first
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, bytes);
        // Sized from the whole file, so any one sample fits in a buffer; the +1 keeps it above
        // zero even for a file under 16 bytes.
        int frame = bytes.length / 16 + 1;   // one input buffer a frame
        // The stub decoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder(info.mime, new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));
        // Half a second per sample, which matches the clip's 2 frames a second.
        SampleClock.frameUs = 500_000;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerVideoActivity.class)
                .putExtra("download_video_play_path", file.getPath()).putExtra("NO_SHARE", 2);
        ActivityController<PlayerVideoActivity> screen =
                Robolectric.buildActivity(PlayerVideoActivity.class, intent).setup();
        PlayerVideoActivity player = screen.get();
        surface(player, true);
        TextView time = player.findViewById(R.id.current_time);
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        assertEquals("00:08", ((TextView) player.findViewById(R.id.durtion)).getText().toString());
        // Two samples at 0.5 s each bring the clock to 00:01.
        assertTrue(Screens.waitFor(() -> "00:01".equals(time.getText().toString()), 3000));
        // This is the progress the test expects one second into the eight-second clip.
        assertEquals(12, seekBar.getProgress());

        ImageView play = player.findViewById(R.id.play);
        play.performClick();
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // A wait that never ends early: the looper keeps turning for 1.5 s, so a paused player
        // must leave the time at 00:01.
        Screens.waitFor(() -> false, 1500);
        assertEquals("00:01", time.getText().toString());
        play.performClick();
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertTrue(Screens.waitFor(() -> seekBar.getProgress() > 12, 3000));

        // Left alone, the controls are expected to hide within seven seconds.
        assertTrue(Screens.waitFor(() -> player.findViewById(R.id.control_layout).getVisibility() == View.GONE, 7000));
        player.findViewById(R.id.video_share).performClick();
        // The share view starts a chooser; the SEND intent it wraps is pulled from the chooser's
        // EXTRA_INTENT.
        Intent share = Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(Screens.waitFor(player::isFinishing, 6000));
        screen.pause().stop().destroy();

        // an hour-long clip shows its hours; paused, then its surface gone, the decoder ends and play does nothing;
        // each screen's hide timer ends with it
        MediaFormat hour = MediaFormat.createVideoFormat(info.mime, info.width, info.height);
        // 3,725,000,000 µs is 3725 s, or 1 h 2 min 5 s, which the label must show as 01:02:05.
        hour.setLong(MediaFormat.KEY_DURATION, 3_725_000_000L);
        // "hour.mp4" is not on disk: the shadow extractor serves the same bytes under that bare
        // path, with the long duration.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("hour.mp4"), hour, bytes);
        screen = Robolectric.buildActivity(PlayerVideoActivity.class,
                intent.putExtra("download_video_play_path", "hour.mp4")).setup();
        surface(screen.get(), true);
        assertEquals("01:02:05", ((TextView) screen.get().findViewById(R.id.durtion)).getText().toString());
        screen.get().findViewById(R.id.play).performClick();
        // Gives the decoder time to stop at the pause before the surface is taken away.
        Screens.waitFor(() -> false, 600);
        surface(screen.get(), false);
        screen.get().findViewById(R.id.play).performClick();
        screen.pause().stop().destroy();
        // Both thread counts must fall back to their starting values once the screens are
        // destroyed.
        assertTrue(Screens.waitFor(() -> running(timer) == timers
                && running(VideoDecoder.class.getName()) == decoders, 3000));
    }

    @Test
    public void ezPlayerClosesOnBackPlaysPausesAndClosesAtTheEnd() throws IOException {
        String timer = EZPlayer.class.getName() + "$HideTimerThread";
        // Baseline for this player's hide timer threads; no SampleClock shadow is set here, so
        // this player runs without the extractor shadows above.
        long timers = running(timer);
        File file = video("ez.mp4", 6);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EZPlayer.class)
                .putExtra("download_video_play_path", file.getPath());
        // back first: the first screen of a run is slow to set up, and the player plays meanwhile
        ActivityController<EZPlayer> firstScreen = Robolectric.buildActivity(EZPlayer.class, intent).setup();
        EZPlayer first = firstScreen.get();
        first.findViewById(R.id.common_back).performClick();
        assertTrue(first.isFinishing());
        firstScreen.pause().stop().destroy();

        ActivityController<EZPlayer> screen = Robolectric.buildActivity(EZPlayer.class, intent).setup();
        EZPlayer player = screen.get();
        TextView duration = player.findViewById(R.id.durtion);
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // Both must hold at once: the six-second label and some playback progress.
        assertTrue(Screens.waitFor(() -> "00:06".equals(duration.getText().toString())
                && seekBar.getProgress() > 0, 3000));

        ImageView play = player.findViewById(R.id.play);
        play.performClick();
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The first wait lets updates already in flight settle; the progress read after it must
        // stay put for the next 600 ms.
        Screens.waitFor(() -> false, 200);
        int at = seekBar.getProgress();
        Screens.waitFor(() -> false, 600);
        assertEquals(at, seekBar.getProgress());
        play.performClick();
        assertTrue(Screens.waitFor(() -> seekBar.getProgress() > at, 2000));
        assertTrue(Screens.waitFor(player::isFinishing, 8000));   // onComplete
        screen.pause().stop().destroy();

        // an hour-long clip (2 frames of 31 min 2 s) shows its hours; each screen's hide timer ends with it
        File hour = new File(file.getParent(), "hour.mp4");
        // One frame per 1862 s (31 min 2 s); two frames make 3724 s, shown as 01:02:04.
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(hour), new Rational(1, 1862));
        encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
        encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
        encoder.finish();
        screen = Robolectric.buildActivity(EZPlayer.class,
                intent.putExtra("download_video_play_path", hour.getPath())).setup();
        TextView hourLabel = screen.get().findViewById(R.id.durtion);
        assertTrue(Screens.waitFor(() -> "01:02:04".equals(hourLabel.getText().toString()), 3000));
        screen.pause().stop().destroy();
        // The hide timer threads of all three screens must have ended.
        assertTrue(Screens.waitFor(() -> running(timer) == timers, 3000));
    }
}

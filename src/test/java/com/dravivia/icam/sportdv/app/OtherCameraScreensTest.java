/*
 * Starts one CameraStub for the whole class, serving files from a temporary DCIM folder. Before
 * each test, that folder is refilled with two JPEG photos and two pairs of AA/AB videos, and the
 * app's static cache and download folders are pointed into this test's storage. The tests drive
 * the HTTP history gallery, the Http playback screen, the 360 player and the older playback
 * screens against that camera. They check listing, byte-for-byte downloads, share intents read
 * back through the content resolver, deletes on the card, and that clocks stop when a screen is
 * left. The static helpers poll while advancing the app's clock (ticking), catch started screens
 * and broadcasts, and read private fields by reflection.
 */
package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sytalia.GL.GLView;
import cn.sytalia.Media.Player;


import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaCameraConnection;
import com.dravivia.icam.sportdv.app.amba.AmbaHistoryMediaForWeiShiHttpActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaPreviewImageActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaWeiShiPlaybackActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaWeiShiPlaybackHttpActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaWeiShiPlayerActivity;
import com.dravivia.icam.sportdv.app.amba.ShareToWeiShiGuidanceActivity;
import com.dravivia.icam.sportdv.app.stub.CameraStub;
import com.dravivia.stubs.media.MediaStub;
import com.dravivia.stubs.media.ShadowEZMoviePlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** The camera screens of other app versions, run against the stand-in camera (one session for the class). */
@RunWith(RobolectricTestRunner.class)
public class OtherCameraScreensTest {
    static CameraStub camera;
    /**
     * The card's DCIM folder, with PHOTO and VIDEO inside it that fillCard lists and fills.
     */
    static File sd;
    Application app;

    @BeforeClass
    public static void startCamera() throws Exception {
        // Only the temporary parent is created here; DCIM is resolved under it and handed to the
        // camera.
        sd = Files.createTempDirectory("sd").resolve("DCIM").toFile();
        camera = new CameraStub(sd).start();
    }

    @AfterClass
    public static void stopCamera() {
        camera.stop();
    }

    @Before
    public void fillCard() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The card outlives each test, so files left by an earlier test (downloads, deletes) are
        // cleared first.
        for (File f : new File[] {new File(sd, "PHOTO"), new File(sd, "VIDEO")}) {
            for (File old : f.listFiles()) {
                old.delete();
            }
        }
        // For i = 1 and 2: IMG00i.JPG, VID00iAA.MP4 with 8 frames (4 s), and VID00iAB.MP4 with 4
        // frames (2 s).
        for (int i = 1; i <= 2; i++) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            // One white pixel at (i, i) makes the two photos differ in their bytes.
            img.setRGB(i, i, 0xffffff);
            ImageIO.write(img, "jpg", new File(sd, "PHOTO/IMG00" + i + ".JPG"));
            video(new File(sd, "VIDEO/VID00" + i + "AA.MP4"), 8);
            video(new File(sd, "VIDEO/VID00" + i + "AB.MP4"), 4);
        }
        String cache = app.getExternalCacheDir().getAbsolutePath(); // made by MainFragActivity in the app
        // The static folders are set again for each test, so they point into the current
        // application's cache.
        MainFragActivity.tmpImageDir = mkdirs(cache + "/tmp_image");
        MainFragActivity.tmpSaveImageDir = mkdirs(cache + "/tmp_save_image");
        MainFragActivity.tmpVideoDir = mkdirs(cache + "/tmp_video");
        MainFragActivity.tmpVideoThumbDir = mkdirs(cache + "/tmp_video_thumb");
        String ext = Environment.getExternalStorageDirectory().getPath();    // this test's storage, as at the app's start
        // Download targets for photos and videos inside this test's external storage.
        AmbaCameraConnection.photoDir = mkdirs(ext + "/DCIM/Midland/Midland Photos");
        AmbaCameraConnection.videoDir = mkdirs(ext + "/DCIM/Midland/Midland Videos");
        Field roots = FileProvider.class.getDeclaredField("sCache");        // the share provider's roots too
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void httpGalleryListsDownloadsDeletesSharesOpensAndReturns() throws Exception {
        // Screens.start launches the gallery with the given intent and returns it.
        AmbaHistoryMediaForWeiShiHttpActivity gallery = Screens.start(new Intent(app, AmbaHistoryMediaForWeiShiHttpActivity.class));
        GridView grid = gallery.findViewById(R.id.amba_history_content);
        // Cover files are named DCIM plus the base name, with no AA/AB suffix.
        File cover1 = new File(MainFragActivity.tmpVideoThumbDir, "DCIMVID001.jpg");
        // Four video files show as two grid entries, one for each AA/AB pair; the test polls up to
        // 20 s of app time until both covers exist.
        assertTrue(ticking(() -> grid.getCount() == 2 && cover1.length() > 0
                && new File(MainFragActivity.tmpVideoThumbDir, "DCIMVID002.jpg").length() > 0, 20000));
        assertEquals("2 videos", ((TextView) gallery.findViewById(R.id.amba_histroy_num)).getText().toString());

        grid.performItemClick(null, 1, 1);                                   // VID001: its Http playback
        Intent play = waitStarted();
        assertEquals(AmbaWeiShiPlaybackHttpActivity.class.getName(), play.getComponent().getClassName());
        // The same AA file is passed in two forms: a path under /tmp/SD0 and a C: path.
        assertEquals("/tmp/SD0/DCIM/VIDEO/VID001AA.MP4", play.getStringExtra("download_camera_file_path"));
        assertEquals("C:/DCIM/VIDEO/VID001AA.MP4", play.getStringExtra("download_file_path"));

        // Choose mode: the two taps then select both entries instead of opening them.
        click(gallery, R.id.history_common_choose);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        click(gallery, R.id.amba_histroy_download);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Downloads keep the DCIM prefix and the full AA name.
        File local1 = new File(AmbaCameraConnection.videoDir, "DCIMVID001AA.MP4");
        File local2 = new File(AmbaCameraConnection.videoDir, "DCIMVID002AA.MP4");
        // Done once both copies match the card's sizes and the progress dialog has closed.
        assertTrue(ticking(() -> local1.length() == new File(sd, "VIDEO/VID001AA.MP4").length()
                && local2.length() == new File(sd, "VIDEO/VID002AA.MP4").length() && !ShadowDialog.getLatestDialog().isShowing(), 20000));
        assertArrayEquals(Files.readAllBytes(new File(sd, "VIDEO/VID001AA.MP4").toPath()), Files.readAllBytes(local1.toPath()));

        grid.performItemClick(null, 0, 0);                                   // keep VID001 only
        assertTrue(local1.delete());                                         // its share downloads it again first
        click(gallery, R.id.amba_histroy_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // The share panel appears only after the re-download has finished.
        assertTrue(ticking(() -> gallery.findViewById(R.id.share_view).getVisibility() == View.VISIBLE, 10000));
        click(gallery, R.id.share_to_other);
        Intent chooser = waitStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The bytes are read through the content resolver from the shared Uri and must equal the
        // local copy.
        assertArrayEquals(Files.readAllBytes(local1.toPath()), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        click(gallery, R.id.amba_histroy_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Deleting one entry removes both files of its pair from the card.
        assertTrue(ticking(() -> grid.getCount() == 1 && !new File(sd, "VIDEO/VID001AB.MP4").exists(), 10000));
        assertFalse(new File(sd, "VIDEO/VID001AA.MP4").exists());

        click(gallery, R.id.amba_histroy_title_photo);
        File thumb = new File(MainFragActivity.tmpImageDir, "DCIMIMG002.JPG");
        // The photo tab caches the full photo, so its size and bytes equal the card's copy.
        assertTrue(ticking(() -> grid.getCount() == 2 && thumb.length() == new File(sd, "PHOTO/IMG002.JPG").length(), 10000));
        assertArrayEquals(Files.readAllBytes(new File(sd, "PHOTO/IMG002.JPG").toPath()), Files.readAllBytes(thumb.toPath()));
        Thread.sleep(2000);                                                  // the screen ignores a second open within 2 s
        grid.performItemClick(null, 0, 0);
        Intent preview = waitStarted();
        assertEquals(AmbaPreviewImageActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the whole list of two photos, not only the one tapped.
        assertEquals(2, preview.getParcelableArrayListExtra("datas").size());

        click(gallery, R.id.history_common_choose);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        click(gallery, R.id.amba_histroy_share);                            // downloads both, then shares them
        File photo = new File(AmbaCameraConnection.photoDir, "DCIMIMG001.JPG");
        // Waits for IMG001 to be downloaded and for the latest dialog to exist and be closed.
        assertTrue(ticking(() -> photo.length() == new File(sd, "PHOTO/IMG001.JPG").length()
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        click(gallery, R.id.share_to_other);
        ArrayList<Uri> photos = waitStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, photos.size());
        // The second Uri holds IMG001's bytes.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), read(photos.get(1)));

        click(gallery, R.id.history_common_back);                           // leaves choose mode, then the screen
        click(gallery, R.id.history_common_back);
        assertTrue(ticking(gallery::isFinishing, 5000));
        // The gallery closes with historyResultCode as its result.
        assertEquals(AmbaCameraConnection.historyResultCode, shadowOf(gallery).getResultCode());
        assertTrue(ticking(() -> !flag(gallery, "isThreadRunning"), 2000)); // its waiting thread ends
    }

    @Test
    public void httpPlaybackPlaysTheAbTwinDownloadsTheAaFileSharesAndDeletes() throws Exception {
        // The local copy is removed first, so the download below really writes it.
        File aa = new File(sd, "VIDEO/VID001AA.MP4");
        File local = new File(AmbaCameraConnection.videoDir, "DCIMVID001AA.MP4");
        local.delete();
        AmbaWeiShiPlaybackHttpActivity screen = Screens.start(new Intent(app, AmbaWeiShiPlaybackHttpActivity.class)
                .putExtra("download_camera_file_path", "/tmp/SD0/DCIM/VIDEO/VID001AA.MP4")
                .putExtra("download_aa_file_path", local.getPath())
                .putExtra("download_aa_file_size", (double) aa.length())
                .putExtra("download_aa_file_pos", 1)
                .putExtra("download_file_path", "C:/DCIM/VIDEO/VID001AA.MP4"));
        View download = screen.findViewById(R.id.amba_histroy_download);
        assertTrue(ticking(download::isEnabled, 10000));                     // the stream's clock ran out
        ShadowEZMoviePlayer player = Shadow.extract(field(screen, "player"));
        // The AA path was given, yet the stream plays its AB twin over RTSP from 127.0.0.1.
        assertEquals("rtsp://127.0.0.1/tmp/SD0/DCIM/VIDEO/VID001AB.MP4", player.getSource());

        File moved = new File(sd, "VIDEO/VID001.bak");
        assertTrue(aa.renameTo(moved));                                      // a file the camera lacks: the download gives up
        click(screen, R.id.amba_histroy_download);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // The dialog shown after confirming, which must close by itself when the file is missing.
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(ticking(() -> !failed.isShowing(), 5000));
        // The file is put back, so the second attempt succeeds.
        assertTrue(moved.renameTo(aa));
        click(screen, R.id.amba_histroy_download);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(ticking(() -> !progress.isShowing(), 10000));
        // The progress bar ends at 100 on a finished download.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.amba_history_download_item_pro)).getProgress());
        assertArrayEquals(Files.readAllBytes(aa.toPath()), Files.readAllBytes(local.toPath()));
        // The download broadcast carries 1 in its extra.
        assertTrue(broadcast("action_download_file").getIntExtra("action_download_file_extra", 0) == 1);

        click(screen, R.id.amba_histroy_share);
        click(screen, R.id.share_to_other);
        assertArrayEquals(Files.readAllBytes(aa.toPath()),
                read(waitStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM)));
        click(screen, R.id.amba_histroy_share);
        click(screen, R.id.share_to_qq_weishi);
        // The WeiShi share opens the guidance screen.
        assertEquals(ShareToWeiShiGuidanceActivity.class.getName(), waitStarted().getComponent().getClassName());

        click(screen, R.id.amba_histroy_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Deleting closes the screen, sends the delete broadcast and sets RESULT_FINISH.
        assertTrue(ticking(screen::isFinishing, 3000));
        assertTrue(broadcast("action_delete_choose_file") != null);
        assertEquals(AmbaCameraConnection.RESULT_FINISH, shadowOf(screen).getResultCode());
    }

    @Test
    public void player360PlaysInPlanModeWithTimePausesDownloadsSharesAndDeletes() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // 20 frames at 2 a second give a 10 s clip.
        video(clip, 20);
        File aa = new File(sd, "VIDEO/VID002AA.MP4");
        File local = new File(AmbaCameraConnection.videoDir, "DCIMVID002AA.MP4");
        local.delete();
        AmbaCameraConnection.getInstance().setContext(app);                  // the camera session a gallery opened
        AmbaWeiShiPlayerActivity screen = Screens.start(new Intent(app, AmbaWeiShiPlayerActivity.class)
                .putExtra("download_video_play_path", clip.getPath())
                .putExtra("download_camera_file_path", "C:/DCIM/VIDEO/VID002AB.MP4")
                .putExtra("download_aa_file_path", local.getPath())
                .putExtra("download_aa_file_size", (double) aa.length()));
        // This player starts in plan projection.
        assertEquals(GLView.PROJECTION_PLAN, ((GLView) screen.findViewById(R.id.vr_surface)).getProjection());
        TextView left = screen.findViewById(R.id.vr_play_current_time);
        assertTrue(Screens.waitFor(() -> "00:10".equals(text(screen, R.id.vr_play_total_time)), 5000));
        // Screens.pass advances the app's clock by 1000 ms.
        Screens.pass(1000);
        assertEquals("00:09", left.getText().toString());                  // the time left
        Player player = field(screen, "player");
        click(screen, R.id.vr_play_or_pause);
        // Two seconds paused leave the time at 00:09.
        Screens.pass(2000);
        assertEquals(MediaStub.Playback.PAUSED, player.state());
        assertEquals("00:09", left.getText().toString());
        click(screen, R.id.vr_play_or_pause);
        Screens.pass(1000);
        assertEquals(MediaStub.Playback.PLAYING, player.state());
        // One more second of play gives 10 - 2 = 8 s left.
        assertEquals("00:08", left.getText().toString());
        MediaStub.speed = 20f;                                               // to its end
        // playbackEnded is a private boolean read through flag.
        assertTrue(ticking(() -> flag(screen, "playbackEnded"), 3000));
        MediaStub.speed = 1f;
        click(screen, R.id.vr_play_or_pause);
        // After the end, two taps in a row leave the player playing.
        click(screen, R.id.vr_play_or_pause);                                // play again
        assertEquals(MediaStub.Playback.PLAYING, player.state());

        click(screen, R.id.amba_histroy_download);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(ticking(() -> !progress.isShowing(), 10000));
        assertArrayEquals(Files.readAllBytes(aa.toPath()), Files.readAllBytes(local.toPath()));

        click(screen, R.id.amba_histroy_share);
        click(screen, R.id.share_to_other);
        Intent send = waitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // The shared Uri carries the local download's path.
        assertEquals(local.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        click(screen, R.id.amba_histroy_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ticking(screen::isFinishing, 3000));
        assertTrue(broadcast("action_delete_choose_file") != null);
    }

    @Test
    public void leavingThePlayersWithinTheirStartDelaysOrMidwayStopsTheirClocks() throws Exception {
        // Both older playback screens go through the same leave-and-return steps.
        for (Class<? extends Activity> type : Arrays.asList(AmbaWeiShiPlaybackActivity.class, AmbaWeiShiPlaybackHttpActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent(app, type)
                    .putExtra("download_camera_file_path", "/tmp/SD0/DCIM/VIDEO/VID001AA.MP4")
                    .putExtra("download_file_path", "C:/DCIM/VIDEO/VID001AA.MP4")).setup();
            c.pause().stop();                                                // home within the first 500 ms
            // One second of app time, past the 500 ms start delay that the stop fell inside.
            Screens.pass(1000);
            c.start().resume();
            // The replay that the next destroy interrupts.
            click(c.get(), R.id.action_play);
            c.pause().stop().destroy();                                      // back within 2 s of a replay
            // Three seconds, past the 2 s replay delay.
            Screens.pass(3000);
            // The player field has a different name in each class; it must be null once the screen
            // is gone.
            assertNull(field(c.get(), type == AmbaWeiShiPlaybackActivity.class ? "moviePlayer" : "player"));
        }
        File clip = new File(app.getCacheDir(), "clip.mp4");
        video(clip, 20);
        ActivityController<AmbaWeiShiPlayerActivity> c = Robolectric.buildActivity(AmbaWeiShiPlayerActivity.class,
                new Intent(app, AmbaWeiShiPlayerActivity.class).putExtra("download_video_play_path", clip.getPath())).setup();
        // Waits until the 10 s clip has been opened and its total time shown.
        assertTrue(Screens.waitFor(() -> "00:10".equals(text(c.get(), R.id.vr_play_total_time)), 5000));
        Screens.pass(1000);
        c.pause().stop().destroy();                                          // turned while it plays
        // Read after destroy, then compared again 2 s later: it must not change.
        String left = text(c.get(), R.id.vr_play_current_time);
        Screens.pass(2000);
        assertEquals(left, text(c.get(), R.id.vr_play_current_time));
    }

    /**
     * Reads a private boolean; reflection errors become AssertionError, so callers can use it
     * inside lambdas.
     */
    static boolean flag(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte[] read(Uri uri) throws Exception {
        // Works for both the content Uris and the file Uris that the share intents carry.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // A waitFor whose condition already holds is run after every tap.
        Screens.waitFor(() -> true, 0);
    }

    /** Waits while the app's clock moves too (its delayed messages run). */
    static boolean ticking(BooleanSupplier condition, long millis) {
        return Screens.waitFor(() -> {
            // Each poll first moves the app's clock on by 50 ms and only then checks the
            // condition, so delayed messages get to run.
            Screens.pass(50);
            return condition.getAsBoolean();
        }, millis);
    }

    static Intent waitStarted() {
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] next = new Intent[1];
        assertTrue("no screen was started", ticking(() -> (next[0] = Screens.nextStarted()) != null, 5000));
        return next[0];
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Intent broadcast(String action) {
        // Returns the first broadcast with the given action, or null if none was sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // Looks only at fields declared on the object's own class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked; a wrong type fails at the caller's assignment.
        return (T) f.get(o);
    }

    static String mkdirs(String path) {
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        new File(path).mkdirs();
        return path;
    }

    /** A real MP4 of the given number of frames (2 a second), made with jcodec. */
    static void video(File file, int frames) throws Exception {
        // Each frame is a blank 64x48 picture; 8 frames make 4 s and 20 frames make 10 s.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 2);
        for (int i = 0; i < frames; i++) {
            encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
        }
        encoder.finish();
    }
}

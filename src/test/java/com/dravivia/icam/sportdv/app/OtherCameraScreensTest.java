package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaCameraConnection;
import com.dravivia.icam.sportdv.app.amba.AmbaHistoryMediaForWeiShiHttpActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaPreviewImageActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaWeiShiPlaybackHttpActivity;
import com.dravivia.icam.sportdv.app.stub.CameraStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The camera screens of other app versions, run against the stand-in camera (one session for the class). */
@RunWith(RobolectricTestRunner.class)
public class OtherCameraScreensTest {
    static CameraStub camera;
    static File sd;
    Application app;

    @BeforeClass
    public static void startCamera() throws Exception {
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
        for (File f : new File[] {new File(sd, "PHOTO"), new File(sd, "VIDEO")}) {
            for (File old : f.listFiles()) {
                old.delete();
            }
        }
        for (int i = 1; i <= 2; i++) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            img.setRGB(i, i, 0xffffff);
            ImageIO.write(img, "jpg", new File(sd, "PHOTO/IMG00" + i + ".JPG"));
            video(new File(sd, "VIDEO/VID00" + i + "AA.MP4"), 8);
            video(new File(sd, "VIDEO/VID00" + i + "AB.MP4"), 4);
        }
        String cache = app.getExternalCacheDir().getAbsolutePath(); // made by MainFragActivity in the app
        MainFragActivity.tmpImageDir = mkdirs(cache + "/tmp_image");
        MainFragActivity.tmpSaveImageDir = mkdirs(cache + "/tmp_save_image");
        MainFragActivity.tmpVideoDir = mkdirs(cache + "/tmp_video");
        MainFragActivity.tmpVideoThumbDir = mkdirs(cache + "/tmp_video_thumb");
    }

    @Test
    public void httpGalleryListsDownloadsDeletesSharesOpensAndReturns() throws Exception {
        AmbaHistoryMediaForWeiShiHttpActivity gallery = Screens.start(new Intent(app, AmbaHistoryMediaForWeiShiHttpActivity.class));
        GridView grid = gallery.findViewById(R.id.amba_history_content);
        File cover1 = new File(MainFragActivity.tmpVideoThumbDir, "DCIMVID001.jpg");
        assertTrue(ticking(() -> grid.getCount() == 2 && cover1.length() > 0
                && new File(MainFragActivity.tmpVideoThumbDir, "DCIMVID002.jpg").length() > 0, 20000));
        assertEquals("2 videos", ((TextView) gallery.findViewById(R.id.amba_histroy_num)).getText().toString());

        grid.performItemClick(null, 1, 1);                                   // VID001: its Http playback
        Intent play = waitStarted();
        assertEquals(AmbaWeiShiPlaybackHttpActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("/tmp/SD0/DCIM/VIDEO/VID001AA.MP4", play.getStringExtra("download_camera_file_path"));
        assertEquals("C:/DCIM/VIDEO/VID001AA.MP4", play.getStringExtra("download_file_path"));

        click(gallery, R.id.history_common_choose);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        click(gallery, R.id.amba_histroy_download);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        File local1 = new File(AmbaCameraConnection.videoDir, "DCIMVID001AA.MP4");
        File local2 = new File(AmbaCameraConnection.videoDir, "DCIMVID002AA.MP4");
        assertTrue(ticking(() -> local1.length() == new File(sd, "VIDEO/VID001AA.MP4").length()
                && local2.length() == new File(sd, "VIDEO/VID002AA.MP4").length() && !ShadowDialog.getLatestDialog().isShowing(), 20000));
        assertArrayEquals(Files.readAllBytes(new File(sd, "VIDEO/VID001AA.MP4").toPath()), Files.readAllBytes(local1.toPath()));

        grid.performItemClick(null, 0, 0);                                   // keep VID001 only
        click(gallery, R.id.amba_histroy_share);
        click(gallery, R.id.share_to_other);
        Intent chooser = waitStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());

        click(gallery, R.id.amba_histroy_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(ticking(() -> grid.getCount() == 1 && !new File(sd, "VIDEO/VID001AB.MP4").exists(), 10000));
        assertFalse(new File(sd, "VIDEO/VID001AA.MP4").exists());

        click(gallery, R.id.amba_histroy_title_photo);
        File thumb = new File(MainFragActivity.tmpImageDir, "DCIMIMG002.JPG");
        assertTrue(ticking(() -> grid.getCount() == 2 && thumb.exists(), 10000));
        assertArrayEquals(Files.readAllBytes(new File(sd, "PHOTO/IMG002.JPG").toPath()), Files.readAllBytes(thumb.toPath()));
        Thread.sleep(2000);                                                  // the screen ignores a second open within 2 s
        grid.performItemClick(null, 0, 0);
        Intent preview = waitStarted();
        assertEquals(AmbaPreviewImageActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2, preview.getParcelableArrayListExtra("datas").size());

        click(gallery, R.id.history_common_choose);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        click(gallery, R.id.amba_histroy_download);
        File photo = new File(AmbaCameraConnection.photoDir, "DCIMIMG001.JPG");
        assertTrue(ticking(() -> photo.length() == new File(sd, "PHOTO/IMG001.JPG").length()
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000));

        click(gallery, R.id.history_common_back);                           // leaves choose mode, then the screen
        click(gallery, R.id.history_common_back);
        assertTrue(ticking(gallery::isFinishing, 5000));
        assertEquals(AmbaCameraConnection.historyResultCode, shadowOf(gallery).getResultCode());
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Screens.waitFor(() -> true, 0);
    }

    /** Waits while the app's clock moves too (its delayed messages run). */
    static boolean ticking(BooleanSupplier condition, long millis) {
        return Screens.waitFor(() -> {
            Screens.pass(50);
            return condition.getAsBoolean();
        }, millis);
    }

    static Intent waitStarted() {
        Intent[] next = new Intent[1];
        assertTrue("no screen was started", ticking(() -> (next[0] = Screens.nextStarted()) != null, 5000));
        return next[0];
    }

    static String mkdirs(String path) {
        new File(path).mkdirs();
        return path;
    }

    /** A real MP4 of the given number of frames (2 a second), made with jcodec. */
    static void video(File file, int frames) throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 2);
        for (int i = 0; i < frames; i++) {
            encoder.encodeNativeFrame(Picture.create(64, 48, ColorSpace.RGB));
        }
        encoder.finish();
    }
}

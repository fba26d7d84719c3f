/*
 * Sets up a fake camera card for the gallery tests that extend this class. It writes real files to
 * a temp folder, serves them through a camera stub, and puts the phone on the rig's Wi-Fi before
 * each test. The test then walks from app start to the gallery. The helpers read the gallery's
 * private state through Rig.get, build grid cells straight from the adapter, and compare a camera
 * file with the phone's copy byte for byte. Rig.reset and camera.stop run after every test.
 */
package com.dravivia.icam.sportdv.app.amba;

import static com.dravivia.icam.sportdv.app.amba.Rig.await;
import static com.dravivia.icam.sportdv.app.amba.Rig.click;
import static com.dravivia.icam.sportdv.app.amba.Rig.get;
import static org.junit.Assert.assertTrue;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.Screens;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;
import com.dravivia.icam.sportdv.app.stub.CameraStub;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The camera's card (real small JPEGs, AA/AB video pairs) and the way to its files: app start, camera screen, gallery. */
abstract class CameraFiles {
    static final String[] PHOTOS = {"IMG20260101_100000.JPG", "IMG20260102_100000.JPG", "IMG20260103_100000.JPG"};
    static final String[] VIDEOS = {"VID20260101_100000", "VID20260102_100000"};
    CameraStub camera;
    File sd;
    AmbaMainWeiShiActivity main;
    Intent opened;

    @Before
    public void setUp() throws Exception {
        sd = Files.createTempDirectory("sd").toFile();
        new File(sd, "PHOTO").mkdirs();
        new File(sd, "VIDEO").mkdirs();
        for (int i = 0; i < PHOTOS.length; i++) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            // One red pixel at (i, i) makes each JPEG's bytes different, so a byte comparison can
            // tell which photo was copied.
            img.setRGB(i, i, 0xff0000);
            ImageIO.write(img, "jpg", new File(sd, "PHOTO/" + PHOTOS[i]));
        }
        for (int i = 0; i < VIDEOS.length; i++) {
            // Each name gets an AA and an AB file. AA is 64x48 with 20 or 21 frames, so the two AA
            // files differ in length; AB is 32x16 with 10 frames.
            video(new File(sd, "VIDEO/" + VIDEOS[i] + "AA.MP4"), 64, 48, 20 + i);
            video(new File(sd, "VIDEO/" + VIDEOS[i] + "AB.MP4"), 32, 16, 10);
        }
        camera = Rig.startCamera(sd);
        Rig.onWifi(Rig.SSID);
    }

    @After
    public void tearDown() throws Exception {
        Rig.reset();
        camera.stop();
    }

    static void video(File f, int w, int h, int frames) throws IOException {
        // The encoder writes 10 frames per second, so 20 frames make a 2-second clip.
        SequenceEncoder enc = SequenceEncoder.createSequenceEncoder(f, 10);
        Picture pic = Picture.create(w, h, ColorSpace.RGB);
        for (int i = 0; i < frames; i++) {
            // Changing one byte of plane 0 per frame makes every frame differ. The modulo keeps
            // the index inside the plane.
            pic.getPlaneData(0)[i % pic.getPlaneData(0).length] = (byte) (i * 10);
            enc.encodeNativeFrame(pic);
        }
        enc.finish();
    }

    /** From the app's start: the camera screen, its gallery button, the gallery once listed with its thumbnails. */
    AmbaHistoryMediaForWeiShiActivity openGallery() {
        Robolectric.buildActivity(MainFragActivity.class).setup();
        main = Rig.openMain();
        click(main, R.id.amba_main_action_history);
        // The camera screen only requests the gallery, so the recorded intent is taken and started
        // here by hand.
        opened = Screens.nextStarted();
        AmbaHistoryMediaForWeiShiActivity gallery = Screens.start(opened);
        assertTrue(await(() -> !items(gallery).isEmpty() && idle(gallery), 10000));
        // Empties the queue of started intents, so later calls such as shared() see only what the
        // test itself triggers.
        while (Screens.nextStarted() != null) {
            continue; // the main screen's permission request
        }
        return gallery;
    }

    AmbaHistoryMediaForWeiShiActivity openPhotos() {
        AmbaHistoryMediaForWeiShiActivity gallery = openGallery();
        click(gallery, R.id.amba_histroy_title_photo);
        // The photo tab must list exactly the three photos on the card, with thumbnails done,
        // before the test goes on.
        assertTrue(await(() -> items(gallery).size() == PHOTOS.length && idle(gallery), 8000));
        return gallery;
    }

    /** No thumbnail or transfer in flight. */
    static boolean idle(AmbaHistoryMediaForWeiShiActivity g) {
        // Idle means no thumbnail is loading, none is queued, and the camera connection has no
        // download running.
        return !(Boolean) get(g, "thumbLoading") && ((List<?>) get(g, "pendingThumbs")).isEmpty()
                && !AmbaCameraConnection.getInstance().downloading;
    }

    static List<AmbaDownloadInfo> items(AmbaHistoryMediaForWeiShiActivity g) {
        return get(g, "allInfos");
    }

    static View cell(AmbaHistoryMediaForWeiShiActivity g, int position, int id) {
        GridView grid = g.findViewById(R.id.amba_history_content);
        // Building a fresh view from the adapter reflects the current item state without needing
        // the grid laid out or scrolled.
        return grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    static boolean downloadedMark(AmbaHistoryMediaForWeiShiActivity g, int position) {
        return cell(g, position, R.id.amba_history_has_download).getVisibility() == View.VISIBLE;
    }

    static void tapItem(AmbaHistoryMediaForWeiShiActivity g, int position) {
        GridView grid = g.findViewById(R.id.amba_history_content);
        // There is no child view to pass, so null is used, and the position doubles as the item
        // id.
        grid.performItemClick(null, position, position);
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
    }

    /** The camera's file and the phone's copy hold the same bytes. */
    boolean saved(String cameraFile, File local) {
        try {
            // A missing copy returns false before any read, and a failed read also counts as not
            // saved.
            return local.exists() && Arrays.equals(Files.readAllBytes(new File(sd, cameraFile).toPath()),
                    Files.readAllBytes(local.toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    static File photoOnPhone(String name) {
        // The phone copy is the camera name with "DCIM" in front, in photoDir.
        return new File(AmbaCameraConnection.photoDir, "DCIM" + name);
    }

    static File videoOnPhone(String name) {
        // Only the AA file is expected on the phone. For example, VID20260101_100000 becomes
        // DCIMVID20260101_100000AA.MP4 in videoDir.
        return new File(AmbaCameraConnection.videoDir, "DCIM" + name + "AA.MP4");
    }

    /** What the system share sheet was given. */
    static Intent shared() {
        // A one-element array lets the lambda keep the last intent. Intents other than the chooser
        // are taken off the queue and skipped until the chooser appears.
        Intent[] next = new Intent[1];
        assertTrue(Screens.waitFor(() -> (next[0] = Screens.nextStarted()) != null
                && Intent.ACTION_CHOOSER.equals(next[0].getAction()), 8000));
        return next[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }
}

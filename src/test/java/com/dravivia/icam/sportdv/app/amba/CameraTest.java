/*
 * Drives the camera screen against a camera stub serving an empty temp card, with the phone on the
 * rig's Wi-Fi. Each test opens the screen through Rig.openMain, then taps buttons and pickers with
 * the Rig helpers. It checks the commands and settings the stub recorded, the views, and private
 * fields read through Rig.get. Rig.await polls a condition up to a timeout, and Screens.pass lets
 * time run so the screen's periodic free-space poll can see changes made on the camera. Rig.reset
 * and camera.stop end every test.
 */
package com.dravivia.icam.sportdv.app.amba;

import static com.dravivia.icam.sportdv.app.amba.Rig.await;
import static com.dravivia.icam.sportdv.app.amba.Rig.click;
import static com.dravivia.icam.sportdv.app.amba.Rig.get;
import static com.dravivia.icam.sportdv.app.amba.Rig.openMain;
import static com.dravivia.icam.sportdv.app.amba.Rig.pick;
import static com.dravivia.icam.sportdv.app.amba.Rig.playing;
import static com.dravivia.icam.sportdv.app.amba.Rig.ready;
import static com.dravivia.icam.sportdv.app.amba.Rig.shoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.Screens;
import com.dravivia.icam.sportdv.app.stub.CameraStub;
import com.dravivia.stubs.media.ShadowEZMoviePlayer;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera screen (AmbaMainWeiShiActivity) against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    CameraStub camera;

    @Before
    public void setUp() throws Exception {
        camera = Rig.startCamera(Files.createTempDirectory("sd").toFile());
        Rig.onWifi(Rig.SSID);
    }

    @After
    public void tearDown() throws Exception {
        Rig.reset();
        camera.stop();
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void sessionStatusLiveViewThenBackStopsSession() {
        AmbaMainWeiShiActivity main = openMain();
        List<Object> ids = new ArrayList<>();
        // Collects the msg_id of every command the camera received while the screen opened, in the
        // order received.
        for (Map<String, Object> c : camera.getCommands()) {
            ids.add(((Number) c.get("msg_id")).intValue());
        }
        // The whole opening sequence must match exactly, including seven 9s in a row; an added,
        // missing or reordered command fails the test.
        assertEquals("[257, 1, 2, 5, 11, 3, 9, 9, 9, 9, 9, 9, 9, 261, 13, 260, 259]", ids.toString());
        // lastCommand(2) is the latest command with msg_id 2, and it carries type camera_clock.
        assertEquals("camera_clock", camera.lastCommand(2).get("type"));
        assertEquals("rtsp://127.0.0.1/live", ((ShadowEZMoviePlayer) Shadow.extract(main.moviePlayer)).getSource());
        ImageView battery = main.findViewById(R.id.amba_battery);
        // The status the stub reports shows as the battery_4 drawable, with a 1080P label and
        // video mode marked.
        assertEquals(R.drawable.amba_weishi_battery_4, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals("1080P", ((TextView) main.findViewById(R.id.amba_resolution)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.amba_weishi_mode_video_dot).getVisibility());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(await(main::isFinishing, 5000));
        // Back sends command 258 exactly once and leaves the camera with no active token.
        assertEquals(1, camera.commandCount(258));
        assertTrue(camera.getActiveTokens().isEmpty());
    }

    @Test
    public void modesPhotoRecordTimelapse() {
        AmbaMainWeiShiActivity main = openMain();
        click(main, R.id.amba_weishi_mode_photo);
        assertTrue(await(() -> CameraStub.MODE_PHOTO.equals(camera.getMode()) && ready(main), 10000));
        shoot(main);
        // After 300 ms the taking-photo dialog must be up, while the card has not yet been
        // checked.
        Screens.pass(300);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_ing) != null);
        // One shot leaves exactly one file in PHOTO.
        assertTrue(await(() -> new File(camera.getSdFolder(), "PHOTO").list().length == 1 && ready(main), 10000));

        click(main, R.id.amba_weishi_mode_video);
        assertTrue(await(() -> CameraStub.MODE_VIDEO.equals(camera.getMode()) && ready(main), 10000));
        shoot(main);
        assertTrue(await(camera::isRecording, 10000));
        TextView time = main.findViewById(R.id.amba_record_time);
        // The on-screen record timer must reach 00:00:01 within 3 s of recording starting.
        assertTrue(await(() -> "00:00:01".equals(time.getText().toString()), 3000));
        shoot(main);
        assertTrue(await(() -> !camera.isRecording() && ready(main) && !(Boolean) get(main, "recording"), 8000));
        // One start-and-stop recording leaves two files in VIDEO.
        assertEquals(2, new File(camera.getSdFolder(), "VIDEO").list().length);

        click(main, R.id.amba_weishi_mode_video_timesl);
        assertTrue(await(() -> CameraStub.MODE_TIMELAPSE.equals(camera.getMode()) && ready(main), 10000));
        // Index 2 in the time-lapse resolution picker gives "1280x720 30P 16:9(noeis)". The same
        // value is index 6 in the video picker used in the next test.
        pick(main, R.id.amba_resolution, 2);
        assertTrue(await(() -> "1280x720 30P 16:9(noeis)".equals(camera.getSetting("timelapse_video_resolution"))
                && ready(main), 8000));
        // Interval index 2 is sent as time "2s" with the start command 268435977.
        pick(main, R.id.amba_timelapse_time, 2);
        shoot(main);
        assertTrue(await(camera::isRecording, 5000));
        assertEquals("2s", camera.lastCommand(268435977).get("time"));
        // During time-lapse recording the screen shows the no-preview text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_support_preview_txv).getVisibility());
        shoot(main);
        // Stopping sends 268435978 exactly once.
        assertTrue(await(() -> !camera.isRecording() && camera.commandCount(268435978) == 1 && ready(main), 8000));
    }

    @Test
    public void pickersChangeVideoResolutionQualityAndPhotoSize() {
        AmbaMainWeiShiActivity main = openMain();
        TextView label = main.findViewById(R.id.amba_resolution);
        pick(main, R.id.amba_resolution, 6);
        assertTrue(await(() -> "1280x720 30P 16:9(noeis)".equals(camera.getSetting("video_resolution")) && ready(main), 8000));
        assertEquals("720P", label.getText().toString());
        click(main, R.id.amba_main_action_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        TextView quality = settings.findViewById(R.id.amba_video_quality_values);
        for (String q : new String[] {"Fine", "Normal"}) {
            assertTrue(settings.findViewById(R.id.amba_layout_video_quality).performClick());
            // In the quality list, item 1 is Fine and item 2 is Normal, and the settings row
            // updates to the chosen value.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem("Fine".equals(q) ? 1 : 2);
            assertTrue(await(() -> q.equals(camera.getSetting("video_quality")) && ready(main), 8000));
            assertEquals(q, quality.getText().toString());
        }
        settings.dismiss();
        // Counts 769 commands sent so far, so the shot below can be told apart from earlier ones.
        int photos = camera.commandCount(769);
        click(main, R.id.amba_weishi_mode_photo);
        assertTrue(await(() -> ready(main) && CameraStub.MODE_PHOTO.equals(camera.getMode()), 10000));
        pick(main, R.id.amba_resolution, 2);
        // Photo-size index 2 gives "8M 3264x2448 4:3", and the label shows its first word, 8M.
        assertTrue(await(() -> "8M 3264x2448 4:3".equals(camera.getSetting("photo_size")) && ready(main), 8000));
        assertEquals("8M", label.getText().toString());
        shoot(main);
        assertTrue(await(() -> camera.commandCount(769) > photos && ready(main), 8000));
    }

    @Test
    public void settingsShowCameraAndFormatCardThenNoSdCard() throws Exception {
        // A file on the card makes it visible that formatting empties PHOTO.
        Files.write(new File(camera.getSdFolder(), "PHOTO/A.JPG").toPath(), new byte[] {1});
        AmbaMainWeiShiActivity main = openMain();
        click(main, R.id.amba_main_action_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        // These values come from the stub's replies, as shown in the settings dialog.
        assertEquals("Ambarella(A12)3.0", dialogText(R.id.camera_sdk_version));
        assertEquals("STUB-CAM", dialogText(R.id.camera_model));
        assertEquals("stub-1.0", dialogText(R.id.camera_fw_version));
        assertEquals("1.0", dialogText(R.id.camera_application_version));
        assertTrue(settings.findViewById(R.id.amba_layout_format).performClick());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick());
        assertTrue(await(() -> "SD card formatted".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, new File(camera.getSdFolder(), "PHOTO").list().length);

        camera.setNoSdCard(true);
        Screens.pass(20000); // the next free-space poll
        // After the poll, the screen stores -1 as free space when the camera has no card.
        assertTrue(await(() -> (Integer) get(main, "sdFreeSpace") == -1, 5000));
        shoot(main);
        assertEquals("No SD card in the camera", dialogText(R.id.amba_weishi_info_title));
        // Shooting without a card shows the dialog and sends neither command 769 nor 513.
        assertEquals(0, camera.commandCount(769) + camera.commandCount(513));
    }

    @Test
    public void galleryReturnRestartsLiveViewAndLostConnectionCloses() {
        AmbaMainWeiShiActivity main = openMain();
        click(main, R.id.amba_main_action_history);
        Intent gallery = Screens.nextStarted();
        assertEquals(AmbaHistoryMediaForWeiShiActivity.class.getName(), gallery.getComponent().getClassName());
        // Opening the gallery stops the live player.
        assertTrue(await(() -> !playing(main.moviePlayer), 3000));
        int restarts = camera.commandCount(259);
        // Returning from the gallery sends 259 again and resumes playing.
        shadowOf(main).receiveResult(gallery, 0, null);
        assertTrue(await(() -> camera.commandCount(259) > restarts && playing(main.moviePlayer), 5000));

        camera.stop(); // the camera goes away
        Screens.pass(20000); // the next free-space poll finds it gone
        assertTrue(await(main::isFinishing, 8000));
    }

    @Test
    public void sdSpaceBelowThresholdsBlocksShootingAndStopsRecordingUi() {
        // Free space is given in KB: 449 * 1024 = 459776 blocks the start of recording, and 450 *
        // 1024 = 460800 allows it.
        camera.setFreeSpaceKb(449 * 1024);
        AmbaMainWeiShiActivity main = openMain();
        shoot(main);
        assertEquals("The SD card is full", dialogText(R.id.amba_weishi_info_title));
        assertFalse(camera.isRecording());

        camera.setFreeSpaceKb(450 * 1024);
        Screens.pass(20000);
        assertTrue(await(() -> (Integer) get(main, "sdFreeSpace") == 450 * 1024, 5000));
        shoot(main);
        assertTrue(await(camera::isRecording, 5000));
        // Once recording, 409600 KB (400 MB) keeps going, and 409599 KB stops it with the
        // card-full dialog. So the stop limit sits below the start limit.
        camera.setFreeSpaceKb(400 * 1024); // 400 MB still records
        Screens.pass(20000);
        assertTrue(await(() -> (Integer) get(main, "sdFreeSpace") == 400 * 1024, 5000));
        assertTrue((Boolean) get(main, "recording"));
        camera.setFreeSpaceKb(400 * 1024 - 1);
        Screens.pass(20000);
        assertTrue(await(() -> !(Boolean) get(main, "recording"), 5000));
        assertEquals("The SD card is full", dialogText(R.id.amba_weishi_info_title));
    }
}

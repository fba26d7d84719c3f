/*
 * Before each test, two MP4 videos and three JPEG photos are written into one storage folder; one
 * video and one photo have names starting with 360Cam_. Each test then drives the app from the
 * launcher through the Myself tab into the DvPhotoActivity galleries and their viewers. The tests
 * check media counts, cache size and clearing, thumbnail colours, swiping and sharing a photo,
 * panorama projection modes, play and pause, and that players stop with their screen. myself() and
 * open() give the way in that the tests share. MediaStub.speed scales playback speed and is set
 * back after every test.
 */
package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sytalia.GL.GLView;

import com.dravivia.icam.sportdv.app.activity.ADActivity;
import com.dravivia.icam.sportdv.app.activity.DvPhotoActivity;
import com.dravivia.icam.sportdv.app.activity.ImageShowActivity;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.activity.VRBitmapShowActivity;
import com.dravivia.icam.sportdv.app.activity.VRPlayerActivity;
import com.dravivia.icam.sportdv.app.activity.VRPlayerOnePlanModeActivity;
import com.dravivia.icam.sportdv.app.amba.CustomImageView;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.stubs.media.MediaStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The local gallery (Myself tab, DvPhotoActivity) and its viewers, run from the screens on media the test makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalGalleryTest {
    /**
     * The media folder filled in makeMedia; tests build expected file paths from it.
     */
    private File dir;

    @Before
    public void makeMedia() throws IOException {
        dir = new File(Environment.getExternalStorageDirectory(), "DCIM/WIT/WESEE");
        // A THUMB subfolder is created beside the media files before any file is written.
        new File(dir, "THUMB").mkdirs();
        // The sizes below mean something: 360Cam_ride is 64x32 (2:1), and 360Cam_top is a 128x64
        // blue photo whose full width the panorama test reads back.
        video(new File(dir, "clip.mp4"), 64, 48);
        video(new File(dir, "360Cam_ride.mp4"), 64, 32);
        photo(new File(dir, "a.jpg"), 64, 48, Color.RED);
        photo(new File(dir, "b.jpg"), 64, 48, Color.GREEN);
        photo(new File(dir, "360Cam_top.jpg"), 128, 64, Color.BLUE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage is mounted
        // Both storage permissions are granted ahead of time, so the screens find them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void resetSpeed() {
        // speed is static, so a test's slow or fast playback would otherwise carry into the next
        // test.
        MediaStub.speed = 1f;
    }

    /** 5 s at 2 fps: red for the first 2 s, then blue. */
    static void video(File file, int w, int h) throws IOException {
        try (SeekableByteChannel out = NIOUtils.writableChannel(file)) {
            // 10 frames at 2 frames a second give the 5 s clip.
            SequenceEncoder enc = SequenceEncoder.createWithFps(out, Rational.R(2, 1));
            for (int i = 0; i < 10; i++) {
                Picture pic = Picture.create(w, h, ColorSpace.RGB);
                byte[] rgb = pic.getPlaneData(0); // values - 128
                for (int p = 0; p < rgb.length; p += 3) {
                    // Frames 0 to 3 (the first 2 s) store 127 in red, which is 255 after the +128
                    // offset; later frames put it in blue. Green stays -128, which is 0.
                    rgb[p] = (byte) (i < 4 ? 127 : -128);
                    rgb[p + 1] = -128;
                    rgb[p + 2] = (byte) (i < 4 ? -128 : 127);
                }
                enc.encodeNativeFrame(pic);
            }
            // finish completes the MP4 before the try block closes the channel.
            enc.finish();
        }
        // The real size is also registered with the shadow retriever, because it reads no file.
        size(file.getPath(), w, h);
    }

    /** Robolectric's MediaMetadataRetriever reads no file: it is told the size the phone would read. */
    static void size(String path, int w, int h) {
        // Metadata values are strings, hence the "" + w.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
    }

    static void photo(File file, int w, int h, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The solid colour is written as a JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The colour is the expected one within the loss of JPEG / H.264. */
    private static boolean like(int color, Bitmap bitmap) {
        // Only the centre pixel is compared. The sum of the three channel differences must stay
        // under 60: for expected red (255,0,0), a read pixel of (240,10,5) gives 15+10+5 = 30 and
        // passes.
        int p = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                + Math.abs(Color.blue(p) - Color.blue(color)) < 60;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Goes through the decor view so that any view in the window can be found.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Starts the app, puts 4 KB in its cache, waits for its video scan and opens the Myself tab. */
    private View myself() throws IOException {
        // Launches the launcher with no stored ad; the next line waits up to 6 s for the main
        // screen.
        Robolectric.buildActivity(ADActivity.class).setup();
        MainFragActivity main = Screens.startNext(6000);
        // 2048 bytes in each of the two cache folders make the 4 KB the tab must show.
        for (String cache : new String[] {MainFragActivity.tmpImageDir, MainFragActivity.tmpVideoDir}) {
            try (FileOutputStream out = new FileOutputStream(new File(cache, "x.tmp"))) {
                out.write(new byte[2048]);
            }
        }
        // The scan has finished once the database holds both MP4 files.
        assertTrue(Screens.waitFor(() -> new AppDatabase().getMediaInfos().size() == 2, 5000));
        main.findViewById(R.id.new_btn_myself).performClick();
        // The tab's views exist only after its fragment is created, so the test waits for one of
        // them.
        assertTrue(Screens.waitFor(() -> main.findViewById(R.id.video_count) != null, 2000));
        // Returns the root view, so lookups reach every view of the tab.
        return main.findViewById(R.id.video_count).getRootView();
    }

    @Test
    public void myselfTabCountsMediaAndClearsCache() throws IOException {
        View tab = myself();
        assertEquals("2", text(tab, R.id.video_count));
        assertEquals("3", text(tab, R.id.photo_count));
        // Counts name-prefixed files across both kinds: 360Cam_ride.mp4 plus 360Cam_top.jpg.
        assertEquals("2", text(tab, R.id.vr_photo_count)); // one 360 video, one 360 photo
        // The size is worked out off the main thread, so the test waits for the label instead of
        // reading it once.
        assertTrue(Screens.waitFor(() -> text(tab, R.id.tv_clean_size).equals("Cache  4KB"), 2000));

        tab.findViewById(R.id.clean_cache).performClick();
        assertTrue(Screens.waitFor(() -> text(tab, R.id.tv_clean_size).equals("Cache  0KB"), 2000));
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        // Clearing empties both cache folders, not just the size label.
        assertEquals(0, new File(MainFragActivity.tmpImageDir).list().length);
        assertEquals(0, new File(MainFragActivity.tmpVideoDir).list().length);
    }

    /** Leaving the app while a Myself tab thread works (cache size, cache clean): its answer finds no tab. */
    @Test
    public void myselfTabLeftWhileItsThreadsWork() throws Exception {
        // Pass 0 leaves while the size thread runs; pass 1 also starts a cache clean before
        // leaving.
        for (int clean = 0; clean < 2; clean++) {
            ActivityController<MainFragActivity> app = Robolectric.buildActivity(MainFragActivity.class).setup();
            app.get().findViewById(R.id.new_btn_myself).performClick();
            // Runs the tab's transaction now, so its fragment and size thread exist before the
            // screen is torn down.
            app.get().getSupportFragmentManager().executePendingTransactions(); // the size thread starts
            if (clean == 1) {
                Screens.waitFor(() -> false, 300);
                // Gives the clean a file to delete.
                new File(MainFragActivity.tmpImageDir, "x.tmp").createNewFile();
                app.get().findViewById(R.id.clean_cache).performClick();
            }
            // A real sleep, so the background threads make progress while the screen is still up.
            Thread.sleep(500);
            app.pause().stop().destroy();
            // Lets any answer posted back by the threads run against the destroyed screen; an
            // exception there fails the test.
            Screens.waitFor(() -> false, 300);
        }
        // The clean started in pass 1 still finished: the file made there is gone.
        assertEquals(0, new File(MainFragActivity.tmpImageDir).list().length);
    }

    /** A grid cell's image measured with both sides given takes them, as any view does; with one side, its ratio gives the other. */
    @Test
    public void cellImageTakesBothGivenSides() {
        View cell = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.newgridview_item, null);
        CustomImageView img = cell.findViewById(R.id.img);
        int exact = View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY);
        // With both sides exact, the view takes 80 for the height whatever its ratio.
        img.measure(exact, exact);
        assertEquals(80, img.getMeasuredHeight());
        img.setRatio(0.5f); // its ratio rule: an exact width of 80 gives a height of 40
        // The height is left unspecified, so only the ratio rule can set it.
        img.measure(exact, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(80, img.getMeasuredWidthAndState()); // a size, no mode bits
        assertEquals(40, img.getMeasuredHeightAndState());
    }

    /** The cells' names and thumbnails once all are loaded (fitted to the column width: 80 px here). */
    private static Bitmap[] thumbnails(DvPhotoActivity gallery, List<String> names) {
        GridView grid = gallery.findViewById(R.id.dv_local_gridview);
        Bitmap[] thumbs = new Bitmap[names.size()];
        // Polls up to 10 s until every expected cell shows a bitmap already fitted to 80 px.
        assertTrue(Screens.waitFor(() -> {
            for (int i = 0; i < thumbs.length; i++) {
                View cell = grid.getChildAt(i);
                ImageView img = cell == null ? null : cell.findViewById(R.id.img);
                if (img == null || !(img.getDrawable() instanceof BitmapDrawable)
                        || (thumbs[i] = ((BitmapDrawable) img.getDrawable()).getBitmap()).getWidth() != 80) {
                    return false;
                }
                // The name is checked only for a cell whose thumbnail is ready.
                assertEquals(names.get(i), text(cell, R.id.txt));
            }
            // Also rules out extra cells beyond the expected names.
            return grid.getChildCount() == thumbs.length;
        }, 10000));
        return thumbs;
    }

    @Test
    public void galleryTabsShowRealThumbnails() throws IOException {
        View tab = myself();
        tab.findViewById(R.id.eken_video).performClick();
        DvPhotoActivity videos = Screens.startNext(2000);
        // 360Cam_ride.mp4 is not counted here, so this list holds only clip.mp4.
        assertEquals("1 video", text(videos, R.id.textView1));
        assertTrue(like(Color.BLUE, thumbnails(videos, Arrays.asList("clip.mp4"))[0])); // the frame at 3 s

        tab.findViewById(R.id.eken_photo).performClick();
        DvPhotoActivity photos = Screens.startNext(2000);
        assertEquals("2 photo", text(photos, R.id.textView1));
        Bitmap[] thumbs = thumbnails(photos, Arrays.asList("a.jpg", "b.jpg"));
        assertTrue(like(Color.RED, thumbs[0]) && like(Color.GREEN, thumbs[1]));
        photos.findViewById(R.id.dvshow_title_video).performClick(); // one cell, then two with no scroll
        thumbnails(photos, Arrays.asList("clip.mp4"));
        photos.findViewById(R.id.dvshow_title_360).performClick();
        // The 360 tab lists the ride video and the top photo in this order.
        thumbs = thumbnails(photos, Arrays.asList("360Cam_ride.mp4", "360Cam_top.jpg"));
        // Both are blue: the video's thumbnail frame comes from past the 2 s red part, and the
        // photo is solid blue.
        assertTrue(like(Color.BLUE, thumbs[0]) && like(Color.BLUE, thumbs[1]));

        tab.findViewById(R.id.eken_360photo).performClick();
        DvPhotoActivity vr = Screens.startNext(2000);
        // Shows one 360 photo and one 360 video.
        assertEquals("1 photos, 1 videos", text(vr, R.id.textView1));
        thumbs = thumbnails(vr, Arrays.asList("360Cam_ride.mp4", "360Cam_top.jpg"));
        assertTrue(like(Color.BLUE, thumbs[0]) && like(Color.BLUE, thumbs[1]));
    }

    /** Opens a gallery entry of the Myself tab and taps the cell at position. */
    private <T extends Activity> T open(int entry, int position) throws IOException {
        // Each call starts the app again through myself(), so every test that uses open begins
        // from the launcher.
        myself().findViewById(entry).performClick();
        DvPhotoActivity gallery = Screens.startNext(2000);
        GridView grid = gallery.findViewById(R.id.dv_local_gridview);
        // Waits until the grid has laid out the cell at position (position + 1 children).
        assertTrue(Screens.waitFor(() -> grid.getChildCount() > position, 3000));
        grid.getChildAt(position).performClick();
        // The screen type comes from the caller's assignment; a different screen fails with
        // ClassCastException there.
        return Screens.startNext(2000);
    }

    private static void swipe(Activity screen, float fromX, float toX) {
        // DOWN and then UP 10 ms later at the same height y = 100; only x changes. Going from 250
        // to 50 moves left, from 50 to 250 moves right.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void photoShowsSwipesAndShares() throws IOException {
        ImageShowActivity show = open(R.id.eken_photo, 0);
        assertEquals(1, show.getIntent().getIntExtra("current_position", -1)); // in all photos: 360Cam_top, a, b
        ImageView image = show.findViewById(R.id.imageview);
        String a = new File(dir, "a.jpg").getPath();
        String b = new File(dir, "b.jpg").getPath();
        // The photo loads asynchronously, so the test waits for a drawable before reading its
        // colour.
        assertTrue(Screens.waitFor(() -> image.getDrawable() != null, 3000));
        assertTrue(like(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap()));
        assertEquals(a, text(show, R.id.file_path));

        swipe(show, 250, 50); // to the next one
        assertTrue(Screens.waitFor(() -> text(show, R.id.file_path).equals(b), 3000));
        assertTrue(like(Color.GREEN, ((BitmapDrawable) image.getDrawable()).getBitmap()));
        swipe(show, 50, 250); // back to the previous one
        assertTrue(Screens.waitFor(() -> text(show, R.id.file_path).equals(a), 3000));
        assertTrue(like(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap()));

        show.findViewById(R.id.photo_share).performClick();
        // The started intent is a chooser; the ACTION_SEND it wraps is read from EXTRA_INTENT.
        Intent send = Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The shared stream is a file Uri of the photo on screen, a.jpg, after the swipe back.
        assertEquals(Uri.fromFile(new File(a)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Opens the mode dialog and picks each of the seven modes: GLView takes that projection. */
    private static void pickEachMode(Activity screen, GLView gl) {
        // Modes 0 through 6. The dialog is opened again on every pass, and the latest one is used.
        for (int mode = 0; mode < 7; mode++) {
            screen.findViewById(R.id.change_model).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ListView list = dialog.getListView();
            // The mode number serves as both position and id, and the clicked view comes from the
            // adapter at that position.
            list.performItemClick(list.getAdapter().getView(mode, null, list), mode, mode);
            // The projection taken equals the list position picked.
            assertEquals(mode, gl.getProjection());
        }
    }

    @Test
    public void panoramaPhotoTakesEachMode() throws IOException {
        // Position 1 in this gallery is 360Cam_top.jpg, after 360Cam_ride.mp4.
        VRBitmapShowActivity vr = open(R.id.eken_360photo, 1);
        GLView gl = vr.findViewById(R.id.surface);
        // 128 is the photo's full width, so the full image is shown, not the 80 px thumbnail.
        assertEquals(128, gl.getBitmap().getWidth());
        assertEquals(GLView.PROJECTION_SPHERE720, gl.getProjection());
        pickEachMode(vr, gl);
        vr.findViewById(R.id.vr_back).performClick();
        assertTrue(vr.isFinishing());
    }

    @Test
    public void panoramaVideoPlaysPausesTakesModesAndGoesBack() throws IOException {
        MediaStub.speed = 0.5f; // 10 s for the 5 s video
        // Position 0 is 360Cam_ride.mp4.
        VRPlayerActivity vr = open(R.id.eken_360photo, 0);
        SeekBar bar = vr.findViewById(R.id.vr_seekbar);
        assertTrue(Screens.waitFor(() -> text(vr, R.id.vr_play_total_time).equals("00:05"), 3000));
        // At half speed, 00:01 of media takes about 2 s of real time.
        assertTrue(Screens.waitFor(() -> text(vr, R.id.vr_play_current_time).equals("00:01"), 5000));
        // Progress counts in hundredths of the clip (a finished clip shows 100), so 1 s of 5 s
        // gives 20.
        assertTrue(bar.getProgress() >= 20);

        vr.findViewById(R.id.vr_play_or_pause).performClick();
        // Lets a tick already in flight land before the paused value is read.
        Screens.waitFor(() -> false, 300);
        int paused = bar.getProgress();
        Screens.waitFor(() -> false, 500);
        // 500 ms more with no change means the clock has stopped.
        assertEquals(paused, bar.getProgress());
        vr.findViewById(R.id.vr_play_or_pause).performClick();
        // After the second tap, progress moves on from the paused value.
        assertTrue(Screens.waitFor(() -> bar.getProgress() > paused, 2000));

        GLView gl = vr.findViewById(R.id.vr_surface);
        assertEquals(GLView.PROJECTION_SPHERE720, gl.getProjection());
        pickEachMode(vr, gl);
        vr.findViewById(R.id.back).performClick();
        assertTrue(Screens.waitFor(vr::isFinishing, 2000)); // the player's onComplete after stop
    }

    /** Both players' screens closed mid-play (rotation, system, leaving) let go of the player: no more ticks. */
    @Test
    public void videoPlayersStopWithTheirScreen() {
        MediaStub.speed = 0.5f;
        // Starts each player directly with a file path, with no gallery in front.
        Intent intent = new Intent().putExtra("download_video_play_path", new File(dir, "360Cam_ride.mp4").getPath());
        for (Class<? extends Activity> type : Arrays.asList(VRPlayerActivity.class, VRPlayerOnePlanModeActivity.class)) {
            ActivityController<? extends Activity> vr = Robolectric.buildActivity(type, intent).setup();
            SeekBar bar = vr.get().findViewById(R.id.vr_seekbar);
            // Playback is running before the screen closes.
            assertTrue(Screens.waitFor(() -> bar.getProgress() > 0, 3000));
            vr.pause().stop().destroy();
            // Lets a tick already posted land before the last value is taken.
            Screens.waitFor(() -> false, 300);
            int left = bar.getProgress();
            Screens.waitFor(() -> false, 600);
            // No progress over the next 600 ms shows the player has been let go.
            assertEquals(left, bar.getProgress());
        }
    }

    @Test
    public void otherVideoPlaysInPlanModeToItsEnd() throws IOException {
        // At 10x speed the 5 s clip ends in about half a second.
        MediaStub.speed = 10f;
        // Position 0 of the video gallery is clip.mp4.
        VRPlayerOnePlanModeActivity vr = open(R.id.eken_video, 0);
        assertEquals(GLView.PROJECTION_PLAN, ((GLView) vr.findViewById(R.id.vr_surface)).getProjection());
        // The plan-mode player hides the projection button.
        assertEquals(View.GONE, vr.findViewById(R.id.change_model).getVisibility());
        // The screen closes by itself when the clip ends.
        assertTrue(Screens.waitFor(vr::isFinishing, 3000));
        assertEquals("00:05", text(vr, R.id.vr_play_total_time));
        assertEquals("00:05", text(vr, R.id.vr_play_current_time));
        // At the end, progress reaches the full 100, and current time equals the total.
        assertEquals(100, ((SeekBar) vr.findViewById(R.id.vr_seekbar)).getProgress());
    }
}

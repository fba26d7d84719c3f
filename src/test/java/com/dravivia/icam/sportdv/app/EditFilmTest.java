package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.activity.ChooseVideoForEditActivity;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaCameraConnection;
import com.dravivia.icam.sportdv.app.database.MediaInfo;
import com.dravivia.stubs.media.MediaStub;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The Edit film tab: choose a video, trim it with the handles, play the range and save it. */
@RunWith(RobolectricTestRunner.class)
public class EditFilmTest {
    /**
     * Encoded on the first call, then copied into every later file, so all test videos hold the
     * same 30 frames.
     */
    private static byte[] movie; // a real 6 s 160x120 H.264 movie, made once
    private File wesee;
    private MainFragActivity main;
    private ActivityController<MainFragActivity> mainScreen;
    private ChooseVideoForEditActivity chooser;

    @Before
    public void setUp() {
        wesee = new File(Environment.getExternalStorageDirectory(), "DCIM/WIT/WESEE");
        MediaStub.speed = 10f; // the stand-in player plays 10x faster
    }

    @After
    public void tearDown() {
        // speed is static, so it is reset here or the next test class would play at 10x.
        MediaStub.speed = 1f;
    }

    /** Writes the movie as WESEE/name; the host's extractor and retriever report fps, width and 6 s for it. */
    private String video(String name, int fps, int width, long modified) throws Exception {
        File file = new File(wesee, name);
        file.getParentFile().mkdirs();
        if (movie == null) {
            // 30 frames at 5 fps make the 6 s that the extractor and retriever report.
            SequenceEncoder enc = SequenceEncoder.createSequenceEncoder(file, 5);
            for (int i = 0; i < 30; i++) {
                Picture pic = Picture.create(160, 120, ColorSpace.RGB);
                // Each frame is one flat level, from -128 for frame 0 up to 104 for frame 29. A
                // thumbnail pixel therefore tells which time it was taken from.
                Arrays.fill(pic.getPlaneData(0), (byte) (i * 8 - 128));
                enc.encodeNativeFrame(pic);
            }
            enc.finish();
            movie = Files.readAllBytes(file.toPath());
        }
        Files.write(file.toPath(), movie);
        file.setLastModified(modified);
        // The reported size comes from these values, not from the file's own 160x120. For example,
        // a width of 1921 gives a height of 1440.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, width * 3 / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setLong(MediaFormat.KEY_DURATION, 6_000_000L);
        // The extractor reports its duration in microseconds and the retriever in milliseconds.
        // Both mean 6 s.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[0]);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        return file.getPath();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The main screen on its Edit film tab, then the chooser opened by the add button with its list loaded. */
    private GridView openChooser(int videos) {
        // The controller is kept so a test can recreate the main screen.
        main = (mainScreen = Robolectric.buildActivity(MainFragActivity.class)).setup().get();
        view(R.id.edit_film_layout).performClick();
        Screens.waitFor(() -> view(R.id.edit_film_add) != null, 2000);
        view(R.id.edit_film_add).performClick();
        return chooserList(videos);
    }

    private GridView chooserList(int videos) {
        chooser = Screens.startNext(2000);
        GridView grid = chooser.findViewById(R.id.frag_edit_film_gv);
        // Both the adapter count and the laid-out rows are awaited, because the tests read rows
        // with getChildAt.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == videos && grid.getChildCount() == videos, 5000));
        return grid;
    }

    /** Taps row i of the chooser; the result goes back to the main screen as Android hands it. */
    private void pick(GridView grid, int i) {
        grid.performItemClick(grid.getChildAt(i), i, i);
        // A refused pick leaves the chooser open, so no result is handed back.
        if (chooser.isFinishing()) {
            shadowOf(main).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
                    shadowOf(chooser).getResultIntent());
        }
    }

    /** Opens the editor on a 6 s video and waits for its strip of five 640x360 thumbnails. */
    private void openEditor() throws Exception {
        video("clip.mov", 30, 160, 1_000_000L);
        pick(openChooser(1), 0);
        ImageView strip = (ImageView) view(R.id.edit_tool_re_bg_img);
        // Five thumbnails side by side are 5 x 640 = 3200 px wide.
        assertTrue(Screens.waitFor(() -> strip.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) strip.getDrawable()).getBitmap().getWidth() == 5 * 640, 10000));
    }

    private void touch(View v, int action, float rawX) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, rawX, 10, 0);
        e.setLocation(rawX - v.getLeft(), 10); // in the view's own coordinates, as Android hands them
        v.dispatchTouchEvent(e);
        e.recycle();
        Screens.pass(20); // a frame: the moved views are laid out
    }

    /** A finger drags v by dx pixels (the track's coordinates) and lifts. */
    private void drag(int id, int dx) {
        View v = view(id);
        // Fingers start from the middle of the view.
        float x = v.getLeft() + v.getWidth() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x);
        touch(v, MotionEvent.ACTION_MOVE, x + dx);
        touch(v, MotionEvent.ACTION_MOVE, x + dx); // the next frame, the finger still there
        touch(v, MotionEvent.ACTION_UP, x + dx);
    }

    /** The movies in the folder the editor saves to (the same for every test of a run: it's a static). */
    private static File[] saved() {
        File[] files = new File(AmbaCameraConnection.filmDir).listFiles();
        return files == null ? new File[0] : files;
    }

    private void playsAndComesBack() {
        View play = view(R.id.frag_edit_film_btn);
        // First wait for INVISIBLE, so that the state from before play began cannot satisfy the
        // VISIBLE check.
        assertTrue(Screens.waitFor(() -> play.getVisibility() == View.INVISIBLE, 3000));
        assertTrue(Screens.waitFor(() -> play.getVisibility() == View.VISIBLE && play.isEnabled(), 5000));
    }

    @Test
    public void chooserListsTheFolderNewestFirstAndReturnsThePick() throws Exception {
        String older = video("a.mov", 30, 160, 1_000_000L);
        String newer = video("sub/b.mp4", 30, 160, 2_000_000L);
        // Files under THUMB are left out, while files in sub are listed, so 2 rows are expected.
        video("THUMB/c.mp4", 30, 160, 3_000_000L);
        GridView grid = openChooser(2);
        // Rows are sorted newest first by last modified, so b (2,000,000) comes before a
        // (1,000,000).
        assertEquals(newer, ((MediaInfo) grid.getChildAt(0).findViewById(R.id.img).getTag()).getmFilePath());
        assertEquals(older, ((MediaInfo) grid.getChildAt(1).findViewById(R.id.img).getTag()).getmFilePath());
        assertEquals("2 videos", ((TextView) chooser.findViewById(R.id.edit_add_video_num)).getText().toString());
        // 6000 ms from the retriever is shown as hours, minutes and seconds.
        assertEquals("00:00:06", ((TextView) grid.getChildAt(0).findViewById(R.id.txt)).getText().toString());
        ImageView thumb = grid.getChildAt(1).findViewById(R.id.img);
        assertTrue(Screens.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 640, 5000));

        String newest = video("d.mov", 30, 160, 4_000_000L); // then a pull down the list rescans
        SwipeRefreshLayout refresh = chooser.findViewById(R.id.frag_edit_film_srl);
        assertFalse(refresh.isRefreshing());
        long t = SystemClock.uptimeMillis();
        // The finger moves from y 50 to 450, a 400 px pull, and that is what starts the spinner.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 80},
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 450}, {MotionEvent.ACTION_UP, 450}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), step[0], 100, step[1], 0));
            Screens.pass(20);
        }
        assertTrue(refresh.isRefreshing());
        chooser.onRefresh(); // what the layout calls when its spinner animation ends (a drawn frame, not made here)
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 3 && grid.getChildCount() == 3, 5000));
        assertEquals(newest, ((MediaInfo) grid.getChildAt(0).findViewById(R.id.img).getTag()).getmFilePath());

        // After the rescan the order is d, b, a, so row 2 is a.mov.
        pick(grid, 2);
        assertEquals(10001, shadowOf(chooser).getResultCode());
        assertEquals(older, shadowOf(chooser).getResultIntent().getStringExtra("videoPath"));
        assertEquals(View.VISIBLE, view(R.id.frag_edit_film_edit_rl).getVisibility());
        assertEquals("6s", text(R.id.edit_pro_end_time));
    }

    @Test
    public void handlesAndBarSetTheRangeAndPlayPlaysIt() throws Exception {
        openEditor();
        // The preview takes the video's 160:120 shape at the 320 px track width: 320 x 120 / 160 =
        // 240.
        assertEquals(320 * 120 / 160, view(R.id.frag_edit_film_sv).getLayoutParams().height);
        assertEquals("6s", text(R.id.edit_tool_re_t));
        MediaStub.speed = 2f; // 3 s of play: time to watch the marker
        view(R.id.frag_edit_film_btn).performClick();
        View bar = view(R.id.edit_pro_blue_pro), marker = view(R.id.edit_pro_pro);
        assertTrue(Screens.waitFor(() -> view(R.id.frag_edit_film_btn).getVisibility() == View.INVISIBLE, 3000));
        // A tick counts only when the marker has moved since the last 100 ms step.
        int ticks = 0, at = marker.getLeft();
        for (int i = 0; i < 10; i++, at = marker.getLeft()) {
            Screens.pass(100);
            ticks += marker.getLeft() != at ? 1 : 0;
        }
        // each 100 ms tick of the 6 s range moves the marker a 60th of the bar (less half its width) on
        assertEquals(bar.getLeft() + (int) (ticks * (bar.getWidth() - marker.getWidth() / 2) / 60d), at);
        MediaStub.speed = 10f;
        playsAndComesBack();

        // the track is 320 px, the handles 24 px: 296 px stand for 6 s
        drag(R.id.edit_tool_re_left_btn, 74);
        // 74 of 296 px is a quarter of 6 s, so the start is 1.5 s and 4.5 s are left.
        assertEquals("1.5s", text(R.id.edit_pro_start_time));
        assertEquals("4.5s", text(R.id.edit_tool_re_t));
        playsAndComesBack(); // lifting the finger plays the range
        // The right handle, moved 74 px back, takes the end from 6 s to 4.5 s, leaving a range of
        // 3 s.
        drag(R.id.edit_tool_re_right_btn, -74);
        assertEquals("4.5s", text(R.id.edit_pro_end_time));
        assertEquals("3s", text(R.id.edit_tool_re_t));
        playsAndComesBack();
        // Dragging the bar 37 px shifts both ends by 37/296 x 6 = 0.75 s, to 2.25 s and 5.25 s.
        // These are shown to one decimal.
        drag(R.id.edit_tool_rl, 37);
        assertEquals("2.2s", text(R.id.edit_pro_start_time));
        assertEquals("5.2s", text(R.id.edit_pro_end_time));
        playsAndComesBack();
        // Play with no change plays the same range again.
        view(R.id.frag_edit_film_btn).performClick();
        playsAndComesBack();

        view(R.id.frag_edit_film_edit_back).performClick(); // back with changes asks first
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard the changes?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pick(chooserList(1), 0); // OK reopens the chooser; the pick loads the whole video again
        assertEquals("0s", text(R.id.edit_pro_start_time));
        assertEquals("6s", text(R.id.edit_pro_end_time));
    }

    /** Held still a second, the left handle shows thumbnails of the range it trims; let go unmoved, it stays. */
    @Test
    public void aHeldHandleShowsItsRangeAndStaysWhenLetGo() throws Exception {
        openEditor();
        drag(R.id.edit_tool_re_left_btn, 94); // 1.9 s: more than 4 s are left, as a held handle needs
        assertEquals("1.9s", text(R.id.edit_pro_start_time));
        playsAndComesBack();
        View left = view(R.id.edit_tool_re_left_btn);
        ImageView strip = (ImageView) view(R.id.edit_tool_re_bg_img);
        Object whole = strip.getDrawable();
        float x = left.getLeft() + left.getWidth() / 2f;
        touch(left, MotionEvent.ACTION_DOWN, x);
        // Held one second without moving, the handle counts as held.
        Screens.pass(1000);
        assertTrue(Screens.waitFor(() -> strip.getDrawable() != whole
                && ((BitmapDrawable) strip.getDrawable()).getBitmap().getWidth() == 5 * 640, 10000));
        // the 2nd of the 5 is a quarter into 1.9-6 s (2.9 s), not at 6 s / 4 (before the range)
        Bitmap second = MediaStub.frame(new File(wesee, "clip.mov").getPath(), 2.93, 640, 360);
        // x 960 = 640 + 320 is the middle of the second thumbnail, and y 180 is half of 360.
        assertEquals(second.getPixel(320, 180), ((BitmapDrawable) strip.getDrawable()).getBitmap().getPixel(960, 180));
        touch(left, MotionEvent.ACTION_UP, x);
        assertEquals(101, left.getLeft()); // 1.9 s of the 6 on the 320 px track, not 0 s
    }

    @Test
    public void saveWritesTheRangeAsANewMovie() throws Exception {
        openEditor();
        int before = saved().length;
        view(R.id.frag_edit_film_edit_save).performClick(); // nothing changed: back to the add panel
        assertEquals(View.VISIBLE, view(R.id.edit_film_add_rl).getVisibility());
        assertEquals(View.GONE, view(R.id.frag_edit_film_edit_rl).getVisibility());
        view(R.id.edit_film_add).performClick();
        pick(chooserList(1), 0);

        drag(R.id.edit_tool_re_right_btn, -74);
        assertEquals("4.5s", text(R.id.edit_pro_end_time));
        playsAndComesBack();
        // the device's media store takes the _data row from this targetSdk 26 app (Robolectric's fake refuses it)
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        view(R.id.frag_edit_film_edit_save).performClick();
        assertEquals("Saving...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Each check also lets 50 ms pass, so the save can run until its toast appears.
        Screens.waitFor(() -> { Screens.pass(50); return ShadowToast.getTextOfLatestToast() != null; }, 10000);
        assertEquals("Clip saved", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        File[] saved = saved();
        Arrays.sort(saved); // named by the time of saving
        assertEquals(before + 1, saved.length);
        // Sorting puts the new file after the older ones, because names follow the time of saving.
        assertTrue(saved[before].getName().endsWith(".mov"));
        MovieBox box = MP4Util.parseMovie(saved[before]);
        // At 5 fps the cut can only fall on whole 0.2 s frames, hence the 0.25 s tolerance.
        assertEquals(4.5, (double) box.getDuration() / box.getTimescale(), 0.25); // 5 fps: whole frames
        // The save makes the first insert through this resolver.
        ContentValues row = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved[before].getAbsolutePath(), row.getAsString(MediaStore.Video.Media.DATA));
    }

    /** On a phone held sideways (640 px of track) the right handle can close the range to under 2 s. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void saveRefusesARangeOf2sOrLess() throws Exception {
        openEditor();
        // Here the track leaves 640 - 24 = 616 px for 6 s. 413 px take off about 4.02 s, leaving
        // about 1.98 s, which is shown as 2s.
        drag(R.id.edit_tool_re_right_btn, -413);
        assertEquals("2s", text(R.id.edit_pro_end_time));
        int before = saved().length;
        view(R.id.frag_edit_film_edit_save).performClick();
        assertEquals("The clip must be longer than 2 seconds", ShadowToast.getTextOfLatestToast());
        // Waits the full 500 ms, giving a background save time to write a file if one had started.
        Screens.waitFor(() -> false, 500);
        assertEquals(before, saved().length);
    }

    @Test
    public void chooserRefreshDropsVideosThatAreGone() throws Exception {
        File gone = new File(video("gone.mp4", 30, 160, 1_000_000L));
        GridView grid = openChooser(1);
        // The file goes only after the list is loaded, so just the refresh can drop it.
        assertTrue(gone.delete());
        chooser.onRefresh();
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getCount() == 0, 5000));
        assertEquals("0 videos", ((TextView) chooser.findViewById(R.id.edit_add_video_num)).getText().toString());
    }

    /** The main screen is made anew (say, the phone turned) while the chooser is open: the pick crashes nothing. */
    @Test
    public void aPickReturningToARecreatedMainScreen() throws Exception {
        video("clip.mov", 30, 160, 1_000_000L);
        GridView grid = openChooser(1);
        // The chooser's result must reach the new instance.
        main = mainScreen.recreate().get();
        pick(grid, 0);
        assertFalse(main.isFinishing());
    }

    @Test
    public void chooserRefuses120FpsAndWiderThan1920() throws Exception {
        // The limits sit right at the edges: 120 fps is refused and 119 taken, 1921 px is refused
        // and 1920 taken. Newest first puts fast, wide, ok at rows 0, 1, 2.
        video("fast.mp4", 120, 160, 3_000_000L);
        video("wide.mp4", 30, 1921, 2_000_000L);
        String ok = video("ok.mp4", 119, 1920, 1_000_000L);
        GridView grid = openChooser(3);
        pick(grid, 0);
        assertEquals("Videos of 120 fps or more are not supported", ShadowToast.getTextOfLatestToast());
        pick(grid, 1);
        assertEquals("Videos wider than 1920 pixels are not supported", ShadowToast.getTextOfLatestToast());
        // A refused pick keeps the chooser open for another choice.
        assertFalse(chooser.isFinishing());
        pick(grid, 2);
        assertEquals(ok, shadowOf(chooser).getResultIntent().getStringExtra("videoPath"));
    }
}

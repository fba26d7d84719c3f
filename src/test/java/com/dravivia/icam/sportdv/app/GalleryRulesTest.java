/*
 * Checks the two rules the local gallery rests on. The first test taps each file's cell in a
 * MediaGridAdapter and reads which viewer screen the click starts. The choice turns on the
 * extension, on whether the name starts with 360Cam, and on whether the image or video is twice as
 * wide as it is high. The second test checks that FindImage lists jpg, jpeg and png files in the
 * folder and its subfolders, in any letter case, while skipping other types and the THUMB folder.
 */
package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;

import com.dravivia.icam.sportdv.app.adapter.MediaGridAdapter;
import com.dravivia.icam.sportdv.app.database.BitmapCache;
import com.dravivia.icam.sportdv.app.utils.FindImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the local gallery rests on: which viewer a cell opens, and which files count as photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryRulesTest {
    /**
     * Both tests put their files in this folder under the emulated external storage.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/WIT/WESEE");

    /** Taps each path in a gallery grid; returns the screen each one opens (and the position for ImageShow). */
    private static List<String> route(String... paths) {
        // A plain started Activity gives the adapter a context that can start the viewer screens.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GridView grid = new GridView(screen);
        // FindImage is built on the first path's folder, so at least one path must be given.
        MediaGridAdapter adapter = new MediaGridAdapter(screen, 0, new ArrayList<>(Arrays.asList(paths)), grid,
                new BitmapCache(), new FindImage(new File(paths[0]).getParent()));
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            // A null convertView makes a fresh cell, and its click starts the viewer for that
            // path.
            adapter.getView(i, null, grid).performClick();
            Intent next = Screens.nextStarted();
            String name = next.getComponent().getShortClassName();
            // Only the last segment of the class name is kept. A current_position extra is
            // appended, so an image shown at position 1 reads "ImageShowActivity1".
            opened.add(name.substring(name.lastIndexOf('.') + 1)
                    + (next.hasExtra("current_position") ? next.getIntExtra("current_position", -1) : ""));
        }
        return opened;
    }

    @Test
    public void galleryRoutesByExtensionNameAndAspect() throws IOException {
        dir.mkdirs();
        LocalGalleryTest.photo(new File(dir, "360Cam_top.jpg"), 128, 64, Color.BLUE);
        // 96x64 is 3:2, so this photo opens in the flat image viewer despite its 360Cam name.
        LocalGalleryTest.photo(new File(dir, "360Cam_wide.jpg"), 96, 64, Color.BLUE); // named 360, not 2:1
        LocalGalleryTest.photo(new File(dir, "pano.jpg"), 128, 64, Color.BLUE); // 2:1, not named 360
        // size registers the video's width and height, here 64x32, which is 2:1.
        LocalGalleryTest.size(dir + "/360Cam_pano.MP4", 64, 32); // upper-case extension
        LocalGalleryTest.size(dir + "/360Cam_flat.mov", 64, 48); // named 360, not 2:1
        // unreadable.mp4: no size can be read
        assertEquals(Arrays.asList("ImageShowActivity1", "ImageShowActivity2", "VRBitmapShowActivity",
                "VRPlayerActivity", "VRPlayerOnePlanModeActivity", "VRPlayerOnePlanModeActivity"),
                route(dir + "/360Cam_wide.jpg", dir + "/pano.jpg", dir + "/360Cam_top.jpg",
                        dir + "/360Cam_pano.MP4", dir + "/360Cam_flat.mov", dir + "/unreadable.mp4"));
    }

    @Test
    public void findImageKeepsImagesBelowTheFolderButNotThumbnails() throws IOException {
        // The gif and mov files are created so the test can check that they are left out.
        for (String name : new String[] {"a.jpg", "c.PNG", "d.jpeg", "e.gif", "f.mov", "THUMB/t.jpg", "sub/g.JPG"}) {
            new File(dir, name).getParentFile().mkdirs();
            new File(dir, name).createNewFile();
        }
        FindImage found = new FindImage(dir.getPath());
        List<String> names = new ArrayList<>();
        for (String path : found.getList()) {
            // The folder path plus its separator is cut off, leaving names like "sub/g.JPG".
            names.add(path.substring(dir.getPath().length() + 1));
        }
        assertEquals(Arrays.asList("a.jpg", "c.PNG", "d.jpeg", "sub/g.JPG"), names);
        // getSize agrees with the four listed paths.
        assertEquals(4, found.getSize());
    }
}

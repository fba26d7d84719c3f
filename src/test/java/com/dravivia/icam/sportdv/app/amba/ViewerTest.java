package com.dravivia.icam.sportdv.app.amba;

import static com.dravivia.icam.sportdv.app.amba.Rig.await;
import static com.dravivia.icam.sportdv.app.amba.Rig.click;
import static com.dravivia.icam.sportdv.app.amba.Rig.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.Screens;
import com.dravivia.stubs.media.ShadowEZMoviePlayer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** The photo viewer and the video player opened from the gallery, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends CameraFiles {

    static boolean shows(AmbaPreviewImageActivity viewer, int position) {
        ImageView page = viewer.findViewById(R.id.amba_history_preview_img_vp).findViewWithTag("image" + position);
        return page != null && page.getDrawable() != null;
    }

    @Test
    public void photoViewerShowsSwipesDownloadsSharesAndDeletes() {
        AmbaHistoryMediaForWeiShiActivity gallery = openPhotos();
        tapItem(gallery, 0);
        AmbaPreviewImageActivity viewer = Robolectric.buildActivity(AmbaPreviewImageActivity.class,
                Rig.delivered(Screens.nextStarted())).setup().get();
        assertTrue(await(() -> shows(viewer, 0), 8000));
        assertEquals("261", "" + camera.getCommands().get(camera.getCommands().size() - 2).get("msg_id"));
        ViewPager pager = viewer.findViewById(R.id.amba_history_preview_img_vp);
        click(viewer, R.id.amba_histroy_download);                       // cancelled: the next page loads its preview
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        pager.setCurrentItem(1);
        assertTrue(await(() -> shows(viewer, 1), 8000));
        TextView indicator = viewer.findViewById(R.id.amba_history_preview_indicator);
        assertEquals("2/3", indicator.getText().toString());

        File moved = new File(sd, "moved.JPG");
        assertTrue(new File(sd, "PHOTO/" + PHOTOS[1]).renameTo(moved));   // a file the camera lacks: the download gives up
        click(viewer, R.id.amba_histroy_download);
        confirm();
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(await(() -> !failed.isShowing(), 5000));
        assertTrue(moved.renameTo(new File(sd, "PHOTO/" + PHOTOS[1])));
        click(viewer, R.id.amba_histroy_download);
        confirm();
        assertTrue(await(() -> saved("PHOTO/" + PHOTOS[1], photoOnPhone(PHOTOS[1])) && downloadedMark(gallery, 1), 8000));
        click(viewer, R.id.amba_histroy_share);
        click(viewer, R.id.share_to_other);
        assertEquals(photoOnPhone(PHOTOS[1]).getPath(), ((Uri) shared().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        for (int left = 2; left >= 0; left--) {
            click(viewer, R.id.amba_histroy_delete);
            confirm();
            int n = left;
            assertTrue(await(() -> new File(sd, "PHOTO").list().length == n && items(gallery).size() == n
                    && (n == 0 || shows(viewer, pager.getCurrentItem()) && indicator.getText().toString().endsWith("/" + n)), 5000));
        }
        assertTrue(await(viewer::isFinishing, 2000));
    }

    @Test
    public void videoPlaysTwinThenDownloadsSharesDeletesAndGoesBack() throws Exception {
        AmbaHistoryMediaForWeiShiActivity gallery = openGallery();
        tapItem(gallery, 0);
        AmbaWeiShiPlaybackActivity player = Screens.startNext(3000);
        assertEquals("rtsp://127.0.0.1/tmp/SD0/DCIM/VIDEO/" + VIDEOS[1] + "AB.MP4",
                ((ShadowEZMoviePlayer) Shadow.extract(get(player, "moviePlayer"))).getSource());
        assertTrue(await(() -> player.findViewById(R.id.amba_histroy_download).isEnabled(), 5000));
        assertEquals("00:01", ((TextView) player.findViewById(R.id.time_progress)).getText().toString());
        assertEquals(100, ((ProgressBar) player.findViewById(R.id.time_pb)).getProgress());
        click(player, R.id.back);
        assertTrue(player.isFinishing());
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, 258, null);

        Thread.sleep(2000); // the gallery takes the next tap 2 s later
        assertTrue(await(() -> idle(gallery), 5000));
        tapItem(gallery, 1);
        AmbaWeiShiPlaybackActivity again = Screens.startNext(3000);
        assertTrue(await(() -> again.findViewById(R.id.amba_histroy_download).isEnabled(), 5000));
        click(again, R.id.amba_histroy_download);
        confirm();
        assertTrue(await(() -> saved("VIDEO/" + VIDEOS[0] + "AA.MP4", videoOnPhone(VIDEOS[0])) && downloadedMark(gallery, 1), 5000));
        click(again, R.id.amba_histroy_share);
        click(again, R.id.share_to_other);
        assertEquals(videoOnPhone(VIDEOS[0]).getPath(), ((Uri) shared().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        click(again, R.id.amba_histroy_delete);
        confirm();
        assertTrue(await(() -> again.isFinishing() && items(gallery).size() == 1, 5000));
        assertFalse(new File(sd, "VIDEO/" + VIDEOS[0] + "AA.MP4").exists());
    }
}

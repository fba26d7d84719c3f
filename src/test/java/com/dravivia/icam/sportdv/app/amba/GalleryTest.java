/*
 * Exercises the camera gallery screen, AmbaHistoryMediaForWeiShiActivity, against CameraStub's SD
 * directory: listing and thumbnails, selecting and downloading, cancelling, failed transfers,
 * deleting and sharing. Card files come from the sd directory and the VIDEOS and PHOTOS names
 * inherited from CameraFiles, and each test opens the gallery through openGallery or openPhotos
 * before tapping. Results are checked on both sides: commands the stub recorded, counted by
 * message id, and files landing in the phone's folders. Waits go through Rig.await, which moves
 * the app's clock 50 ms per poll so posted UI work runs meanwhile.
 */
package com.dravivia.icam.sportdv.app.amba;

import static com.dravivia.icam.sportdv.app.amba.Rig.await;
import static com.dravivia.icam.sportdv.app.amba.Rig.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.Screens;
import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery (AmbaHistoryMediaForWeiShiActivity) against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends CameraFiles {

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsVideosAndPhotosNewestFirstWithThumbnails() throws Exception {
        video(new File(sd, "VIDEO/VID20251231_090000AA.MP4"), 32, 16, 5); // no small twin
        video(new File(sd, "VIDEO/VID20260109_090000AB.MP4"), 32, 16, 5); // a small twin alone
        AmbaHistoryMediaForWeiShiActivity gallery = openGallery();
        TextView count = gallery.findViewById(R.id.amba_histroy_num);
        // Three, not four: the 20260109 file that is only a small twin is left out of the listing.
        assertEquals("3 videos", count.getText().toString());
        List<AmbaDownloadInfo> videos = items(gallery);
        // Newest first by the date in the name: VIDEOS[1], then VIDEOS[0], then the 20251231 file.
        assertEquals(VIDEOS[1] + "AA.MP4", videos.get(0).getFileName());
        assertEquals(VIDEOS[0] + "AA.MP4", videos.get(1).getFileName());
        assertEquals("VID20251231_090000AA.MP4", videos.get(2).getFileName());
        // hasAbFile marks a main file whose small twin is on the card; the 20251231 video has
        // none.
        assertTrue(videos.get(0).getHasAbFile());
        assertFalse(videos.get(2).getHasAbFile());
        assertEquals(new File(sd, "VIDEO/" + VIDEOS[1] + "AB.MP4").length(), (long) videos.get(0).getDuration());
        assertEquals(new File(sd, "VIDEO/" + VIDEOS[1] + "AA.MP4").length(), (long) videos.get(0).getFileSize());
        List<Object> thumbs = new ArrayList<>();
        // The stub's log is scanned for 1025 commands, each turned into type and path for one
        // comparison.
        for (Map<String, Object> c : camera.getCommands()) {
            if (((Number) c.get("msg_id")).intValue() == 1025) {
                thumbs.add(c.get("type") + " " + c.get("param"));
            }
        }
        assertEquals("[idr /tmp/SD0/DCIM/VIDEO/" + VIDEOS[1] + "AB.MP4, idr /tmp/SD0/DCIM/VIDEO/" + VIDEOS[0]
                + "AB.MP4]", thumbs.toString()); // a video without its small twin gets no thumbnail
        for (AmbaDownloadInfo v : videos.subList(0, 2)) { // covers decoded from the fetched frames
            assertTrue(await(() -> new File(v.getCoverPath()).exists(), 5000));
        }

        click(gallery, R.id.amba_histroy_title_photo);
        // The photo list fills after the tab switch, so the wait needs both the three photos and
        // the screen idle.
        assertTrue(await(() -> items(gallery).size() == 3 && idle(gallery), 8000));
        assertEquals("3 photos", count.getText().toString());
        assertEquals(PHOTOS[2], items(gallery).get(0).getFileName());
        // A photo's thumbnail file is expected to hold the card photo's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(new File(sd, "PHOTO/" + PHOTOS[2]).toPath()),
                Files.readAllBytes(new File(items(gallery).get(0).getThumbUrl()).toPath()));
        ImageView thumb = (ImageView) cell(gallery, 0, R.id.amba_history_item_imageview);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void selectAndDownloadOneVideoThenAllPhotos() {
        AmbaHistoryMediaForWeiShiActivity gallery = openGallery();
        click(gallery, R.id.history_common_choose);
        // Row 1 is VIDEOS[0], since rows run newest first.
        tapItem(gallery, 1);
        click(gallery, R.id.amba_histroy_download);
        confirm(); // size and time
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals("Download list (1)", text(list, R.id.amba_download_dialog_title));
        // Done once the phone copy matches the card file and the download list has closed by
        // itself.
        assertTrue(await(() -> saved("VIDEO/" + VIDEOS[0] + "AA.MP4", videoOnPhone(VIDEOS[0])) && !list.isShowing(), 8000));
        // Only the downloaded row gains the downloaded mark.
        assertTrue(downloadedMark(gallery, 1));
        assertFalse(downloadedMark(gallery, 0));

        click(gallery, R.id.amba_histroy_title_photo);
        assertTrue(await(() -> items(gallery).size() == 3 && idle(gallery), 8000));
        click(gallery, R.id.history_common_choose);
        ((CheckBox) gallery.findViewById(R.id.amba_histroy_choose)).setChecked(true);
        click(gallery, R.id.amba_histroy_download);
        Dialog photos = ShadowDialog.getLatestDialog();
        assertEquals(3, ((ListView) photos.findViewById(R.id.amba_download_dialog_list)).getAdapter().getCount());
        assertTrue(await(() -> !photos.isShowing(), 8000));
        // Row i holds PHOTOS[2 - i]: row 0 is the newest, PHOTOS[2].
        for (int i = 0; i < 3; i++) {
            assertTrue(saved("PHOTO/" + PHOTOS[2 - i], photoOnPhone(PHOTOS[2 - i])));
            assertTrue(downloadedMark(gallery, i));
        }
    }

    @Test
    public void cancelIconDropsTheQueuedFilesAndTheCurrentOneArrives() throws Exception {
        // 300 KiB more on VIDEOS[1], with 300 ms per chunk below, keeps the transfer running long
        // enough to cancel mid-file.
        Files.write(new File(sd, "VIDEO/" + VIDEOS[1] + "AA.MP4").toPath(), new byte[300 * 1024], StandardOpenOption.APPEND);
        AmbaHistoryMediaForWeiShiActivity gallery = openGallery();
        camera.setTransferChunkDelayMs(300);
        click(gallery, R.id.history_common_choose);
        // Rows 0 and 1: VIDEOS[1] goes first, VIDEOS[0] waits in the queue.
        tapItem(gallery, 0);
        tapItem(gallery, 1);
        click(gallery, R.id.amba_histroy_download);
        confirm();
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(await(camera::isTransferring, 5000));
        list.findViewById(R.id.amba_download_dialog_b_cancel).performClick();
        // With a file still queued the cancel icon offers to drop all remaining downloads.
        assertEquals("Cancel all remaining downloads?", text(ShadowDialog.getLatestDialog(), R.id.amba_weishi_download_title));
        confirm();
        // The count falls to the file in progress, which goes on to finish.
        assertEquals("Download list (1)", text(list, R.id.amba_download_dialog_title));
        assertTrue(await(() -> !list.isShowing(), 8000));
        assertTrue(saved("VIDEO/" + VIDEOS[1] + "AA.MP4", videoOnPhone(VIDEOS[1])));
        assertFalse(videoOnPhone(VIDEOS[0]).exists());
        // One 1285 command in all: the queued file was never asked for.
        assertEquals(1, camera.commandCount(1285));
    }

    @Test
    public void closingTheDownloadCancelsTheTransferAndDeletesThePartialFile() throws Exception {
        Files.write(new File(sd, "VIDEO/" + VIDEOS[1] + "AA.MP4").toPath(), new byte[300 * 1024], StandardOpenOption.APPEND);
        AmbaHistoryMediaForWeiShiActivity gallery = openGallery();
        camera.setTransferChunkDelayMs(300);
        click(gallery, R.id.history_common_choose);
        tapItem(gallery, 0);
        click(gallery, R.id.amba_histroy_download);
        confirm();
        Dialog list = ShadowDialog.getLatestDialog();
        // Waits until part of the file is on the phone, so the cancel comes mid-transfer.
        assertTrue(await(() -> videoOnPhone(VIDEOS[1]).length() > 0, 5000));
        list.findViewById(R.id.amba_download_dialog_b_cancel).performClick();
        // With one file and nothing queued the prompt is for this download only.
        assertEquals("Cancel the download?", text(ShadowDialog.getLatestDialog(), R.id.amba_weishi_download_title));
        confirm();
        // The list closes at once; the stub then gets one 1287 command and the partial file is
        // deleted.
        assertFalse(list.isShowing());
        assertTrue(await(() -> camera.commandCount(1287) == 1 && !videoOnPhone(VIDEOS[1]).exists(), 5000));
    }

    @Test
    public void failedTransferLeavesNoFileAndTheNextOneArrives() {
        AmbaHistoryMediaForWeiShiActivity gallery = openPhotos();
        assertTrue(new File(sd, "PHOTO/" + PHOTOS[1]).delete()); // gone from the card since the listing
        click(gallery, R.id.history_common_choose);
        ((CheckBox) gallery.findViewById(R.id.amba_histroy_choose)).setChecked(true);
        click(gallery, R.id.amba_histroy_download);
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(await(() -> !list.isShowing(), 8000));
        // Every selected photo still gets a 1285 command, the missing one included.
        assertEquals(3, camera.commandCount(1285));
        // Row 1, PHOTOS[1], leaves no file and no mark, while row 2, PHOTOS[0], still arrives.
        assertFalse(photoOnPhone(PHOTOS[1]).exists());
        assertFalse(downloadedMark(gallery, 1));
        assertTrue(saved("PHOTO/" + PHOTOS[0], photoOnPhone(PHOTOS[0])));
        assertTrue(downloadedMark(gallery, 2));
    }

    @Test
    public void deleteAfterConfirmThenBackRestartsLiveView() {
        AmbaHistoryMediaForWeiShiActivity gallery = openGallery();
        click(gallery, R.id.history_common_choose);
        tapItem(gallery, 0);
        tapItem(gallery, 1);
        click(gallery, R.id.amba_histroy_delete);
        confirm();
        // Both videos leave the list and the card, and the counter reads 0 videos.
        assertTrue(await(() -> items(gallery).isEmpty(), 5000));
        assertEquals("0 videos", ((TextView) gallery.findViewById(R.id.amba_histroy_num)).getText().toString());
        assertFalse(new File(sd, "VIDEO/" + VIDEOS[0] + "AA.MP4").exists());
        assertFalse(new File(sd, "VIDEO/" + VIDEOS[1] + "AA.MP4").exists());

        // Baseline of 259 commands, so the check below counts only those sent after returning.
        int restarts = camera.commandCount(259);
        click(gallery, R.id.history_common_back); // leaves the choice
        click(gallery, R.id.history_common_back);
        assertTrue(gallery.isFinishing());
        // Robolectric doesn't deliver the finished screen's result to the camera screen, so it is
        // passed on by hand under the request code opened.
        shadowOf(main).receiveResult(opened, shadowOf(gallery).getResultCode(), null);
        // On getting the result the camera screen sends another 259 and its player plays again.
        assertTrue(await(() -> camera.commandCount(259) > restarts && Rig.playing(main.moviePlayer), 5000));
    }

    /**
     * A minimal package record whose ApplicationInfo carries the same name, for installPackage.
     */
    static PackageInfo installed(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    @Test
    public void sharePhotosToSystemSheetAndQq() {
        AmbaHistoryMediaForWeiShiActivity gallery = openPhotos();
        click(gallery, R.id.history_common_choose);
        click(gallery, R.id.amba_histroy_share);
        // With nothing selected, sharing only shows a toast.
        assertEquals("Please select a file to share", ShadowToast.getTextOfLatestToast());
        // Rows 0 and 2 are PHOTOS[2] and PHOTOS[0]; the shared list keeps that order.
        tapItem(gallery, 0);
        tapItem(gallery, 2);
        click(gallery, R.id.amba_histroy_share); // not on the phone yet: downloaded first
        View sheet = gallery.findViewById(R.id.share_view);
        assertTrue(await(() -> sheet.getVisibility() == View.VISIBLE, 8000));
        click(gallery, R.id.share_to_other);
        Intent send = shared();
        // Two photos go out as one multiple-send intent with a file URI per photo.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(saved("PHOTO/" + PHOTOS[2], new File(uris.get(0).getPath())));
        assertTrue(saved("PHOTO/" + PHOTOS[0], new File(uris.get(1).getPath())));

        click(gallery, R.id.amba_histroy_share);
        click(gallery, R.id.share_to_qq_weishi);
        // Without the package the second button only shows a toast.
        assertEquals("Please make sure QQ is installed", ShadowToast.getTextOfLatestToast());
        shadowOf(gallery.getPackageManager()).installPackage(installed("com.tencent.mobileqq"));
        click(gallery, R.id.amba_histroy_share);
        click(gallery, R.id.share_to_qq_weishi); // the QQ stand-in answers onError: nothing shared
        Screens.pass(100);
        // The sheet closes and the count stays at 2, the two toasts above: the failed share adds
        // none.
        assertEquals(View.GONE, sheet.getVisibility());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void shareVideoToSystemSheetAndWeiShi() {
        AmbaHistoryMediaForWeiShiActivity gallery = openGallery();
        click(gallery, R.id.history_common_choose);
        tapItem(gallery, 0);
        click(gallery, R.id.amba_histroy_share);
        confirm(); // downloaded first
        View sheet = gallery.findViewById(R.id.share_view);
        assertTrue(await(() -> sheet.getVisibility() == View.VISIBLE, 8000));
        click(gallery, R.id.share_to_other);
        Intent send = shared();
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getPath(), saved("VIDEO/" + VIDEOS[1] + "AA.MP4", new File(uri.getPath())));

        click(gallery, R.id.amba_histroy_share);
        click(gallery, R.id.share_to_qq_weishi);
        // The second button opens a guidance screen first; its start button finds the app missing
        // and shows a toast.
        ShareToWeiShiGuidanceActivity guide = Screens.startNext(1000);
        click(guide, R.id.start_wei_shi_btn);
        assertEquals("WeiShi is not installed", ShadowToast.getTextOfLatestToast());
    }
}

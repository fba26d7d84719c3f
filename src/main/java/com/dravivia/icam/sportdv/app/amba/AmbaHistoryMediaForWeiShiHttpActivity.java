/*
 * Lists the camera's recorded videos or photos in a grid built from a JSON listing, and lets the
 * user preview, select, delete, download and share them. Camera requests go through the shared
 * AmbaCameraConnection together with mUiHandler. The handler's cases drive the listing parse, a
 * one-at-a-time thumbnail queue and a one-at-a-time delete queue. Whole files are fetched over
 * HTTP by DownloadUtil, working through fileListForDownload from index 0 and resuming failed
 * attempts from breakPoint. isPhotoTitleShowing picks the tab and its counting, download and share
 * rules, while isChoosing and selectedFiles hold the selection shared by the buttons, the grid and
 * the dialogs.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.amba.adapter.DownloadListAdapter;
import com.dravivia.icam.sportdv.app.amba.adapter.AmbaHistoryItemAdapter;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;
import com.dravivia.icam.sportdv.app.amba.callback.Marker;
import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;
import com.dravivia.icam.sportdv.app.common.AppInstallChecker;
import com.dravivia.icam.sportdv.app.utils.DownloadUtil;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to AmbaHistoryItemAdapter as both context and Marker, and to DownloadUtil as
 * OnDownloadListener, so grid clicks and download callbacks all land on this one instance and its
 * shared lists.
 */
public class AmbaHistoryMediaForWeiShiHttpActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Marker,
        DownloadUtil.OnDownloadListener {

    private RelativeLayout backLayout;
    private ImageButton backBt;
    private TextView countTv;
    private Button videoBt;
    private Button photoBt;
    private GridView histroyGv;
    private CheckBox chooseCb;
    private ImageButton deleteBt;
    private ImageButton downloadBt;
    private ImageButton shareBt;
    Button chooseBt;

    private final int START_TRANSFER = 10007;
    private AmbaCameraConnection mCameraClient = null;
    /**
     * Camera-side folder used for directory browsing. onItemClick appends a folder name and
     * handleBack cuts the last pushed name off again, so it must stay in step with pathStack.
     */
    private String mCurrentCameraFilePath = "/tmp/SD0/";
    /**
     * Backing list of the grid adapter. It is cleared and refilled in place, so the adapter, which
     * holds this same reference, sees the changes after notifyDataSetChanged.
     */
    private ArrayList<AmbaDownloadInfo> mMediaInfoList = new ArrayList<>();
    /**
     * Thumbnail work queue. The head entry is the one whose thumbnail was last requested from the
     * camera, and the 10001 and 10002 handler cases pop it before requesting the next. Clearing
     * the queue stops the chain after the reply already in flight.
     */
    private ArrayList<AmbaDownloadInfo> fileThumbListForDownload = new ArrayList<>();//download thumb
    /**
     * Full-file download queue, processed in order from index 0. The DownloadUtil callbacks look
     * entries up by file name and start index + 1 when one ends.
     */
    private ArrayList<AmbaDownloadInfo> fileListForDownload = new ArrayList<>();//download file

    /**
     * Folder names entered through onItemClick, newest last. An empty stack means the top level,
     * where back closes the activity.
     */
    private ArrayList<String> pathStack = new ArrayList<>();
    private AmbaHistoryItemAdapter mHistroyAdapter = null;
    private BroadcastReceiver mDisconnectReceiver = null;
    /**
     * Passed to setResult when the close-to-share broadcast arrives; initViews sets it to 0.
     */
    public int resultCode = 0;

    /**
     * Number of shown items. The listing counts JPG and AA.MP4 entries but not AB.MP4 companions,
     * and after each delete it becomes the list size.
     */
    private int mFileNum = 0;
    private boolean isPhotoTitleShowing = false;
    /**
     * Set while a thumbnail request is outstanding. The polling threads in handleBack and
     * openPreview wait for it to become false before leaving this screen.
     */
    private boolean isLoadingThumb = false;


    /**
     * Built with the no-argument Handler constructor while the activity is created on the main
     * thread. Every message delivered through it therefore runs on the UI thread and may touch
     * views and lists directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Listing messages are dropped while previewLoading is true; openPreview sets it
                // back to false before it starts a preview screen.
                case 1282: {
                    if (!previewLoading) {
                        handleListing(msg);
                    } else {
                        System.out.println(">>>>>>>>>>>>>>>>AMBA_LS");
                    }
                    break;
                }

                // Each delete message moves the delete queue on by one file.
                case 1281: {
                    deleteNextFile();
                    break;
                }

                case START_TRANSFER: {
                    if (fileListForDownload.size() > 0) {
                        AmbaDownloadInfo tempInfo = fileListForDownload.get(0);
                        if (tempInfo.getFilePath() != null && tempInfo.getFilePath().endsWith(".MP4")) {
                        } else if (tempInfo.getFilePath() != null && tempInfo.getFilePath().endsWith(".JPG")) {
                        }
                    }
                    break;
                }

                // 10001 and 10002 both move the thumbnail queue on. 10001 marks the head loaded
                // without checking its file, while 10002 checks the file size first.
                case 10001: {
                    downloadNextThumb();
                    break;
                }
                case 10002: {
                    onThumbDownloaded();
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Rebuilds the whole grid from one listing message whose obj is a JSONObject. The grid, count
     * and selection are reset before rval is checked, so a nonzero rval leaves an empty grid
     * showing 0. On rval 0 each entry becomes an AmbaDownloadInfo, and AB.MP4 companions are
     * collected apart and merged into their AA.MP4 entries. The list is then sorted by extra and
     * the first missing thumbnail is requested.
     */
    private void handleListing(Message msg) {
        try {
            JSONObject jsonObject = (JSONObject) msg.obj;
            int rVal = jsonObject.getInt("rval");
            mMediaInfoList.clear();
            // A new adapter is bound to the same mMediaInfoList. This also drops any choose-mode
            // display state the old adapter held.
            mHistroyAdapter = new AmbaHistoryItemAdapter(this, mMediaInfoList, this);
            histroyGv.setAdapter(mHistroyAdapter);
            mHistroyAdapter.notifyDataSetChanged();
            mFileNum = 0;
            updateCountText(mFileNum);
            fileThumbListForDownload.clear();
            selectedFiles.clear();
            isChoosing = false;
            if (rVal == 0) {
                JSONArray listing = jsonObject.getJSONArray("listing");
                ArrayList<AmbaDownloadInfo> abInfoTempList = new ArrayList<AmbaDownloadInfo>();
                for (int i = 0; i < listing.length(); i++) {
                    AmbaDownloadInfo ambaDownloadInfo = new AmbaDownloadInfo();
                    JSONObject entry = listing.getJSONObject(i);
                    String filePath = entry.getString("path");
                    // Takes the text after the last slash as the file name, for example 'F1.JPG'
                    // from 'C:/PHOTO/D1/F1.JPG'.
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                    String size = entry.getString("size");
                    ambaDownloadInfo.setDirectory(false);
                    ambaDownloadInfo.setFilePath(filePath);
                    ambaDownloadInfo.setFileName(fileName);
                    // Both duration and file size come from the listing's size field. The AB merge
                    // below copies the companion's value into duration and uses it to decide
                    // hasAbFile.
                    ambaDownloadInfo.setDuration(Long.parseLong(size));
                    ambaDownloadInfo.setFileSize(Long.parseLong(size));
                    // Drops everything up to the first colon, so 'C:/PHOTO/D1/F1.JPG' becomes
                    // '/PHOTO/D1/F1.JPG'. Splitting that by slash gives '', 'PHOTO', 'D1',
                    // 'F1.JPG', so parts 2 and 3 form the sort key 'D1F1.JPG'. Each path therefore
                    // needs at least three slashes after the colon.
                    String newPath = filePath.substring(filePath.indexOf(":") + 1, filePath.length());
                    if (newPath.endsWith(".JPG")) {
                        mFileNum++;
                        String[] photoTimeInfo = newPath.split("/");
                        ambaDownloadInfo.setExtra(photoTimeInfo[2] + photoTimeInfo[3]);
                        // Slashes and the word PHOTO are removed, so '/PHOTO/D1/F1.JPG' becomes
                        // 'D1F1.JPG'. That one name is used under the temporary thumbnail folder,
                        // the save folder and photoDir.
                        String localPath = newPath.replaceAll("/", "").replaceAll("PHOTO", "");
                        String fileSavePath = MainFragActivity.tmpImageDir + "/" + localPath;
                        String downloadPath = AmbaCameraConnection.photoDir + "/" + localPath;
                        ambaDownloadInfo.setPreviewPath(MainFragActivity.tmpSaveImageDir + "/" + localPath);
                        ambaDownloadInfo.setMediaFile(true);
                        ambaDownloadInfo.setThumbUrl(fileSavePath);
                        ambaDownloadInfo.setTargetPath(downloadPath);
                        // Only photos whose thumbnail file is missing are queued here. Videos are
                        // queued later, after the AB merge.
                        if (!new File(ambaDownloadInfo.getThumbUrl()).exists()) {
                            fileThumbListForDownload.add(ambaDownloadInfo);
                            ambaDownloadInfo.setThumbLoaded(false);
                        } else {
                            ambaDownloadInfo.setThumbLoaded(true);
                        }
                        mMediaInfoList.add(ambaDownloadInfo);
                    } else if (newPath.endsWith("AB.MP4")) {
                        String[] videoTimeInfo = newPath.split("/");
                        ambaDownloadInfo.setExtra(videoTimeInfo[2] + videoTimeInfo[3]);
                        // For '/VIDEO/D1/F1AB.MP4' the local name is 'D1F1AB.MP4'. The download
                        // target becomes videoDir/D1F1AA.MP4 and the cover becomes
                        // tmpVideoThumbDir/D1F1.jpg.
                        String localPath = newPath.replaceAll("/", "").replaceAll("VIDEO", "");
                        String fileSavePath = MainFragActivity.tmpVideoDir + "/" + localPath;
                        String downloadPath = AmbaCameraConnection.videoDir + "/" + localPath.replaceAll("AB.MP4", "AA.MP4");
                        String thumbPath = MainFragActivity.tmpVideoThumbDir + "/" + localPath.replace("AB.MP4", ".jpg");
                        ambaDownloadInfo.setMediaFile(true);
                        ambaDownloadInfo.setThumbUrl(fileSavePath);
                        ambaDownloadInfo.setTargetPath(downloadPath);
                        ambaDownloadInfo.setCoverPath(thumbPath);

                        if (!new File(ambaDownloadInfo.getThumbUrl()).exists()) {
                            ambaDownloadInfo.setThumbLoaded(false);
                        } else {
                            ambaDownloadInfo.setThumbLoaded(true);
                        }
                        abInfoTempList.add(ambaDownloadInfo);
                    } else if (newPath.endsWith("AA.MP4")) {
                        mFileNum++;
                        String[] videoTimeInfo = newPath.split("/");
                        ambaDownloadInfo.setExtra(videoTimeInfo[2] + videoTimeInfo[3]);
                        String localPath = newPath.replaceAll("/", "").replaceAll("VIDEO", "");
                        String fileSavePath = MainFragActivity.tmpVideoDir + "/" + localPath;
                        String downloadPath = AmbaCameraConnection.videoDir + "/" + localPath.replaceAll("AB.MP4", "AA.MP4");
                        String thumbPath = MainFragActivity.tmpVideoThumbDir + "/" + localPath.replaceAll("AB.MP4", ".jpg");
                        ambaDownloadInfo.setMediaFile(true);
                        ambaDownloadInfo.setThumbUrl(fileSavePath);
                        ambaDownloadInfo.setTargetPath(downloadPath);
                        ambaDownloadInfo.setHasAbFile(false);
                        ambaDownloadInfo.setCoverPath(thumbPath);

                        // An AA recording counts as downloaded when its local target file exists,
                        // whatever its size.
                        if (!new File(ambaDownloadInfo.getTargetPath()).exists()) {
                            ambaDownloadInfo.setDownloaded(false);
                        } else {
                            ambaDownloadInfo.setDownloaded(true);
                        }
                        mMediaInfoList.add(ambaDownloadInfo);
                    }
                }

                // The merge runs only when the first entry in the list is an MP4 file.
                if (mMediaInfoList.size() > 0) {
                    if (mMediaInfoList.get(0).getFileName().endsWith(".MP4")) {
                        for (int i = 0; i < mMediaInfoList.size(); i++) {
                            String aaPath = mMediaInfoList.get(i).getFilePath();
                            for (int m = 0; m < abInfoTempList.size(); m++) {
                                String abPath = abInfoTempList.get(m).getFilePath();
                                if (!TextUtils.isEmpty(aaPath) && !TextUtils.isEmpty(abPath)) {
                                    // An AB entry matches when swapping AB.MP4 for AA.MP4 in its
                                    // camera path gives the AA path. A match copies the AB
                                    // thumbnail state, thumbnail path and cover path onto the AA
                                    // entry. It sets hasAbFile only when the AB size is above
                                    // zero.
                                    if (abPath.replaceAll("AB.MP4", "AA.MP4").equals(aaPath)) {
                                        mMediaInfoList.get(i).setThumbLoaded(abInfoTempList.get(m).getThumbLoaded());
                                        if (abInfoTempList.get(m).getDuration() > 0) {
                                            mMediaInfoList.get(i).setHasAbFile(true);
                                        }
                                        mMediaInfoList.get(i).setDuration(abInfoTempList.get(m).getDuration());
                                        mMediaInfoList.get(i).setThumbUrl(abInfoTempList.get(m).getThumbUrl());
                                        mMediaInfoList.get(i).setCoverPath(abInfoTempList.get(m).getCoverPath());
                                    }
                                }
                            }

                            // Only AA entries with a nonempty companion and no local thumbnail are
                            // queued here, because their thumbnail is requested from the companion
                            // path.
                            if (mMediaInfoList.get(i).getHasAbFile() && !mMediaInfoList.get(i).getThumbLoaded()) {
                                fileThumbListForDownload.add(mMediaInfoList.get(i));
                            }
                        }
                    }
                }
                if (mMediaInfoList.size() > 0) {
                    // Sorts in descending order of the extra key, so 'D2F1.JPG' comes before
                    // 'D1F9.JPG'. The thumbnail queue gets the same order, so thumbnails load from
                    // the top of the grid down.
                    Collections.sort(mMediaInfoList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            AmbaDownloadInfo e1 = (AmbaDownloadInfo) o1;
                            AmbaDownloadInfo e2 = (AmbaDownloadInfo) o2;
                            return e2.getExtra().compareTo(e1.getExtra());
                        }
                    });
                }
                if (fileThumbListForDownload.size() > 0) {
                    Collections.sort(fileThumbListForDownload, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            AmbaDownloadInfo e1 = (AmbaDownloadInfo) o1;
                            AmbaDownloadInfo e2 = (AmbaDownloadInfo) o2;
                            return e2.getExtra().compareTo(e1.getExtra());
                        }
                    });
                }

                mHistroyAdapter.refresh(isChoosing);
                updateCountText(mFileNum);
                // Requests only the first queued thumbnail; the rest follow one by one through the
                // handler.
                startNextDownload();

            }
            // Dismissed here for either rval outcome, but not when a JSONException is thrown
            // above.
            if (processingDialog.isShowing()) {
                processingDialog.dismiss();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isChoosing = false;
    private String currentSharePath = "";//share video to ws

    /**
     * Created anew for each Qzone share.
     */
    private Tencent mQQShare;
    private Bundle mShareParams;

    /**
     * Builds a Qzone publish request with req_type 3, a summary from resources and the local image
     * paths. The publish call is posted through mUiHandler so it runs on the main thread, and its
     * result reaches qqShareListener through onActivityResult.
     */
    private void shareToQzone(ArrayList<String> imageUrls) {
        mQQShare = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mShareParams = new Bundle();
        mShareParams.putInt("req_type", 3);
        mShareParams.putString("summary", getResources().getString(R.string.ws_history_share_qzone_content));
        mShareParams.putStringArrayList("imageUrl", imageUrls);

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mQQShare.publishToQzone(AmbaHistoryMediaForWeiShiHttpActivity.this, mShareParams, qqShareListener);
            }
        });
    }


    /**
     * Copies the current selection into the download queue and opens the list dialog, passing
     * showProgress on to DownloadListAdapter. With an empty selection only a toast is shown.
     */
    private void downloadSelected(boolean showProgress) {
        if (selectedFiles.size() > 0) {
            fileListForDownload.clear();
            fileListForDownload.addAll(selectedFiles);
            showDownloadDialog(showProgress);
        } else {
            Toast.makeText(getApplicationContext(), R.string.gallery_no_file_selected, Toast.LENGTH_SHORT).show();
        }
    }

    private Dialog downloadListDialog;
    private DownloadListAdapter adapter;
    private ListView downloadListView;
    private TextView downloadTitle;
    private ImageView downloadCancelBt;
    /**
     * Opens the download list dialog and starts fileListForDownload[0]; onDownloadSuccess starts
     * the later files. It does nothing while any of the four confirm or list dialogs is showing,
     * so a second list and chain cannot start on top of one already shown. The thumbnail queue is
     * emptied first so no thumbnail request runs beside the file transfer.
     */
    private void showDownloadDialog(boolean showProgress) {
        if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing()) {
            return;
        }
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            return;
        }
        if (downloadBeforeDialog != null && downloadBeforeDialog.isShowing()) {
            return;
        }
        if (downloadListDialog != null && downloadListDialog.isShowing()) {
            return;
        }
        if (fileThumbListForDownload != null) {
            fileThumbListForDownload.clear();
        }
        downloadListDialog = new Dialog(this, R.style.amba_download_dialog);
        final View view = LayoutInflater.from(this).inflate(R.layout.amba_download_dialog, null);
        downloadListDialog.setContentView(view);
        downloadTitle = (TextView) view.findViewById(R.id.amba_download_dialog_title);
        downloadListView = (ListView) view.findViewById(R.id.amba_download_dialog_list);
        // Every queued entry is reset to progress 0, not downloaded and state 0. The states used
        // in this class are 0 waiting, 2 in progress, 1 done and -1 failed.
        for (int i = 0; i < fileListForDownload.size(); i++) {
            fileListForDownload.get(i).setProgress(0.0d);
            fileListForDownload.get(i).setDownloaded(false);
            fileListForDownload.get(i).setDownloadState(0);
        }
        adapter = new DownloadListAdapter(this, fileListForDownload, showProgress);
        downloadListView.setAdapter(adapter);
        // The title counts selectedFiles, which at this point holds the same entries just copied
        // into the queue.
        downloadTitle.setText(getResources().getString(R.string.amba_dowmload_list) + " (" + selectedFiles.size() + ")");
        downloadCancelBt = (ImageView) view.findViewById(R.id.amba_download_dialog_b_cancel);
        // Photo downloads get no cancel button. For videos it opens the confirmation that can drop
        // waiting entries.
        if (isPhotoTitleShowing) {
            downloadCancelBt.setVisibility(View.GONE);
        } else {
            downloadCancelBt.setVisibility(View.VISIBLE);
        }
        downloadCancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteListDialog();
            }
        });
        // Closing the list empties the queue and rebuilds the thumbnail queue from missing files.
        // This restarts the thumbnail loading that was cleared before the download.
        downloadListDialog.setOnDismissListener(dialog -> {
            fileListForDownload.clear();
            refreshDownloadQueue();
            if (deleteListDialog != null && deleteListDialog.isShowing()) {
                deleteListDialog.dismiss();
            }
        });
        downloadListDialog.setCanceledOnTouchOutside(false);
        downloadListDialog.show();

        // swallow every key while the list is downloading
        downloadListDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                }
                return true;
            }
        });
        String fileUrl = "http://" + AmbaUtils.CAMERA_IP + "/DCIM" + fileListForDownload.get(0).getFilePath().replace("C:", "");
        downUtil = new DownloadUtil(new File(fileListForDownload.get(0).getTargetPath()));
        downUtil.downloadNew(fileUrl, fileListForDownload.get(0).getTargetPath(), AmbaHistoryMediaForWeiShiHttpActivity.this, fileListForDownload.get(0).getFileName(), breakPoint);
        fileListForDownload.get(0).setDownloadState(2);
        // The target path is stored so that clearLastDownload can delete a half-written file if
        // the app restarts or the camera disconnects before onDownloadSuccess clears the value.
        PreferencesUtils.saveValue(this, "LAST_UP_COMPLETE_DOWNLOAD", fileListForDownload.get(0).getTargetPath());
    }

    /**
     * Deletes the file stored as the download in progress. An empty stored value means no download
     * was left unfinished, and nothing is deleted.
     */
    private void clearLastDownload() {
        String value = PreferencesUtils.getValue(this, "LAST_UP_COMPLETE_DOWNLOAD", "");
        if (!TextUtils.isEmpty(value)) {
            File file = new File(value);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Shows the non-cancelable processing dialog at once; it stays up until handleListing or the
     * end of the thumbnail chain dismisses it. Delete, download, share and select-all start
     * disabled and are enabled only in choose mode.
     */
    private void initViews() {
        resultCode = 0;
        processingDialog = new Dialog(this, R.style.amba_download_dialog);
        processingDialog.setContentView(LayoutInflater.from(this).inflate(R.layout.amba_processing_dialog, null));
        processingDialog.setCanceledOnTouchOutside(false);
        processingDialog.setCancelable(false);
        processingDialog.show();
        backLayout = (RelativeLayout) findViewById(R.id.history_back_rl);
        backLayout.setOnClickListener(this);

        backBt = (ImageButton) findViewById(R.id.history_common_back);
        backBt.setOnClickListener(this);

        countTv = (TextView) findViewById(R.id.amba_histroy_num);

        deleteBt = (ImageButton) findViewById(R.id.amba_histroy_delete);
        deleteBt.setOnClickListener(this);
        deleteBt.setEnabled(false);

        chooseCb = (CheckBox) findViewById(R.id.amba_histroy_choose);
        // Select-all toggle. Checking marks every entry and replaces selectedFiles with the whole
        // list; unchecking clears both.
        chooseCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mMediaInfoList != null && mMediaInfoList.size() > 0) {
                        for (int i = 0; i < mMediaInfoList.size(); i++) {
                            if (!mMediaInfoList.get(i).getChecked()) {
                                {
                                    mMediaInfoList.get(i).setChecked(true);
                                }
                            }
                        }
                    }
                    selectedFiles.clear();
                    selectedFiles.addAll(mMediaInfoList);
                } else {
                    if (mMediaInfoList != null && mMediaInfoList.size() > 0) {
                        for (int i = 0; i < mMediaInfoList.size(); i++) {
                            if (mMediaInfoList.get(i).getChecked()) {
                                {
                                    mMediaInfoList.get(i).setChecked(false);
                                }
                            }
                        }
                    }
                    selectedFiles.clear();
                }
                mHistroyAdapter.notifyDataSetChanged();
            }
        });
        chooseCb.setEnabled(false);

        downloadBt = (ImageButton) findViewById(R.id.amba_histroy_download);
        downloadBt.setOnClickListener(this);
        downloadBt.setEnabled(false);

        shareBt = (ImageButton) findViewById(R.id.amba_histroy_share);
        shareBt.setOnClickListener(this);
        shareBt.setEnabled(false);


        videoBt = (Button) findViewById(R.id.amba_histroy_title_video);
        videoBt.setOnClickListener(this);
        photoBt = (Button) findViewById(R.id.amba_histroy_title_photo);
        photoBt.setOnClickListener(this);

        histroyGv = (GridView) findViewById(R.id.amba_history_content);
        mHistroyAdapter = new AmbaHistoryItemAdapter(this, mMediaInfoList, this);
        histroyGv.setAdapter(mHistroyAdapter);
        histroyGv.setOnItemClickListener(this);

        shareRl = (RelativeLayout) findViewById(R.id.share_view);
        shareRl.setOnClickListener(this);
        shareQQWS = (TextView) findViewById(R.id.share_to_qq_weishi);
        shareQQWS.setOnClickListener(this);
        shareOther = (TextView) findViewById(R.id.share_to_other);
        shareOther.setOnClickListener(this);

        chooseBt = (Button) findViewById(R.id.history_common_choose);
        chooseBt.setOnClickListener(this);

        actionLl = (LinearLayout) findViewById(R.id.amba_histroy_action_rl);
    }

    RelativeLayout shareRl;
    LinearLayout actionLl;
    TextView shareQQWS;
    TextView shareOther;

    /**
     * Back works on three levels. It first leaves choose mode, otherwise it goes up one camera
     * folder, and otherwise it waits until no transfer or thumbnail request is running and then
     * closes with historyResultCode.
     */
    private void handleBack() {
        if (isChoosing) {
            isChoosing = false;
            if (mMediaInfoList.size() > 0) {
                for (int i = 0; i < mMediaInfoList.size(); i++) {
                    mMediaInfoList.get(i).setChecked(isChoosing);
                }
                mHistroyAdapter.refresh(isChoosing);
            }
            selectedFiles.clear();
            chooseBt.setText(R.string.ws_history_choose);
        } else {
            if (pathStack.size() > 0) {
                // Cuts the current path at the last occurrence of the folder name, then requests
                // that folder's listing. For example '/tmp/SD0/DCIM' is cut at index 9 back to
                // '/tmp/SD0/'.
                String dirName = pathStack.get(pathStack.size() - 1);
                int len = mCurrentCameraFilePath.lastIndexOf(dirName);
                mCurrentCameraFilePath = mCurrentCameraFilePath.substring(0, len);
                mCameraClient.sendCommandWithType(mUiHandler, 1282, mCurrentCameraFilePath, null);
                if (!processingDialog.isShowing()) {
                    processingDialog.show();
                }
                pathStack.remove(pathStack.size() - 1);
            } else {
                if (processingDialog != null && !processingDialog.isShowing()) {
                    processingDialog.show();
                }
                // Emptying the thumbnail queue lets the reply in flight end the chain, so
                // isLoadingThumb can settle to false.
                if (fileThumbListForDownload != null) {
                    fileThumbListForDownload.clear();
                }
                // Polling runs on a worker thread every 200 ms so the UI thread is not blocked. An
                // interrupt only prints the trace and the loop keeps polling.
                isThreadRunning = true;
                // wait until the camera and the thumbnail loading are idle, then leave
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        while (isThreadRunning) {
                            try {
                                Thread.sleep(200);
                                if (!mCameraClient.downloading) {
                                    if (!isLoadingThumb) {
                                        isThreadRunning = false;
                                        setResult(AmbaCameraConnection.historyResultCode);
                                        finish();
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Keeps the handleBack polling thread looping until it has called finish.
     */
    boolean isThreadRunning = false;
    Dialog deleteListDialog;

    /**
     * Confirmation opened from the list dialog's cancel button. With more than one queued file,
     * confirm removes every entry still in state 0 and keeps done, failed and in-progress ones,
     * then updates the title and list. With a single file, confirm only closes this dialog.
     */
    private void showDeleteListDialog() {
        deleteListDialog = new Dialog(this, R.style.amba_download_dialog);
        deleteListDialog.setCancelable(false);
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_delete, null);
        deleteListDialog.setContentView(layout);
        TextView title = (TextView) layout.findViewById(R.id.amba_weishi_download_title);

        TextView confirmBt = (TextView) layout.findViewById(R.id.confirm_btn);
        confirmBt.setText(R.string.ws_format_confirm);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fileListForDownload.size() > 1) {
                    List<AmbaDownloadInfo> delList = new ArrayList<AmbaDownloadInfo>();
                    for (int i = 0; i < fileListForDownload.size(); i++) {
                        if (fileListForDownload.get(i).getDownloadState() == 0) {
                            delList.add(fileListForDownload.get(i));
                        }
                    }
                    fileListForDownload.removeAll(delList);
                    downloadTitle.setText(getResources().getString(R.string.amba_dowmload_list) + " (" + fileListForDownload.size()
                            + ")");
                    adapter.notifyDataSetChanged();
                }
                deleteListDialog.dismiss();
            }
        });

        TextView cancelBt = (TextView) layout.findViewById(R.id.cancel_btn);
        cancelBt.setText(R.string.ws_format_cancel);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListDialog.dismiss();
            }
        });

        View line = layout.findViewById(R.id.divider_view);
        // The wording depends on how many queued entries are not yet marked downloaded. More than
        // one shows the list message with a cancel button; otherwise the single-file message
        // appears with confirm only.
        if (fileListForDownload.size() > 1) {
            int num = 0;
            for (AmbaDownloadInfo info : fileListForDownload) {
                if (!info.getDownloaded()) {
                    num++;
                }
            }
            if (num > 1) {
                title.setText(R.string.ws_before_list_download_cancel_msg_1);
                cancelBt.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
            } else {
                cancelBt.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                title.setText(R.string.ws_before_list_download_cancel_msg);
            }
        } else {
            cancelBt.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            title.setText(R.string.ws_before_list_download_cancel_msg);
        }

        deleteListDialog.show();
    }

    /**
     * Delete queue; its head is the file whose delete was last sent to the camera.
     */
    List<AmbaDownloadInfo> deleteTempList = new ArrayList<>();

    /**
     * Handles one delete message. It removes the head of deleteTempList from the grid if it is
     * shown there, refreshes the count, pops it and sends the delete for the next entry. AB
     * companions are not in the grid, so for them only the queue moves on. When the queue empties,
     * the selection is cleared and the processing dialog closed.
     */
    private void deleteNextFile() {
        if (deleteTempList.size() > 0) {
            AmbaDownloadInfo info = deleteTempList.get(0);
            int index = mMediaInfoList.indexOf(info);
            if (index >= 0) {
                mMediaInfoList.remove(index);
                mHistroyAdapter.notifyDataSetChanged();
            }
            mFileNum = mMediaInfoList.size();
            updateCountText(mFileNum);
            deleteTempList.remove(0);

            if (deleteTempList.size() > 0) {
                // Camera commands use the device path, with 'C:' replaced by /tmp/SD0. For example
                // 'C:/VIDEO/D1/F1AB.MP4' becomes '/tmp/SD0/VIDEO/D1/F1AB.MP4'.
                mCameraClient.sendCommandWithType(mUiHandler, 1281,
                        deleteTempList.get(0).getFilePath().replaceAll("C:", "/tmp/SD0"), null);
            } else {
                selectedFiles.clear();
                if (processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Moves the thumbnail queue on after a 10001 message. It marks the head loaded without
     * checking its file, pops it and requests the next. If the head is not found in
     * mMediaInfoList, the chain stops and the head stays queued.
     */
    private void downloadNextThumb(){
        isLoadingThumb = false;
        if (fileThumbListForDownload.size() > 0) {
            AmbaDownloadInfo temp = fileThumbListForDownload.get(0);
            int index = mMediaInfoList.indexOf(temp);
            if (index != -1) {
                mMediaInfoList.get(index).setThumbLoaded(true);
                mHistroyAdapter.notifyDataSetChanged();
            } else {
                return;
            }
            fileThumbListForDownload.remove(0);
            System.out.println(">>>>fileThumbListForDownload=" + fileThumbListForDownload.size());
            if (fileThumbListForDownload.size() > 0) {
                AmbaDownloadInfo newTemp = fileThumbListForDownload.get(0);
                // Videos ask for an 'idr' image, taken from the AB companion when there is one by
                // swapping AA for AB in the path. Photos ask for 'thumb'. An entry with any other
                // ending stops the chain without setting isLoadingThumb.
                if (newTemp.getFilePath() != null && newTemp.getFilePath().endsWith(".MP4")) {
                    if (!newTemp.getHasAbFile()) {
                        mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, newTemp.getFilePath().replace("C:", "/tmp/SD0"),"idr", newTemp.getThumbUrl());
                    } else {
                        mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, newTemp.getFilePath().replace("C:", "/tmp/SD0").replace("AA", "AB"), "idr", newTemp.getThumbUrl());
                    }
                } else if (newTemp.getFilePath() != null && newTemp.getFilePath().endsWith(".JPG")) {
                    mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, newTemp.getFilePath().replace("C:", "/tmp/SD0"), "thumb", newTemp.getThumbUrl());
                } else {
                    return;
                }
                // Set only after a request has actually been sent.
                isLoadingThumb = true;
            } else {
                // Once the queue is drained, the processing dialog is closed.
                if (processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Set by startNextDownload when the first request is for a video. onThumbDownloaded then
     * clears the flag instead of popping the head, so that entry is requested a second time and
     * popped on the next reply.
     */
    boolean isWaitingThumb = false;

    /**
     * Moves the thumbnail queue on after a 10002 message. The head counts as loaded only when its
     * local file exists and is over 100 bytes. An empty or tiny file leaves it unloaded, and
     * openPreview then refuses to play that video.
     */
    private void onThumbDownloaded() {
        isLoadingThumb = false;
        if (fileThumbListForDownload.size() > 0) {
            AmbaDownloadInfo temp = fileThumbListForDownload.get(0);
            int index = mMediaInfoList.indexOf(temp);
            if (index >= 0 && mMediaInfoList.size() >= index) {
                File thumbFile = new File(mMediaInfoList.get(index).getThumbUrl());
                if (thumbFile.exists() && thumbFile.length() > 100) {
                    mMediaInfoList.get(index).setThumbLoaded(true);
                } else {
                    mMediaInfoList.get(index).setThumbLoaded(false);
                }
                mHistroyAdapter.notifyDataSetChanged();
            } else {
                return;
            }

            if (isWaitingThumb) {
                isWaitingThumb = false;
            } else {
                if (fileThumbListForDownload.size() > 0) {
                    fileThumbListForDownload.remove(0);
                }
            }

            if (fileThumbListForDownload.size() > 0) {
                AmbaDownloadInfo newTemp = fileThumbListForDownload.get(0);
                if (newTemp.getFilePath() != null && newTemp.getFilePath().endsWith(".MP4")) {
                    if (!newTemp.getHasAbFile()) {
                        mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, newTemp.getFilePath().replace("C:", "/tmp/SD0"), "idr", newTemp.getThumbUrl());
                    } else {
                        mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, newTemp.getFilePath().replace("C:", "/tmp/SD0").replace("AA", "AB"), "idr", newTemp.getThumbUrl());
                    }

                } else if (newTemp.getFilePath() != null && newTemp.getFilePath().endsWith(".JPG")) {
                    mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, newTemp.getFilePath().replace("C:", "/tmp/SD0"), "thumb", newTemp.getThumbUrl());
                } else {
                    return;
                }
                isLoadingThumb = true;
            } else {
                if (processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
            }
        }
    }

    /**
     * The label suffix follows the current tab; for example, on the photo tab a count of 12 shows
     * '12 ' followed by the photo-number string.
     */
    public void updateCountText(int count) {
        if (isPhotoTitleShowing) {
            countTv.setText(count + " " + getResources().getString(R.string.amba_photo_number));
        } else {
            countTv.setText(count + " " + getResources().getString(R.string.amba_video_number));
        }
    }

    /**
     * Rebuilds the thumbnail queue from every shown entry whose thumbnail file is missing and
     * restarts loading; entries whose file exists are marked loaded. Unlike handleListing, this
     * also queues AA videos without a companion.
     */
    private void refreshDownloadQueue() {
        fileThumbListForDownload.clear();
        if (mMediaInfoList != null && mMediaInfoList.size() > 0) {
            for (int i = 0; i < mMediaInfoList.size(); i++) {
                File tfile = new File(mMediaInfoList.get(i).getThumbUrl());
                if (!tfile.exists()) {
                    fileThumbListForDownload.add(mMediaInfoList.get(i));
                } else {
                    mMediaInfoList.get(i).setThumbLoaded(true);
                }
            }
            startNextDownload();
        }
    }

    /**
     * Starts the thumbnail chain with the head of the queue without popping it; the handler pops
     * it later. An empty queue, or an entry that is neither MP4 nor JPG, sends nothing.
     */
    private void startNextDownload() {
        if (fileThumbListForDownload.size() > 0) {
            AmbaDownloadInfo temp = fileThumbListForDownload.get(0);
            if (temp.getFilePath() != null && temp.getFilePath().endsWith(".MP4")) {
                isWaitingThumb = true;
                if (!temp.getHasAbFile()) {
                    mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, temp.getFilePath().replace("C:", "/tmp/SD0"),"idr", temp.getThumbUrl());
                } else {
                    mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, temp.getFilePath().replace("C:", "/tmp/SD0").replace("AA", "AB"), "idr", temp.getThumbUrl());
                }
            } else if (temp.getFilePath() != null && temp.getFilePath().endsWith(".JPG")) {
                mCameraClient.sendCommandWithFilePath(mUiHandler, 1025, temp.getFilePath().replace("C:", "/tmp/SD0"), "thumb", temp.getThumbUrl());
            } else {
                return;
            }
            isLoadingThumb = true;
        }
    }


    /**
     * On the disconnect broadcast it sets destroyed so onDownloadFailed stops resuming, deletes
     * any partial download and shows the disconnect error once.
     */
    public class AmbaDisConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            destroyed = true;
            clearLastDownload();
            if (errorDialog != null && errorDialog.isShowing()) {
                return;
            } else {
                showErrorDialog(R.string.ws_main_disconnected_tips);
            }
        }
    }

    /**
     * One receiver handles the close-to-share, delete-one-file and mark-downloaded broadcasts.
     */
    private void registerShareReceiver() {
        IntentFilter shareFilter = new IntentFilter();
        shareFilter.addAction("action_close_activities_to_share");
        shareFilter.addAction(ACTION_DELETE_CHOOSE_FILE);
        shareFilter.addAction(ACTION_DOWNLOAD_FILE);
        registerAppReceiver(actionReceiver, shareFilter);
    }

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps do not reach it. Older versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * A delete broadcast replaces the selection with the file from the extra, or else with
     * currentInfo (the entry last opened in openPreview), and goes straight to startDelete without
     * confirmation. A download broadcast carries a grid position and is ignored when that position
     * is out of range.
     */
    class ShareActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_activities_to_share".equals(intent.getAction())) {
                AmbaHistoryMediaForWeiShiHttpActivity.this.setResult(resultCode);
                finish();
            } else if (ACTION_DELETE_CHOOSE_FILE.equals(intent.getAction())) {
                // handle delete choose file
                selectedFiles.clear();
                if(intent.getParcelableExtra(ACTION_DELETE_FILE_EXTRA) != null) {
                    AmbaDownloadInfo deleteFile = intent.getParcelableExtra(ACTION_DELETE_FILE_EXTRA);
                    selectedFiles.add(deleteFile);
                } else {
                    selectedFiles.add(currentInfo);
                }
                startDelete();
            } else if(ACTION_DOWNLOAD_FILE.equals(intent.getAction())) {
                int position = intent.getIntExtra(ACTION_DOWNLOAD_FILE_EXTRA, 0);
                if(position < mMediaInfoList.size() && position >= 0) {
                    mMediaInfoList.get(position).setDownloaded(true);
                    mHistroyAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Action and extra names for the broadcasts that ShareActionReceiver handles.
     */
    public static String ACTION_DELETE_CHOOSE_FILE = "action_delete_choose_file";
    public static String ACTION_DELETE_FILE_EXTRA = "action_delete_file_extra";
    public static String ACTION_DOWNLOAD_FILE_EXTRA = "action_download_file_extra";
    public static String ACTION_DOWNLOAD_FILE = "action_download_file";
    /**
     * The one instance registered in registerShareReceiver and unregistered in onDestroy.
     */
    ShareActionReceiver actionReceiver = new ShareActionReceiver();

    /**
     * Every result is forwarded to the Tencent SDK first. Request 258 comes back from the playback
     * screen and reloads missing thumbnails. Request 259 comes back from the image preview and
     * clears the grid before requesting a fresh photo listing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                Tencent.handleResultData(data, qqShareListener);
            }
        } else if(requestCode == 258) {
            checkThumbsAndLoad();
        } else if (requestCode == 259) {
            mMediaInfoList.clear();
            mHistroyAdapter.notifyDataSetChanged();
            updateCountText(0);
            if (!processingDialog.isShowing()) {
                processingDialog.show();
            }
            mCameraClient.sendCommandWithType(mUiHandler, 1282, "photo", null);
        }
    }

    /**
     * Works like refreshDownloadQueue, but shows the processing dialog and starts the chain after
     * a 1000 ms delay. The dialog is dismissed as soon as the first request goes out, not when the
     * chain ends.
     */
    private void checkThumbsAndLoad() {
        fileThumbListForDownload.clear();
        if (mMediaInfoList != null && mMediaInfoList.size() > 0) {
            for (int i = 0; i < mMediaInfoList.size(); i++) {
                File tfile = new File(mMediaInfoList.get(i).getThumbUrl());
                if (!tfile.exists()) {
                    fileThumbListForDownload.add(mMediaInfoList.get(i));
                } else {
                    mMediaInfoList.get(i).setThumbLoaded(true);
                }
            }
            if(fileThumbListForDownload.size() > 0) {
                processingDialog.show();
                mUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startNextDownload();
                        processingDialog.dismiss();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Deletes any partial download from an earlier run first, then draws under a transparent
     * status bar on Lollipop and later. The views are built before the video listing is requested,
     * because handleListing uses histroyGv and processingDialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amba_history_media_forweishi_http_activity);
        clearLastDownload();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        initViews();
        mCameraClient = AmbaCameraConnection.getInstance();
        mCameraClient.sendCommandWithType(mUiHandler, 1282, "video", null);
        mCameraClient.setContext(this);

        mDisconnectReceiver = new AmbaDisConnectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("disconnect_broadcast_action");
        registerAppReceiver(mDisconnectReceiver, filter);

        registerShareReceiver();
    }

    @Override
    public void onClick(View v) {
        Toast toast;
        int id = v.getId();
        switch (id) {
            case R.id.history_common_back:
                handleBack();
                break;
            // Gives every entry the current isChoosing value and, in choose mode, selects each
            // non-directory entry. Download is disabled when more than one video is selected.
            case R.id.amba_histroy_choose: {
                selectedFiles.clear();
                fileListForDownload.clear();
                if (mMediaInfoList != null && mMediaInfoList.size() > 0) {
                    for (int i = 0; i < mMediaInfoList.size(); i++) {
                        mMediaInfoList.get(i).setChecked(isChoosing);
                        if (isChoosing && !mMediaInfoList.get(i).getDirectory()) {
                            {
                                selectedFiles.add(mMediaInfoList.get(i));
                            }
                        }
                    }

                    if (selectedFiles.size() > 1 && !isPhotoTitleShowing) {
                        downloadBt.setEnabled(false);
                    } else {
                        downloadBt.setEnabled(true);
                    }
                    mHistroyAdapter.refresh(isChoosing);
                }
                break;
            }
            case R.id.amba_histroy_delete:
                confirmDelete();
                break;
            // Rebuilds the selection from the checked flags before deciding. Photos go straight to
            // the list dialog without progress, while videos first show the size and time
            // estimate.
            case R.id.amba_histroy_download:
                selectedFiles.clear();
                for (AmbaDownloadInfo info : mMediaInfoList) {
                    if (info.getChecked()) {
                        {
                            selectedFiles.add(info);
                        }
                    }
                }

                if (selectedFiles != null && selectedFiles.size() > 0) {
                    if (isPhotoTitleShowing) {
                        downloadSelected(false);
                    } else {
                        showDownloadConfirm();
                    }
                } else {
                    toast = Toast.makeText(getApplicationContext(), R.string.gallery_no_file_selected, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            // Photo sharing allows up to 6 images, each already stored locally with nonzero
            // length. At the first missing one, unless a dialog is showing, the selection is
            // downloaded with shareAfterDownload set, and the break leaves only the loop, so the
            // panel stays hidden. Video sharing needs exactly one selected file; if it is not
            // local, the save dialog downloads it and shows the panel afterwards.
            case R.id.amba_histroy_share: {
                if (selectedFiles != null && selectedFiles.size() > 0) {
                    if (isPhotoTitleShowing) {
                        shareImageUrl.clear();
                        if (selectedFiles.size() <= 6) {
                            for (int i = 0; i < selectedFiles.size(); i++) {
                                String path = selectedFiles.get(i).getTargetPath();
                                File localFile = new File(path);
                                if (localFile.exists() && localFile.length() > 0) {
                                    shareImageUrl.add(path);
                                } else {
                                    if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing()) {
                                        return;
                                    }
                                    if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
                                        return;
                                    }
                                    if (downloadBeforeDialog != null && downloadBeforeDialog.isShowing()) {
                                        return;
                                    }
                                    if (downloadListDialog != null && downloadListDialog.isShowing()) {
                                        return;
                                    }
                                    shareAfterDownload = true;
                                    downloadSelected(false);
                                    break;
                                }
                            }
                            if(shareImageUrl.size() == selectedFiles.size()) {
                                shareRl.setVisibility(View.VISIBLE);
                            }
                            return;
                        } else {
                            toast = Toast.makeText(this, R.string.ws_history_share_pic_max, Toast.LENGTH_LONG);
                        }
                    } else {
                        if (selectedFiles.size() == 1) {
                            String path = selectedFiles.get(0).getTargetPath();
                            File localFile = new File(path);
                            if (localFile.exists() && localFile.length() > 0) {
                                shareRl.setVisibility(View.VISIBLE);
                                currentSharePath = path;
                                return;
                            } else {
                                showSaveConfirm(true);
                                return;
                            }
                        } else {
                            toast = Toast.makeText(this, R.string.ws_history_share_video_max, Toast.LENGTH_LONG);
                        }
                    }
                } else {
                    toast = Toast.makeText(this, R.string.ws_history_share_choose_file, Toast.LENGTH_LONG);
                }
                // Reached only through the three over-limit or empty-selection branches; every
                // other path returns before this line.
                toast.show();
                break;
            }

            case R.id.share_view: {
                if (shareRl.getVisibility() == View.VISIBLE) {
                    shareRl.setVisibility(View.GONE);
                }
                break;
            }
            // On the photo tab this publishes the collected paths to Qzone when the package
            // checked by AppInstallChecker is installed. On the video tab it opens the guidance
            // screen instead.
            case R.id.share_to_qq_weishi: {
                if (isPhotoTitleShowing) {
                    if (AppInstallChecker.isAppInstalled(this, "com.tencent.mobileqq")) {
                        shareToQzone(shareImageUrl);
                        shareRl.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(this, R.string.ws_history_share_besure_qq_ins, Toast.LENGTH_LONG).show();
                        shareRl.setVisibility(View.GONE);
                    }
                } else {
                    startActivity(new Intent(this, ShareToWeiShiGuidanceActivity.class));
                    shareRl.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.share_to_other: {
                shareRl.setVisibility(View.GONE);
                if (isPhotoTitleShowing) {
                    shareMultipleImages();
                } else {
                    shareVideo();
                }
                break;
            }

            case R.id.amba_histroy_title_photo: {
                isPhotoTitleShowing = true;
                switchTab(R.id.amba_histroy_title_photo);
                break;
            }
            case R.id.amba_histroy_title_video: {
                isPhotoTitleShowing = false;
                switchTab(R.id.amba_histroy_title_video);
                break;
            }

            // Toggles choose mode. Leaving it unchecks every entry and empties selectedFiles, so
            // later actions start from nothing.
            case R.id.history_common_choose: {
                isChoosing = !isChoosing;
                if (isChoosing) {
                    chooseBt.setText(R.string.ws_history_un_choose);
                    shareBt.setEnabled(true);
                    deleteBt.setEnabled(true);
                    downloadBt.setEnabled(true);
                    chooseCb.setEnabled(true);
                } else {
                    chooseBt.setText(R.string.ws_history_choose);
                    shareBt.setEnabled(false);
                    deleteBt.setEnabled(false);
                    downloadBt.setEnabled(false);
                    chooseCb.setEnabled(false);
                    if (mMediaInfoList != null && mMediaInfoList.size() > 0) {
                        for (int i = 0; i < mMediaInfoList.size(); i++) {
                            if (mMediaInfoList.get(i).getChecked()) {
                                {
                                    mMediaInfoList.get(i).setChecked(false);
                                }
                            }
                        }
                    }
                    selectedFiles.clear();
                    mHistroyAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    Dialog downloadConfirmDialog;
    Dialog deleteConfirmDialog;


    /**
     * Asks before downloading the selection with a progress dialog. The estimate uses only the
     * first file and halves the megabytes as integers: 52,428,800 bytes shows 50M and 25 as the
     * time. Confirm stores shareAfter in openAfterDownload, which makes the download callbacks
     * update the progress dialog and show the share panel at the end.
     */
    public void showSaveConfirm(boolean shareAfter) {
        if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing()) {
            return;
        }
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            return;
        }
        if (downloadBeforeDialog != null && downloadBeforeDialog.isShowing()) {
            return;
        }
        if (downloadListDialog != null && downloadListDialog.isShowing()) {
            return;
        }
        downloadConfirmDialog = new Dialog(this, R.style.amba_download_dialog);
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_download, null);
        TextView tv = (TextView) layout.findViewById(R.id.amba_weishi_download_tips);
        // The queue is refilled from selectedFiles before the estimate reads index 0, so this
        // needs a nonempty selection.
        fileListForDownload.clear();
        fileListForDownload.addAll(selectedFiles);
        for (int i = 0; i < fileListForDownload.size(); i++) {
            fileListForDownload.get(i).setDownloaded(false);
            fileListForDownload.get(i).setDownloadState(0);
        }
        double fsize = fileListForDownload.get(0).getFileSize();
        int fileSize = 0;
        if (fsize != 0) {
            fileSize = (int) (fsize / 1024 / 1024);
        }
        //need time
        tv.setText(
                getResources().getString(R.string.ws_before_download_size) + " " + fileSize + "M" + "\n"
                        + getResources().getString(R.string.ws_before_download_time) + " " + fileSize / 2 + getResources().getString(R.string.ws_download_second)
        );
        downloadConfirmDialog.setContentView(layout);

        View confirmBt = layout.findViewById(R.id.confirm_btn);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAfterDownload = shareAfter;
                downloadConfirmDialog.dismiss();
                showDownloadProgress();
            }
        });
        View cancelBt = layout.findViewById(R.id.cancel_btn);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadConfirmDialog.dismiss();
            }
        });

        downloadConfirmDialog.show();
    }

    ProgressBar downloadProgressBar;
    TextView downloadProgressText;
    private Dialog downloadProgressDialog;
    /**
     * Single-file download with its own progress dialog, used when openAfterDownload is set. It
     * starts fileListForDownload[0] the same way as showDownloadDialog but does not reset
     * progress. The dialog consumes every key, and onDownloadSuccess dismisses it.
     */
    private void showDownloadProgress() {
        if (fileThumbListForDownload != null) {
            fileThumbListForDownload.clear();
        }
        downloadProgressDialog = new Dialog(this, R.style.amba_download_dialog);
        View downloadview = LayoutInflater.from(this).inflate(R.layout.amba_weishi_player_download_dialog, null);
        downloadProgressDialog.setContentView(downloadview);
        downloadProgressBar = (ProgressBar) downloadview.findViewById(R.id.amba_history_download_item_pro);
        downloadProgressText = (TextView) downloadview.findViewById(R.id.amba_history_download_item_protv);

        downloadProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                }
                return true;
            }
        });
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        downloadProgressDialog.show();
        downloadProgressDialog.setOnDismissListener((dialog) -> {
        });
        String fileUrl = "http://" + AmbaUtils.CAMERA_IP + "/DCIM" + fileListForDownload.get(0).getFilePath().replace("C:", "");
        downUtil = new DownloadUtil(new File(fileListForDownload.get(0).getTargetPath()));
        downUtil.downloadNew(fileUrl, fileListForDownload.get(0).getTargetPath(), AmbaHistoryMediaForWeiShiHttpActivity.this, fileListForDownload.get(0).getFileName(), breakPoint);
        fileListForDownload.get(0).setDownloadState(2);
        PreferencesUtils.saveValue(this, "LAST_UP_COMPLETE_DOWNLOAD", fileListForDownload.get(0).getTargetPath());
    }

    /**
     * Picks which UI the download callbacks update: true for the single-file progress dialog,
     * false for the list dialog.
     */
    boolean openAfterDownload = false;


    /**
     * Delete confirmation, with the same guards as the download dialogs so it cannot open over one
     * of them.
     */
    public void showDeleteDialog() {
        if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing()) {
            return;
        }
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            return;
        }
        if (downloadBeforeDialog != null && downloadBeforeDialog.isShowing()) {
            return;
        }
        if (downloadListDialog != null && downloadListDialog.isShowing()) {
            return;
        }
        deleteConfirmDialog = new Dialog(this, R.style.amba_download_dialog);
        deleteConfirmDialog.setCancelable(false);
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_delete, null);
        deleteConfirmDialog.setContentView(layout);
        TextView tv = (TextView) layout.findViewById(R.id.amba_weishi_download_title);
        tv.setText(R.string.ws_before_delete_title);
        TextView confirmBt = (TextView) layout.findViewById(R.id.confirm_btn);
        confirmBt.setText(R.string.ws_format_confirm);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConfirmDialog.dismiss();
                startDelete();
            }
        });
        TextView cancelBt = (TextView) layout.findViewById(R.id.cancel_btn);
        cancelBt.setText(R.string.ws_format_cancel);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConfirmDialog.dismiss();
            }
        });

        deleteConfirmDialog.show();
    }

    /**
     * Builds deleteTempList from the selection. Each AA video with a companion is followed by a
     * new entry with AA.MP4 swapped for AB.MP4, so '.../F1AA.MP4' is followed by '.../F1AB.MP4'.
     * Only the first delete is sent here; deleteNextFile sends the rest, one per message. An empty
     * selection sends nothing.
     */
    public void startDelete() {
        fileListForDownload.clear();
        deleteTempList.clear();
        if (selectedFiles != null && selectedFiles.size() > 0) {
            for (AmbaDownloadInfo info : selectedFiles) {
                deleteTempList.add(info);
                // a main video also removes its small companion file
                if (info.getHasAbFile()) {
                    AmbaDownloadInfo abFile = new AmbaDownloadInfo();
                    abFile.setFileName(info.getFileName().replace("AA.MP4", "AB.MP4"));
                    abFile.setFilePath(info.getFilePath().replace("AA.MP4", "AB.MP4"));
                    deleteTempList.add(abFile);
                }
            }
            AmbaDownloadInfo temp = deleteTempList.get(0);
            mCameraClient.sendCommandWithType(mUiHandler, 1281,
                        temp.getFilePath().replaceAll("C:", "/tmp/SD0"), null);
            if (!processingDialog.isShowing()) {
                processingDialog.show();
            }
        }
    }

    /**
     * Shows a single-button error dialog, at most one at a time. Confirming broadcasts
     * amba_download_fail_msg and closes the activity. The partial download is deleted even when
     * the dialog is already showing.
     */
    public void showErrorDialog(int value) {
        clearLastDownload();
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        errorDialog = new Dialog(this, R.style.amba_download_dialog);
        errorDialog.setCancelable(false);
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_delete, null);
        errorDialog.setContentView(layout);
        TextView tv = (TextView) layout.findViewById(R.id.amba_weishi_download_title);
        tv.setText(value);
        TextView confirmBt = (TextView) layout.findViewById(R.id.confirm_btn);
        confirmBt.setText(R.string.ws_format_confirm);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("amba_download_fail_msg");
                sendBroadcast(intent);
                finish();
            }
        });
        TextView cancelBt = (TextView) layout.findViewById(R.id.cancel_btn);
        cancelBt.setVisibility(View.GONE);
        View line = layout.findViewById(R.id.divider_view);
        line.setVisibility(View.GONE);

        errorDialog.show();
    }

    /**
     * Set on destroy or disconnect; stops onDownloadFailed from resuming.
     */
    boolean destroyed;
    /**
     * Resets choose mode, empties every list and requests the chosen tab's listing; the count
     * shows 0 until handleListing fills it in. isPhotoTitleShowing must already be set, because
     * the count text and the listing handler read it.
     */
    public void switchTab(int id) {
        isChoosing = false;
        chooseBt.setText(R.string.ws_history_choose);
        shareBt.setEnabled(false);
        deleteBt.setEnabled(false);
        downloadBt.setEnabled(false);
        chooseCb.setEnabled(false);

        fileThumbListForDownload.clear();
        selectedFiles.clear();
        mMediaInfoList.clear();
        mHistroyAdapter.notifyDataSetChanged();
        if (!processingDialog.isShowing()) {
            processingDialog.show();
        }
        switch (id) {
            case R.id.amba_histroy_title_photo: {
                photoBt.setBackground(
                        getResources().getDrawable(R.drawable.amba_weishi_round_rectangle_rb_r_p_bg));
                photoBt.setTextColor(
                        getResources().getColor(R.color.amba_weishi_hm_top_tv_s_c));
                videoBt.setBackground(
                        getResources().getDrawable(R.drawable.amba_weishi_round_rectangle_rb_l_n_bg));
                videoBt.setTextColor(
                        getResources().getColor(R.color.primary_text_light));

                // The reply comes back on the 1282 handler case, so handleListing replaces the
                // grid with photos.
                mCameraClient.sendCommandWithType(mUiHandler, 1282, "photo", null);

                Drawable icon = getResources().getDrawable(R.drawable.qq_zone_logo);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                shareQQWS.setCompoundDrawables(null, icon, null, null);
                shareQQWS.setText(R.string.ws_history_share_to_qzone);
                break;
            }
            case R.id.amba_histroy_title_video: {
                videoBt.setBackground(
                        getResources().getDrawable(R.drawable.amba_weishi_round_rectangle_rb_l_p_bg));
                videoBt.setTextColor(
                        getResources().getColor(R.color.amba_weishi_hm_top_tv_s_c));
                photoBt.setBackground(
                        getResources().getDrawable(R.drawable.amba_weishi_round_rectangle_rb_r_n_bg));
                photoBt.setTextColor(
                        getResources().getColor(R.color.primary_text_light));

                mCameraClient.sendCommandWithType(mUiHandler, 1282, "video", null);
                if (!processingDialog.isShowing()) {
                    processingDialog.show();
                }
                Drawable icon = getResources().getDrawable(R.drawable.weishi_logo);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                shareQQWS.setCompoundDrawables(null, icon, null, null);
                shareQQWS.setText(R.string.ws_history_share_to_ws);
                break;
            }
        }
        updateCountText(0);
    }

    public void confirmDelete() {
        if (selectedFiles.size() > 0) {
            showDeleteDialog();
        } else {
            Toast.makeText(getApplicationContext(), R.string.gallery_no_file_selected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All three callbacks are empty, so the share outcome is never reported to the user.
     */
    class QqShareListener implements IUiListener {

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onComplete(Object response) {
        }
    }

    QqShareListener qqShareListener = new QqShareListener();

    /**
     * Time of the last accepted openPreview call, used for the 2000 ms debounce.
     */
    long lastClickTime = 0;

    /**
     * Opens a photo preview or a video playback. Calls within 2000 ms of the last accepted one are
     * ignored. Before opening, the thumbnail queue is emptied and a worker thread polls every 200
     * ms until no camera transfer or thumbnail request is running, then posts the start to the UI
     * thread. A video needs a loaded thumbnail and a nonempty AB companion; otherwise only a toast
     * appears.
     */
    public void openPreview(ArrayList<AmbaDownloadInfo> dataSource, AmbaDownloadInfo info, int pos) {
        if (System.currentTimeMillis() - lastClickTime > 2000) {
            lastClickTime = System.currentTimeMillis();
        } else {
            return;
        }
        currentInfo = info;
        if (info.getFileName().toUpperCase().endsWith(".JPG")) {
            if (fileThumbListForDownload != null) {
                fileThumbListForDownload.clear();
            }
            openWaiting = true;
            // open the preview once the camera and the thumbnail loading are idle
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (openWaiting) {
                        try {
                            if (!mCameraClient.downloading) {
                                if (!isLoadingThumb) {
                                    openWaiting = false;
                                    mUiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            previewLoading = false;
                                            Intent intent = new Intent(AmbaHistoryMediaForWeiShiHttpActivity.this, AmbaPreviewImageActivity.class);
                                            // The whole list and the position are passed so the
                                            // preview can page through them; result 259 then
                                            // brings a fresh photo listing.
                                            intent.putParcelableArrayListExtra("datas", dataSource);
                                            intent.putExtra("pos", pos);
                                            startActivityForResult(intent, 259);
                                        }
                                    });
                                }
                            }
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        } else if (info.getFileName().toUpperCase().endsWith(".MP4")) {
            if (!info.getThumbLoaded()) {
                Toast.makeText(this, R.string.weishi_his_downloading_tips, Toast.LENGTH_LONG).show();
                return;
            }
            if (info.getHasAbFile()) {
                if (fileThumbListForDownload != null) {
                    fileThumbListForDownload.clear();
                }
                openWaiting = true;
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        while (openWaiting) {
                            try {
                                if (!mCameraClient.downloading) {
                                    if (!isLoadingThumb) {
                                        openWaiting = false;
                                        mUiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                previewLoading = false;
                                                Intent intent = new Intent(AmbaHistoryMediaForWeiShiHttpActivity.this, AmbaWeiShiPlaybackHttpActivity.class);
                                                // The playback screen gets the camera path in
                                                // /tmp/SD0 form, the local AA target, its size and
                                                // its grid position; result 258 then reloads missing
                                                // thumbnails.
                                                intent.putExtra("download_camera_file_path", info.getFilePath().replace("C:", "/tmp/SD0"));
                                                intent.putExtra("download_aa_file_path", info.getTargetPath());
                                                intent.putExtra("download_aa_file_size", info.getFileSize());
                                                intent.putExtra("download_aa_file_pos", pos);
                                                intent.putExtra("download_file_path", info.getFilePath());
                                                startActivityForResult(intent, 258);
                                            }
                                        });
                                    }
                                }
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();

            } else {
                Toast.makeText(this, "Please download the file.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Confirms a video download for the whole selection by summing every size: files of 30 MiB and
     * 20 MiB show 50M and 25 as the time. Confirm opens the list dialog with progress.
     */
    public void showDownloadConfirm() {
        if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing()) {
            return;
        }
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            return;
        }
        if (downloadBeforeDialog != null && downloadBeforeDialog.isShowing()) {
            return;
        }
        if (downloadListDialog != null && downloadListDialog.isShowing()) {
            return;
        }
        downloadBeforeDialog = new Dialog(this, R.style.amba_download_dialog);
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_download, null);
        TextView tv = (TextView) layout.findViewById(R.id.amba_weishi_download_tips);
        double totalFileSize = 0;
        for (AmbaDownloadInfo bean : selectedFiles) {
            totalFileSize += bean.getFileSize();
        }
        int fileSize = 0;
        if (totalFileSize != 0) {
            fileSize = (int) (totalFileSize / 1024 / 1024);
        }
        //need time
        tv.setText(getResources().getText(R.string.ws_before_list_download_num) + " " + selectedFiles.size() + "\n"
                        + getResources().getString(R.string.ws_before_list_download_size) + " " + fileSize + "M" + "\n"
                        + getResources().getString(R.string.ws_before_list_download_time) + " " + fileSize / 2 + getResources().getString(R.string.ws_download_second)
        );
        downloadBeforeDialog.setContentView(layout);

        View confirmBt = layout.findViewById(R.id.confirm_btn);
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadBeforeDialog.dismiss();
                downloadSelected(true);
            }
        });
        View cancelBt = layout.findViewById(R.id.cancel_btn);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadBeforeDialog.dismiss();
            }
        });

        downloadBeforeDialog.show();
    }

    /**
     * Turns each collected path into a content URI through this app's FileProvider authority (the
     * package name plus .fileprovider) and grants the chosen target read access.
     */
    public void shareMultipleImages() {
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (String image : shareImageUrl) {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(image));
            imageUris.add(uri);
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.ws_history_share_to)));
    }

    /**
     * Shares currentSharePath, which is set when a single local video is chosen or a progress
     * download finishes.
     */
    public void shareVideo() {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(currentSharePath));
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("video/*");
        startActivity(Intent.createChooser(share, getResources().getString(R.string.ws_history_share_to)));
    }

    DownloadUtil downUtil;

    /**
     * Bytes of the current file already received by earlier failed attempts. It is added to every
     * progress and completion figure and reset to 0 only when the next file starts.
     */
    long breakPoint = 0;
    long lastLoadTime = 0;
    /**
     * While true, listing messages are ignored; openPreview sets it back to false before starting
     * a preview.
     */
    boolean previewLoading;
    Dialog downloadBeforeDialog;
    private Dialog processingDialog;
    Dialog errorDialog;
    AmbaDownloadInfo currentInfo;


    /**
     * Enters choose mode with the long-pressed item as the only selection.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isChoosing) {
            isChoosing = !isChoosing;
            selectedFiles.clear();
            fileListForDownload.clear();
            if (mMediaInfoList != null && mMediaInfoList.size() > 0) {
                mMediaInfoList.get(position).setChecked(isChoosing);
                selectedFiles.add(mMediaInfoList.get(position));
                mHistroyAdapter.refresh(isChoosing);
            }
        }

        return false;
    }

    /**
     * Local photo paths to share, filled by the share button or after a share-driven download.
     */
    ArrayList<String> shareImageUrl = new ArrayList<>();
    /**
     * Keeps the openPreview polling thread looping until it has posted the screen start.
     */
    boolean openWaiting = false;
    /**
     * Set when photo sharing first had to download files. onDownloadSuccess shows the panel and
     * clears it once no queued entry is left undownloaded.
     */
    boolean shareAfterDownload = false;
    /**
     * Current multi-selection. Its entries are the same objects as in mMediaInfoList, so the
     * checked flags and the selection stay in step.
     */
    private ArrayList<AmbaDownloadInfo> selectedFiles = new ArrayList<AmbaDownloadInfo>();

    /**
     * Progress callback, moved onto the UI thread. In progress-dialog mode, size 104,857,600 with
     * breakPoint 41,943,040 and 10,485,760 received gives temp 52,428,800, so the dialog shows
     * 50%, 100M and (100 - 50) / 2 = 25 as the time left. In list mode the byte count is stored on
     * the matching queue entry.
     */
    @Override
    public void onDownloading(double breakDownloadFileLength, String fileName) {
        runOnUiThread(() -> {
            if (openAfterDownload) {
                double totalFile = fileListForDownload.get(0).getFileSize();
                double temp = breakDownloadFileLength + breakPoint;
                int downLoadPro = (int) (100.0 * temp / totalFile);
                downloadProgressBar.setProgress(downLoadPro);
                int downloadSize = (int) (totalFile / 1024 / 1024);
                int downloadTime = (downloadSize - (int) (temp / 1024 / 1024)) / 2;

                String progressString = getResources().getString(R.string.ws_download_pro) + " " + downLoadPro + "%" + "\n";
                progressString += getResources().getString(R.string.ws_download_size) + " " + downloadSize + "M" + "\n";

                progressString += getResources().getString(R.string.ws_download_time) + " " + downloadTime + getResources().getString(R.string.ws_download_second);
                downloadProgressText.setText(progressString);
            } else {
                AmbaDownloadInfo temp = new AmbaDownloadInfo();
                temp.setFileName(fileName);
                // Found by indexOf with a probe that carries only the file name, so the lookup
                // depends on how AmbaDownloadInfo defines equality. The entry is also marked
                // downloaded on every tick, which the share-after-download count reads.
                int index = fileListForDownload.indexOf(temp);
                fileListForDownload.get(index).setProgress(breakDownloadFileLength + breakPoint);
                fileListForDownload.get(index).setDownloaded(true);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Called when a transfer ends. A file is complete when breakPoint plus currentLength reaches
     * its listed size: the grid entry is then marked, the file goes to AmbaUtils.scanMediaFile and
     * its state becomes 1. Otherwise the state is -1 and the partial file is deleted. In both
     * cases, after 600 ms, the next queued file starts with breakPoint 0, or the list dialog
     * closes after the last one.
     */
    @Override
    public void onDownloadSuccess(String fileName, long currentLength) {
        runOnUiThread(() -> {
            AmbaDownloadInfo temp = new AmbaDownloadInfo();
            temp.setFileName(fileName);
            int index = fileListForDownload.indexOf(temp);
            System.out.println("breakPoint+totalDownload="+(breakPoint + currentLength )+"___breakPoint="+breakPoint
                    +"___totalDownload="+currentLength+"___fileListForDownload.get(index).getFileSize()="+fileListForDownload.get(index).getFileSize());
            // For example, size 10,000,000 with breakPoint 6,000,000 and currentLength 4,000,000
            // sums to 10,000,000 and counts as complete, while 3,999,999 would count as failed.
            if (breakPoint + currentLength >= fileListForDownload.get(index).getFileSize()) {
                // Clearing the stored path marks the file as finished, so clearLastDownload will
                // not delete it.
                PreferencesUtils.saveValue(this, "LAST_UP_COMPLETE_DOWNLOAD", "");
                if (mMediaInfoList.contains(temp)) {
                    int aindex = mMediaInfoList.indexOf(temp);
                    if (aindex > -1) {
                        {
                            mMediaInfoList.get(aindex).setDownloaded(true);
                            mHistroyAdapter.notifyDataSetChanged();
                        }
                    }
                }

                AmbaUtils.scanMediaFile(this, fileListForDownload.get(index).getTargetPath());

                fileListForDownload.get(index).setDownloadState(1);
                mUiHandler.postDelayed(() -> {
                    if (openAfterDownload) {
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }
                        // The downloaded file becomes currentSharePath, so the share options send
                        // it.
                        currentSharePath = fileListForDownload.get(index).getTargetPath();
                        shareRl.setVisibility(View.VISIBLE);
                        openAfterDownload = false;
                    } else {
                        // Counts queued photos not yet marked downloaded; the share panel appears
                        // only when none remain.
                        if (isPhotoTitleShowing && shareAfterDownload) {
                            int unDownNum = 0;
                            shareImageUrl.clear();
                            for (AmbaDownloadInfo di : fileListForDownload) {
                                if (!di.getDownloaded()) {
                                    unDownNum++;
                                }

                                String path = di.getTargetPath();
                                File localFile = new File(path);
                                if (localFile.exists() && localFile.length() > 0) {
                                    shareImageUrl.add(path);
                                }
                            }
                            if (unDownNum == 0) {
                                shareRl.setVisibility(View.VISIBLE);
                                shareAfterDownload = false;
                            }
                        }
                        fileListForDownload.get(index).setProgress(fileListForDownload.get(index).getFileSize());
                        fileListForDownload.get(index).setDownloaded(true);
                        adapter.notifyDataSetChanged();
                    }
                    // index + 1 equal to the queue size means this was the last file.
                    if (index + 1 == fileListForDownload.size()) {
                        if (downloadListDialog != null && downloadListDialog.isShowing()) downloadListDialog.dismiss();
                    } else {
                        breakPoint = 0;
                        String fileUrl = "http://" + AmbaUtils.CAMERA_IP + "/DCIM" + fileListForDownload.get(index + 1).getFilePath().replace("C:", "");
                        downUtil = new DownloadUtil(new File(fileListForDownload.get(index + 1).getTargetPath()));
                        downUtil.downloadNew(fileUrl, fileListForDownload.get(index + 1).getTargetPath(), AmbaHistoryMediaForWeiShiHttpActivity.this, fileListForDownload.get(index + 1).getFileName(), breakPoint);
                        fileListForDownload.get(index + 1).setDownloadState(2);
                        PreferencesUtils.saveValue(this, "LAST_UP_COMPLETE_DOWNLOAD", fileListForDownload.get(index + 1).getTargetPath());
                    }

                }, 600);
            } else {
                // State -1 marks a failed entry; showDeleteListDialog keeps such entries because
                // it removes only state 0.
                fileListForDownload.get(index).setDownloadState(-1);//fail
                try {
                    //delete the incomplete file
                    File incompleteFile = new File(fileListForDownload.get(index).getTargetPath());
                    if (incompleteFile.exists()) {
                        incompleteFile.delete();
                    }
                    PreferencesUtils.saveValue(this, "LAST_UP_COMPLETE_DOWNLOAD", "");
                } catch (Exception ignored) {
                }

                // A failed file does not stop the queue; the next one starts after the same 600 ms
                // delay.
                mUiHandler.postDelayed(() -> {
                    if (index + 1 == fileListForDownload.size()) {
                        if (downloadListDialog != null && downloadListDialog.isShowing()) downloadListDialog.dismiss();
                    } else {
                        breakPoint = 0;
                        String fileUrl = "http://" + AmbaUtils.CAMERA_IP + "/DCIM" + fileListForDownload.get(index + 1).getFilePath().replace("C:", "");
                        downUtil = new DownloadUtil(new File(fileListForDownload.get(index + 1).getTargetPath()));
                        downUtil.downloadNew(fileUrl, fileListForDownload.get(index + 1).getTargetPath(), AmbaHistoryMediaForWeiShiHttpActivity.this, fileListForDownload.get(index + 1).getFileName(), breakPoint);
                        fileListForDownload.get(index + 1).setDownloadState(2);
                        PreferencesUtils.saveValue(this, "LAST_UP_COMPLETE_DOWNLOAD", fileListForDownload.get(index + 1).getTargetPath());
                    }

                }, 600);
            }
        });
    }

    /**
     * Retries the same file with the same downUtil as long as the activity is not destroyed or
     * disconnected and some bytes arrived. Failures after 3,000,000 and then 2,000,000 bytes
     * continue at offset 5,000,000. A failure with no bytes shows the download error dialog, which
     * deletes the partial file.
     */
    @Override
    public void onDownloadFailed(String fileName, long currentLength) {
        runOnUiThread(() -> {
            if (!destroyed && currentLength > 0) {
                // resume from where the failed attempt stopped
                breakPoint += currentLength;
                AmbaDownloadInfo temp = new AmbaDownloadInfo();
                temp.setFileName(fileName);
                int index = fileListForDownload.indexOf(temp);
                String fileUrl = "http://" + AmbaUtils.CAMERA_IP + "/DCIM" + fileListForDownload.get(index).getFilePath().replace("C:", "");
                downUtil.downloadNew(fileUrl, fileListForDownload.get(index).getTargetPath(), AmbaHistoryMediaForWeiShiHttpActivity.this, fileListForDownload.get(index).getFileName(), breakPoint);
            } else {
                showErrorDialog(R.string.download_fail_tips);
            }
        });
    }

    /**
     * A directory entry is entered; in choose mode a tap toggles the entry's check and selection;
     * otherwise the tap opens the preview. Every entry built by handleListing is marked as not a
     * directory.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AmbaDownloadInfo info = mMediaInfoList.get(position);
        if (info.getDirectory()) {
            pathStack.add(info.getFileName());
            mCurrentCameraFilePath = mCurrentCameraFilePath + info.getFileName();
            mCameraClient.sendCommandWithType(mUiHandler, 1282, mCurrentCameraFilePath, null);
            if (!processingDialog.isShowing()) {
                processingDialog.show();
            }
        } else if (isChoosing) {
            if (info.getChecked()) {
                info.setChecked(false);
                selectedFiles.remove(info);
            } else {
                selectedFiles.add(info);
                info.setChecked(true);
                isChoosing = true;
            }
            mHistroyAdapter.notifyDataSetChanged();
        } else {
            openPreview(mMediaInfoList, mMediaInfoList.get(position), position);
        }
    }

    /**
     * Back goes through handleBack only while the back bar is visible; every other key is reported
     * as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (backLayout.getVisibility() == View.VISIBLE) {
                handleBack();
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    /**
     * The processing dialog is dismissed whenever the screen pauses, even while a listing or
     * thumbnail chain is still running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.dismiss();
        }
    }

    /**
     * Sets destroyed so later onDownloadFailed callbacks stop retrying. It empties the thumbnail
     * queue so no further requests are chained, and unregisters both receivers registered in
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.dismiss();
        }

        destroyed = true;
        if (fileThumbListForDownload != null) {
            fileThumbListForDownload.clear();
        }
        unregisterReceiver(mDisconnectReceiver);
        unregisterReceiver(actionReceiver);
    }
}

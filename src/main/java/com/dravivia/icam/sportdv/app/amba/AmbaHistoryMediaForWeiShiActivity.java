/*
 * Browses the photo or video files on a connected camera, fetches their thumbnails, and downloads,
 * deletes or shares the files the user picks. Every request goes through the AmbaCameraConnection
 * singleton with handler as the reply target, and handler routes listing, delete, progress,
 * completion and failure messages to the matching method. Thumbnails, downloads and deletes each
 * run as a serial chain: the head of pendingThumbs, downloadQueue or selectedInfos is in flight,
 * and each reply starts the next one. Completion replies count as thumbnail results whenever
 * pendingThumbs is non-empty, so both download paths clear it first and then wait on a polling
 * thread until the camera is idle.
 */
package com.dravivia.icam.sportdv.app.amba;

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
import android.text.TextUtils;
import android.util.Log;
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
import com.dravivia.icam.sportdv.app.amba.adapter.AmbaHistoryItemAdapter;
import com.dravivia.icam.sportdv.app.amba.adapter.DownloadListAdapter;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;
import com.dravivia.icam.sportdv.app.amba.callback.Marker;
import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;
import com.dravivia.icam.sportdv.app.common.AppInstallChecker;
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
 * Acts as its own click, item-click and long-click listener, and is passed to
 * AmbaHistoryItemAdapter as the adapter's third constructor argument, so the grid's callbacks land
 * back on this screen.
 */
public class AmbaHistoryMediaForWeiShiActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Marker
{
    private final String tag = "tag_amba_AmbaHistoryMediaActivity";
    /**
     * Posted by the idle-wait threads in showDownloadProgress and showDownloadList; handler then
     * issues the GET_FILE request for the head of downloadQueue, which starts the whole download
     * chain.
     */
    private final int START_TRANSFER = 10007;
    private RelativeLayout historyBackLayout;
    private ImageButton commonBackButton;
    private Button photoTitleButton;
    private Button videoTitleButton;
    private Button chooseButton;
    private TextView historyNumText;
    private CheckBox chooseCheckBox;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private ImageButton downloadButton;
    private RelativeLayout shareView;
    private TextView shareToQqText;
    private TextView shareToOtherText;
    /**
     * Assigned in onCreate from AmbaCameraConnection.getInstance(); every listing, thumbnail,
     * download, cancel and delete request goes through it, and its downloading flag is polled by
     * the background wait threads before a transfer or playback may start.
     */
    private AmbaCameraConnection mediaRequester = null;

    private GridView contentGrid;
    private LinearLayout actionLayout;
    /**
     * Camera-side directory that onItemClick extends when a directory entry is opened and
     * handleBack trims again; pathStack records the names appended so they can be cut off in
     * reverse order.
     */
    private String rootPath = "/tmp/SD0/";
    private boolean chooseMode;
    /**
     * Set only by the tab clicks in onClick; it picks the counter label, whether downloads show a
     * summary first, whether the cancel icon is shown, and whether sharing works on photos or on a
     * single video.
     */
    private boolean photoMode;
    /**
     * Backing list of the grid adapter, passed by reference, so every change here must be followed
     * by notifyDataSetChanged or refresh on gridAdapter to reach the screen.
     */
    private ArrayList<AmbaDownloadInfo> allInfos = new ArrayList<>();
    /**
     * Items the user has checked; the same list instance is handed to DownloadListAdapter, and
     * during deletes its head is the file whose removal is in flight.
     */
    private ArrayList<AmbaDownloadInfo> selectedInfos = new ArrayList<>();
    /**
     * FIFO of entries whose thumbnail file is missing; the head is the one being fetched, and
     * while it is non-empty advanceDownloadQueue and handleDownloadResult treat every completion
     * as a thumbnail result.
     */
    private ArrayList<AmbaDownloadInfo> pendingThumbs = new ArrayList<>();
    /**
     * FIFO of files to download, filled from selectedInfos; the head is the transfer in flight and
     * progress messages are always applied to it.
     */
    private ArrayList<AmbaDownloadInfo> downloadQueue = new ArrayList<>();
    private ArrayList<String> pathStack = new ArrayList<>();
    private AmbaHistoryItemAdapter gridAdapter = null;
    private BroadcastReceiver disconnectReceiver = null;
    /**
     * Passed to setResult whenever this screen finishes, from handleBack or from either broadcast
     * receiver; initViews sets it to 0.
     */
    public int resultCode = 0;
    /**
     * True while a GET_THUMB request is outstanding; the wait threads for downloads and playback
     * do not proceed until both this and mediaRequester.downloading are false.
     */
    private boolean thumbLoading;
    /**
     * Counter shown in the header: handleListing adds one per JPG and per AA.MP4 entry (AB.MP4
     * companions are not counted) and removeFirstItem subtracts one per deleted file.
     */
    private int fileCount = 0;
    private Dialog processingDialog;
    private Dialog downloadDialog;
    private ListView downloadList;
    private TextView downloadTitle;
    private DownloadListAdapter downloadListAdapter;
    private ImageView cancelImage;

    /**
     * Widgets inside downloadProgressDialog, bound in showDownloadProgress; handler's UPDATE_PRO
     * writes into them only while downloadingMode is set.
     */
    TextView progressText;
    ProgressBar progressBar;
    /**
     * True while the single-file progress dialog is open; it selects the progress-bar rendering in
     * UPDATE_PRO and the toast path in handleDownloadResult, and the dialog's dismiss listener
     * clears it.
     */
    boolean downloadingMode;

    private final int TRANSFER_DONE = 10001;
    private final int TRANSFER_FAILED = 10002;
    private final int UPDATE_PRO = 10003;
    /**
     * Set by a wait thread right before it posts START_TRANSFER; both completion handlers ignore
     * the download branch until it is true, so a completion that arrives before the first transfer
     * is not taken as one.
     */
    private boolean downloadDone;
    /**
     * Set on the first progress update of a list download and cleared on every TRANSFER_DONE; the
     * download dialog's dismiss listener sends CANCEL_DOWNLOAD only when it is true, that is, when
     * a transfer has produced progress but not finished.
     */
    private boolean downloadedAny;
    /**
     * Loop flag for the wait threads; the thread itself clears it once the camera is idle, and
     * each download path sets it back to true before starting a new thread.
     */
    private boolean loopRunning = true;

    /**
     * Command types passed to mediaRequester; replies for LS_CMD, DELETE_FILE and SET_CLIENT_INFO
     * come back to handler under the same what value.
     */
    private final static int GET_THUMB = 1025;
    private final static int GET_FILE = 1285;
    private final static int CANCEL_DOWNLOAD = 1287;
    private final static int LS_CMD = 1282;
    private final static int SET_CLIENT_INFO = 261;

    private final static int DELETE_FILE = 1281;

    private Dialog downloadSizeDialog;
    private Dialog downloadConfirmDialog;
    private Dialog deleteDialog;
    private Dialog cancelDownloadDialog;
    /**
     * Set by requestNextThumb for MP4 entries; handleDownloadResult uses it to request the same
     * head once more after a failure instead of dropping it, and the retry goes through a path
     * that leaves it false, so a second failure drops the entry.
     */
    private boolean thumbRequested;
    /**
     * Last item opened through openItem; ShareReceiver deletes it when a delete broadcast carries
     * no item of its own.
     */
    AmbaDownloadInfo selectedInfo;


    /**
     * When true, START_TRANSFER fetches the AB companion of an MP4 and the completion path opens
     * the video player; every completion or failure branch sets it back to false.
     */
    private boolean dualFileMode = false;

    private Tencent tencentApi;
    private Bundle shareParams;

    private Dialog downloadProgressDialog;
    /**
     * Loop flag for the thread in openItem; the thread clears it once the camera is idle and it
     * has posted the playback launch.
     */
    private boolean playbackWaiting = false;

    /**
     * Time of the last accepted openItem call, in milliseconds; taps within 2000 ms of it are
     * ignored.
     */
    private long lastClickTime = 0;

    /**
     * shareAfterDownload is set from showSingleDownloadConfirm so a finished single video shows
     * the share panel; retryShare is set when a photo share found missing files, so that once the
     * queue drains sharePhotoPaths is rebuilt and the panel is shown.
     */
    boolean shareAfterDownload = false;
    boolean retryShare = false;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the activity, the
     * main thread; all UI updates from camera replies and from the wait threads pass through here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                // The reply is parsed for its rval, but the result is not stored or acted on.
                case SET_CLIENT_INFO: {
                    JSONObject response = (JSONObject) msg.obj;
                    parseResultCode(response);
                }
                    break;
                // msg.obj carries the bytes received so far for the head of downloadQueue, boxed
                // as a Long.
                case UPDATE_PRO: {
                    if (msg.obj != null) {
                        long pro = (long) msg.obj;
                        if (downloadQueue.size() > 0) {
                            AmbaDownloadInfo info = downloadQueue.get(0);
                            if (downloadingMode) {
                                // After the merge in handleListing an AA entry's duration holds
                                // its AB companion's byte count, so this picks the size of the
                                // file actually being fetched in dual mode.
                                double size = (dualFileMode && info.getHasAbFile()) ? info.getDuration() : info.getFileSize();
                                // Worked example with a 52,428,800-byte file and 10,485,760 bytes
                                // received: per is 20, proM is 10, size2 is 50 and the
                                // remaining-time estimate is (50 - 10) / 2 = 20 seconds, which
                                // assumes 2 MB per second.
                                int per = (int) (pro * 100 / size);
                                progressBar.setProgress(per);
                                int proM = (int) (pro / 1024 / 1024);
                                int size2 = (int) (size / 1024 / 1024);
                                int lasttime = (int) ((size2 - proM) / 2);
                                String tis = getResources().getString(R.string.ws_download_pro) + " " + per + "%\n";
                                tis = tis + getResources().getString(R.string.ws_download_size) + " " + size2 + "M" + "\n";
                                tis = tis + getResources().getString(R.string.ws_download_time) + " " + lasttime + getResources().getString(R.string.ws_download_second);
                                progressText.setText(tis);
                            } else {
                                downloadedAny = true;
                                for (int i = 0; i < selectedInfos.size(); i++) {
                                    if (selectedInfos.get(i).getFileName() == info.getFileName()) {
                                        selectedInfos.get(i).setProgress(pro);
                                        if (downloadListAdapter != null) {
                                            downloadListAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                    break;
                // Listings that arrive while listingBusy is set are only logged and leave the grid
                // as it is.
                case LS_CMD: {
                    if (!listingBusy) {
                        handleListing(msg);
                    } else {

                        System.out.println(">>>>>>>>>>>>>>>>AMBA_LS");
                    }
                }
                    break;
                case TRANSFER_DONE: {
                    advanceDownloadQueue();
                }
                    break;
                case TRANSFER_FAILED: {
                    handleDownloadResult();
                }
                    break;
                case DELETE_FILE: {
                    removeFirstItem();
                }
                    break;
                // Starts the first queued transfer by turning the camera's "C:" prefix into
                // "/tmp/SD0"; for example "C:/A/B/XAA.MP4" becomes "/tmp/SD0/A/B/XAA.MP4". Paths
                // ending in neither .MP4 nor .JPG send nothing.
                case START_TRANSFER: {
                    if(downloadQueue.size()>0){
                        AmbaDownloadInfo info =  downloadQueue.get(0);
                        if(info.getFilePath()!=null && info.getFilePath().endsWith(".MP4")){
                            // Dual mode with a companion fetches the AB file and saves it under
                            // the AA target name with AA swapped for AB; outside dual mode an AB
                            // path is normalised to AA, so the grid's AA entry is what gets saved.
                            if(dualFileMode) {
                                if (info.getHasAbFile()) {
                                    mediaRequester.sendDownloadCommand(handler, GET_FILE,
                                            info.getFilePath().replace("C:","/tmp/SD0").replace("AA.MP4","AB.MP4"),
                                            null,
                                            info.getTargetPath().replace("AA.MP4", "AB.MP4"),
                                            0, 0);
                                } else {
                                    mediaRequester.sendDownloadCommand(handler, GET_FILE, info.getFilePath().replace("C:", "/tmp/SD0"), null, info.getTargetPath(), 0, 0);
                                }
                            }else{
                                mediaRequester.sendDownloadCommand(handler, GET_FILE, info.getFilePath().replace("C:","/tmp/SD0").replace("AB.MP4","AA.MP4"), null, info.getTargetPath(), 0, 0);
                            }
                        }else if(info.getFilePath()!=null && info.getFilePath().endsWith(".JPG")){
                            mediaRequester.sendDownloadCommand(handler, GET_FILE, info.getFilePath().replace("C:", "/tmp/SD0"), null, info.getTargetPath(), 0, 0);
                        }
                    }
                }
                break;
            }

        }
    };

    private String sharePath = "";

    private boolean listingBusy;

    /**
     * Handles three in-app broadcasts: close the screen with resultCode, delete one file, or mark
     * one grid item as downloaded.
     */
    class ShareReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_activities_to_share".equals(intent.getAction())) {
                AmbaHistoryMediaForWeiShiActivity.this.setResult(resultCode);
                AmbaHistoryMediaForWeiShiActivity.this.finish();
            } else if (deleteChooseFileAction.equals(intent.getAction())) {
                selectedInfos.clear();
                if (intent.getParcelableExtra(deleteFileExtra) != null) {
                    AmbaDownloadInfo need_delete_info = intent.getParcelableExtra(deleteFileExtra);
                    selectedInfos.add(need_delete_info);
                } else {
                    selectedInfos.add(selectedInfo);
                }

                deleteSelected();
            } else if (downloadFileAction.equals(intent.getAction())) {
                int download_index = intent.getIntExtra(downloadFileExtra, 0);
                // Indexes outside 0 to allInfos.size() - 1 are ignored, so a stale index after a
                // new listing cannot throw here.
                if (download_index < allInfos.size() && download_index >= 0) {
                    allInfos.get(download_index).setDownloaded(true);
                    gridAdapter.notifyDataSetChanged();
                }


            }
        }
    }

    /**
     * Action and extra names shared by registerShareReceiver and ShareReceiver; senders must use
     * these exact strings for the receiver to react.
     */
    public static String deleteChooseFileAction = "action_delete_choose_file";
    public static String deleteFileExtra = "action_delete_file_extra";
    public static String downloadFileAction = "action_download_file";
    public static String downloadFileExtra = "action_download_file_extra";
    ShareReceiver shareReceiver = new ShareReceiver();

    ShareListener shareListener = new ShareListener();

    ArrayList<String> sharePhotoPaths = new ArrayList<>();

    /**
     * Unregisters both receivers registered in onCreate; a second registration in between would
     * leave the first one registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(disconnectReceiver);
        unregisterReceiver(shareReceiver);

    }

    /**
     * Order matters: initViews must run first so the grid and processingDialog exist before the
     * first listing reply, and the first listing asks for "video", which matches photoMode
     * starting false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amba_history_media_forweishi_activity);
        // A file path stored under this preference key is deleted at startup if the file still
        // exists; an empty value skips the check.
        String lastDownloadPath = PreferencesUtils.getValue(AmbaHistoryMediaForWeiShiActivity.this, "LAST_UP_COMPLETE_DOWNLOAD", "");
        if (!TextUtils.isEmpty(lastDownloadPath)) {
            File lastDownloadFile = new File(lastDownloadPath);
            if (lastDownloadFile.exists()) {
                lastDownloadFile.delete();
            }
        }
        // From Lollipop on, content is drawn behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        initViews();
        this.mediaRequester = AmbaCameraConnection.getInstance();
        mediaRequester.sendCommandWithType(this.handler, LS_CMD, "video", null);
        mediaRequester.setContext(this);

        disconnectReceiver = new AmbaDisConnectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("disconnect_broadcast_action");
        registerAppReceiver(disconnectReceiver, filter);
        registerShareReceiver();
    }

    /**
     * From Tiramisu on, receivers are registered with RECEIVER_NOT_EXPORTED so they get only
     * broadcasts sent from within the app; older releases use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void registerShareReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_close_activities_to_share");
        intentFilter.addAction(deleteChooseFileAction);
        intentFilter.addAction(downloadFileAction);
        registerAppReceiver(shareReceiver, intentFilter);
    }

    /**
     * Run when a preview or playback screen started with request code 258 returns: rebuilds
     * pendingThumbs from the thumbnail files missing on disk, marks the others loaded, and after
     * 1000 ms with the processing dialog shown starts the thumbnail chain.
     */
    private void requestThumbsDelayed() {
        pendingThumbs.clear();
        if (allInfos != null && allInfos.size() > 0) {
            for (int i = 0; i < allInfos.size(); i++) {
                File file = new File(allInfos.get(i).getThumbUrl());
                if (!file.exists()) {
                    pendingThumbs.add(allInfos.get(i));
                } else {
                    allInfos.get(i).setThumbLoaded(true);
                }
            }
        }
        if (pendingThumbs.size() > 0) {
            processingDialog.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestNextThumb();
                    processingDialog.dismiss();
                }
            }, 1000);

        }
    }

    /**
     * Single-file download with a progress dialog, used for one video that is to be shared.
     * Clearing pendingThumbs first makes the completion handlers treat the next result as this
     * download rather than as a thumbnail.
     */
    private void showDownloadProgress() {
        if (pendingThumbs != null) {
            pendingThumbs.clear();
        }
        downloadProgressDialog = new Dialog(this, R.style.amba_download_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.amba_weishi_player_download_dialog, null);
        downloadProgressDialog.setContentView(view);
        progressBar = (ProgressBar) view.findViewById(R.id.amba_history_download_item_pro);
        progressText = (TextView) view.findViewById(R.id.amba_history_download_item_protv);
        // Returning true for every key, back included, keeps the user from closing the dialog
        // while the transfer runs.
        downloadProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                event.getKeyCode();
                return true;
            }
        });
        downloadProgressDialog.setCanceledOnTouchOutside(false);
        downloadProgressDialog.show();
        downloadProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                downloadingMode = false;
            }
        });
        // These three flags must be set before the thread starts, or the thread could see a stale
        // loopRunning and exit at once, or a completion could be mistaken for a download.
        this.loopRunning = true;
        downloadingMode = true;
        this.downloadDone = false;

        // Wait until the camera is idle, then start the first queued transfer.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Sleeps 200 ms before each check, so the first transfer starts at least 200 ms
                // later; once the camera is idle it sets downloadDone, stops itself and hands the
                // actual request to the main thread through START_TRANSFER.
                while (loopRunning) {
                    try {
                        Thread.sleep(200);

                        if (!mediaRequester.downloading && ! thumbLoading) {
                            downloadDone = true;
                            loopRunning = false;
                            handler.sendEmptyMessage(START_TRANSFER);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * Builds the processing dialog and shows it at once; it stays up until the first listing reply
     * is handled. Share, delete, download and select-all start disabled and are enabled only by
     * the choose button.
     */
    private void initViews()
    {
        this.resultCode = 0;
        processingDialog = new Dialog(this,R.style.amba_download_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.amba_processing_dialog, null);
        processingDialog.setContentView(view);
        processingDialog.setCanceledOnTouchOutside(false);
        processingDialog.setCancelable(false);
        processingDialog.show();

        historyBackLayout = (RelativeLayout) this.findViewById(R.id.history_back_rl);
        this.historyBackLayout.setOnClickListener(this);
        this.commonBackButton = (ImageButton) this.findViewById(R.id.history_common_back);
        this.commonBackButton.setOnClickListener(this);
        this.historyNumText = (TextView) this.findViewById(R.id.amba_histroy_num);
        this.deleteButton = (ImageButton) this.findViewById(R.id.amba_histroy_delete);
        this.deleteButton.setOnClickListener(this);
        this.deleteButton.setEnabled(false);
        this.chooseCheckBox = (CheckBox) this.findViewById(R.id.amba_histroy_choose);
        // Select-all: checking marks every item and makes selectedInfos a full copy of allInfos;
        // unchecking clears both the flags and the selection.
        this.chooseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (allInfos != null && allInfos.size() > 0) {
                        for (int i = 0; i < allInfos.size(); i++) {
                            if (!allInfos.get(i).getChecked())
                                allInfos.get(i).setChecked(true);
                        }
                    }
                    selectedInfos.clear();
                    selectedInfos.addAll(allInfos);
                    gridAdapter.notifyDataSetChanged();
                } else {
                    if (allInfos != null && allInfos.size() > 0) {
                        for (int i = 0; i < allInfos.size(); i++) {
                            if (allInfos.get(i).getChecked())
                                allInfos.get(i).setChecked(false);
                        }
                    }
                    selectedInfos.clear();
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });
        this.chooseCheckBox.setEnabled(false);
        this.downloadButton = (ImageButton) this.findViewById(R.id.amba_histroy_download);
        this.downloadButton.setOnClickListener(this);
        this.downloadButton.setEnabled(false);
        this.shareButton = (ImageButton) this.findViewById(R.id.amba_histroy_share);
        this.shareButton.setOnClickListener(this);
        this.shareButton.setEnabled(false);
        this.videoTitleButton = (Button) this.findViewById(R.id.amba_histroy_title_video);
        this.videoTitleButton.setOnClickListener(this);
        this.photoTitleButton = (Button) this.findViewById(R.id.amba_histroy_title_photo);
        this.photoTitleButton.setOnClickListener(this);
        this.contentGrid = (GridView) this.findViewById(R.id.amba_history_content);
        this.gridAdapter = new AmbaHistoryItemAdapter(this, this.allInfos, this);
        this.contentGrid.setAdapter(gridAdapter);
        this.contentGrid.setOnItemClickListener(this);

        shareView = (RelativeLayout) this.findViewById(R.id.share_view);
        this.shareView.setOnClickListener(this);

        this.shareToQqText = (TextView) this.findViewById(R.id.share_to_qq_weishi);
        this.shareToQqText.setOnClickListener(this);
        this.shareToOtherText = (TextView) this.findViewById(R.id.share_to_other);
        this.shareToOtherText.setOnClickListener(this);
        this.chooseButton = (Button) this.findViewById(R.id.history_common_choose);
        this.chooseButton.setOnClickListener(this);
        this.actionLayout = (LinearLayout) this.findViewById(R.id.amba_histroy_action_rl);
    }

    /**
     * Back goes up one level at a time: first it leaves choose mode and unchecks everything, then
     * it leaves the current camera directory, and only at the top level does it finish with
     * resultCode.
     */
    private void handleBack() {
        if (this.chooseMode) {
            this.chooseMode = false;
            if (this.allInfos.size() > 0) {
                for (int i = 0; i < this.allInfos.size(); i++) {
                    this.allInfos.get(i).setChecked(this.chooseMode);
                }
                this.gridAdapter.refresh(this.chooseMode);
            }

            selectedInfos.clear();
            this.chooseButton.setText(R.string.ws_history_choose);
        } else if (this.pathStack.size() > 0) {
            String fileName = this.pathStack.get(this.pathStack.size() - 1);
            // Cuts the last entered name off rootPath: with rootPath "/tmp/SD0/DCIM" and "DCIM" on
            // top of pathStack, lastIndexOf returns 9 and rootPath becomes "/tmp/SD0/", which is
            // then listed again.
            int position = this.rootPath.lastIndexOf(fileName);
            this.rootPath = this.rootPath.substring(0, position);
            Log.e("history", "------root_path---:" + this.rootPath);
            mediaRequester.sendCommandWithType(this.handler, LS_CMD, this.rootPath, null);
            if (!this.processingDialog.isShowing()) {
                this.processingDialog.show();
            }
            this.pathStack.remove(this.pathStack.size() - 1);
        } else {
            this.setResult(this.resultCode);
            this.finish();
        }
    }


    /**
     * Finishes the screen with resultCode when the disconnect broadcast registered in onCreate
     * arrives.
     */
    public class AmbaDisConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AmbaHistoryMediaForWeiShiActivity.this.setResult(AmbaHistoryMediaForWeiShiActivity.this.resultCode);
            AmbaHistoryMediaForWeiShiActivity.this.finish();
        }
    }

    /**
     * Confirmation for the cancel icon in the download list. With more than one file queued,
     * confirming keeps only the in-flight head; with one or none it offers only confirm, which
     * closes the download dialog.
     */
    private void showCancelDownloadConfirm() {
        this.cancelDownloadDialog = new Dialog(this, R.style.amba_download_dialog);
        this.cancelDownloadDialog.setCancelable(false);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_delete, null);
        this.cancelDownloadDialog.setContentView(layout);
        TextView titleTextView = ((TextView) layout.findViewById(R.id.amba_weishi_download_title));

        TextView confirm = ((TextView) layout.findViewById(R.id.confirm_btn));
        confirm.setText(R.string.ws_format_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with three queued files: the two behind the head leave both
                // downloadQueue and selectedInfos, the title shows "(1)", and the head's transfer
                // goes on to finish normally.
                if (downloadQueue.size() > 1) {
                    List<AmbaDownloadInfo> removeList = new ArrayList<AmbaDownloadInfo>();
                    removeList.addAll(downloadQueue);
                    removeList.remove(0);
                    selectedInfos.removeAll(removeList);
                    downloadQueue.removeAll(removeList);
                    downloadTitle.setText(AmbaHistoryMediaForWeiShiActivity.this.getResources().getString(R.string.amba_dowmload_list) + " (" + selectedInfos.size() + ")");
                    downloadListAdapter.notifyDataSetChanged();
                } else {
                    // Dismissing downloadDialog runs its dismiss listener, which sends
                    // CANCEL_DOWNLOAD if the head has made progress, clears the queue and restarts
                    // thumbnail loading.
                    downloadDialog.dismiss();
                }

                cancelDownloadDialog.dismiss();
            }
        });

        TextView cancel = (TextView) layout.findViewById(R.id.cancel_btn);
        cancel.setText(R.string.ws_format_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelDownloadDialog.dismiss();
            }
        });

        View line = layout.findViewById(R.id.divider_view);

        if (downloadQueue.size() <= 1) {
            cancel.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            titleTextView.setText(R.string.ws_before_list_download_cancel_msg);

        } else {
            titleTextView.setText(R.string.ws_before_list_download_cancel_msg_1);
            cancel.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        }

        this.cancelDownloadDialog.show();
    }


    /**
     * Step of the serial delete chain started by deleteSelected: each DELETE_FILE reply removes
     * the head of selectedInfos from the grid and the counter, then sends the delete for the next
     * head, and the processing dialog closes when none remain.
     */
    private void removeFirstItem() {
        if (selectedInfos.size() > 0) {
            AmbaDownloadInfo info = selectedInfos.get(0);
            fileCount--;
            updateCount(fileCount);

            // Relies on the head being an element of allInfos; the selection is always built from
            // allInfos entries or from the item given by a delete broadcast.
            int index = this.allInfos.indexOf(info);
            this.allInfos.remove(index);
            gridAdapter.notifyDataSetChanged();

            selectedInfos.remove(0);
            if (selectedInfos.size() > 0) {
                mediaRequester.sendCommandWithType(handler, DELETE_FILE, selectedInfos.get(0).getFilePath().replaceAll("C:", "/tmp/SD0"), null);
            } else {
                if (processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
            }
        }

    }

    /**
     * Handles TRANSFER_DONE. While pendingThumbs is non-empty the reply finishes the head
     * thumbnail and the next one is requested; otherwise, once downloadDone is set, it finishes
     * the head of downloadQueue in one of three modes: dual-file playback, share after a single
     * download, or the normal list.
     */
    private void advanceDownloadQueue() {
        downloadedAny = false;
        this.thumbLoading = false;
        // A finished head that is no longer in allInfos, for example after a new listing, is
        // neither removed nor followed by a new request, so the thumbnail chain stops there.
        if (pendingThumbs.size() > 0) {
            AmbaDownloadInfo thumb = pendingThumbs.get(0);
            int index = this.allInfos.indexOf(thumb);
            if (index != -1) {
                allInfos.get(index).setThumbLoaded(true);
                this.gridAdapter.notifyDataSetChanged();
                pendingThumbs.remove(0);

                System.out.println(">>>>fileThumbListForDownload=" + pendingThumbs.size());
                if (pendingThumbs.size() > 0) {
                    AmbaDownloadInfo info = pendingThumbs.get(0);
                    if (info.getFilePath() != null && info.getFilePath().endsWith(".MP4")) {
                        if (info.getHasAbFile()) {
                            // For a video with a companion the frame is taken from the AB file:
                            // every "AA" in the path becomes "AB", and "idr" is passed as the
                            // request mode for videos and "thumb" for photos.
                            mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info.getFilePath().replace("C:", "/tmp/SD0").replace("AA", "AB"), "idr", info.getThumbUrl());
                        } else {
                            mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info.getFilePath().replace("C:", "/tmp/SD0"), "idr", info.getThumbUrl());
                        }
                        this.thumbLoading = true;
                    } else if (info.getFilePath() != null && info.getFilePath().endsWith(".JPG")) {
                        mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info.getFilePath().replace("C:", "/tmp/SD0"), "thumb", info.getThumbUrl());
                        this.thumbLoading = true;
                    }
                } else {
                    if (processingDialog.isShowing()) {
                        processingDialog.dismiss();
                    }
                }
            }
        } else {
            // The download branch runs only after a wait thread has posted START_TRANSFER; before
            // that a completion with an empty pendingThumbs changes nothing.
            if (downloadQueue.size() > 0 && downloadDone) {
                // Dual-file mode downloads just one file: the queue and selection are emptied, the
                // saved AB file is opened in a video player, and the AA target path is sent to the
                // media scanner.
                if (this.dualFileMode) {
                    dualFileMode = false;
                    this.downloadProgressDialog.dismiss();
                    AmbaDownloadInfo info = downloadQueue.get(0);
                    downloadQueue.clear();
                    selectedInfos.clear();

                    if (info.getHasAbFile()) {
                        String bPath = info.getTargetPath().replaceAll("AA.MP4", "AB.MP4");
                        openVideo(info.getHasAbFile() ? bPath : info.getTargetPath());
                    }
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    Uri uri = Uri.fromFile(new File(info.getTargetPath()));
                    intent.setData(uri);
                    sendBroadcast(intent);
                } else if (shareAfterDownload) {
                    this.downloadProgressDialog.dismiss();
                    shareView.setVisibility(View.VISIBLE);
                    shareAfterDownload = false;

                    if (downloadQueue != null && downloadQueue.size() > 0) {
                        AmbaDownloadInfo info = downloadQueue.get(0);
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        Uri uri = Uri.fromFile(new File(info.getTargetPath()));
                        intent.setData(uri);
                        sendBroadcast(intent);

                        if (allInfos.contains(info)) {
                            allInfos.get(allInfos.indexOf(info)).setDownloaded(true);
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // Normal list mode: asks the media scanner to index the saved file, marks its
                    // grid item downloaded, pops it and starts the next transfer with no extra
                    // wait.
                    if (downloadQueue != null && downloadQueue.size() > 0) {
                        AmbaDownloadInfo info = downloadQueue.get(0);
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        Uri uri = Uri.fromFile(new File(info.getTargetPath()));
                        intent.setData(uri);
                        sendBroadcast(intent);

                        if (allInfos.contains(info)) {
                            allInfos.get(allInfos.indexOf(info)).setDownloaded(true);
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                    // Once the head is removed, the next head, if any, is the transfer started
                    // below, so progress messages move on to it.
                    downloadQueue.remove(0);
                    if (downloadQueue.size() > 0) {
                        AmbaDownloadInfo info = downloadQueue.get(0);
                        if (info.getFilePath() != null && info.getFilePath().endsWith(".MP4")) {
                            mediaRequester.sendDownloadCommand(handler, GET_FILE, downloadQueue.get(0).getFilePath().replace("C:", "/tmp/SD0"), null, downloadQueue.get(0).getTargetPath(), 0, 0);
                        } else if (info.getFilePath() != null && info.getFilePath().endsWith(".JPG")) {
                            mediaRequester.sendDownloadCommand(handler, GET_FILE, downloadQueue.get(0).getFilePath().replace("C:", "/tmp/SD0"), null, downloadQueue.get(0).getTargetPath(), 0, 0);
                        }
                    } else {
                        if (downloadDialog != null) {
                            if (downloadDialog.isShowing()) {
                                // The 200 ms delay lets the last progress redraw show before the
                                // dialog closes; its dismiss listener then clears the queue and
                                // restarts thumbnail loading.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadDialog.dismiss();
                                    }
                                }, 200);
                            }
                        }

                        if (downloadProgressDialog != null) {
                            if (downloadProgressDialog.isShowing()) {
                                downloadProgressDialog.dismiss();

                            }
                        }
                        // A photo share that had to download first now collects every selected
                        // target that exists with non-zero length and shows the share panel.
                        if (retryShare) {
                            retryShare = false;
                            shareView.setVisibility(View.VISIBLE);
                            sharePhotoPaths.clear();
                            for (int i = 0; i < selectedInfos.size(); i++) {
                                String downloadFile = selectedInfos.get(i).getTargetPath();
                                File file = new File(downloadFile);
                                if (file.exists() && file.length() > 0) {
                                    sharePhotoPaths.add(downloadFile);
                                }
                            }
                        }
                        // In video mode the thumbnail chain is restarted for any thumbnails still
                        // missing, since starting the download cleared pendingThumbs.
                        if (!photoMode) {
                            refreshThumbState();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles TRANSFER_FAILED with the same routing as advanceDownloadQueue: a thumbnail head is
     * kept or dropped, or the download head is marked as finished and the chain moves on.
     */
    private void handleDownloadResult() {
        thumbLoading = false;
        if (this.dualFileMode) {
            dualFileMode = false;
        }
        if (pendingThumbs.size() > 0) {
            AmbaDownloadInfo thumb = pendingThumbs.get(0);
            int index = this.allInfos.indexOf(thumb);
            if (index >= 0 && this.allInfos.size() >= index) {
                File file = new File(this.allInfos.get(index).getThumbUrl());
                // A thumbnail counts as loaded only if its file exists and is over 100 bytes; a
                // smaller or missing file leaves it unloaded so the grid does not show it.
                if (file.exists() && file.length() > 100) {
                    allInfos.get(index).setThumbLoaded(true);
                } else {
                    allInfos.get(index).setThumbLoaded(false);
                }
                this.gridAdapter.notifyDataSetChanged();
                // A head requested through requestNextThumb gets one more attempt: the flag is
                // cleared and the same head is sent again below; any other failure drops the head
                // and moves to the next.
                if (thumbRequested) {
                    thumbRequested = false;
                } else {
                    if (pendingThumbs.size() > 0) {
                        pendingThumbs.remove(0);
                    }
                }
                if (pendingThumbs.size() > 0) {
                    AmbaDownloadInfo info2 = pendingThumbs.get(0);
                    if (info2.getFilePath() != null && info2.getFilePath().endsWith(".MP4")) {
                        if (info2.getHasAbFile()) {
                            mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info2.getFilePath().replace("C:", "/tmp/SD0").replace("AA", "AB"), "idr", info2.getThumbUrl());
                        } else {
                            mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info2.getFilePath().replace("C:", "/tmp/SD0"), "idr", info2.getThumbUrl());
                        }
                        thumbLoading = true;
                    } else if (info2.getFilePath() != null && info2.getFilePath().endsWith(".JPG")) {
                        mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info2.getFilePath().replace("C:", "/tmp/SD0"), "thumb", info2.getThumbUrl());
                        thumbLoading = true;
                    }
                } else {
                    if (processingDialog.isShowing()) {
                        processingDialog.dismiss();
                    }
                }
            }
        } else if (downloadQueue.size() > 0 && downloadDone) {
            // A failed single-file download closes the progress dialog and shows a toast; the
            // failed head stays in downloadQueue.
            if (downloadingMode) {
                this.downloadProgressDialog.dismiss();
                Toast.makeText(this, "download fail", Toast.LENGTH_LONG).show();
            } else {
                AmbaDownloadInfo info = downloadQueue.get(0);
                for (int i = 0; i < selectedInfos.size(); i++) {
                    if (selectedInfos.get(i).getFileName() == info.getFileName()) {
                        // In list mode the failed row's progress is set to 100 past its recorded
                        // byte count, and the queue then moves on as if the file had finished.
                        selectedInfos.get(i).setProgress(selectedInfos.get(i).getDuration() + 100);
                        downloadListAdapter.notifyDataSetChanged();
                    }
                }

                downloadQueue.remove(0);
                if (downloadQueue.size() > 0) {
                    AmbaDownloadInfo info2 = downloadQueue.get(0);
                    if (info2.getFilePath() != null && info2.getFilePath().endsWith(".MP4")) {
                        mediaRequester.sendDownloadCommand(handler, GET_FILE, info2.getFilePath().replace("C:", "/tmp/SD0"), null, info2.getTargetPath(), 0, 0);
                    } else if (info.getFilePath() != null && info.getFilePath().endsWith(".JPG")) {
                        mediaRequester.sendDownloadCommand(handler, GET_FILE, info2.getFilePath().replace("C:", "/tmp/SD0"), null, info2.getTargetPath(), 0, 0);
                    }
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadDialog.dismiss();
                        }
                    }, 200);

                }
            }
        }
    }

    /**
     * Passed to the Tencent SDK for the QQ share calls and onActivityResult; all three callbacks
     * do nothing.
     */
    class ShareListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Same rebuild as requestThumbsDelayed but it starts the thumbnail chain at once, with no
     * dialog and no delay; called when a download queue finishes or is dismissed.
     */
    private void refreshThumbState() {

        this.pendingThumbs.clear();
        if (allInfos != null && allInfos.size() > 0) {
            for (int i = 0; i < allInfos.size(); i++) {
                File file = new File(allInfos.get(i).getThumbUrl());
                if (!file.exists()) {
                    pendingThumbs.add(allInfos.get(i));
                } else {
                    allInfos.get(i).setThumbLoaded(true);
                }
            }
            requestNextThumb();
        }
    }


    /**
     * Rebuilds the whole grid from an LS_CMD reply. All selection and thumbnail state is reset
     * even when rval is non-zero, in which case the grid stays empty; on success each entry is
     * sorted into photos, AA videos and AB companions.
     */
    private void handleListing(Message msg) {

        try {
            JSONObject data = (JSONObject) msg.obj;
            // A reply without "rval" throws JSONException, which is caught below, so the grid and
            // counter keep their previous contents and the processing dialog stays up.
            int res = data.getInt("rval");
            this.allInfos.clear();
            // A fresh adapter is built over the same allInfos list and set on the grid so no stale
            // view state from the previous listing survives.
            gridAdapter = new AmbaHistoryItemAdapter(AmbaHistoryMediaForWeiShiActivity.this, AmbaHistoryMediaForWeiShiActivity.this.allInfos, AmbaHistoryMediaForWeiShiActivity.this);
            contentGrid.setAdapter(gridAdapter);
            gridAdapter.notifyDataSetChanged();
            fileCount = 0;
            updateCount(fileCount);
            this.pendingThumbs.clear();
            selectedInfos.clear();
            this.chooseMode = false;
            if (res == 0) {
                JSONArray listing = data.getJSONArray("listing");
                ArrayList<AmbaDownloadInfo> videoFiles = new ArrayList<>();
                for (int i = 0; i < listing.length(); i++) {
                    AmbaDownloadInfo info = new AmbaDownloadInfo();
                    JSONObject entry = listing.getJSONObject(i);
                    String filePath = entry.getString("path");
                    // File name is everything after the last "/"; the listed size fills both
                    // fileSize and duration, and duration is later overwritten with the AB
                    // companion's size during the merge.
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                    String size = entry.getString("size");
                    info.setDirectory(false);
                    info.setFilePath(filePath);
                    info.setFileName(fileName);
                    info.setDuration(Long.parseLong(size));
                    info.setFileSize(Long.parseLong(size));
                    // Drops everything up to the first ":", the camera's drive prefix, so the path
                    // starts at its first "/".
                    String needFilePath = filePath.substring(filePath.indexOf(":") + 1, filePath.length());
                    if (needFilePath.endsWith(".JPG")) {
                        fileCount++;
                        String[] path = needFilePath.split("/");
                        // Sort key from the second and third path segments: "/DCIM/100X/P1.JPG"
                        // splits into "", "DCIM", "100X", "P1.JPG", giving "100XP1.JPG". Paths
                        // with fewer than three segments after the prefix cannot be indexed this
                        // way.
                        info.setExtra(path[2] + path[3]);

                        // Local file name is the path with every "/" and every "PHOTO" removed, so
                        // the same camera file always maps to the same thumbnail, preview and
                        // download file.
                        String needPath = needFilePath.replaceAll("/", "").replaceAll("PHOTO", "");
                        String thumbUrl = MainFragActivity.tmpImageDir + "/" + needPath;
                        String targetPathForDownload = AmbaCameraConnection.photoDir + "/" + needPath;

                        String previewPath = MainFragActivity.tmpSaveImageDir + "/" + needPath;
                        info.setPreviewPath(previewPath);
                        info.setMediaFile(true);
                        info.setThumbUrl(thumbUrl);
                        info.setTargetPath(targetPathForDownload);

                        if (!new File(info.getThumbUrl()).exists()) {
                            pendingThumbs.add(info);
                            info.setThumbLoaded(false);
                        } else {
                            info.setThumbLoaded(true);
                        }
                        allInfos.add(info);
                    } else if (needFilePath.endsWith("AB.MP4")) {
                        String[] path = needFilePath.split("/");
                        info.setExtra(path[2] + path[3]);
                        String thumbNamePath = needFilePath.replaceAll("/", "").replaceAll("VIDEO", "");
                        String thumbUrlPath = MainFragActivity.tmpVideoDir + "/" + thumbNamePath;
                        // The cover path swaps the "AB.MP4" suffix for ".jpg", and the download
                        // target uses the AA name, so both files of a pair share one local target.
                        String saveRemoteThumb = MainFragActivity.tmpVideoThumbDir + "/" + thumbNamePath.replace("AB.MP4", ".jpg");
                        String targetPathForDownloadVideo = AmbaCameraConnection.videoDir + "/" + thumbNamePath.replaceAll("AB.MP4", "AA.MP4");
                        info.setMediaFile(true);
                        info.setThumbUrl(thumbUrlPath);
                        info.setTargetPath(targetPathForDownloadVideo);
                        info.setCoverPath(saveRemoteThumb);
                        if (!new File(info.getThumbUrl()).exists()) {
                            info.setThumbLoaded(false);
                        } else {
                            info.setThumbLoaded(true);
                        }
                        videoFiles.add(info);
                    } else if (needFilePath.endsWith("AA.MP4")) {
                        fileCount++;
                        String[] path = needFilePath.split("/");
                        info.setExtra(path[2] + path[3]);
                        String needPath = needFilePath.replaceAll("/", "").replaceAll("VIDEO", "");
                        String thumbUrl = MainFragActivity.tmpVideoDir + "/" + needPath;
                        String targetPathForDownloadVideo = AmbaCameraConnection.videoDir + "/" + needPath.replaceAll("AB.MP4", "AA.MP4");
                        String saveRemoteThumb = MainFragActivity.tmpVideoThumbDir + "/" + needPath.replaceAll("AB.MP4", ".jpg");
                        info.setMediaFile(true);
                        info.setThumbUrl(thumbUrl);
                        info.setTargetPath(targetPathForDownloadVideo);
                        info.setHasAbFile(false);
                        info.setCoverPath(saveRemoteThumb);

                        // Entries ending in anything other than .JPG, AA.MP4 or AB.MP4 are skipped
                        // entirely, so they are neither shown nor counted.
                        if (!new File(info.getTargetPath()).exists()) {
                            info.setDownloaded(false);
                        } else {
                            info.setDownloaded(true);
                        }
                        allInfos.add(info);
                    }

                }

                // Merge each AB companion file into its matching AA entry.
                if (allInfos.size() > 0 && allInfos.get(0).getFileName().endsWith(".MP4")) {
                    // Runs only when the first entry is an MP4, that is, on video listings. Each
                    // AA entry is compared with every AB entry, and a match is an AB path equal to
                    // the AA path once "AB.MP4" is replaced by "AA.MP4".
                    for (int j = 0; j < allInfos.size(); j++) {
                        String aaPath = allInfos.get(j).getFilePath();
                        for (int m = 0; m < videoFiles.size(); m++) {
                            String abPath = videoFiles.get(m).getFilePath();
                            if (!TextUtils.isEmpty(aaPath) && !TextUtils.isEmpty(abPath) && abPath.replaceAll("AB.MP4", "AA.MP4").equals(aaPath)) {
                                // The AA entry takes the AB's thumbnail path and loaded flag, and
                                // its duration becomes the AB's byte count; hasAbFile is set only
                                // when that count is above zero.
                                allInfos.get(j).setThumbLoaded(videoFiles.get(m).getThumbLoaded());
                                if(videoFiles.get(m).getDuration()>0)
                                {
                                    allInfos.get(j).setHasAbFile(true);
                                }
                                allInfos.get(j).setDuration(videoFiles.get(m).getDuration());
                                allInfos.get(j).setThumbUrl(videoFiles.get(m).getThumbUrl());
                                allInfos.get(j).setCoverPath(videoFiles.get(m).getCoverPath());
                            }
                        }
                        // Only AA entries with a non-empty companion and no thumbnail yet are
                        // queued for fetching; AA entries without a companion are never queued.
                        if (allInfos.get(j).getHasAbFile() && !allInfos.get(j).getThumbLoaded()) {
                            pendingThumbs.add(allInfos.get(j));
                        }
                    }
                }
                if (allInfos.size() > 0) {
                    // Orders items by the sort key built above, in descending string order, so the
                    // largest key comes first in the grid.
                    Collections.sort(allInfos, new Comparator() {
                        public int compare(Object file1, Object file2) {
                            return compareInfos((AmbaDownloadInfo) file1, (AmbaDownloadInfo) file2);
                        }

                        public int compareInfos(AmbaDownloadInfo file1, AmbaDownloadInfo file2) {
                            return file2.getExtra().compareTo(file1.getExtra());
                        }
                    });
                }
                if (pendingThumbs.size() > 0) {
                    // pendingThumbs is sorted the same way, so thumbnails are fetched starting
                    // from the top of the grid.
                    Collections.sort(pendingThumbs, new Comparator() {
                        @Override
                        public int compare(Object file1, Object file2) {
                            return compareInfos((AmbaDownloadInfo) file1, (AmbaDownloadInfo) file2);
                        }

                        public int compareInfos(AmbaDownloadInfo file1, AmbaDownloadInfo file2) {
                            return file2.getExtra().compareTo(file1.getExtra());
                        }
                    });
                }

                // After the counter is updated, the thumbnail chain starts with the first pending
                // entry.
                this.gridAdapter.refresh(chooseMode);
                updateCount(fileCount);
                this.requestNextThumb();
            }

            // The processing dialog closes on every parsed reply, including a non-zero rval that
            // leaves the grid empty.
            if (processingDialog.isShowing()) {
                processingDialog.dismiss();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends GET_THUMB for the head of pendingThumbs and marks a thumbnail in flight; the reply
     * arrives as a completion or failure that pops the head and requests the next. A head that is
     * neither .MP4 nor .JPG sends nothing, so the chain stops there.
     */
    private void requestNextThumb() {
        if (pendingThumbs.size() > 0) {
            AmbaDownloadInfo info = pendingThumbs.get(0);
            if (info.getFilePath() != null && info.getFilePath().endsWith(".MP4")) {
                thumbRequested = true;
                if (info.getHasAbFile()) {
                    mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info.getFilePath().replace("C:", "/tmp/SD0").replace("AA", "AB"), "idr", info.getThumbUrl());
                } else {
                    mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info.getFilePath().replace("C:", "/tmp/SD0"), "idr", info.getThumbUrl());
                }
                this.thumbLoading = true;
            } else if (info.getFilePath() != null && info.getFilePath().endsWith(".JPG")) {
                mediaRequester.sendCommandWithFilePath(handler, GET_THUMB, info.getFilePath().replace("C:", "/tmp/SD0"), "thumb", info.getThumbUrl());
                this.thumbLoading = true;
            }
        }
    }


    /**
     * Returns the reply's "rval", or -1 when the key is missing or not an integer.
     */
    public int parseResultCode(JSONObject jsonObject)
    {
        int res = -1;
        if (jsonObject.has("rval"))
        {
            try
            {
                res = jsonObject.getInt("rval");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        return res;
    }


    /**
     * Summary for a multi-file video download: total size in whole megabytes and a time estimate
     * at 2 MB per second. For example, three files totalling 125,829,120 bytes show 120M and 60
     * seconds.
     */
    public void showDownloadSummary()
    {
        this.downloadConfirmDialog = new Dialog(this, R.style.amba_download_dialog);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_download, null);
        TextView info = (TextView) layout.findViewById(R.id.amba_weishi_download_tips);

        double size = 0.0;
        for (AmbaDownloadInfo selectedInfo : this.selectedInfos) {
            size += selectedInfo.getFileSize();
        }
        int mb = 0;
        // An empty or zero-size selection skips the division and shows 0M and 0 seconds.
        if (size != 0) {
            mb = (int) (size / 1024 / 1024);
        }

        String summary = this.getResources().getText(R.string.ws_before_list_download_num) + " " + this.selectedInfos.size() + "\n";
        summary = summary + this.getResources().getString(R.string.ws_before_list_download_size) + " " + mb + "M" + "\n";
        summary = summary + this.getResources().getString(R.string.ws_before_list_download_time) + " " + (mb / 2) + this.getResources().getString(R.string.ws_download_second);
        info.setText(summary);
        this.downloadConfirmDialog.setContentView(layout);
        View btn = layout.findViewById(R.id.confirm_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startDownload(true);
                downloadConfirmDialog.dismiss();
            }
        });
        View cancelBtn = layout.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadConfirmDialog.dismiss();
            }
        });
        this.downloadConfirmDialog.show();
    }


    /**
     * Copies the selection into downloadQueue and opens the download list; an empty selection only
     * shows a toast. showProgress is false for photos and true after the video summary, and is
     * passed on to DownloadListAdapter.
     */
    private void startDownload(boolean showProgress)
    {
        if(this.selectedInfos.size()>0)
        {
            this.downloadQueue.clear();
            this.downloadQueue.addAll(selectedInfos);
            this.showDownloadList(showProgress);
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.gallery_no_file_selected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the download list dialog and waits for the camera to be idle before the first
     * transfer. pendingThumbs is cleared first so completions are read as downloads, and every
     * selected row's progress is reset to zero.
     */
    private void showDownloadList(boolean showProgress)
    {

        if (pendingThumbs != null) {
            pendingThumbs.clear();
        }
        this.downloadDialog = new Dialog(this,R.style.amba_download_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.amba_download_dialog, null);
        this.downloadDialog.setContentView(view);
        this.downloadTitle = (TextView) view.findViewById(R.id.amba_download_dialog_title);
        this.downloadList = (ListView) view.findViewById(R.id.amba_download_dialog_list);
        for (int i = 0; i < this.selectedInfos.size(); i++) {
            this.selectedInfos.get(i).setProgress(0);
        }

        this.downloadListAdapter = new DownloadListAdapter(this, selectedInfos, showProgress);
        this.downloadList.setAdapter(this.downloadListAdapter);
        this.downloadTitle.setText(this.getResources().getString(R.string.amba_dowmload_list) + " (" + this.selectedInfos.size() + ")");

        cancelImage = (ImageView) view.findViewById(R.id.amba_download_dialog_b_cancel);

        // Photo downloads cannot be cancelled from the list; only video downloads show the cancel
        // icon.
        if (photoMode) {
            cancelImage.setVisibility(View.GONE);
        } else {
            cancelImage.setVisibility(View.VISIBLE);
        }
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDownloadConfirm();
            }
        });

        // Closing the list ends the download session: a transfer that has produced progress is
        // cancelled on the camera, the queue is emptied, thumbnails for files still missing are
        // requested again, and any open cancel confirmation is closed.
        this.downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (AmbaHistoryMediaForWeiShiActivity.this.downloadQueue.size() > 0) {
                    AmbaDownloadInfo info = downloadQueue.get(0);
                    if (AmbaHistoryMediaForWeiShiActivity.this.downloadedAny) {
                        mediaRequester.sendCommandWithType(handler, CANCEL_DOWNLOAD, info.getFilePath().replaceAll("C:", "/tmp/SD0"), null);
                    }
                }
                AmbaHistoryMediaForWeiShiActivity.this.downloadQueue.clear();
                refreshThumbState();
                if (cancelDownloadDialog != null) {
                    if (cancelDownloadDialog.isShowing()) {
                        cancelDownloadDialog.dismiss();
                    }
                }
            }
        });
        this.downloadDialog.setCanceledOnTouchOutside(false);
        this.downloadDialog.show();
        // The key listener is attached after show() and consumes every key, so back does not close
        // the list; only the cancel flow or the end of the queue closes it.
        this.downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                event.getKeyCode();
                return true;
            }
        });
        this.loopRunning = true;
        this.downloadDone = false;
        // Wait until the camera is idle, then start the first queued transfer.
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                // Same idle wait as in showDownloadProgress: a check every 200 ms, then
                // START_TRANSFER is posted to the main thread and the loop ends.
                while (loopRunning)
                {
                    try
                    {
                        Thread.sleep(200);
                        if (!mediaRequester.downloading && !thumbLoading)
                        {
                            downloadDone = true;
                            loopRunning = false;
                            handler.sendEmptyMessage(START_TRANSFER);
                        }
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * Header text is the count followed by the photo or video label, picked by photoMode.
     */
    public void updateCount(int count)
    {
        if (this.photoMode)
        {
            this.historyNumText.setText(count + " " + this.getResources().getString(R.string.amba_photo_number));
        } else
        {
            this.historyNumText.setText(count + " " + this.getResources().getString(R.string.amba_video_number));
        }
    }

    public void openVideo(String path)
    {
        Intent playIntent = new Intent(Intent.ACTION_VIEW);
        playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playIntent.putExtra("oneshot", 0);
        playIntent.putExtra("configchange", 0);
        File file = new File(path);
        Uri videoUri = Uri.fromFile(file);
        playIntent.setDataAndType(videoUri, "video/*");
        AmbaHistoryMediaForWeiShiActivity.this.startActivity(playIntent);
    }

    /**
     * Opens a tapped file, ignoring taps within 2000 ms of the last one. Photos open the preview
     * screen with the whole list and their position; videos open the playback screen only when
     * their thumbnail is loaded and a companion exists. Both screens use request code 258, whose
     * result restarts thumbnail loading.
     */
    public void openItem(ArrayList<AmbaDownloadInfo> allInfos, AmbaDownloadInfo selectedFileInfo, int position) {
        if (System.currentTimeMillis() - lastClickTime > 2000) {
            lastClickTime = System.currentTimeMillis();
            this.selectedInfo = selectedFileInfo;
            if (selectedFileInfo.getFileName().toUpperCase().endsWith(".JPG")) {
                Intent photoPlayIntent = new Intent(this, AmbaPreviewImageActivity.class);

                photoPlayIntent.putParcelableArrayListExtra("datas", allInfos);
                photoPlayIntent.putExtra("pos", position);
                this.startActivityForResult(photoPlayIntent, 258);
            } else if (selectedFileInfo.getFileName().toUpperCase().endsWith(".MP4")) {
                if (selectedFileInfo.getThumbLoaded()) {
                    if (selectedFileInfo.getHasAbFile()) {
                        // Pending thumbnails are dropped so the camera can become idle; they are
                        // requested again when the playback screen returns with request code 258.
                        if (pendingThumbs != null) {
                            pendingThumbs.clear();
                        }
                        this.playbackWaiting = true;
                        // Open the player once the camera is no longer busy.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Unlike the download waits, this checks before sleeping, so an
                                // idle camera launches playback at once; the launch runs on the
                                // main thread through handler and clears listingBusy first.
                                while (playbackWaiting) {
                                    try {
                                        if (!mediaRequester.downloading && !thumbLoading) {
                                            playbackWaiting = false;

                                            AmbaHistoryMediaForWeiShiActivity.this.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listingBusy = false;
                                                    Intent intent = new Intent(AmbaHistoryMediaForWeiShiActivity.this, AmbaWeiShiPlaybackActivity.class);
                                                    intent.putExtra("download_camera_file_path", selectedFileInfo.getFilePath().replace("C:", "/tmp/SD0"));
                                                    intent.putExtra("download_aa_file_path", selectedFileInfo.getTargetPath());
                                                    intent.putExtra("download_aa_file_size", selectedFileInfo.getFileSize());
                                                    intent.putExtra("download_aa_file_pos", position);
                                                    startActivityForResult(intent, 258);
                                                }
                                            });
                                        }
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }.start();
                    } else {
                        Toast.makeText(AmbaHistoryMediaForWeiShiActivity.this, "Please download the file.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AmbaHistoryMediaForWeiShiActivity.this, R.string.weishi_his_downloading_tips, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Confirmation before downloading one video for sharing. It copies the selection into
     * downloadQueue and sizes the estimate from the head only, so it needs a non-empty selection;
     * the share path calls it only with exactly one item selected.
     */
    public void showSingleDownloadConfirm(final boolean shareAfter)
    {
        this.downloadSizeDialog = new Dialog(this, R.style.amba_download_dialog);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_download, null);
        TextView info = (TextView) layout.findViewById(R.id.amba_weishi_download_tips);
        downloadQueue.clear();
        downloadQueue.addAll(this.selectedInfos);
        double size = downloadQueue.get(0).getFileSize();
        int mb = 0;
        if (size != 0) {
            mb = (int) (size / 1024 / 1024);
        }
        String summary = this.getResources().getString(R.string.ws_before_download_size) + " " + mb + "M" + "\n";
        summary = summary + this.getResources().getString(R.string.ws_before_download_time) + " " + (mb / 2) + this.getResources().getString(R.string.ws_download_second);
        info.setText(summary);
        this.downloadSizeDialog.setContentView(layout);
        View btn = layout.findViewById(R.id.confirm_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // shareAfterDownload is set only on confirm, so cancelling leaves any earlier
                // value in place.
                shareAfterDownload = shareAfter;
                showDownloadProgress();
                downloadSizeDialog.dismiss();
            }
        });
        View cancelBtn = layout.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadSizeDialog.dismiss();
            }
        });
        this.downloadSizeDialog.show();
    }

    /**
     * Shows the delete confirmation only when something is selected; deleteSelected reads the
     * first selected item without checking for an empty list.
     */
    public void confirmDelete()
    {
        if(this.selectedInfos.size()>0)
        {
            this.showDeleteConfirm();
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.gallery_no_file_selected, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Switches between the photo and video tabs: leaves choose mode, disables the action buttons,
     * empties the grid and both queues, shows the processing dialog, and lists the chosen kind.
     * The QQ share entry becomes a QZone entry for photos and a WeiShi entry for videos.
     */
    public void switchMediaType(int buttonId)
    {
        chooseMode = false;
        this.chooseButton.setText(R.string.ws_history_choose);
        this.shareButton.setEnabled(false);
        this.deleteButton.setEnabled(false);
        this.downloadButton.setEnabled(false);
        this.chooseCheckBox.setEnabled(false);

        this.pendingThumbs.clear();
        this.selectedInfos.clear();
        this.allInfos.clear();
        this.gridAdapter.notifyDataSetChanged();
        if (!this.processingDialog.isShowing()) {
            this.processingDialog.show();
        }
        switch (buttonId) {
            case R.id.amba_histroy_title_photo:
                this.photoTitleButton.setBackground(this.getResources().getDrawable(R.drawable.amba_weishi_round_rectangle_rb_r_p_bg));
                this.photoTitleButton.setTextColor(getResources().getColor(R.color.amba_weishi_hm_top_tv_s_c));
                this.videoTitleButton.setBackground(this.getResources().getDrawable(R.drawable.amba_weishi_round_rectangle_rb_l_n_bg));
                this.videoTitleButton.setTextColor(getResources().getColor(R.color.primary_text_light));
                this.mediaRequester.sendCommandWithType(this.handler, LS_CMD, "photo", null);
                Drawable drawableNew = getResources().getDrawable(R.drawable.qq_zone_logo);
                drawableNew.setBounds(0, 0, drawableNew.getMinimumWidth(), drawableNew.getMinimumHeight());
                shareToQqText.setCompoundDrawables(null, drawableNew, null, null);
                shareToQqText.setText(R.string.ws_history_share_to_qzone);
                break;
            case R.id.amba_histroy_title_video:
                this.videoTitleButton.setBackground(this.getResources().getDrawable(R.drawable.amba_weishi_round_rectangle_rb_l_p_bg));
                this.videoTitleButton.setTextColor(getResources().getColor(R.color.amba_weishi_hm_top_tv_s_c));
                this.photoTitleButton.setBackground(this.getResources().getDrawable(R.drawable.amba_weishi_round_rectangle_rb_r_n_bg));
                this.photoTitleButton.setTextColor(getResources().getColor(R.color.primary_text_light));
                this.mediaRequester.sendCommandWithType(this.handler, LS_CMD, "video", null);
                if (!processingDialog.isShowing())
                    processingDialog.show();
                Drawable drawable = getResources().getDrawable(R.drawable.weishi_logo);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                shareToQqText.setCompoundDrawables(null, drawable, null, null);
                shareToQqText.setText(R.string.ws_history_share_to_ws);
                break;
            default:
                break;
        }

        // The counter shows 0 until the new listing reply sets the real count.
        this.updateCount(0);
    }


    /**
     * Modal delete confirmation; only its buttons close it, and confirm starts the serial delete
     * chain for the whole selection.
     */
    public void showDeleteConfirm() {
        this.deleteDialog = new Dialog(this, R.style.amba_download_dialog);
        this.deleteDialog.setCancelable(false);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_delete, null);
        this.deleteDialog.setContentView(layout);
        ((TextView) layout.findViewById(R.id.amba_weishi_download_title)).setText(R.string.ws_before_delete_title);
        TextView confirm = ((TextView) layout.findViewById(R.id.confirm_btn));

        confirm.setText(R.string.ws_format_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
                deleteDialog.dismiss();
            }
        });
        TextView cancel = (TextView) layout.findViewById(R.id.cancel_btn);
        cancel.setText(R.string.ws_format_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        this.deleteDialog.show();
    }


    /**
     * Starts the delete chain with the first selected file, sending its camera path with "C:"
     * replaced by "/tmp/SD0"; removeFirstItem sends the rest one at a time as each reply arrives.
     */
    public void deleteSelected()
    {
        this.downloadQueue.clear();
        AmbaDownloadInfo info = selectedInfos.get(0);
        mediaRequester.sendCommandWithType(this.handler, DELETE_FILE, info.getFilePath().replaceAll("C:", "/tmp/SD0"), null);
        if (!processingDialog.isShowing()) {
            processingDialog.show();
        }
    }

    public void sharePhotos()
    {
        ArrayList<Uri> imageUris = new ArrayList<>();
        for(String path:sharePhotoPaths)
        {
            imageUris.add(Uri.fromFile(new File(path)));
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.ws_history_share_to)));
    }

    /**
     * Shares the one video whose target path the share button stored in sharePath.
     */
    public void shareVideo() {
        Uri videoUri = Uri.fromFile(new File(this.sharePath));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        intent.setType("video/*");
        startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.ws_history_share_to)));
    }

    /**
     * Every result is first forwarded to the Tencent SDK so its share callbacks reach
     * shareListener; code 10100 with one of the listed result codes is handled again by
     * handleResultData.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data,
                shareListener);

        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                Tencent.handleResultData(data, shareListener);
            }
        } else if (requestCode == 258) {
            requestThumbsDelayed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_common_back:
                this.handleBack();
                break;
            case R.id.amba_histroy_title_photo:
                this.photoMode = true;
                switchMediaType(R.id.amba_histroy_title_photo);
                break;
            case R.id.amba_histroy_title_video:
                this.photoMode = false;
                switchMediaType(R.id.amba_histroy_title_video);
                break;
            // Sets every item's checked flag to chooseMode and, when it is on, selects every
            // non-directory entry. Download stays enabled in photo mode and for zero or one video,
            // but is disabled when more than one video is selected.
            case R.id.amba_histroy_choose:

                this.selectedInfos.clear();
                this.downloadQueue.clear();
                if (this.allInfos != null && this.allInfos.size() > 0) {
                    for (int i = 0; i < this.allInfos.size(); i++) {
                        this.allInfos.get(i).setChecked(chooseMode);
                        if (this.chooseMode) {
                            if (!this.allInfos.get(i).getDirectory()) {
                                this.selectedInfos.add(this.allInfos.get(i));
                            }
                        }
                    }
                    boolean downloadEnable = selectedInfos.size() > 1 && !this.photoMode ? false : true;
                    downloadButton.setEnabled(downloadEnable);
                    this.gridAdapter.refresh(this.chooseMode);
                }
                break;
            case R.id.amba_histroy_delete:
                this.confirmDelete();
                break;
            // The selection is rebuilt from the items' checked flags; photos download straight
            // into the list dialog, while videos first show the size and time summary.
            case R.id.amba_histroy_download:
                selectedInfos.clear();
                for (AmbaDownloadInfo info : this.allInfos) {
                    if (info.getChecked()) {
                        this.selectedInfos.add(info);
                    }
                }
                if (this.selectedInfos != null && this.selectedInfos.size() > 0) {
                    if (this.photoMode) {
                        this.startDownload(false);
                    } else {
                        this.showDownloadSummary();
                    }
                }
                break;

            // Toggles choose mode; turning it off also unchecks every item and clears the
            // selection, so nothing stays selected for a later action.
            case R.id.history_common_choose:
                this.chooseMode = !this.chooseMode;
                if (this.chooseMode) {
                    this.chooseButton.setText(R.string.ws_history_un_choose);

                    this.shareButton.setEnabled(true);
                    this.deleteButton.setEnabled(true);
                    this.downloadButton.setEnabled(true);
                    this.chooseCheckBox.setEnabled(true);
                } else {
                    this.chooseButton.setText(R.string.ws_history_choose);
                    this.shareButton.setEnabled(false);
                    this.deleteButton.setEnabled(false);
                    this.downloadButton.setEnabled(false);
                    this.chooseCheckBox.setEnabled(false);
                    if (this.allInfos != null && this.allInfos.size() > 0) {
                        for (int i = 0; i < this.allInfos.size(); i++) {
                            if (this.allInfos.get(i).getChecked()) {
                                this.allInfos.get(i).setChecked(false);
                            }
                        }
                    }
                    selectedInfos.clear();
                    this.gridAdapter.notifyDataSetChanged();
                }
                break;
            // Photos: at most six may be shared, and if any selected file is missing or empty all
            // of them are downloaded first with retryShare set, after which the panel opens.
            // Videos: exactly one may be shared, and it is downloaded first when missing.
            case R.id.amba_histroy_share:
                if (this.selectedInfos != null && this.selectedInfos.size() > 0) {
                    if (this.photoMode) {
                        sharePhotoPaths.clear();
                        if(selectedInfos.size()> 6)
                        {
                            Toast.makeText(AmbaHistoryMediaForWeiShiActivity.this,R.string.ws_history_share_pic_max,Toast.LENGTH_LONG).show();
                            return;
                        }
                        for (int i = 0; i < selectedInfos.size(); i++) {

                            String needDownload = selectedInfos.get(i).getTargetPath();
                            File file = new File(needDownload);
                            if (!file.exists() || file.length() <= 0) {
                                retryShare = true;
                                AmbaHistoryMediaForWeiShiActivity.this.startDownload(false);
                                break;
                            } else {
                                sharePhotoPaths.add(needDownload);
                            }
                        }
                        // The panel opens immediately only when every selected photo is already on
                        // disk; otherwise the loop stopped early and the download path opens it
                        // later.
                        if(sharePhotoPaths.size()==selectedInfos.size()) {
                            shareView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (selectedInfos.size() == 1) {
                            boolean exist = true;
                            String downloadPath = selectedInfos.get(0).getTargetPath();
                            sharePath = downloadPath;
                            File file = new File(downloadPath);
                            if (!file.exists() || file.length() <= 0) {
                                AmbaHistoryMediaForWeiShiActivity.this.showSingleDownloadConfirm(true);
                                exist = false;
                            }
                            if (exist) {
                                shareView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(AmbaHistoryMediaForWeiShiActivity.this, R.string.ws_history_share_video_max, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(AmbaHistoryMediaForWeiShiActivity.this, R.string.ws_history_share_choose_file, Toast.LENGTH_LONG).show();
                }


                break;
            case R.id.share_view:
                if (shareView.getVisibility() == View.VISIBLE) {
                    shareView.setVisibility(View.GONE);
                }
                break;
            // Photos go to QZone, but only if the QQ app package is installed; videos open the
            // WeiShi guidance screen instead. The panel is hidden either way.
            case R.id.share_to_qq_weishi:
            {
                if(photoMode)
                {
                    if (AppInstallChecker.isAppInstalled(AmbaHistoryMediaForWeiShiActivity.this, "com.tencent.mobileqq")) {
                        shareToQZone(sharePhotoPaths);
                    }else{
                        Toast.makeText(AmbaHistoryMediaForWeiShiActivity.this,R.string.ws_history_share_besure_qq_ins,Toast.LENGTH_LONG).show();
                    }
                }else {
                    startActivity(new Intent(AmbaHistoryMediaForWeiShiActivity.this, ShareToWeiShiGuidanceActivity.class));
                }
                shareView.setVisibility(View.GONE);

            }
            break;
            case R.id.share_to_other:
                shareView.setVisibility(View.GONE);
                if (this.photoMode)
                {
                    this.sharePhotos();
                }
                else
                {
                    this.shareVideo();
                }
                break;
            default:
                break;
        }
    }

    long startTime = 0;
    /**
     * Builds the QZone publish request with the selected local image paths and the share text,
     * then posts publishToQzone to the main thread with shareListener as the callback.
     */
    private void shareToQZone(ArrayList<String> photos) {
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        shareParams = new Bundle();
        shareParams.putInt("req_type", 3);
        shareParams.putString("summary", getResources().getString(R.string.ws_history_share_qzone_content));
        shareParams.putStringArrayList("imageUrl", photos);
        handler.post(new Runnable() {
            @Override
            public void run() {
                tencentApi.publishToQzone(AmbaHistoryMediaForWeiShiActivity.this, shareParams, shareListener);
            }
        });
    }
    /**
     * A directory entry is entered by appending its name to rootPath and listing it again; in
     * choose mode a tap toggles the item in and out of the selection; otherwise the file is
     * opened.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AmbaDownloadInfo info = this.allInfos.get(position);
        if (info.getDirectory())
        {
            this.pathStack.add(info.getFileName());
            this.rootPath = this.rootPath + info.getFileName();

            mediaRequester.sendCommandWithType(this.handler, LS_CMD, this.rootPath,  null);
            if (!this.processingDialog.isShowing()) {
                this.processingDialog.show();
            }
        } else
        {
            if (this.chooseMode)
            {
                if (info.getChecked())
                {
                    info.setChecked(false);
                    this.selectedInfos.remove(info);
                } else
                {
                    selectedInfos.add(info);
                    info.setChecked(true);
                    this.chooseMode = true;
                }
                this.gridAdapter.notifyDataSetChanged();
            } else
            {
                this.openItem(allInfos, this.allInfos.get(position), position);
            }
        }
    }

    /**
     * Outside choose mode, a long press enters it with only the pressed item selected; the action
     * buttons' enabled state is not changed here. Returning false reports the long press as not
     * consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (!this.chooseMode)
        {
            this.chooseMode = !this.chooseMode;
            this.selectedInfos.clear();
            this.downloadQueue.clear();
            if (this.allInfos != null && this.allInfos.size() > 0)
            {
                this.allInfos.get(position).setChecked(chooseMode);
                this.selectedInfos.add(allInfos.get(position));
                this.gridAdapter.refresh(chooseMode);
            }
        }
        return false;
    }



    /**
     * Back follows handleBack while the back bar is visible and the default behaviour otherwise;
     * every other key is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_BACK:
                if (this.historyBackLayout.getVisibility() == View.VISIBLE)
                {
                    this.handleBack();
                } else
                {

                    return super.onKeyDown(keyCode, event);
                }
                break;
        }
        return true;
    }

    /**
     * Closes the processing dialog whenever the screen is paused, so it is not left open while
     * another screen, such as preview or playback, is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (processingDialog != null) {
            if (processingDialog.isShowing()) {
                processingDialog.dismiss();
            }
        }
    }
}

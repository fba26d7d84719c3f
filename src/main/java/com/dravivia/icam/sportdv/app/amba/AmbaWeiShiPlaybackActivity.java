/*
 * Plays a camera recording streamed over RTSP in a full-screen surface and lets the user download,
 * share or delete the file. onCreate reads the camera path, local path, size and list index from
 * the intent and builds the stream path, then initViewsAndPlay wires the views and startPlayback
 * creates an EZMoviePlayer. The player's listener sizes the surface and starts a once-a-second
 * tick that moves the time label and progress bar until totalSeconds is reached, after which the
 * action buttons are enabled. A single Handler is the shared channel for that tick, for the
 * delayed steps of replay and delete, and for the download completion, failure and progress
 * messages. Download and delete tell the history screen through broadcasts, and leaving the screen
 * sets AmbaCameraConnection.RESULT_FINISH before finishing.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.sytalia.mediacodec.EZMoviePlayer;
import cn.sytalia.mediacodec.EZMoviePlayer.EZMoviePlayerState;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;
import com.dravivia.icam.sportdv.app.utils.DateUitls;

import java.io.File;

/**
 * Acts as the surface callback so a new or resized surface reaches the player, and as the single
 * click listener for all its buttons, which onClick dispatches by view id.
 */
public class AmbaWeiShiPlaybackActivity extends BaseActivity implements SurfaceHolder.Callback, OnClickListener {
    ProgressBar progressBar;
    ImageButton backButton;
    ImageButton downloadButton;
    ImageButton shareButton;
    ImageButton deleteButton;
    int playPosition = 0;
    RelativeLayout shareLayout;
    TextView shareToWeiShiText;
    TextView shareToOtherText;
    /**
     * Replaced on every startPlayback; onStop and the replay path stop it, finalize it and set it
     * to null, so every use checks for null first.
     */
    EZMoviePlayer moviePlayer;
    /**
     * The latest surface from surfaceChanged, kept so a player created later for a replay can be
     * attached to a surface that already exists.
     */
    Surface playerSurface;
    Dialog beforeDownloadDialog;
    Dialog downloadDialog;
    Dialog deleteDialog;
    TextView downloadProgressText;
    ProgressBar downloadProgressBar;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private RelativeLayout loadingView;
    private ImageButton playButton;
    private RelativeLayout timeLayout;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private View clickView;
    /**
     * Last size passed to adjustSurfaceSize; onConfigurationChanged applies it again. Both stay 0
     * until the player reports stream info, and the size check in adjustSurfaceSize then skips the
     * resize.
     */
    private int videoWidth;
    private int videoHeight;
    private String cameraFilePath;
    /**
     * Read from the intent with a default of 0 and divided by 1024 twice to show megabytes in the
     * download dialogs.
     */
    private double fileSize;
    private final String logTag = "WeiShiPlayback_log";

    /**
     * Fits the surface inside the window while keeping the video's aspect ratio: it takes the
     * decor size, matches it to the current orientation, then shrinks whichever side would
     * overflow.
     */
    private void adjustSurfaceSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // A product of 0 or 1 means no usable size yet (for example both values still 0), so
        // nothing is resized.
        if (this.videoWidth * this.videoHeight > 1) {
            int decorWidth = getWindow().getDecorView().getWidth();
            int decorHeight = getWindow().getDecorView().getHeight();
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // Swap when the decor dimensions do not match the current orientation
            if ((decorWidth > decorHeight && isPortrait) || (decorWidth < decorHeight && !isPortrait)) {
                int temp = decorWidth;
                decorWidth = decorHeight;
                decorHeight = temp;
            }
            float aspectRatio = ((float) this.videoWidth) / ((float) this.videoHeight);

            // Example: a 1920x1080 landscape decor and 576x352 video give a decor ratio of 1.78,
            // above the video's 1.64, so the else branch keeps height 1080 and sets width to
            // 1080*1.636, or 1767.
            if (((float) decorWidth) / ((float) decorHeight) < aspectRatio) {
                decorHeight = (int) (((float) decorWidth) / aspectRatio);
            } else {
                decorWidth = (int) (((float) decorHeight) * aspectRatio);
            }

            if (this.surfaceHolder != null) {
                // The buffer is fixed at the video's own size while the layout params below set
                // the on-screen size, so scaling happens at display time.
                this.surfaceHolder.setFixedSize(this.videoWidth, this.videoHeight);
            }

            ViewGroup.LayoutParams lpParams = this.surfaceView.getLayoutParams();
            lpParams.width = decorWidth;
            lpParams.height = decorHeight;
            this.surfaceView.setLayoutParams(lpParams);
            this.surfaceView.invalidate();
        }
    }

    @SuppressLint({"HandlerLeak"})
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int progress;

            switch (msg.what) {
                // Playback tick: each message adds one second, updates the bar and label, and
                // schedules the next one a second later until the end is reached.
                case 257:
                    AmbaWeiShiPlaybackActivity.this.currentSecond++;
                    // Integer percentage; with totalSeconds 15, second 7 gives 700/15 = 46.
                    // onCheckoutInfo raises totalSeconds to at least 1 before the first tick.
                    progress = (AmbaWeiShiPlaybackActivity.this.currentSecond * 100) / AmbaWeiShiPlaybackActivity.this.totalSeconds;
                    AmbaWeiShiPlaybackActivity.this.progressBar.setProgress(progress);
                    AmbaWeiShiPlaybackActivity.this.currentTimeText.setText(DateUitls.timeToFormatStrMinAndSec(AmbaWeiShiPlaybackActivity.this.currentSecond));
                    if (AmbaWeiShiPlaybackActivity.this.currentSecond >= AmbaWeiShiPlaybackActivity.this.totalSeconds) {
                        AmbaWeiShiPlaybackActivity.this.progressBar.setProgress(100);
                        AmbaWeiShiPlaybackActivity.this.currentTimeText.setText(DateUitls.timeToFormatStrMinAndSec(AmbaWeiShiPlaybackActivity.this.currentSecond));
                        // At the end the tick stops rescheduling; 600 ms later the counter goes
                        // back to 0, the buttons are enabled again, the replay button shows, and
                        // any 257 still queued is removed.
                        AmbaWeiShiPlaybackActivity.this.handler.postDelayed(new Runnable() {
                            public void run() {
                                AmbaWeiShiPlaybackActivity.this.currentSecond = 0;
                                AmbaWeiShiPlaybackActivity.this.downloadButton.setEnabled(true);
                                AmbaWeiShiPlaybackActivity.this.shareButton.setEnabled(true);
                                AmbaWeiShiPlaybackActivity.this.deleteButton.setEnabled(true);
                                AmbaWeiShiPlaybackActivity.this.playButton.setVisibility(View.VISIBLE);
                                AmbaWeiShiPlaybackActivity.this.handler.removeMessages(257);
                            }
                        }, 600);
                        return;
                    }
                    AmbaWeiShiPlaybackActivity.this.handler.sendEmptyMessageDelayed(257, 1000);
                    return;
                // Messages 10001 to 10003 arrive on this handler, which startDownload passes to
                // the connection's download command.
                case 10001:
                    AmbaWeiShiPlaybackActivity.this.onDownloadComplete();
                    return;
                case 10002:
                    AmbaWeiShiPlaybackActivity.this.onDownloadFailed();
                    return;
                case 10003:
                    AmbaWeiShiPlaybackActivity.this.updateDownloadProgress(msg);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Seconds counted by the 257 tick and the whole stream length from onCheckoutInfo; the tick
     * stops once the first reaches the second.
     */
    int currentSecond;
    int totalSeconds;
    private String localFilePath;

    /**
     * Surface size used when the player reports a width of 0.
     */
    int defaultWidth = 576;
    int defaultHeight = 352;
    /**
     * Set when Share is tapped before the file is on the phone, so that a finished download opens
     * the share panel; onDownloadComplete clears it again.
     */
    boolean showShareAfterDownload = false;
    int fileIndex;
    String streamPath;
    private AmbaCameraConnection downloader = null;

    /**
     * Shows download percentage, size and a time estimate from the byte count in message.obj.
     * Example: with fileSize 20,971,520 and 10,485,760 bytes done, pro is 50, the size is 20M and
     * the estimate is (20 - 10) / 2 = 5 seconds.
     */
    private void updateDownloadProgress(Message message) {
        if (message.obj != null) {
            long downloadedByte = ((Long) message.obj).longValue();
            int pro = (int) ((100 * downloadedByte) / this.fileSize);
            this.downloadProgressBar.setProgress(pro);
            int totalSizeInMb = (int) ((this.fileSize / 1024.0d) / 1024.0d);
            // The estimate divides the remaining whole megabytes by 2, the same rule
            // showBeforeDownloadDialog uses for its total time.
            int remainSecond = (totalSizeInMb - ((int) ((downloadedByte / 1024) / 1024))) / 2;
            this.downloadProgressText.setText((((getResources().getString(R.string.ws_download_pro) + " " + pro + "%\n") + getResources().getString(R.string.ws_download_size) + " " + totalSizeInMb + "M\n") + getResources().getString(R.string.ws_download_time) + " " + remainSecond + getResources().getString(R.string.ws_download_second)));
        }
    }

    /**
     * Tells the history screen which list item was downloaded, asks the media scanner to index the
     * new local file, and closes the progress dialog.
     */
    private void onDownloadComplete() {
        Intent intent = new Intent();
        intent.setAction(AmbaHistoryMediaForWeiShiActivity.downloadFileAction);
        intent.putExtra(AmbaHistoryMediaForWeiShiActivity.downloadFileExtra, this.fileIndex);
        sendBroadcast(intent);
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        scanIntent.setData(Uri.fromFile(new File(this.localFilePath)));
        sendBroadcast(scanIntent);
        this.downloadDialog.dismiss();
        // Only a download started from the Share button opens the share panel here; the flag is
        // cleared so a later plain download does not.
        if (this.showShareAfterDownload) {
            this.shareLayout.setVisibility(View.VISIBLE);
            this.showShareAfterDownload = false;
        }
    }

    private void onDownloadFailed() {
        this.downloadDialog.dismiss();
        Toast.makeText(this, "download fail", Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the user to confirm a download, showing the size in whole megabytes (0 when no size was
     * given) and an estimate of size/2 seconds; 50 MB shows 25 seconds.
     */
    public void showBeforeDownloadDialog() {
        this.beforeDownloadDialog = new Dialog(this, R.style.amba_download_dialog);
        this.beforeDownloadDialog.setCancelable(false);
        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(
                this).inflate(R.layout.dialog_before_download, null);
        TextView tips = (TextView) dialogView.findViewById(R.id.amba_weishi_download_tips);
        int size = 0;
        if (this.fileSize != 0.0d) {
            size = (int) ((this.fileSize / 1024.0d) / 1024.0d);
        }
        tips.setText(((getResources().getString(R.string.ws_before_download_size) + " " + size + "M\n") + getResources().getString(R.string.ws_before_download_time) + " " + (size / 2) + getResources().getString(R.string.ws_download_second)));
        this.beforeDownloadDialog.setContentView(dialogView);
        dialogView.findViewById(R.id.confirm_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Confirming starts the download, which opens its own progress dialog, and then
                // closes this one.
                AmbaWeiShiPlaybackActivity.this.startDownload();
                AmbaWeiShiPlaybackActivity.this.beforeDownloadDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                AmbaWeiShiPlaybackActivity.this.beforeDownloadDialog.dismiss();
            }
        });
        this.beforeDownloadDialog.show();
    }

    /**
     * Binds every view, keeps download, share and delete disabled until playback ends, starts a
     * player for the stream and calls play half a second later.
     */
    public void initViewsAndPlay(String rtspPath) {
        this.surfaceView = (VideoView) findViewById(R.id.amba_surfaces);
        this.surfaceHolder = this.surfaceView.getHolder();
        this.progressBar = (ProgressBar) findViewById(R.id.time_pb);
        this.clickView = findViewById(R.id.click_view);
        // Tapping the video area switches the back button and the time bar between shown and
        // hidden, each one checked separately.
        this.clickView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (AmbaWeiShiPlaybackActivity.this.backButton.getVisibility() == View.VISIBLE) {
                    AmbaWeiShiPlaybackActivity.this.backButton.setVisibility(View.GONE);
                } else {
                    AmbaWeiShiPlaybackActivity.this.backButton.setVisibility(View.VISIBLE);
                }
                if (AmbaWeiShiPlaybackActivity.this.timeLayout.getVisibility() == View.VISIBLE) {
                    AmbaWeiShiPlaybackActivity.this.timeLayout.setVisibility(View.GONE);
                } else {
                    AmbaWeiShiPlaybackActivity.this.timeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        this.playButton = (ImageButton) findViewById(R.id.action_play);
        this.playButton.setOnClickListener(this);
        this.loadingView = (RelativeLayout) findViewById(R.id.loading_views);
        this.timeLayout = (RelativeLayout) findViewById(R.id.time_views);
        this.currentTimeText = (TextView) findViewById(R.id.time_progress);
        this.totalTimeText = (TextView) findViewById(R.id.time_total);
        this.backButton = (ImageButton) findViewById(R.id.back);
        this.backButton.setOnClickListener(this);
        this.downloadButton = (ImageButton) findViewById(R.id.amba_histroy_download);
        this.downloadButton.setOnClickListener(this);
        this.downloadButton.setEnabled(false);
        this.shareButton = (ImageButton) findViewById(R.id.amba_histroy_share);
        this.shareButton.setOnClickListener(this);
        this.shareButton.setEnabled(false);
        this.deleteButton = (ImageButton) findViewById(R.id.amba_histroy_delete);
        this.deleteButton.setOnClickListener(this);
        this.deleteButton.setEnabled(false);
        this.shareLayout = (RelativeLayout) findViewById(R.id.share_view);
        this.shareLayout.setOnClickListener(this);
        this.shareToWeiShiText = (TextView) findViewById(R.id.share_to_qq_weishi);
        this.shareToWeiShiText.setOnClickListener(this);
        this.shareToOtherText = (TextView) findViewById(R.id.share_to_other);
        this.shareToOtherText.setOnClickListener(this);
        this.surfaceHolder.addCallback(this);
        startPlayback("rtsp://" + AmbaUtils.CAMERA_IP + rtspPath);
        this.handler.postDelayed(new Runnable() {
            public void run() {
                AmbaWeiShiPlaybackActivity.this.play();
            }
        }, 500);
    }

    public void shareVideo() {
        Uri uri = Uri.fromFile(new File(this.localFilePath));
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.setType("video/*");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.ws_history_share_to)));
    }

    /**
     * Asks for confirmation before deleting; the dialog cannot be cancelled with back or an
     * outside touch, only with its own buttons.
     */
    public void showDeleteDialog() {
        this.deleteDialog = new Dialog(this, R.style.amba_download_dialog);
        this.deleteDialog.setCancelable(false);
        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_delete, null);
        this.deleteDialog.setContentView(dialogView);
        ((TextView) dialogView.findViewById(R.id.amba_weishi_download_title)).setText(R.string.ws_before_delete_title);
        TextView confirmButton = (TextView) dialogView.findViewById(R.id.confirm_btn);
        confirmButton.setText(R.string.ws_format_confirm);
        confirmButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                // The broadcast carries no file extra, so the receiving history screen has to know
                // which file is meant.
                intent.setAction(AmbaHistoryMediaForWeiShiActivity.deleteChooseFileAction);
                AmbaWeiShiPlaybackActivity.this.sendBroadcast(intent);
                // After 300 ms the dialog closes, a toast confirms the delete and the screen
                // finishes with its result code.
                AmbaWeiShiPlaybackActivity.this.handler.postDelayed(new Runnable() {
                    public void run() {
                        AmbaWeiShiPlaybackActivity.this.deleteDialog.dismiss();
                        Toast.makeText(AmbaWeiShiPlaybackActivity.this, R.string.ws_has_delete, Toast.LENGTH_LONG).show();
                        AmbaWeiShiPlaybackActivity.this.finishWithResult();
                    }
                }, 300);
            }
        });
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel_btn);
        cancelButton.setText(R.string.ws_format_cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                AmbaWeiShiPlaybackActivity.this.deleteDialog.dismiss();
            }
        });
        this.deleteDialog.show();
    }

    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * Handles every button by view id; Share and Download both reach showBeforeDownloadDialog, and
     * only Share sets the flag that opens the share panel afterwards.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.amba_histroy_delete:
                showDeleteDialog();
                return;
            case R.id.amba_histroy_download:
                showBeforeDownloadDialog();
                return;
            case R.id.amba_histroy_share:
                this.showShareAfterDownload = false;
                File file = new File(this.localFilePath);
                // A missing or empty local file counts as not downloaded, so a download comes
                // first and the share panel opens when it completes.
                if (!file.exists() || file.length() <= 0) {
                    this.showShareAfterDownload = true;
                    showBeforeDownloadDialog();
                    return;
                } else {
                    this.shareLayout.setVisibility(View.VISIBLE);
                    return;
                }
            case R.id.share_view:
                // Tapping the dimmed panel background closes the share panel.
                if (this.shareLayout.getVisibility() == View.VISIBLE) {
                    this.shareLayout.setVisibility(View.GONE);
                    return;
                }
                return;
            case R.id.share_to_qq_weishi:
                startActivity(new Intent(this, ShareToWeiShiGuidanceActivity.class));
                this.shareLayout.setVisibility(View.GONE);
                return;
            case R.id.share_to_other:
                this.shareLayout.setVisibility(View.GONE);
                shareVideo();
                return;
            case R.id.back:
                finishWithResult();
                return;
            // Replay: disables the action buttons, shows the loading view, releases the old
            // player, resets the time and bar, then rebuilds the player after 1500 ms and plays
            // after 2000 ms.
            case R.id.action_play:
                this.deleteButton.setEnabled(false);
                this.downloadButton.setEnabled(false);
                this.shareButton.setEnabled(false);
                this.playButton.setVisibility(View.GONE);
                this.loadingView.setVisibility(View.VISIBLE);
                stopPlayback();
                if (this.moviePlayer != null) {
                    this.moviePlayer.finalize();
                    this.moviePlayer = null;
                }
                this.surfaceHolder.addCallback(this);
                // currentSecond is normally 0 here, because the end-of-playback Runnable reset it
                // before the replay button became visible.
                this.currentTimeText.setText(DateUitls.timeToFormatStrMinAndSec(this.currentSecond));
                this.progressBar.setProgress(0);
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        AmbaWeiShiPlaybackActivity.this.startPlayback("rtsp://" + AmbaUtils.CAMERA_IP + AmbaWeiShiPlaybackActivity.this.streamPath);
                        // The new player only gets the saved surface if it exists and is not
                        // stopped or stopping, the same test surfaceChanged uses.
                        if (!(AmbaWeiShiPlaybackActivity.this.moviePlayer == null
                                || EZMoviePlayerState.Stopped == AmbaWeiShiPlaybackActivity.this.moviePlayer.getState()
                                || EZMoviePlayerState.WillStop == AmbaWeiShiPlaybackActivity.this.moviePlayer.getState())) {
                            AmbaWeiShiPlaybackActivity.this.moviePlayer.setSurface(AmbaWeiShiPlaybackActivity.this.playerSurface);
                        }
                    }
                }, 1500);
                this.handler.postDelayed(new Runnable() {
                    public void run() {
                        AmbaWeiShiPlaybackActivity.this.play();
                    }
                }, 2000);
                return;
            default:
                return;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustSurfaceSize(this.videoWidth, this.videoHeight);
    }

    /**
     * The camera path extra must be present, because replace is called on it directly; the
     * position extra defaults to 1 and the size to 0.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weishi_playback_layout);
        this.cameraFilePath = getIntent().getStringExtra("download_camera_file_path");
        this.localFilePath = getIntent().getStringExtra("download_aa_file_path");
        this.fileSize = getIntent().getDoubleExtra("download_aa_file_size", 0.0);
        this.fileIndex = getIntent().getIntExtra("download_aa_file_pos", 1);
        // Playback uses the "AB.MP4" form of the camera path, while startDownload changes it back
        // to the "AA.MP4" form.
        this.streamPath = this.cameraFilePath.replace("AA.MP4", "AB.MP4");
        initViewsAndPlay(this.streamPath);
    }

    /**
     * Removes every pending tick and delayed Runnable so none of them runs against a finished
     * activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops and releases the player whenever the screen stops, which also ends the decoding of the
     * stream.
     */
    protected void onStop() {
        super.onStop();
        stopPlayback();
        if (this.moviePlayer != null) {
            this.moviePlayer.finalize();
            this.moviePlayer = null;
        }
    }

    /**
     * Called whenever the surface size or format changes; the surface is stored for later players
     * and attached now if a live player exists.
     */
    public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3) {
        Log.v("------", "surface change");
        this.playerSurface = holder.getSurface();
        if (!(this.moviePlayer == null
                || EZMoviePlayerState.Stopped == this.moviePlayer.getState()
                || EZMoviePlayerState.WillStop == this.moviePlayer.getState())) {
            this.moviePlayer.setSurface(this.playerSurface);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    /**
     * Every exit path goes through here so the caller always gets RESULT_FINISH.
     */
    private void finishWithResult() {
        setResult(AmbaCameraConnection.RESULT_FINISH);
        finish();
    }

    /**
     * Does nothing if no player exists yet, so the delayed play calls are harmless after onStop
     * has released it.
     */
    private void play() {
        if (this.moviePlayer == null) {
            return;
        }
        this.moviePlayer.play();
        this.playPosition = 0;
    }

    private void stopPlayback() {
        if (this.moviePlayer != null) {
            this.moviePlayer.stop();
        }
    }

    /**
     * Builds a new player for the address with software decoding and no audio, and sets listeners
     * that drive the UI from the player's events.
     */
    private void startPlayback(String path) {
        this.moviePlayer = new EZMoviePlayer();
        this.moviePlayer.setSoftCoder(true);
        this.moviePlayer.setMovie(path);
        this.moviePlayer.disableAudio(true);
        this.surfaceHolder.addCallback(this);
        this.moviePlayer.setListener(new EZMoviePlayer.Listener() {

            public void onError(int errno, String errstr) {
                Log.v("WeiShiPlayback_log", "errno (" + errno + ") " + errstr);
                System.out.println("WeiShiPlayback_log errno (" + errno + ") " + errstr);
            }

            public void onPlaying(float seconds) {
                Log.v("WeiShiPlayback_log", "onPlaying " + seconds);
                System.out.println("WeiShiPlayback_log onPlaying=" + seconds);
            }

            public void onCheckoutInfo(int width, int height, float duration) {
                Log.v("WeiShiPlayback_log", "width:" + width + " height:" + height + " duration:" + duration);
                System.out.println("WeiShiPlayback_log width:" + width + " height:" + height + " duration:" + duration);
                // duration is divided by 1,000,000 and cut to an int, so 15,500,000 gives 15;
                // anything under 1,000,000 gives 0, which is raised to 1.
                AmbaWeiShiPlaybackActivity.this.totalSeconds = (int) (duration / 1000000.0f);
                if (AmbaWeiShiPlaybackActivity.this.totalSeconds == 0) {
                    AmbaWeiShiPlaybackActivity.this.totalSeconds = 1;
                }

                // The label and surface changes are posted to the handler so they run on the UI
                // thread.
                AmbaWeiShiPlaybackActivity.this.handler.post(new Runnable() {

                    public void run() {
                        AmbaWeiShiPlaybackActivity.this.totalTimeText.setText(DateUitls.timeToFormatStrMinAndSec(AmbaWeiShiPlaybackActivity.this.totalSeconds));
                        // A width of 0 falls back to the default 576x352 size.
                        if (width == 0) {
                            AmbaWeiShiPlaybackActivity.this.adjustSurfaceSize(AmbaWeiShiPlaybackActivity.this.defaultWidth, AmbaWeiShiPlaybackActivity.this.defaultHeight);
                        } else {
                            AmbaWeiShiPlaybackActivity.this.adjustSurfaceSize(width, height);
                        }
                    }
                });
            }

            public void onComplete() {
                Log.v("WeiShiPlayback_log", "onComplete-EZMoviePlayerListener");
                System.out.println("WeiShiPlayback_log onComplete-EZMoviePlayerListener");
            }

            public void onStop() {
                Log.v("WeiShiPlayback_log", "onStop-EZMoviePlayerListener");
                System.out.println("WeiShiPlayback_log onStop-EZMoviePlayerListener");
            }

            public void onStart() {
                Log.v("WeiShiPlayback_log", "onStart ");
                System.out.println("WeiShiPlayback_log onStart");
                // Starts the one-second tick chain that the 257 case keeps going until the end of
                // the stream.
                AmbaWeiShiPlaybackActivity.this.handler.sendEmptyMessageDelayed(257, 1000);

                // Hides the replay button and loading view on the UI thread once the stream has
                // started.
                AmbaWeiShiPlaybackActivity.this.handler.post(new Runnable() {

                    public void run() {
                        AmbaWeiShiPlaybackActivity.this.playButton.setVisibility(View.GONE);
                        AmbaWeiShiPlaybackActivity.this.loadingView.setVisibility(View.GONE);
                    }
                });
            }

            public void onPerpare() {
                Log.v("WeiShiPlayback_log", "on perpare ");
                System.out.println("WeiShiPlayback_log on perpare ");
            }
        });
    }

    /**
     * Opens a progress dialog and starts downloading the camera file to localFilePath, with this
     * handler receiving completion, failure and progress messages.
     */
    private void startDownload() {
        this.downloader = AmbaCameraConnection.getInstance();
        this.downloadDialog = new Dialog(this, R.style.amba_download_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.amba_weishi_player_download_dialog, null);
        this.downloadDialog.setContentView(view);
        this.downloadProgressBar = (ProgressBar) view.findViewById(R.id.amba_history_download_item_pro);
        this.downloadProgressText = (TextView) view.findViewById(R.id.amba_history_download_item_protv);
        // Consuming every key, back included, keeps the dialog open until onDownloadComplete or
        // onDownloadFailed dismisses it.
        this.downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        this.downloadDialog.setCanceledOnTouchOutside(false);
        this.downloadDialog.show();
        // The camera path is rewritten for the command: the "C:" prefix becomes "/tmp/SD0" and
        // "AB.MP4" becomes "AA.MP4".
        this.downloader.sendDownloadCommand(this.handler, 1285, this.cameraFilePath.replace("C:", "/tmp/SD0").replace("AB.MP4", "AA.MP4"), null, this.localFilePath, 0, 0);
    }
}

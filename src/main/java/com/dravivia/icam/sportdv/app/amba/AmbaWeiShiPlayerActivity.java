/*
 * Plays a local video through the native Player, which renders into a GLView, and shows a progress
 * bar and remaining-time countdown driven by a one-second ticker. The screen also lets the user
 * download a companion "AA" file from the camera, share it, or ask for the recording to be
 * deleted. onCreate reads the paths and size from the intent, binds views, builds the player and
 * starts it. Player callbacks, the ticker and download progress all post message codes to one
 * Handler, which updates the UI. elapsedTime, playing and playbackEnded are shared by the click
 * handler, the listener and the ticker. Every pause removes both the ticker callback and pending
 * code-11 messages; if either were left, the counter would keep advancing.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytalia.GL.GLView;
import cn.sytalia.Media.Player;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;
import com.dravivia.icam.sportdv.app.utils.DateUitls;

import java.io.File;
import java.util.ArrayList;

public class AmbaWeiShiPlayerActivity extends BaseActivity implements View.OnClickListener {
    private ImageView changeModelButton;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private Player player;
    private GLView glView;
    private ImageButton downloadButton;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private ImageButton backButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Assigned in initPlayer and handed to the player, which reports preparation, playback and
     * completion through it.
     */
    public Player.Listener listener;
    /**
     * Camera-side path of the clip; startDownload derives the download source from it.
     */
    private String cameraFilePath;
    private String videoPath = "";
    /**
     * Local destination of the downloaded file, and the file that is checked for and shared.
     */
    private String aaFilePath;
    private int videoHeight = 0;
    private int videoWidth = 0;
    /**
     * Microseconds, as read from MediaFormat; divided by 1,000,000 wherever seconds are shown.
     */
    private float durationUs = 0;
    private int unusedCount = 0;
    private float unusedRate = 0;
    private String mimeType = "";
    private String unusedText = "";
    /**
     * Starts true because onCreate begins playback at once and bindViews shows the pause icon.
     */
    private boolean playing = true;
    private AlertDialog progressDialog;
    private double fileSize;
    ProgressBar downloadProgress;
    TextView downloadTipText;
    private AmbaCameraConnection cameraConnection = null;
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the activity; every UI update in this class goes through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent once media info is known; shows the total duration.
                case 10:
                    totalTimeText.setText(DateUitls.timeToFormatStrMinAndSec((long) (durationUs / 1000000)));
                    break;
                // One tick: percent = elapsed*100/total, clamped to 100, e.g. 30 s of 120 s gives
                // 25 and a countdown of 90 s; a zero duration yields 0 rather than dividing by
                // zero.
                case 11:
                    long total = (long) (durationUs / 1000000);
                    int progress = total == 0 ? 0 : (int) (elapsedTime * 100 / total);
                    if (progress > 100) {
                        progress = 100;
                    }
                    seekBar.setProgress(progress);

                    long leftSeconds = total - elapsedTime;
                    if (leftSeconds < 0) {
                        leftSeconds = 0;
                    }
                    currentTimeText.setText(DateUitls.timeToFormatStrMinAndSec(leftSeconds));
                    // Re-arms the ticker, which increments elapsedTime and sends 11 again, forming
                    // the one-second loop.
                    handler.postDelayed(ticker, 1000);
                    break;
                case 12:
                    releasePlayer();
                    // falls through
                case 10003:
                    updateDownloadProgress(msg);
                    break;
                // These codes are not sent by this class; the handler is handed to the camera
                // connection in startDownload.
                case 10001:
                    onDownloadComplete();
                    break;
                case 10002:
                    onDownloadFailed();
                    break;
            }
        }
    };

    /**
     * msg.obj must hold a boxed long byte count; with no object, nothing changes. Example: 10 MB
     * of a 50 MB file gives 20%, with remaining time (50-10)/2 = 20.
     */
    private void updateDownloadProgress(Message msg) {
        if (msg.obj != null) {
            long downloadSize = (long) msg.obj;
            int progress = (int) ((100 * downloadSize) / fileSize);
            downloadProgress.setProgress(progress);
            int totalFileSize = (int) (fileSize / 1024 / 1024);
            // Works in whole megabytes truncated by integer division, so sizes under 1 MB show 0.
            int leftTime = (totalFileSize - (int) (downloadSize / 1024 / 1024)) / 2;
            String downloadText = getResources().getString(R.string.ws_download_pro) + progress + "%\n";
            downloadText += getResources().getString(R.string.ws_download_size) + totalFileSize + "MB\n";
            downloadText += getResources().getString(R.string.ws_download_time) + leftTime + " " + getResources().getString(R.string.ws_download_second);
            downloadTipText.setText(downloadText);
        }
    }

    /**
     * Opens a progress dialog that blocks the screen, then asks the camera connection to fetch the
     * AA file into aaFilePath.
     */
    private void startDownload() {
        cameraConnection = AmbaCameraConnection.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.amba_weishi_player_download_dialog, null);
        builder.setView(view);
        downloadProgress = view.findViewById(R.id.amba_history_download_item_pro);
        downloadTipText = view.findViewById(R.id.amba_history_download_item_protv);
        progressDialog = builder.create();
        // Returning true consumes every key, including back, so only the complete or failure path
        // closes this dialog.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Maps the camera path to the download source, e.g. "C:/V_AB.MP4" becomes
        // "/tmp/SD0/V_AA.MP4".
        String aaCameraPath = cameraFilePath.replace("C:", "/tmp/SD0").replace("AB.MP4", "AA.MP4");
        cameraConnection.sendDownloadCommand(handler,
                1285,
                aaCameraPath,
                null,
                aaFilePath,
                0,
                0);
    }

    /**
     * Opens the share panel only when the download was started from the share button.
     */
    private void onDownloadComplete() {
        progressDialog.dismiss();
        if (shareAfterDownload) {
            shareView.setVisibility(View.VISIBLE);
            shareAfterDownload = false;
        }
    }

    private void onDownloadFailed() {
        progressDialog.dismiss();
        Toast.makeText(this, "download fail", Toast.LENGTH_LONG).show();
    }

    AlertDialog downloadDialog;

    /**
     * Must run after setContentView and before initPlayer, which uses glView.
     */
    public void bindViews() {
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        changeModelButton = findViewById(R.id.change_model);
        changeModelButton.setVisibility(View.GONE);
        changeModelButton.setOnClickListener(this);
        seekBar = findViewById(R.id.vr_seekbar);
        playPauseButton = findViewById(R.id.vr_play_or_pause);
        playPauseButton.setOnClickListener(this);
        playPauseButton.setBackgroundResource(R.drawable.amba_video_pause);
        currentTimeText = findViewById(R.id.vr_play_current_time);
        totalTimeText = findViewById(R.id.vr_play_total_time);
        glView = findViewById(R.id.vr_surface);
        downloadButton = findViewById(R.id.amba_histroy_download);
        downloadButton.setOnClickListener(this);
        shareButton = findViewById(R.id.amba_histroy_share);
        shareButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.amba_histroy_delete);
        deleteButton.setOnClickListener(this);
        shareView = findViewById(R.id.share_view);
        shareView.setOnClickListener(this);
        shareToQqButton = findViewById(R.id.share_to_qq_weishi);
        shareToQqButton.setOnClickListener(this);
        shareToOtherButton = findViewById(R.id.share_to_other);
        shareToOtherButton.setOnClickListener(this);
    }

    /**
     * The player is given the movie path, then its native object is attached to the GL view, then
     * the listener is set; startPlayback must follow this.
     */
    public void initPlayer() {
        listener = new Player.Listener() {
            @Override
            public void onPerpare() {

            }

            // Stops the tick loop and resets the counter. playbackEnded makes the next play press
            // restart through play() instead of resume().
            @Override
            public void onComplete() {
                handler.removeCallbacks(ticker);
                handler.removeMessages(11);
                elapsedTime = 0;
                playbackEnded = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(100);
                        currentTimeText.setText(DateUitls.timeToFormatStrMinAndSec(0));
                    }
                });
            }

            @Override
            public void onPlaying(float f) {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onStop() {
                handler.removeCallbacks(ticker);
                handler.removeMessages(11);
            }

            // Reads only the first format entry; the duration it stores feeds the code 10 and code
            // 11 display.
            @Override
            public void onCheckoutInfo(ArrayList list) {
                if (list != null) {
                    MediaFormat mediaFormat = (MediaFormat) list.get(0);
                    durationUs = mediaFormat.getFloat("durationUs");
                    videoHeight = mediaFormat.getInteger("height");
                    videoWidth = mediaFormat.getInteger("width");
                    mimeType = mediaFormat.getString("mime");

                    handler.sendEmptyMessage(10);
                }
            }

            // Clears the ended flag and starts the tick loop, so the countdown begins only once
            // the player reports playing.
            @Override
            public void onPlay() {
                playbackEnded = false;
                handler.sendEmptyMessage(11);
            }
        };
        player = new Player();
        player.setMovie(videoPath);
        glView.setDataSource(player.getObjectPointer(), 0);
        player.setListener(listener);
        glView.showPlan();
    }

    public void startPlayback() {
        player.play();
    }

    public void stopPlayback() {
        player.stop();
    }

    public void releasePlayer() {
        // finalize is declared to throw Throwable, so everything is caught and printed rather than
        // propagated.
        try {
            glView.onPause();
            glView.finalize();
            player.finalize();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void clearReferences() {
        glView = null;
        player = null;
    }

    /**
     * Shares aaFilePath as a file URI through the system chooser with a generic video type.
     */
    public void shareVideo() {
        Uri uri = Uri.fromFile(new File(aaFilePath));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.ws_history_share_to)));
    }

    /**
     * Asks before downloading, showing the size in whole MB and an estimate of size/2 seconds,
     * e.g. 50 MB gives 25. Both show 0 when no size was passed.
     */
    public void showDownloadConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_download, null);
        TextView tips = dialogView.findViewById(R.id.amba_weishi_download_tips);
        int size = 0;
        if (fileSize != 0) {
            size = (int) (fileSize / 1024 / 1024);
        }
        tips.setText(getResources().getString(R.string.ws_before_download_size) + size + "MB\n"
                + getResources().getString(R.string.ws_before_download_time) + (size / 2 + " " + getResources().getString(R.string.ws_download_second)));
        builder.setView(dialogView);
        dialogView.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog from startDownload opens before this confirmation closes.
                startDownload();
                downloadDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
    }

    AlertDialog deleteDialog;

    /**
     * Asks before deleting. Confirming broadcasts the delete action and closes this screen 300 ms
     * later.
     */
    public void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.ws_before_delete_title);
        builder.setNegativeButton(R.string.ws_format_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteDialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ws_format_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(AmbaHistoryMediaForWeiShiActivity.deleteChooseFileAction);
                sendBroadcast(intent);
                // The toast, the stop and finish run after a 300 ms delay on the handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AmbaWeiShiPlayerActivity.this, R.string.ws_has_delete, Toast.LENGTH_LONG).show();
                        stopPlayback();
                        finish();
                    }
                }, 300);
            }
        });
        deleteDialog = builder.create();
        deleteDialog.show();
    }

    RelativeLayout shareView;
    TextView shareToQqButton;
    TextView shareToOtherButton;

    @Override
    public void onClick(View v) {
        // Delete, download and share pause playback first, using the same steps as the pause
        // button.
        switch (v.getId()) {
            case R.id.amba_histroy_delete:
                if (playing) {
                    handler.removeCallbacks(ticker);
                    handler.removeMessages(11);
                    playing = false;
                    playPauseButton.setBackgroundResource(R.drawable.amba_video_play);
                    player.pause();
                }
                showDeleteConfirm();
                break;
            case R.id.amba_histroy_download:
                if (playing) {
                    handler.removeCallbacks(ticker);
                    handler.removeMessages(11);
                    playing = false;
                    playPauseButton.setBackgroundResource(R.drawable.amba_video_play);
                    player.pause();
                }
                showDownloadConfirm();
                break;
            case R.id.amba_histroy_share:
                if (playing) {
                    handler.removeCallbacks(ticker);
                    handler.removeMessages(11);
                    playing = false;
                    playPauseButton.setBackgroundResource(R.drawable.amba_video_play);
                    player.pause();
                }

                // A local copy counts only if it exists and is non-empty; otherwise the download
                // is offered and the share panel opens when it completes.
                shareAfterDownload = false;
                File f = new File(aaFilePath);
                if (f.exists() && f.length() > 0) {
                    shareView.setVisibility(View.VISIBLE);
                } else {
                    shareAfterDownload = true;
                    showDownloadConfirm();
                }
                break;
            case R.id.share_view:
                // Tapping the panel background hides it.
                if (shareView.getVisibility() == View.VISIBLE) {
                    shareView.setVisibility(View.GONE);
                }
                break;
            case R.id.share_to_qq_weishi:
                startActivity(new Intent(this, ShareToWeiShiGuidanceActivity.class));
                shareView.setVisibility(View.GONE);
                break;
            case R.id.share_to_other:
                shareView.setVisibility(View.GONE);
                shareVideo();
                break;
            case R.id.back:
                stopPlayback();
                finish();
                break;
            case R.id.vr_play_or_pause:
                if (playing) {
                    handler.removeCallbacks(ticker);
                    handler.removeMessages(11);
                    playing = false;
                    playPauseButton.setBackgroundResource(R.drawable.amba_video_play);
                    player.pause();
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.amba_video_pause);
                    playing = true;
                    // After completion the player is started again from the beginning; otherwise
                    // playback and the tick loop resume.
                    if (!playbackEnded) {
                        handler.sendEmptyMessage(11);
                        player.resume();
                    } else {
                        startPlayback();
                    }
                }
                break;
        }
    }

    /**
     * Seconds counted by the ticker, not read from the player, so the display can drift from
     * actual playback position.
     */
    private long elapsedTime = 0;
    boolean playbackEnded = false;

    /**
     * Each run adds one second and triggers a code-11 update, which schedules the next run.
     */
    private class PlaybackTicker implements Runnable {
        @Override
        public void run() {
            elapsedTime++;
            handler.sendEmptyMessage(11);
        }
    }

    PlaybackTicker ticker = new PlaybackTicker();
    boolean shareAfterDownload = false;

    /**
     * Extras are read before bindViews and initPlayer because the player needs videoPath.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getIntent().getStringExtra("download_video_play_path");
        cameraFilePath = getIntent().getStringExtra("download_camera_file_path");
        aaFilePath = getIntent().getStringExtra("download_aa_file_path");
        // Defaults to 0 when absent, which the confirm dialog shows as 0 MB.
        fileSize = getIntent().getDoubleExtra("download_aa_file_size", 0);
        setContentView(R.layout.weishi_vr_player_layout);
        bindViews();
        initPlayer();
        startPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the tick loop and any pending messages before the player and views are released
        // and nulled.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        clearReferences();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops the player before finishing; the key is reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopPlayback();
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}

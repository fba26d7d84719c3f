/*
 * Plays a camera recording over RTSP in a SurfaceView and lets the user download, share or delete
 * it. onCreate builds the stream path and the HTTP download URL from intent extras, and initViews
 * creates the player. EZMoviePlayer callbacks post UI updates to progressHandler, whose
 * once-per-second message advances the elapsed-time bar until the reported duration is reached.
 * Downloads run through DownloadUtil, whose callbacks show progress, resume after partial failures
 * from a running byte offset, and announce completion by broadcast. The path of an unfinished
 * download is kept in preferences so a disconnect or a final failure can delete the partial file.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.sytalia.mediacodec.EZMoviePlayer;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;
import com.dravivia.icam.sportdv.app.utils.DateUitls;
import com.dravivia.icam.sportdv.app.utils.DownloadUtil;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.io.File;

/**
 * The activity is its own surface callback, click listener for every control, and download
 * listener, so all three kinds of event share the fields below.
 */
public class AmbaWeiShiPlaybackHttpActivity extends BaseActivity implements SurfaceHolder.Callback,
    View.OnClickListener, DownloadUtil.OnDownloadListener {

  private SurfaceView videoView;
  private SurfaceHolder surfaceHolder;
  private View clickView;
  ImageButton backButton;
  private RelativeLayout timeLayout;
  private ImageButton playButton;
  private RelativeLayout loadingLayout;
  private TextView timeProgressText;
  private TextView timeTotalText;
  ProgressBar progressBar;
  private String cameraFilePath;
  private double downloadFileSize;
  private int videoWidth;
  private int videoHeight;
  int filePosition;
  private Dialog progressDialog;
  ImageButton downloadButton;
  ImageButton shareButton;
  ImageButton deleteButton;
  RelativeLayout shareView;
  TextView shareToQqText;
  TextView shareToOtherText;
  private String remoteFilePath;
  AmbaDisConnectReceiver disconnectReceiver;
  ProgressBar downloadProgressBar;
  TextView downloadProgressText;
  EZMoviePlayer player;
  Surface surface;
  Dialog downloadTipDialog;
  Dialog deleteDialog;
  TextView noSoundTipsText;
  private final String logTag = "WeiShiPlayback_log";
  /**
   * Whole seconds of the current clip, taken from the player's reported duration and never left at
   * 0, because the tick handler divides by it.
   */
  int totalSeconds;
  /**
   * Seconds counted by the tick handler since playback started; it is reset to 0 only once the
   * clip reaches its end.
   */
  int playedSeconds;

  @SuppressLint("HandlerLeak")
  Handler progressHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Message 257 is the progress tick: onStart sends the first one after a second, and each
        // tick schedules the next until playedSeconds reaches totalSeconds.
        case 257:
          playedSeconds++;
          // Integer percentage, e.g. playedSeconds 3 of totalSeconds 12 gives 300 / 12 = 25.
          final int progress = playedSeconds * 100 / totalSeconds;
          progressBar.setProgress(progress);
          timeProgressText.setText(DateUitls.timeToFormatStrMinAndSec(playedSeconds));
          // At the end the bar is pinned to 100, and after 600 ms the counter is reset, the action
          // buttons are re-enabled and the play button returns, which is the only path that
          // enables download, share and delete.
          if (playedSeconds >= totalSeconds) {
            progressBar.setProgress(100);
            timeProgressText.setText(DateUitls.timeToFormatStrMinAndSec(playedSeconds));
            progressHandler.postDelayed(new Runnable() {
              @Override public void run() {
                playedSeconds = 0;
                downloadButton.setEnabled(true);
                shareButton.setEnabled(true);
                deleteButton.setEnabled(true);
                playButton.setVisibility(View.VISIBLE);
                progressHandler.removeMessages(257);
              }
            }, 600);
          } else {
            progressHandler.sendEmptyMessageDelayed(257,
                1000);
          }
          break;
        default:
          break;
      }
    }
  };
  /**
   * Set by onDestroy and by the disconnect receiver; download failure handling checks it before
   * retrying or touching the progress dialog.
   */
  boolean isDestroyed = false;
  String downloadUrl = "";
  int playOffset = 0;
  private String playPath;
  private String localFilePath;
  /**
   * Fallback frame size passed to adjustVideoSize when the player reports a width of 0.
   */
  int defaultVideoWidth = 576;
  int defaultVideoHeight = 352;
  /**
   * Ensures the no-sound hint appears only on the first playback start in this activity.
   */
  Boolean noSoundTipShown = false;
  /**
   * Set when Share is pressed before the file exists locally; a successful download then opens the
   * share panel.
   */
  boolean shareAfterDownload = false;
  /**
   * Bytes received by earlier attempts of the current download, passed to DownloadUtil as the
   * resume offset and added to each partial amount reported by onDownloadFailed.
   */
  long downloadedBytes = 0;

  DownloadUtil downloadUtil;

  /**
   * Stores the video size, then fits the SurfaceView inside the window at the video's aspect
   * ratio. Example: window 1920x1080 and video 576x352 give a video ratio of 1.636, lower than the
   * window's 1.78, so the height stays 1080 and the width becomes 1767.
   */
  private void adjustVideoSize(int videoWidth, int videoHeight) {
    this.videoWidth = videoWidth;
    this.videoHeight = videoHeight;
    // Returns early while no size is known; videoWidth and videoHeight start at 0, so rotation
    // before the player reports a size changes nothing.
    if (this.videoWidth * this.videoHeight <= 1) return;

    int width = getWindow().getDecorView().getWidth();
    int height = getWindow().getDecorView().getHeight();

    boolean isPortrait =
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    // Swaps the decor view's sides when they disagree with the configured orientation, so the fit
    // uses the dimensions of the orientation being entered.
    if ((width > height && isPortrait) || (width < height && !isPortrait)) {
      int tmp = width;
      width = height;
      height = tmp;
    }

    float widthRatio = (float) this.videoWidth / (float) this.videoHeight;

    if ((float) width / (float) height < widthRatio) {
      // the video ratio is bigger than the view ratio
      height = (int) ((float) width / widthRatio);
    } else {
      width = (int) ((float) height * widthRatio);
    }

    // Sets the surface buffer to the video's own resolution, while the layout params below set the
    // size it is shown at.
    if (surfaceHolder != null) {
      surfaceHolder.setFixedSize(this.videoWidth, this.videoHeight);
    }
    ViewGroup.LayoutParams lp = videoView.getLayoutParams();
    lp.width = width;
    lp.height = height;
    videoView.setLayoutParams(lp);
    videoView.invalidate();
  }

  /**
   * Creates a new player for the given URL and installs its listener; it does not start playback,
   * which startPlayback does later.
   */
  private void startPlayer(String filePath) {
    player = new EZMoviePlayer();
    // Software decoding with audio turned off; because there is no sound, onStart shows the
    // no-sound hint.
    player.setSoftCoder(true);
    player.setMovie(filePath);
    player.disableAudio(true);
    surfaceHolder.addCallback(this);

    player.setListener(new EZMoviePlayer.Listener() {
      @Override
      public void onPerpare() {
        Log.v(logTag, "on perpare ");
      }

      @Override
      public void onCheckoutInfo(final int width, final int height, float fDuration) {
        Log.v(logTag, "width:" + width + " height:" + height + " duration:" + fDuration);
        System.out.println(logTag + " width:" + width + " height:" + height + " duration:" + fDuration);
        // Divides the reported duration by 1,000,000 and truncates, e.g. 12,500,000 gives 12; a
        // value under 1 becomes 1.
        totalSeconds = (int) (fDuration / 1000000);
        if (totalSeconds == 0) totalSeconds = 1;
        // The listener may be called off the handler's thread, so the label and surface resizing
        // are posted to progressHandler.
        progressHandler.post(new Runnable() {
          @Override
          public void run() {
            timeTotalText.setText(DateUitls.timeToFormatStrMinAndSec(totalSeconds));
            if (width == 0) {
              adjustVideoSize(defaultVideoWidth, defaultVideoHeight);
            } else {
              adjustVideoSize(width, height);
            }
          }
        });
      }

      @Override
      public void onStart() {
        Log.v(logTag, "onStart ");
        // Starts the one-second progress ticks once the player reports that playback has begun.
        progressHandler.sendEmptyMessageDelayed(257,
            1000);
        progressHandler.post(new Runnable() {
          @Override public void run() {
            playButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            if (!noSoundTipShown) {
              noSoundTipsText.setVisibility(View.VISIBLE);
              noSoundTipShown = true;
              // The hint is shown once and hidden again after 1.5 seconds.
              progressHandler.postDelayed(new Runnable() {
                @Override public void run() {
                  noSoundTipsText.setVisibility(View.INVISIBLE);
                }
              }, 1500);
            }
          }
        });
      }

      @Override
      public void onPlaying(float position) {
        Log.v(logTag, "onPlaying " + position);
      }

      @Override
      public void onComplete() {
        Log.v(logTag, "onComplete" + "-" + "EZMoviePlayerListener");
      }

      @Override
      public void onError(int errorno, String msg) {
        Log.v(logTag, "errno " + "(" + errorno + ") " + msg);
      }

      @Override
      public void onStop() {
        Log.v(logTag, "onStop" + "-" + "EZMoviePlayerListener");
      }
    });
  }

  /**
   * Deletes the file whose path startDownload saved under LAST_UP_COMPLETE_DOWNLOAD;
   * onDownloadSuccess clears that key, so a completed download is not removed here.
   */
  private void deleteLocalFile() {
    String targetFilePath = PreferencesUtils.getValue(this, "LAST_UP_COMPLETE_DOWNLOAD", "");
    if (!TextUtils.isEmpty(targetFilePath)) {
      File targetFile = new File(targetFilePath);
      if (targetFile.exists()) {
        targetFile.delete();
      }
    }
  }

  /**
   * Closes the screen when a disconnect_broadcast_action broadcast arrives, registered in onCreate
   * and unregistered in onDestroy.
   */
  public class AmbaDisConnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Marking the activity destroyed first makes any later download failure callback skip
      // retrying and skip the progress dialog.
      isDestroyed = true;
      deleteLocalFile();
      AmbaWeiShiPlaybackHttpActivity.this.setResult(AmbaCameraConnection.RESULT_FINISH);
      finish();
    }
  }

  /**
   * Reports RESULT_FINISH to the caller before closing; back, delete and the back button all leave
   * through this.
   */
  private void finishWithResult() {
    setResult(AmbaCameraConnection.RESULT_FINISH);
    finish();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {

  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // The surface is saved even when there is no player, so the play-again path can attach it to
    // the player it creates later.
    surface = holder.getSurface();

    if (player == null) {
      return;
    }

    // A player that is stopped or stopping is not given the surface.
    if (EZMoviePlayer.EZMoviePlayerState.Stopped == player.getState()
        || EZMoviePlayer.EZMoviePlayerState.WillStop == player.getState()) {
      return;
    }
    player.setSurface(surface);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {

  }

  /**
   * Starts the current player; does nothing if onStop has already released it.
   */
  private void startPlayback() {
    if (player == null) {
      return;
    }
    player.play();
    playOffset = 0;
  }

  private void stopPlayback() {
    if (player != null) {
      player.stop();
    }
  }

  /**
   * Opens a progress dialog the user cannot dismiss, starts a fresh download of downloadUrl into
   * localFilePath from offset 0, and records the local path so it can be deleted if the download
   * never finishes.
   */
  private void startDownload() {
    downloadedBytes = 0;
    progressDialog = new Dialog(this, R.style.amba_download_dialog);
    View view = LayoutInflater.from(this)
        .inflate(R.layout.amba_weishi_player_download_dialog, null);
    progressDialog.setContentView(view);
    downloadProgressBar = (ProgressBar) view.findViewById(R.id.amba_history_download_item_pro);
    downloadProgressText = (TextView) view.findViewById(R.id.amba_history_download_item_protv);

    // Consumes every key event, so the back key cannot close the dialog while downloading.
    DialogInterface.OnKeyListener onkeylistener = new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        int k = event.getKeyCode();
        if (k == KeyEvent.KEYCODE_BACK)
          return true;
        else
          return true;
      }

    };

    progressDialog.setOnKeyListener(onkeylistener);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();

    downloadUtil = new DownloadUtil(new File(localFilePath));
    downloadUtil.downloadNew(downloadUrl, localFilePath, this, this.remoteFilePath, downloadedBytes);
    PreferencesUtils.saveValue(this, "LAST_UP_COMPLETE_DOWNLOAD", localFilePath);
  }

  /**
   * Asks for confirmation before downloading, showing the size and estimated time; it does nothing
   * if this dialog or the delete dialog is already showing.
   */
  public void showDownloadTipDialog() {
    if (downloadTipDialog != null && downloadTipDialog.isShowing()) {
      return;
    }
    if (deleteDialog != null && deleteDialog.isShowing()) {
      return;
    }
    downloadTipDialog = new Dialog(this, R.style.amba_download_dialog);
    downloadTipDialog.setCancelable(false);
    RelativeLayout dialogView =
        (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_download, null);
    TextView tipText = (TextView) dialogView.findViewById(R.id.amba_weishi_download_tips);
    int downloadSizeInt = 0;
    // Size in whole megabytes, e.g. 50,000,000 bytes gives 47; the time estimate shown is that
    // number halved, 23.
    if (downloadFileSize != 0) {
      downloadSizeInt = (int) (downloadFileSize / 1024D / 1024D);
    }
    tipText.setText(getResources().getString(R.string.ws_before_download_size) + ' ' +
        downloadSizeInt + "M\n" + getResources().getString(R.string.ws_before_download_time) + ' '
        + downloadSizeInt / 2 + getResources().getString(R.string.ws_download_second));
    downloadTipDialog.setContentView(dialogView);

    View confirmText = dialogView.findViewById(R.id.confirm_btn);
    confirmText.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        startDownload();
        downloadTipDialog.dismiss();
      }
    });

    View cancelText = dialogView.findViewById(R.id.cancel_btn);
    cancelText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        downloadTipDialog.dismiss();
      }
    });

    downloadTipDialog.show();
  }

  /**
   * Binds every control, leaves download, share and delete disabled until the first playback ends,
   * creates the RTSP player, and starts playing 500 ms later.
   */
  public void initViews(String playPath) {
    videoView = (VideoView) findViewById(R.id.amba_surfaces);
    surfaceHolder = videoView.getHolder();
    progressBar = (ProgressBar) findViewById(R.id.time_pb);

    clickView = findViewById(R.id.click_view);
    // Tapping the video toggles the back button and the time bar, each on its own.
    clickView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (backButton.getVisibility() == View.VISIBLE) {
          backButton.setVisibility(View.GONE);
        } else {
          backButton.setVisibility(View.VISIBLE);
        }
        if (timeLayout.getVisibility() == View.VISIBLE) {
          timeLayout.setVisibility(View.GONE);
        } else {
          timeLayout.setVisibility(View.VISIBLE);
        }
      }
    });
    playButton = (ImageButton) findViewById(R.id.action_play);
    playButton.setOnClickListener(this);
    loadingLayout = (RelativeLayout) findViewById(R.id.loading_views);
    timeLayout = (RelativeLayout) findViewById(R.id.time_views);
    timeProgressText = (TextView) findViewById(R.id.time_progress);
    timeTotalText = (TextView) findViewById(R.id.time_total);
    backButton = (ImageButton) findViewById(R.id.back);
    backButton.setOnClickListener(this);

    downloadButton = (ImageButton) findViewById(R.id.amba_histroy_download);
    downloadButton.setOnClickListener(this);
    downloadButton.setEnabled(false);
    shareButton = (ImageButton) findViewById(R.id.amba_histroy_share);
    shareButton.setOnClickListener(this);
    shareButton.setEnabled(false);
    deleteButton = (ImageButton) findViewById(R.id.amba_histroy_delete);
    deleteButton.setOnClickListener(this);
    deleteButton.setEnabled(false);

    shareView = (RelativeLayout) findViewById(R.id.share_view);
    shareView.setOnClickListener(this);
    shareToQqText = (TextView) findViewById(R.id.share_to_qq_weishi);
    shareToQqText.setOnClickListener(this);
    shareToOtherText = (TextView) findViewById(R.id.share_to_other);
    shareToOtherText.setOnClickListener(this);
    noSoundTipsText = (TextView) findViewById(R.id.no_sound_tips);

    surfaceHolder.addCallback(this);
    startPlayer("rtsp://" + AmbaUtils.CAMERA_IP + playPath);

    progressHandler.postDelayed(new Runnable() {
      @Override public void run() {
        startPlayback();
      }
    }, 500);
  }

  /**
   * Shares the downloaded file through a FileProvider URI with read permission granted to the
   * chosen app; the authority is the package name plus ".fileprovider".
   */
  public void shareVideo() {
    Uri uri =
        FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(localFilePath));
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.setType("video/*");
    startActivity(Intent.createChooser(intent, getResources().getString(R.string.ws_history_share_to)));
  }

  /**
   * Confirms deletion; it is blocked while either dialog is showing, as in showDownloadTipDialog.
   */
  public void showDeleteDialog() {
    if (downloadTipDialog != null && downloadTipDialog.isShowing()) {
      return;
    }
    if (deleteDialog != null && deleteDialog.isShowing()) {
      return;
    }
    deleteDialog = new Dialog(this, R.style.amba_download_dialog);
    deleteDialog.setCancelable(false);
    RelativeLayout dialogView =
        (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_before_delete, null);
    deleteDialog.setContentView(dialogView);

    TextView deleteTitle =
        (TextView) dialogView.findViewById(R.id.amba_weishi_download_title);
    deleteTitle.setText(R.string.ws_before_delete_title);

    TextView confirmButton = (TextView) dialogView.findViewById(R.id.confirm_btn);
    confirmButton.setText(R.string.ws_format_confirm);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The delete request goes out as a broadcast with no extras; this activity does not wait
        // for any reply.
        Intent deleteIntent = new Intent();
        deleteIntent.setAction(AmbaHistoryMediaForWeiShiActivity.deleteChooseFileAction);
        sendBroadcast(deleteIntent);
        // After 300 ms the dialog closes, a toast confirms deletion and the screen finishes.
        progressHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            deleteDialog.dismiss();
            Toast.makeText(AmbaWeiShiPlaybackHttpActivity.this, R.string.ws_has_delete, Toast.LENGTH_LONG).show();
            finishWithResult();
          }
        }, 300);

      }
    });

    TextView cancelButton = (TextView) dialogView.findViewById(R.id.cancel_btn);
    cancelButton.setText(R.string.ws_format_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        deleteDialog.dismiss();
      }
    });

    deleteDialog.show();
  }

  @Override
  public void onBackPressed() {
    finishWithResult();
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.back:
        finishWithResult();
        break;
      // Replay: disables the actions, releases the old player, then rebuilds it after 1.5 s and
      // starts it after 2 s, so the new player exists before startPlayback runs.
      case R.id.action_play:
        deleteButton.setEnabled(false);
        downloadButton.setEnabled(false);
        shareButton.setEnabled(false);
        playButton.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        stopPlayback();

        if (player != null) {
          player.finalize();
          player = null;
        }
        surfaceHolder.addCallback(this);
        timeProgressText.setText(DateUitls.timeToFormatStrMinAndSec(playedSeconds));
        progressBar.setProgress(0);
        progressHandler.postDelayed(new Runnable() {
          @Override public void run() {
            startPlayer("rtsp://" + AmbaUtils.CAMERA_IP + playPath);
            if (AmbaWeiShiPlaybackHttpActivity.this.player == null) return;
            // The new player gets the surface saved by surfaceChanged, unless it is already
            // stopped or stopping.
            if (EZMoviePlayer.EZMoviePlayerState.Stopped != AmbaWeiShiPlaybackHttpActivity.this.player.getState()
                && EZMoviePlayer.EZMoviePlayerState.WillStop != AmbaWeiShiPlaybackHttpActivity.this.player.getState()) {
              AmbaWeiShiPlaybackHttpActivity.this.player.setSurface(surface);
            }
          }
        }, 1500);

        progressHandler.postDelayed(new Runnable() {
          @Override public void run() {
            startPlayback();
          }
        }, 2000);
        break;
      case R.id.amba_histroy_download:
        shareAfterDownload = false;
        if (TextUtils.isEmpty(remoteFilePath)) {
          break;
        }
        showDownloadTipDialog();
        break;
      // Shares straight away if a non-empty local file exists; otherwise it downloads first and
      // the share panel opens on success.
      case R.id.amba_histroy_share:
        shareAfterDownload = false;
        File file = new File(localFilePath);
        if (file.exists() && file.length() > 0) {
          this.shareView.setVisibility(View.VISIBLE);
          break;
        }
        if (!TextUtils.isEmpty(remoteFilePath)) {
          shareAfterDownload = true;
          showDownloadTipDialog();
        }
        break;
      case R.id.amba_histroy_delete:
        showDeleteDialog();
        break;
      case R.id.share_view:
        if (shareView.getVisibility() == View.VISIBLE) {
          shareView.setVisibility(View.GONE);
        }
        break;
      case R.id.share_to_other:
        shareView.setVisibility(View.GONE);
        shareVideo();
        break;
      case R.id.share_to_qq_weishi:
        startActivity(new Intent(AmbaWeiShiPlaybackHttpActivity.this, ShareToWeiShiGuidanceActivity.class));
        shareView.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Re-fits the video to the window after rotation using the size stored by the last
   * adjustVideoSize call.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    adjustVideoSize(videoWidth, videoHeight);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.weishi_playback_layout);
    // On API 21 and above the layout draws under a transparent status bar.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    // The intent must carry download_camera_file_path and download_file_path, since both are
    // dereferenced below; a missing file size defaults to 0 and a missing position to 1.
    cameraFilePath = this.getIntent().getStringExtra("download_camera_file_path");
    localFilePath = this.getIntent().getStringExtra("download_aa_file_path");
    downloadFileSize = this.getIntent().getDoubleExtra("download_aa_file_size", 0);
    filePosition = this.getIntent().getIntExtra("download_aa_file_pos", 1);
    remoteFilePath = this.getIntent().getStringExtra("download_file_path");

    // The stream plays the AB variant of the camera file, e.g. a path ending X_AA.MP4 streams
    // X_AB.MP4.
    playPath = cameraFilePath.replace("AA.MP4", "AB.MP4");
    downloadUrl = "http://" + AmbaUtils.CAMERA_IP + "/DCIM" + remoteFilePath.replace("C:", "");

    initViews(playPath);
    disconnectReceiver = new AmbaDisConnectReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("disconnect_broadcast_action");
    registerReceiver(disconnectReceiver, intentFilter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isDestroyed = true;
    // Removing every pending message and Runnable stops progress ticks and delayed player starts
    // from running after the activity is gone.
    progressHandler.removeCallbacksAndMessages(null);
    unregisterReceiver(disconnectReceiver);
  }

  //Activity状态改变时停止播放视频
  @Override
  protected void onStop() {
    super.onStop();

    // The player is stopped and released whenever the activity leaves the screen, so coming back
    // needs the play button to rebuild it.
    stopPlayback();
    if (player != null) {
      player.finalize();
      player = null;
    }
  }

  @Override
  public void onDownloading(final double totalDownloadSize, String url) {

    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Progress against the expected size from the intent, e.g. 25,000,000 of 50,000,000 bytes
        // gives 50%, 47 M total, 23 M done and (47 - 23) / 2 = 12 seconds left.
        int downloadPro = (int)(totalDownloadSize * 100 / downloadFileSize);
        downloadProgressBar.setProgress(downloadPro);
        int fullSize = (int) (downloadFileSize / 1024D / 1024D);
        int downloadSize = (int) (totalDownloadSize / 1024D / 1024D);
        int downloadLeftsecond = (fullSize - downloadSize) / 2;
        String progressHint =  getResources()
            .getString(R.string.ws_download_pro) + ' ' + downloadPro + "%\n";
        progressHint += getResources()
            .getString(R.string.ws_download_size) + ' ' + fullSize + "M\n";
        progressHint += getResources()
            .getString(R.string.ws_download_time) + ' ' + downloadLeftsecond +
            getResources().getString(R.string.ws_download_second);
        downloadProgressText.setText(progressHint);
      }
    });
  }

  /**
   * Treats the download as complete only if the bytes from earlier attempts plus this attempt
   * reach the expected size.
   */
  @Override
  public void onDownloadSuccess(String url, final long totalFinished) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Clearing the saved path first keeps deleteLocalFile from removing this file later.
        PreferencesUtils.saveValue(AmbaWeiShiPlaybackHttpActivity.this, "LAST_UP_COMPLETE_DOWNLOAD", "");
        progressDialog.dismiss();
        // On completion it broadcasts the list position, asks the media scanner to index the file,
        // and opens the share panel if Share started the download.
        if (downloadedBytes + totalFinished >= downloadFileSize) {
          Intent intent = new Intent();
          intent.setAction(AmbaHistoryMediaForWeiShiActivity.downloadFileAction);
          intent.putExtra(AmbaHistoryMediaForWeiShiActivity.downloadFileExtra, filePosition);
          sendBroadcast(intent);

          Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          Uri scanUri = Uri.fromFile(new File(localFilePath));
          scanIntent.setData(scanUri);
          sendBroadcast(scanIntent);
          if (shareAfterDownload) {
            shareView.setVisibility(View.VISIBLE);
            shareAfterDownload = false;
          }
        } else {
          // A short result counts as failure: the partial file is deleted and a toast is shown.
          Toast.makeText(AmbaWeiShiPlaybackHttpActivity.this, R.string.download_fail_str, Toast.LENGTH_LONG).show();
          try {
            File file = new File(localFilePath);
            if (file.exists()) {
              file.delete();
            }
          } catch (Exception e) {

          }
        }
      }
    });
  }

  /**
   * Resumes when the failed attempt still received bytes; otherwise it gives up.
   */
  @Override public void onDownloadFailed(String url, final long downloadSize) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        // downloadSize is added to downloadedBytes so the next attempt starts after everything
        // already received, e.g. 10 MB then 5 MB resumes at 15 MB.
        if (!isDestroyed && downloadSize > 0) {
          downloadedBytes += downloadSize;
          downloadUtil.downloadNew(downloadUrl, localFilePath,
              AmbaWeiShiPlaybackHttpActivity.this, remoteFilePath, downloadedBytes);
        } else {
          // The partial file is removed even after the activity is destroyed, but the dialog and
          // toast are skipped then.
          deleteLocalFile();
          if (!isDestroyed) {
            progressDialog.dismiss();
            Toast.makeText(AmbaWeiShiPlaybackHttpActivity.this, R.string.download_fail_str, Toast.LENGTH_LONG).show();
          }
        }
      }
    });
  }
}

/*
 * Plays a video file, named by the download_video_play_path extra, through the cn.sytalia Player
 * and shows it in a GLView, with a progress bar, time labels, play/pause, projection switching and
 * back. onCreate binds the views, then initPlayer creates the player, gives it the file, hands its
 * object pointer to the GLView and installs a listener, and play() starts it. Listener callbacks
 * become uiHandler messages: 10 sets the total time once format info arrives, 11 updates progress
 * from a fraction, and 12 closes the screen on completion. Teardown pauses the GLView and
 * finalizes the player in shutdown() and in onDestroy, and onDestroy then clears both references.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sytalia.GL.GLView;
import cn.sytalia.Media.Player;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.utils.DateUitls;

import java.util.ArrayList;

public class VRPlayerActivity extends Activity implements View.OnClickListener {
    private Player player;
    private GLView glView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playPauseButton;
    private TextView backView;
    private ImageView modelView;
    private AlertDialog modelDialog;
    private String filePath = "";
    private int videoHeight = 0;
    private int videoWidth = 0;
    /**
     * Length read from the format info as a float and divided by 1,000,000 to get seconds for the
     * time labels.
     */
    private float durationUs = 0;
    private int frameCount = 0;
    private float playbackRate = 0;
    private String mimeType = "";
    private String lastMessage = "";
    /**
     * Starts true because onCreate begins playback; the button toggles it together with its icon.
     */
    private boolean isPlaying = true;
    /**
     * Index of the current projection in the dialog list; 2 matches the showSphere720 call made in
     * initPlayer.
     */
    private int selectedModel = 2;

    public void setupViews() {
        backView = (TextView) findViewById(R.id.back);
        backView.setOnClickListener(this);
        modelView = (ImageView) findViewById(R.id.change_model);
        modelView.setOnClickListener(this);
        progressBar = (SeekBar) findViewById(R.id.vr_seekbar);
        playPauseButton = (ImageButton) findViewById(R.id.vr_play_or_pause);
        playPauseButton.setOnClickListener(this);
        playPauseButton.setBackgroundResource(R.drawable.amba_video_pause);
        currentTimeView = (TextView) findViewById(R.id.vr_play_current_time);
        totalTimeView = (TextView) findViewById(R.id.vr_play_total_time);
        glView = (GLView) findViewById(R.id.vr_surface);
    }

    /**
     * Set up in initPlayer and handed to the player; its callbacks only post messages to uiHandler
     * or store format values.
     */
    public Player.Listener listener;

    public void initPlayer() {
        listener = new Player.Listener() {
            @Override
            public void onCheckoutInfo(ArrayList list) {
                // Only the first MediaFormat in the list is read, and a null list is ignored; the
                // label itself is set later from message 10.
                if (list != null) {
                    MediaFormat mediaFormat = (MediaFormat) list.get(0);
                    durationUs = mediaFormat.getFloat("durationUs");
                    videoHeight= mediaFormat.getInteger("height");
                    videoWidth = mediaFormat.getInteger("width");
                    mimeType = mediaFormat.getString("mime");
                    uiHandler.sendEmptyMessage(10);
                }

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onPerpare() {

            }

            @Override
            public void onPlay() {

            }

            @Override
            public void onPlaying(float progress) {
                // The progress float is boxed into obj; uiHandler case 11 unboxes it and treats it
                // as a fraction of the whole.
                Message message = new Message();
                message.what = 11;
                message.obj = progress;
                uiHandler.sendMessage(message);
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onComplete() {
                uiHandler.sendEmptyMessage(12);
            }
        };
        // onCreate calls play() only after this method returns, so the listener is in place before
        // playback starts.
        player = new Player();
        player.setMovie(filePath);
        glView.setDataSource(player.getObjectPointer(), 0);
        player.setListener(listener);
        glView.showSphere720();
    }

    public void play() {
        player.play();
    }

    public void stop() {
        player.stop();
    }

    /**
     * Runs on playback completion: it pauses rendering, finalizes the player and closes the
     * screen. Any Throwable from finalize is printed, so finish() still runs.
     */
    public void shutdown() {
        try {
            glView.onPause();
            player.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        finish();
    }

    /**
     * Called last in onDestroy to drop both references.
     */
    public void clearReferences() {
        glView = null;
        player = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // The back control only stops the player; it does not close the screen itself.
                stop();
                break;
            case R.id.change_model:
                showVideoModelsDialog(view);
                break;
            case R.id.vr_play_or_pause:
                // The icon shows the action the next tap will take.
                if (isPlaying) {
                    isPlaying = false;
                    playPauseButton.setBackgroundResource(R.drawable.amba_video_play);
                        player.pause();
                } else {
                    playPauseButton.setBackgroundResource(R.drawable.amba_video_pause);
                    isPlaying = true;
                    player.resume();
                }

                break;
        }
    }

    /**
     * Built in a field initializer, so it is bound to the main thread's looper and its cases run
     * there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:    //更新总时长
                    String durationStr = DateUitls.timeToFormatStrMinAndSec((long) (durationUs / 1000000));
                    totalTimeView.setText(durationStr);
                    break;
                case 11:    //更新播放进度和当前时间
                    // obj must be a Float, as onPlaying sends. Example: 0.25 with durationUs
                    // 240000000 gives progress 25 and playedTotalSecond 60.
                    float percent = (float) msg.obj;
                    int progress = (int)(percent * 100);
                    progressBar.setProgress(progress);
                    long playedTotalSecond = (long) (percent * (durationUs / 1000000));
                    String currentTime = DateUitls.timeToFormatStrMinAndSec(playedTotalSecond);
                    currentTimeView.setText(currentTime);
                    break;
                case 12:    //播放结束
                    shutdown();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getIntent().getStringExtra("download_video_play_path");
        setContentView(R.layout.vr_player_layout);
        setupViews();
        initPlayer();
        play();
    }

    /**
     * Pauses the GLView and finalizes the player, printing any Throwable so that clearReferences
     * still runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            glView.onPause();
            player.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        clearReferences();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops playback and returns false without calling the default handler, so this
        // method does not finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stop();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Seven-item projection chooser; the checked index is remembered in selectedModel, and each
     * index calls its own GLView show method before the dialog closes.
     */
    public void showVideoModelsDialog(View view) {
        final String[] models = new String[] {
                getResources().getString(R.string.modele_360_showplan),
                getResources().getString(R.string.modele_360_showring),
                getResources().getString(R.string.modele_360_showsphere720),
                getResources().getString(R.string.modele_360_showringouter),
                getResources().getString(R.string.modele_360_showsphere720outer),
                getResources().getString(R.string.modele_360_showplanet),
                getResources().getString(R.string.modele_360_showglass),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(models, selectedModel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int checkedId) {
                selectedModel = checkedId;
                switch (checkedId) {
                    case 0:
                        modelView.setImageResource(R.drawable.vr_mode_planr);
                        glView.showPlan();
                        break;
                    case 1:
                        modelView.setImageResource(R.drawable.vr_mode_ring);
                        glView.showRing();
                        break;
                    case 2:
                        modelView.setImageResource(R.drawable.vr_mode_sphere);
                        glView.showSphere720();
                        break;
                    case 3:
                        modelView.setImageResource(R.drawable.vr_mode_planr_ringouter);
                        glView.showRingOuter();
                        break;
                    case 4:
                        modelView.setImageResource(R.drawable.vr_mode_change);
                        glView.showSphere720Outer();
                        break;
                    case 5:
                        modelView.setImageResource(R.drawable.vr_mode_planet);
                        glView.showPlanet();
                        break;
                    case 6:
                        modelView.setImageResource(R.drawable.vr_mode_glass);
                        glView.showGlass();
                        break;
                }
                // modelDialog was assigned before show(), so it is set when an item is clicked.
                modelDialog.dismiss();
            }
        });
        modelDialog = builder.create();
        modelDialog.show();
    }
}

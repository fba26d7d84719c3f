/*
 * Plays a video file full-screen with EZMoviePlayer and shows overlay controls. onCreate reads the
 * file path from the intent and builds the player in preparePlayer, which registers the surface
 * callback and the player listener. It then starts playback, and the drawing surface is handed to
 * the player later in surfaceChanged. Player listener events reach the UI through playerHandler:
 * progress as message 110, duration as 111, and video size as a posted resize. A touch toggles the
 * top bar and control bar together, and HideTimerThread hides them through HideHandler after 5
 * idle seconds. onDestroy stops the player and ends the timer thread, and playback completion
 * finishes the activity.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sytalia.mediacodec.EZMoviePlayer;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.fuction.NoTouchSeekBar;

import java.lang.ref.WeakReference;

public class EZPlayer extends Activity implements SurfaceHolder.Callback {

    private SurfaceView surfaceView;

    private SurfaceHolder surfaceHolder;

    EZMoviePlayer moviePlayer;

    /**
     * True while the user has paused. It decides which image the play button shows and whether a
     * tap resumes or pauses.
     */
    private boolean paused = false;

    /**
     * 0 after resume and 1 after pause, set only by resumePlayback and pausePlayback.
     */
    int playState = 0;

    private RelativeLayout topBackLayout;

    private RelativeLayout controlLayout;

    private NoTouchSeekBar seekBar;

    private TextView currentTimeView;

    private TextView durationView;

    private TextView filePathView;

    private ImageView playButton;

    private HideTimerThread hideTimer;

    private ImageButton backButton;

    private int videoWidth;

    private int videoHeight;

    private int screenWidth;

    private int screenHeight;

    private int fallbackWidth = 1920;

    private int fallbackHeight = 1080;

    private String filePath;

    /**
     * Created on the thread that constructs the activity, so player events posted here update
     * views on that thread.
     */
    private Handler playerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 110: {
                    // The player reports progress as a fraction, which is scaled to a 0-100
                    // seekbar value and truncated. For example 0.257 becomes 25.7 and then 25.
                    Float percent = (Float) msg.obj;
                    percent = percent * 100;
                    int progress = percent.intValue();
                    seekBar.setProgress(progress); // 改变滑动条进度
                    break;
                }
                case 111: {
                    Log.e("playerlog", "------------------obj: " + msg.obj);
                    // The duration is divided by 1,000,000, treating the raw value as
                    // microseconds, before it is formatted as seconds. For example 95,000,000
                    // becomes 95 s, shown as "01:35".
                    Float duration = (Float) msg.obj;
                    // 影片总时长
                    Log.e("playerlog", "------------------Duration: " + duration.floatValue() / 1000.0f / 1000.0f);
                    durationView.setText(formatTime(duration.floatValue() / 1000.0f / 1000.0f));
                    break;
                }

            }
        }
    };

    private HideHandler hideHandler = new HideHandler(this);

    /**
     * Casts to int, which truncates toward zero, and pads values in [0,10) with a leading zero.
     * For example 5.9 gives "05" and 12.3 gives "12". Negative values are not padded.
     */
    public static String padTwoDigits(final float value) {
        if (value >= 0 && value < 10)
            return "0" + Integer.toString((int) value);
        else
            return "" + Integer.toString((int) value);
    }

    /**
     * 格式化时间
     *
     * @param time 时间
     * @return String 返回格式化后的时间字符串
     */
    public static String formatTime(float time) {
        // Non-positive input gives "00:00". For example 125.4 s gives minute 2.09 and second 5.4,
        // which is "02:05".
        String result = null;
        if (time <= 0) {
            result = "00:00";
        } else {
            float minute = time / 60;
            if (minute < 60) {
                float second = time % 60;
                String minuteText = padTwoDigits(minute);
                if (minuteText != null && minuteText.equals("60")) {
                    minuteText = "00";
                }
                String secondText = padTwoDigits(second);
                if (secondText != null && secondText.equals("60")) {
                    secondText = "00";
                }
                result = minuteText + ":" + secondText;
            } else {
                // At 60 minutes or more the hour field is added. For example 3725 s gives hour
                // 1.03, minute 62.08 % 60 = 2.08 and second 5, which is "01:02:05".
                float hour = minute / 60;
                if (hour >= 1.0f) {
                    result = padTwoDigits(hour) + ":" + padTwoDigits(minute % 60) + ":" + padTwoDigits(time % 60);
                }
            }
        }
        return result;
    }

    private void stopPlayer() {
        if (moviePlayer != null) {
            moviePlayer.stop();
        }
    }

    /**
     * Screen-on and fullscreen flags, plus hidden navigation, are set on the window before
     * setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = window.getAttributes();
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(params);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        setContentView(R.layout.video_play_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surface1);
        Intent intent = getIntent();
        GlobalApp.getInstance();
        filePath = intent.getStringExtra("download_video_play_path");
        surfaceHolder = surfaceView.getHolder();
        // The player must exist before play and before any surface callback, because
        // surfaceChanged calls setSurface on moviePlayer.
        preparePlayer(filePath);
        moviePlayer.play();
        controlLayout = (RelativeLayout) findViewById(R.id.control_layout);
        topBackLayout = (RelativeLayout) findViewById(R.id.top_back);
        backButton = (ImageButton) findViewById(R.id.common_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        seekBar = (NoTouchSeekBar) findViewById(R.id.seekBar);
        playButton = (ImageView) findViewById(R.id.play);
        playButton.setImageResource(R.drawable.pause);
        // The icon always shows the action a tap will perform: the pause image while playing, the
        // play image while paused.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (paused) {
                    EZPlayer.this.playButton.setImageResource(R.drawable.pause);
                    EZPlayer.this.resumePlayback();
                    paused = false;
                } else {
                    EZPlayer.this.playButton.setImageResource(R.drawable.play);
                    EZPlayer.this.pausePlayback();
                    paused = true;
                }
            }
        });
        currentTimeView = (TextView) findViewById(R.id.current_time);
        // The current-time label is hidden. Only the seekbar and the total duration show progress.
        currentTimeView.setVisibility(View.INVISIBLE);
        durationView = (TextView) findViewById(R.id.durtion);
        filePathView = (TextView) findViewById(R.id.file_path);
        filePathView.setText(filePath);
        seekBar.setProgress(0);
        // The timer starts last, after the views that hideControls changes have been looked up.
        startHideTimer();
    }

    private void pausePlayback() {
        moviePlayer.pause();
        playState = 1;
    }

    private void resumePlayback() {
        moviePlayer.resume();
        playState = 0;
    }

    /**
     * interrupt makes the timer thread's sleep throw, which breaks its loop and ends the thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayer();
        hideTimer.interrupt();
    }

    /**
     * Only ACTION_DOWN is handled. Each press restarts the idle countdown and flips both bars
     * between VISIBLE and GONE together.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideTimer.resetTimer();
            boolean ctlVisible = controlLayout.getVisibility() == View.VISIBLE;
            if (!ctlVisible) {
                controlLayout.setVisibility(View.VISIBLE);
                topBackLayout.setVisibility(View.VISIBLE);
            } else {
                controlLayout.setVisibility(View.GONE);
                topBackLayout.setVisibility(View.GONE);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 更改影片显示大小
     *
     * @param w 影片宽
     * @param h 影片高
     */
    private void adjustVideoSize(int w, int h) {
        // The size is stored first, so onConfigurationChanged can redo the layout with the same
        // values. A product of 0 or 1, such as an unknown 0x0 size, skips the resize.
        videoWidth = w;
        videoHeight = h;
        if (videoWidth * videoHeight > 1) {
            View rootView = this.getWindow().getDecorView();
            int rootWidth = rootView.getWidth();
            int rootHeight = rootView.getHeight();
            // If the decor view's width and height disagree with the configured orientation, they
            // are swapped. After that the root width is the longer side in landscape and the
            // shorter side in portrait.
            boolean isLand = EZPlayer.this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
            if ((rootWidth > rootHeight && !isLand)
                    || (rootWidth < rootHeight && isLand)) {
                int temp = rootWidth;
                rootWidth = rootHeight;
                rootHeight = temp;
            }
            // Fits the video inside the root while keeping its aspect ratio. For 1920x1080 video
            // (ratio 1.78) in a 1080x2400 portrait root (ratio 0.45), the height becomes 1080/1.78
            // = 607. In a 2400x1080 landscape root, the width becomes 1080*1.78 = 1920.
            float aspectRatio = (float) videoWidth / videoHeight;
            float rootOrientRatio = (float) rootWidth / rootHeight;
            if (rootOrientRatio < aspectRatio) {
                rootHeight = (int) (rootWidth / aspectRatio);
            } else {
                rootWidth = (int) (rootHeight * aspectRatio);
            }
            // The surface buffer is set to the video's own resolution, while the view's layout
            // size below controls the on-screen size.
            if (surfaceHolder != null) {
                surfaceHolder.setFixedSize(videoWidth, videoHeight);
            }
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = rootWidth;
            lp.height = rootHeight;
            surfaceView.setLayoutParams(lp);
            surfaceView.invalidate();
        }
    }

    /**
     * Only re-fits the stored video size to the new window shape. Nothing happens until a nonzero
     * size has been reported.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustVideoSize(videoWidth, videoHeight);
    }

    /**
     * Hands the player the current Surface on every change, including the first one after
     * creation.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3) {
        moviePlayer.setSurface(holder.getSurface());
    }

    /**
     * Replaces the view's layout params with full width, content height and centered placement. An
     * explicit size from adjustVideoSize applied afterwards overrides these values.
     */
    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        surfaceParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(surfaceParams);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {

    }

    /**
     * Static, and holds the activity weakly, so a queued hide message does not keep a destroyed
     * activity reachable. If the activity has been collected, the message is dropped.
     */
    private static class HideHandler extends Handler {

        private final int hideMessageWhat = 1;

        private WeakReference<EZPlayer> playerRef;

        public HideHandler(EZPlayer player) {
            this.playerRef = new WeakReference<EZPlayer>(player);
        }

        /**
         * obtainMessage reuses a pooled Message, and sendToTarget queues it on this handler.
         */
        public void requestHide() {
            Message hideMsg = this.obtainMessage(hideMessageWhat);
            hideMsg.sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            EZPlayer player = playerRef.get();
            if (player != null) {
                switch (msg.what) {
                    case hideMessageWhat: {
                        player.hideControls();
                        break;
                    }
                }
            }
            super.handleMessage(msg);
        }
    }

    private void hideControls() {
        Log.d("EZPlayer", "receive hide message.");
        boolean isvisible = controlLayout.getVisibility() == View.VISIBLE;
        if (isvisible) {
            Log.d("EZPlayer", "control button is visible, so hide it.");
            controlLayout.setVisibility(View.GONE);
            topBackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A daemon thread that polls once per second instead of posting delayed messages, so hiding
     * happens between 5 and 6 seconds after the last touch.
     */
    private class HideTimerThread extends Thread {
        private final long timeoutMillis;

        /**
         * Volatile because the UI thread writes it in resetTimer while this thread reads it.
         */
        private volatile long lastTouchTime;

        public HideTimerThread(int timeoutInSeconds) {
            // Seconds times 1000 in int arithmetic, so 5 becomes 5000 ms.
            this.timeoutMillis = timeoutInSeconds * 1000;
            this.setDaemon(true);
        }

        public synchronized void resetTimer() {
            this.lastTouchTime = System.currentTimeMillis();
        }

        /**
         * The start time is set here as well as in resetTimer, so the countdown begins when the
         * thread runs, even before any touch.
         */
        @Override
        public void run() {
            this.lastTouchTime = System.currentTimeMillis();
            while (true) {
                // After a hide request the timestamp is reset, so while idle another request is
                // sent every 5 seconds. hideControls ignores it when the bars are already hidden.
                if (lastTouchTime + timeoutMillis < System.currentTimeMillis()) {
                    hideHandler.requestHide();
                    this.lastTouchTime = System.currentTimeMillis();
                }
                // Sleep is the only exit: an interrupt, as sent by onDestroy, throws here and
                // breaks the loop.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Called once from onCreate. onTouchEvent and onDestroy use hideTimer without a null check.
     */
    private void startHideTimer() {
        hideTimer = new HideTimerThread(5);
        hideTimer.start();
    }

    /**
     * Sets up the player and registers this activity as the surface callback before any surface
     * exists, so the surface callbacks above arrive afterwards on the UI thread.
     */
    private void preparePlayer(String path) {
        moviePlayer = new EZMoviePlayer();
        moviePlayer.setSoftCoder(false);
        moviePlayer.setMovie(path);
        surfaceHolder.addCallback(this);
        moviePlayer.setListener(new EZMoviePlayer.Listener() {

            @Override
            public void onStart() {
                Log.v("EZPlayer", "onStart ");
            }

            @Override
            public void onPerpare() {
                Log.v("EZPlayer", "on perpare ");
            }

            @Override
            public void onStop() {
                Log.v("EZPlayer", "onStop-EZMoviePlayerListener");
            }

            // Progress is wrapped in a message rather than applied here, so the seekbar is updated
            // by playerHandler on its thread.
            @Override
            public void onPlaying(float progress) {
                Message msg = new Message();
                msg.what = 110;
                msg.obj = progress;
                playerHandler.sendMessage(msg);
            }

            public void onCheckoutInfo(final int width, final int height,
                                       float duration) {

                // The resize is posted as a Runnable and the duration is sent as message 111, so
                // both view updates run through playerHandler.
                Log.v("EZPlayer", "width:" + width + " height:" + height
                        + " duration:" + duration);
                // 改变显示大小
                playerHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        adjustVideoSize(width, height);
                    }
                });
                Message msg = new Message();
                msg.obj = duration;
                msg.what = 111;
                playerHandler.sendMessage(msg);
            }

            @Override
            public void onError(int errno, String error) {
                Log.v("EZPlayer", "errno (" + errno + ") " + error);
            }

            // When playback completes, the activity closes by itself.
            @Override
            public void onComplete() {
                finish();
            }
        });
    }

}

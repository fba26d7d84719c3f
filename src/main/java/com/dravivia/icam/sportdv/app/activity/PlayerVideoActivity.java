/*
 * Plays a local video file full screen through a VideoDecoder that draws onto a SurfaceView, with
 * a seek bar, elapsed and total time, play/pause, back and an optional share action. The decoder
 * is built in onCreate but only prepared and started in surfaceCreated, once a Surface exists. It
 * reports progress through progressHandler, which turns the position into text and a 0 to 100 seek
 * value. A daemon HideTimerThread polls once a second and, after more than five idle seconds,
 * posts through HideHandler to hide the control and top bars; touches toggle the bars and reset
 * the idle clock. Back, Home, onStop, the back button and surface destruction all release the
 * decoder and set it to null, so the handlers that use it check for null first.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.common.RectUtils;
import com.dravivia.icam.sportdv.app.common.VideoDecoder;
import com.dravivia.icam.sportdv.app.fuction.NoTouchSeekBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;

public class PlayerVideoActivity extends Activity implements SurfaceHolder.Callback{
    private VideoDecoder player;
    private SurfaceView surfaceView;
    private ImageView playButton;
    private TextView currentTimeView;
    private TextView durationView;
    private TextView filePathView;
    private NoTouchSeekBar seekBar;
    private HideTimerThread hideTimer;

    private int screenHeight;
    private boolean isPaused = false;
    private int screenWidth;
    /**
     * Frame size used for the surface layout until surfaceCreated reads the real size from a
     * prepared decoder; it stays at 1920x1080 if preparation fails.
     */
    private int videoWidth = 1920;
    private int videoHeight = 1080;
    private ImageButton backButton;
    private final String logTag = "PlayerVideoActivity";
    private HideHandler hideHandler = new HideHandler(this);
    private RelativeLayout controlLayout;   //控制视频播放控件的布局

    private int position = 0;
    private RelativeLayout topBar;
    private String filePath = "";
    private int lastTick = 0;
    /**
     * Whole seconds played, updated from each progress message and used as the numerator of the
     * seek bar percentage.
     */
    private int playedSeconds = 0;
    /**
     * Total length in seconds, set in surfaceCreated; it stays 0 if the decoder never prepares.
     */
    private long durationSeconds = 0;
    private Timer timer;
    private ImageButton shareButton;
    /**
     * Read from the NO_SHARE extra with a default of 1; only the value 2 shows the share button.
     */
    private int shareFlag;

    /**
     * Carries hide requests from the timer thread to the looper of the thread that built it, which
     * is the activity's main thread since it is created in a field initializer. The activity is
     * held weakly, so a queued message alone does not keep it reachable, and a message that
     * arrives after it is gone is dropped.
     */
    private static class HideHandler extends Handler {
        private WeakReference<PlayerVideoActivity> activityRef;
        private final int messageWhat = 1;

        public HideHandler(PlayerVideoActivity activity) {
            super();

            activityRef = new WeakReference<PlayerVideoActivity>(activity);
        }

        /**
         * Called from HideTimerThread; it enqueues a what=1 message instead of touching views
         * directly, since views must be changed on their own thread.
         */
        public void requestHide() {
            obtainMessage(messageWhat).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            final PlayerVideoActivity activity = activityRef.get();
            if (activity != null)
                switch (msg.what) {
                    case messageWhat:
                        activity.hideControls();
                        break;
                    default:
                }
            super.handleMessage(msg);
        }
    }

    //显示播放进度和时间
        public Handler progressHandler = new Handler() {
            // Handles decoder messages: what 30 carries the play position as a Long that is
            // divided by 1000 into seconds, and what 31 closes the screen. Example for 30: obj
            // 45000 with durationSeconds 180 gives playedSeconds 45, the text 00:45 and progress
            // 45/180*100 = 25; at 0 seconds the progress is set to 0 without dividing.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 30:
                         long position = (Long) msg.obj;
                         playedSeconds = (int)(position / 1000);
                         String positionText = formatSeconds(position / 1000);
                         currentTimeView.setText(positionText);
                        // playedSeconds is cast to float so the division is not integer division;
                        // 45/180 gives 0.25 here, not 0.
                        int progressInt = (playedSeconds == 0) ? 0: (int)(((float)playedSeconds / durationSeconds) * 100);
                        seekBar.setProgress(progressInt);
                        break;
                    case 31:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

    /**
     * Renders seconds as MM:SS below one hour and as HH:MM:SS from 3600 up, with each field
     * truncated by padTwoDigits; zero or negative input gives 00:00. Examples: 125 gives 02:05,
     * and 3725 gives 01:02:05.
     */
    public static String formatSeconds(float position) {
        String result = null;
        if (position <= 0) {
            result = "00:00";
        }else{
            float minTmp = position / 60;
            if (minTmp < 60) {
                float secTmp = (position % 60);
                String min = padTwoDigits(minTmp);
                if (min != null && min.equals("60")) {
                    min = "00";
                }
                String sec = padTwoDigits(secTmp);
                if (sec != null && sec.equals("60")) {
                    sec = "00";
                }
                result = min + ":" + sec;
            }else{
                float hourTmp = minTmp / 60;
                if (hourTmp >= 1) {
                    result = padTwoDigits(hourTmp) + ":" + padTwoDigits(minTmp % 60) + ":" + padTwoDigits(position % 60);
                }
            }
        }
        return result;
    }

    /**
     * Runs on the main thread through HideHandler and acts only while the controls are showing, so
     * timer ticks while they are hidden do nothing.
     */
    private void hideControls() {
        Log.d(logTag, "receive hide message.");
        if (controlLayout.getVisibility() == View.VISIBLE) {
            Log.d(logTag, "control button is visible, so hide it.");
            controlLayout.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
        }
    }

    /**
     * Truncates toward zero and left-pads values in [0, 10) with one zero, so 7.9 gives 07 and
     * 12.3 gives 12; negative values get no padding, so -3.5 gives -3.
     */
    public static String padTwoDigits(float value) {
        String result = null;
        if (value >= 0 && value < 10) {
            result = new StringBuilder("0")
                    .append(Integer.toString((int) value))
                    .toString();
        } else {
            result = new StringBuilder("")
                    .append(Integer.toString((int) value))
                    .toString();
        }
        return result;
    }

    /**
     * Called once from onCreate; onStop interrupts the thread it creates, and onTouchEvent expects
     * it to exist.
     */
    private void startHideTimer() {
        hideTimer = new HideTimerThread(5);
        hideTimer.start();
    }
    /**
     * Polling idle timer: touch() records the last user activity, and run() checks once a second
     * whether more than timeoutMillis have passed since then.
     */
    private class HideTimerThread extends Thread {

        private final long timeoutMillis;

        /**
         * volatile because touch() writes it on the UI thread while run() reads and resets it on
         * this thread.
         */
        private volatile long lastActivityTime;

        public HideTimerThread(int timeoutSeconds) {
            super();
            this.timeoutMillis = timeoutSeconds * 1000;

            // A daemon thread, so this loop does not keep the process alive.
            setDaemon(true);
        }

        public synchronized void touch() {
            lastActivityTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            lastActivityTime = System.currentTimeMillis();
            // Runs until interrupted; with a 5 s timeout and 1 s sleeps, a hide is requested
            // between about 5 and 6 s after the last touch.
            while (true) {
                if (lastActivityTime + timeoutMillis < System //比较时间
                        .currentTimeMillis()) {
                    hideHandler.requestHide();
                    // Resetting the timestamp keeps further hide requests at least one timeout
                    // apart instead of sending one every second while idle.
                    lastActivityTime = System.currentTimeMillis();
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An interrupt during sleep, as sent by onStop, lands here and ends the
                    // thread.
                    break;
                }
            }
        }
    }

    /**
     * Re-reads the display size after a configuration change and refits the surface to the current
     * video size, centred in its FrameLayout parent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("shao", "----------onConfigurationChanged-----------: ");
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //屏幕高度
        screenHeight = dm.heightPixels;
        //屏幕宽度
        screenWidth = dm.widthPixels;
        //将 SurfaceView 设为填充屏幕的模式
        Rect fitRect = RectUtils.computeFitRect(videoWidth, videoHeight, screenWidth, screenHeight);
        FrameLayout.LayoutParams surfacePars = new FrameLayout.LayoutParams(fitRect.width(), fitRect.height());
        surfacePars.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(surfacePars);
    }
    /**
     * Sets up a full-screen window that keeps the screen on, reads the file path and share flag
     * from the intent, and wires the controls; the decoder is created here but prepared only when
     * surfaceCreated delivers a Surface.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕保持亮度
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//去除信息栏
        //去除导航栏
        final WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; //hide navigation bar
        window.setAttributes(attrs);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //屏幕高度
        screenHeight = dm.heightPixels;
        //屏幕宽度
        screenWidth = dm.widthPixels;
        Intent intent = getIntent();
        GlobalApp.getInstance();
        filePath = intent.getStringExtra("download_video_play_path");
           shareFlag = getIntent().getIntExtra("NO_SHARE", 1);
        setContentView(R.layout.video_play_layout);
        surfaceView = (SurfaceView) findViewById(R.id.surface1);
        // Registers this activity for surface callbacks; playback begins in surfaceCreated.
        surfaceView.getHolder().addCallback(this);
        player = new VideoDecoder();
        // Progress and finish messages from the decoder arrive on progressHandler.
        player.setHandler(progressHandler);

        controlLayout = (RelativeLayout) findViewById(R.id.control_layout);
        topBar = (RelativeLayout) findViewById(R.id.top_back);
        backButton = (ImageButton)findViewById(R.id.common_back);
        backButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Releasing and nulling the decoder before finish makes the later onStop and
                // surfaceDestroyed calls skip it.
                if (player != null) {
                    player.release();
                    player = null;
                }
                finish();
            }
        });
        Log.e(logTag, filePath +"");
        seekBar = (NoTouchSeekBar) findViewById(R.id.seekBar);
        playButton = (ImageView)findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (player == null) {
                    return;
                }
                // isPaused tracks the state, and the icon shows the action the next tap takes:
                // pause while playing, play while paused.
                if (isPaused) {
                    playButton.setImageResource(R.drawable.pause);
                    player.resumeDecoding();
                    isPaused = false;
                } else {
                    playButton.setImageResource(R.drawable.play);
                    isPaused = true;
                    player.pauseDecoding();
                }
            }
        });

        currentTimeView = (TextView)findViewById(R.id.current_time);
        durationView = (TextView)findViewById(R.id.durtion);
        filePathView = (TextView) findViewById(R.id.file_path);
        filePathView.setText(filePath);
        seekBar.setProgress(0);
        startHideTimer();
        if (timer == null) {
            timer = new Timer();
        }
        shareButton = (ImageButton)findViewById(R.id.video_share);
        if (shareFlag == 2) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
        shareButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Uri videoUri = Uri.fromFile(new File(filePath));
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent.setType("video/*");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_title)));
            }
        });

    }

    /**
     * Back and Home both release the decoder and finish; the event is still passed on to the
     * default handler afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (player != null) {
                    player.release();
                    player = null;
                }
                finish();
                break;
            case KeyEvent.KEYCODE_HOME:
                if (player != null) {
                    player.release();
                    player = null;
                }
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the screen ends it: the decoder is released, the hide thread is interrupted so its
     * sleep throws and the loop exits, and the activity finishes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.release();
            player = null;
        }
        hideTimer.interrupt();
        finish();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Prepares the decoder on the new Surface. If prepare returns false or no codec exists, the
     * decoder is dropped and the layout uses the default 1920x1080 size. On success the real frame
     * size and duration are read, playback starts, and the seek bar gets a 0 to 100 scale to match
     * progressHandler's percentages.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (player != null) {
            if (!player.prepare(holder.getSurface(), filePath)
                || player.getCodec() == null) {
                player = null;
            }else{
                //video info init
                videoWidth = player.videoWidth;
                videoHeight = player.videoHeight;
                player.start();
                // player.duration divided by a million becomes the seconds value used for the
                // total time text and the progress percentage.
                durationSeconds = player.duration / 1000 / 1000 ;

                seekBar.setMax(100);
                durationView.setText(formatSeconds(durationSeconds));
            }
        }
        //将 SurfaceView 设为填充屏幕的模式
        Rect fitRect = RectUtils.computeFitRect(videoWidth, videoHeight, screenWidth, screenHeight);
        FrameLayout.LayoutParams surfacePars = new FrameLayout.LayoutParams(fitRect.width(), fitRect.height());
        surfacePars.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(surfacePars);
        // The icon is set to pause whether or not the decoder prepared.
        playButton.setImageResource(R.drawable.pause);
    }
    /**
     * Once this runs, a later surfaceCreated finds the field null and only resizes the view.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(logTag, "-------------surfaceDestroyed ------");
        if (player != null) {
            player.release();
            player = null;
        }
    }
    /**
     * Each finger-down resets the idle clock and toggles both bars between shown and gone.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            hideTimer.touch();
            boolean isVisibility = controlLayout.getVisibility() == View.VISIBLE;
            if (!isVisibility) {
                controlLayout.setVisibility(View.VISIBLE);
                topBar.setVisibility(View.VISIBLE);
            } else {
                controlLayout.setVisibility(View.GONE);
                topBar.setVisibility(View.GONE);
            }
        }
        return super.onTouchEvent(event);
    }
}

/*
 * Drives a camera remote screen: it plays the camera's RTSP live stream and controls photo, video
 * and timelapse capture by sending numbered commands through the AmbaCameraConnection instance,
 * whose JSON replies all arrive in one Handler. Most camera-side changes follow one chain: set
 * pendingAction, stop the player, run the step that pendingAction names when a command 260 reply
 * arrives, then request command 259, whose reply resumes playback and resets pendingAction to -1.
 * Mode, resolution strings, recording flags and the gates canShoot, modeReady and canOperate are
 * fields shared by those replies and the click handlers. The free-space and battery polls re-arm
 * themselves from their own replies.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.sytalia.mediacodec.EZMoviePlayer;

import com.dravivia.icam.sportdv.app.ExtendComponent.picker.OptionPickerDialog;
import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.common.LogUtils;
import com.dravivia.icam.sportdv.app.utils.DateUitls;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the preview surface reaches the player, and
 * View.OnClickListener so one onClick switch serves the controls wired in initViews plus the
 * format and quality rows of the settings dialog.
 */
public class AmbaMainWeiShiActivity extends BaseActivity implements
        SurfaceHolder.Callback, View.OnClickListener {

    private final String logTag = "tag_amba_mainactivity";

    /**
     * Obtained in onCreate via getInstance. Every command goes through it with handler as the
     * reply target, and it also holds the option lists (videoModes, photoSizes, timelapseIntervals
     * and others) and the camera info fields that the reply parsers fill in.
     */
    private AmbaCameraConnection cameraManager = null;

    TextView eisView, timelapseTimeView, recordTimeView, resolutionView;
    private TextView notSupportView, notPreviewView, photoModeLabel, videoModeLabel,
            timelapseModeLabel, formatValueView, videoQualityValueView;
    private LinearLayout videoQualityLayout;
    private View photoModeDot, videoModeDot, timelapseModeDot, surfaceMask;
    private RelativeLayout videoModeLayout, photoModeLayout, modeLayout,
            formatLayout;
    private RelativeLayout timelapseModeLayout;
    private RelativeLayout rootLayout;
    private FrameLayout photoBgLayout;
    ImageButton currentButton;
    /**
     * Read from the tapped selector button's tag in onShootModeClick and used only there to choose
     * the pending step.
     */
    int currentTag;// 3: video, 4: photo, 6: timelapse video
    /**
     * Filled from the camera_clock entry of the settings reply; the clock sent to the camera comes
     * from currentTimestamp instead.
     */
    public String cameraClock = "";

    private ImageView batteryView;

    private RelativeLayout paramsLayout;
    private ImageButton settingsButton,  backButton, historyButton;
    private ImageButton recordOrPhotoButton, delayButton, itemSelectButton;

    private Button startButton;

    Dialog formatDialog, infoDialog, photoDialog;
    private Dialog processingDialog, tipsDialog;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    RelativeLayout loadingView;

    /**
     * Changes only when the camera confirms a mode switch (replies 268435969, 268435970,
     * 268436248), when parseSettings reads current_mode, or locally on the tag-6 path of
     * onShootModeClick. Labels, visibility and onStartClicked all branch on it.
     */
    private int mode = 2; // 1:photo 2:video 3:timelapse video
    /**
     * Set when a recording starts and cleared after a delay once it stops (2.5 s for video, 3 s or
     * 3.5 s through the 259 reply on the other paths), so the locked controls stay locked briefly
     * after stopping.
     */
    private boolean recording = false;
    /**
     * Cleared by startCaptureUi and set again 2 s after the 259 reply that follows a photo; it
     * gates photo capture, the settings and history buttons, the resolution picker and the mode
     * tabs.
     */
    private boolean canShoot = true;

    TextView photoSuccText, photoIngText;

    private SoundPool soundPool;
    /**
     * Toggled by every 10005 message so the start button alternates between its two images while
     * recording.
     */
    private boolean blinkOn = false;
    /**
     * Cleared by enterMode and set again 3 to 3.5 s after the 259 reply that ends a mode switch;
     * while false the start, history and mode controls do nothing or show a toast.
     */
    private boolean modeReady = true;
    /**
     * Makes the low-battery tip appear at most once per activity instance, however many battery
     * replies fall under 25.
     */
    private boolean lowBatteryWarned = false;
    /**
     * Set once the disconnect receiver is registered in onCreate, so releaseResources unregisters
     * it only then.
     */
    private boolean receiverRegistered = false;

    /**
     * Resolution strings hold the camera's option values, space separated, such as "1920x1080 60P
     * 16:9"; the label helpers split on spaces and the aspect helpers rewrite the 16:9 and 9:16
     * tokens in place.
     */
    public String videoResolution = "";
    private String defaultPhotoSize = "14M 4320x3248 4:3";
    public String videoQuality = "", defaultSetting = "";
    /**
     * Starts at the three-token default so shortPhotoSize and photoSizeLabel can split it before
     * any settings reply arrives.
     */
    public String photoSize = defaultPhotoSize;
    /**
     * timelapseInterval is kept in display form, a number followed by the ws_second string; it is
     * turned back into the camera's "500ms" or "2s" form only when a timelapse recording starts.
     */
    private String timelapseInterval, timelapseResolution;

    private LayoutInflater inflater = null;

    /**
     * Keys 1, 2 and 3 map to the camera_click, focusbeep and camera_timer sounds loaded in
     * initViews; play calls look them up by these keys.
     */
    HashMap<Integer, Integer> soundIds = new HashMap<>();

    /**
     * Last free-space value from a 5 reply, or -1 when that reply has rval -1. The 0 start value
     * makes the history, resolution and quality controls show the no-card tip until the first
     * reply, and onStartClicked treats negatives as no card.
     */
    private int sdFreeSpace = 0;
    /**
     * Shown in the settings dialog's format row.
     */
    private String formatText = "";

    /**
     * Video recording counter: the Timer thread adds one to recordDuration each second and posts
     * 10004 so the label changes on the main thread.
     */
    private Timer elapsedTimer = null;
    private TimerTask elapsedTask = null;
    private int recordDuration = 0;

    /**
     * Real seconds per displayed timelapse second: the interval in seconds times 30. A 0.5 s
     * interval gives 15, so message 10007 ticks every 15000 ms.
     */
    private float timelapseFactor = 1f;

    /**
     * photoSuccAnimator is created with the photo dialog in onStartClicked; photoIngAnimator is
     * created by the 259 reply after a capture and cancelled when that dialog is dismissed.
     */
    ObjectAnimator photoSuccAnimator, photoIngAnimator;

    /**
     * True from onCreate until the first command 2 reply, which it steers onto the path that
     * starts the live preview through pendingAction 8.
     */
    boolean pendingStatus = false;
    long lastCompleteTime = 0;

    /**
     * Cases with the same numbers as the commands sent through cameraManager handle those
     * commands' JSON replies in msg.obj, while 10004 to 10007 are local timer and UI messages.
     * Built with the no-argument Handler constructor during construction, it is bound to the main
     * thread's looper, so every branch may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The null check protects only this log line; the branches below cast msg.obj without
            // checking it.
            if (msg != null && msg.obj != null) {
                Log.d(logTag, msg.obj.toString());
            }

            switch (msg.what) {

                // Records whether the camera is already recording (recordState 1) or recording a
                // timelapse (2), which the command 2 reply and parseSettings act on next.
                case 1:
                    parseRecordState((JSONObject) msg.obj);
                    break;
                // Command 2 replies come both from the clock set in queryCameraStatus and from a
                // setting change. With a timelapse already running, preview stays off because
                // parseSettings restores that state. With a video running, preview resumes and the
                // counter is rebuilt. Otherwise the first reply after onCreate starts preview
                // through pendingAction 8 and command 260, and later ones request 259 directly.
                case 2:
                    if (recordState == 2) {
                        pendingStatus = false;
                    } else if (recordState == 1) {
                        pendingStatus = false;
                        cameraManager
                                .sendCommandWithType(
                                        handler,
                                        259,
                                        "none_force",
                                        null);
                        recording = true;
                        // Rebuilds elapsed seconds from the start time saved by onStartClicked:
                        // saved 90000 ms ago gives 90. A missing key defaults to now, giving 0.
                        recordDuration = (int) ((System.currentTimeMillis() - PreferencesUtils
                                .getValue(AmbaMainWeiShiActivity.this,
                                        "LAST_RECORD_TIME",
                                        System.currentTimeMillis())) / 1000);
                        startElapsedTimer();
                        handler.sendEmptyMessage(10005);
                    } else {
                        if (pendingStatus) {
                            pendingStatus = false;
                            pendingAction = 8;
                            cameraManager
                                    .sendCommandWithType(
                                            handler,
                                            260,
                                            null, null);
                        } else {
                            cameraManager
                                    .sendCommandWithType(
                                            handler,
                                            259,
                                            "none_force",
                                            null);
                        }
                    }
                    break;
                // The settings reply fills the current resolution, quality, interval, photo size
                // and mode fields.
                case 3:
                    parseSettings((JSONObject) msg.obj);
                    break;
                // A format reply with rval 0 shows the formatted toast; any other code, including
                // -1 for a missing rval, shows the failure toast.
                case 4:
                    if (getResultCode((JSONObject) msg.obj) == 0) {
                        Toast.makeText(getApplicationContext(),
                                R.string.setting_formatted, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.dialog_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                // Re-arms the status poll: 5 s while a timelapse records, so parseSpaceLeft's
                // card-full check runs more often, otherwise 20 s. onPause removes the pending run
                // and onResume sends a new request to restart the chain.
                case 5:
                    parseSpaceLeft((JSONObject) msg.obj);
                    if (timelapseRecording) {
                        handler.postDelayed(statusPollTask, 5 * 1000);
                    } else {
                        handler.postDelayed(statusPollTask, 20 * 1000);
                    }
                    break;
                // Option replies replace the matching list on cameraManager, which
                // showOptionPicker later reads.
                case 9:
                    parseOptions((JSONObject) msg.obj);
                    break;
                // After the camera info is stored, the tips dialog opened in initViews closes 3 s
                // later if it is still showing.
                case 11:
                    parseCameraInfo((JSONObject) msg.obj);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tipsDialog.isShowing()) {
                                tipsDialog.dismiss();
                            }
                        }
                    }, 3000);
                    break;
                // Battery replies update the icon and schedule the next poll 60 s later; onPause
                // removes it.
                case 13:
                    getBatteryResult((JSONObject) msg.obj);
                    handler.postDelayed(batteryPollTask, 60 * 1000);
                    break;
                // Success stores the token from param and starts the full status query. Any
                // non-zero or missing rval sends 257 again at once, with no retry count.
                case 257:
                    JSONObject startResult = (JSONObject) msg.obj;
                    if (getResultCode(startResult) == 0) {
                        try {
                            cameraManager.setToken(startResult.getInt("param"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (pendingAction == 8) {
                            pendingAction = -1;
                            System.out
                                    .println("#############AMBA_START_SESSION back");
                        }
                        queryCameraStatus();
                    } else {
                        cameraManager
                                .sendCommandWithType(
                                        handler,
                                        257,
                                        null, null);
                    }
                    break;
                // Reply 258 serves two flows. After a player error (playError set in onError) it
                // restarts with 257, which reruns the status query and the preview start;
                // otherwise it ends the back-button exit by releasing resources, closing the
                // dialog and finishing.
                case 258:

                    if (playError) {
                        cameraManager.sendCommandWithType(handler,
                                257,
                                null, null);
                    } else {
                        getResultCode((JSONObject) msg.obj);
                        releaseResources();
                        if (processingDialog != null
                                && processingDialog.isShowing()) {
                            processingDialog.dismiss();
                        }
                        finish();
                    }
                    break;
                // Reply 259 is requested after every camera-side step. The processing dialog
                // closes half a second later, in mode 3 the interval label follows
                // resolutionView's visibility, and pendingAction picks the follow-up; every branch
                // below sets pendingAction back to -1.
                case 259:
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (processingDialog != null
                                    && processingDialog.isShowing()) {
                                processingDialog.dismiss();
                            }

                        }
                    }, 500);
                    if (mode == 3) {
                        if (resolutionView.getVisibility() == View.VISIBLE) {
                            timelapseTimeView.setVisibility(View.VISIBLE);
                        } else {
                            timelapseTimeView.setVisibility(View.GONE);
                        }

                    } else {
                        timelapseTimeView.setVisibility(View.GONE);
                    }
                    switch (pendingAction) {
                        // A setting change has finished: the stored value becomes current, the
                        // short label is redrawn, and the other modes' resolution strings take the
                        // new orientation. The pending key and value are cleared so a later reply
                        // cannot reapply them.
                        case 1:
                            if (!TextUtils.isEmpty(pendingValue)
                                    && "video_resolution".equals(pendingKey)) {
                                videoResolution = pendingValue;
                                resolutionView
                                        .setText(shortResolutionLabel(videoResolution));
                                recordTimeView.setVisibility(View.VISIBLE);
                                updateSecondaryAspect(videoResolution);
                            } else if (!TextUtils.isEmpty(pendingValue)
                                    && "video_quality".equals(pendingKey)) {
                                // a quality change needs no label update here
                            } else if (!TextUtils.isEmpty(pendingValue)
                                    && "photo_size".equals(pendingKey)) {
                                photoSize = pendingValue;
                                resolutionView
                                        .setText(shortPhotoSize(photoSize));
                                recordTimeView.setVisibility(View.GONE);
                                updatePhotoAspect(photoSize);
                            }
                            pendingValue = "";
                            pendingKey = "";
                            pendingAction = -1;
                            resumePlayback();
                            break;
                        // After a photo, capture is allowed again 2 s later, the start button is
                        // re-enabled and preview resumes. The photo dialog then swaps its first
                        // pulsing text for the second, which pulses 0.3 to 1 to 0.3 alpha over 2 s
                        // for up to 100 repeats until the onStart task closes the dialog.
                        case 2:
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    canShoot = true;
                                }
                            }, 2000);
                            startButton.setClickable(true);
                            pendingAction = -1;
                            resumePlayback();
                            photoSuccText.setVisibility(View.GONE);
                            photoSuccAnimator.cancel();
                            photoIngText.setVisibility(View.VISIBLE);
                            photoIngAnimator = ObjectAnimator.ofFloat(
                                    photoIngText, "alpha", 0.3f, 1, 0.3f);
                            photoIngAnimator.setDuration(2000);
                            photoIngAnimator.setRepeatCount(100);
                            photoIngAnimator.setStartDelay(1);
                            photoIngAnimator.setRepeatMode(ValueAnimator.RESTART);
                            photoIngAnimator.start();
                            break;
                        // Video mode is active; modeReady returns 3.5 s later, keeping the mode
                        // tabs, history and start button locked while the new stream starts.
                        case 3:
                            resumePlayback();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    modeReady = true;
                                }
                            }, 3500);
                            pendingAction = -1;
                            break;
                        // Photo mode is active; same as video but modeReady returns after 3 s.
                        case 4:
                            resumePlayback();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    modeReady = true;
                                }
                            }, 3000);
                            pendingAction = -1;
                            break;
                        // A timelapse has finished: 3 s later recording and timelapseStopping
                        // clear, and only then does the mode-3 start branch accept a new
                        // recording.
                        case 5:
                            resumePlayback();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    recording = false;
                                    timelapseStopping = false;
                                }
                            }, 3000);
                            pendingAction = -1;
                            break;
                        // Recording started through selector tag 6 has ended; recording clears 3.5
                        // s later.
                        case 6:
                            resumePlayback();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    recording = false;
                                }
                            }, 3500);
                            pendingAction = -1;
                            break;
                        // Reached after error recovery: onError set 7, the 260 reply sent 258, its
                        // reply restarted with 257, and the status query's command 2 reply
                        // requested this 259. resumePlayback also clears playError.
                        case 7:
                            resumePlayback();
                            pendingAction = -1;
                            break;
                        // First preview start after onCreate: handleStartResult starts the player
                        // when rval is 0 or -21.
                        case 8:
                            pendingAction = -1;
                            handleStartResult((JSONObject) msg.obj);
                            break;
                        // Timelapse mode is active; the interval label replaces the record time,
                        // and modeReady returns 3.5 s later.
                        case 9:
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    modeReady = true;
                                }
                            }, 3500);
                            timelapseTimeView.setVisibility(View.VISIBLE);
                            recordTimeView.setVisibility(View.GONE);
                            resumePlayback();
                            pendingAction = -1;
                            break;
                        // The timelapse resolution change is applied; the label was already
                        // updated by the 268435981 reply.
                        case 10:
                            timelapseTimeView.setVisibility(View.VISIBLE);
                            recordTimeView.setVisibility(View.GONE);
                            resumePlayback();
                            pendingAction = -1;
                            break;
                        // No step pending, as after returning from the history screen: the mask is
                        // hidden and handleStartResult restarts playback when rval allows.
                        default:
                            pendingAction = -1;
                            surfaceMask.setVisibility(View.GONE);
                            handleStartResult((JSONObject) msg.obj);
                            break;
                    }
                    break;
                case 260:
                    // preview is stopped, now carry out the pending action
                    switch (pendingAction) {
                        // Sends the choice as command 2 with value and key. The picker's
                        // photo_resolution key is renamed to photo_size here, which is the key the
                        // 259 reply's photo branch matches.
                        case 1:
                            if (!TextUtils.isEmpty(pendingKey)
                                    && !TextUtils.isEmpty(pendingValue)) {
                                if ("photo_resolution".equals(pendingKey)) {
                                    pendingKey = "photo_size";
                                } else {
                                    recordTimeView.setVisibility(View.VISIBLE);
                                }
                                cameraManager.sendCommandWithType(handler, 2,
                                        pendingValue, pendingKey);
                            }
                            break;
                        // Sends the capture command 769; its reply restores the start button and
                        // asks for 259.
                        case 2:
                            cameraManager.sendCommandWithType(handler, 769,
                                    null, null);
                            break;
                        case 3:
                            switchToVideoMode();
                            break;
                        case 4:
                            recordTimeView.setVisibility(View.GONE);
                            switchToPhotoMode();
                            break;
                        // Starts a timelapse: the live view is replaced by the counter text, and
                        // the no-preview notice hides after 4 s unless something already hid it.
                        case 5:
                            surfaceView.setVisibility(View.GONE);
                            notSupportView.setVisibility(View.VISIBLE);
                            notPreviewView.setVisibility(View.VISIBLE);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (notPreviewView.getVisibility() == View.VISIBLE) {
                                        notPreviewView.setVisibility(View.GONE);
                                    }
                                }
                            }, 4000);
                            recordTimeView.setVisibility(View.GONE);
                            // Converts the display form back to the camera's form: with the
                            // ws_second text removed, 0.5 gives "500ms" and 2 gives "2s"; a
                            // fractional value of 1 or more such as 1.5 is cut to "1s".
                            float interval = Float.parseFloat(timelapseInterval.replace(
                                    getResources().getString(R.string.ws_second), ""));
                            String intervalParam = interval < 1.0f
                                    ? (int) (interval * 1000.0f) + "ms"
                                    : (int) interval + "s";
                            cameraManager.sendCommandWithParams(handler,
                                    268435977, timelapseResolution,
                                    intervalParam, null, null, null);
                            break;
                        // Same view changes as a timelapse start, then sends 268435979 with EIS
                        // value 1 and the video resolution; its reply starts recording when param
                        // is 1.
                        case 6:
                            recordTimeView.setVisibility(View.GONE);
                            surfaceView.setVisibility(View.GONE);
                            notSupportView.setVisibility(View.VISIBLE);
                            notPreviewView.setVisibility(View.VISIBLE);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (notPreviewView.getVisibility() == View.VISIBLE) {
                                        notPreviewView.setVisibility(View.GONE);
                                    }
                                }
                            }, 4000);
                            cameraManager.sendCommandWithEisMode(handler,
                                    268435979, videoResolution, 1);
                            break;
                        // Error recovery waits 1 s before sending 258; the 258 reply sees
                        // playError and restarts with 257.
                        case 7:
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    cameraManager.sendCommandWithType(handler,
                                            258, null, null);
                                }
                            }, 1000);
                            break;
                        // Initial preview start: 259 is requested half a second after preview
                        // stops, and its reply plays through pendingAction 8.
                        case 8:
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    cameraManager
                                            .sendCommandWithType(
                                                    handler,
                                                    259,
                                                    "none_force",
                                                    null);
                                }
                            }, 500);
                            break;
                        // The timelapse mode switch carries the timelapse resolution; the reply
                        // updates mode and labels.
                        case 9:
                            cameraManager.sendCommandWithType(handler,
                                    268436248, timelapseResolution, null);
                            break;
                        // Sends the chosen timelapse resolution along with its setting key; the
                        // reply redraws the label and aspect.
                        case 10:
                            cameraManager.sendCommandWithParams(handler,
                                    268435981, timelapseResolution, null,
                                    null, timelapseResolution,
                                    "timelapse_video_resolution");
                            break;
                        default:
                            break;
                    }
                    break;
                // Only rval is read from the client-info reply; refreshModeLayout then redraws the
                // tabs and labels for whatever mode the settings reply left.
                case 261:
                    parseClientInfoResult((JSONObject) msg.obj);
                    refreshModeLayout();
                    break;
                // The recording start is confirmed: recording is set again, which also covers the
                // paths that start through 268435977 and 268435979.
                case 513:
                    recording = true;
                    if (processingDialog != null
                            && processingDialog.isShowing()) {
                        processingDialog.dismiss();
                    }
                    break;
                // A recording has stopped, so blinking ends. In mode 3 the timelapse stop
                // 268435978 follows; for the tag-6 path EIS is switched back with value 0;
                // otherwise only the processing dialog is closed.
                case 514:
                    handler.removeCallbacks(blinkTask);
                    if (mode == 3) {
                        cameraManager.sendCommandWithType(handler,
                                268435978,
                                null, null);
                    } else if (pendingAction == 6) {
                        cameraManager.sendCommandWithEisMode(handler,
                                268435979,
                                videoResolution, 0);
                    } else {
                        if (processingDialog != null
                                && processingDialog.isShowing()) {
                            processingDialog.dismiss();
                        }

                    }
                    break;
                // Whatever the capture result, the start button image is restored and 259 is
                // requested, so preview always resumes through pendingAction 2.
                case 769:
                    JSONObject captureResult = (JSONObject) msg.obj;
                    startButton.setBackgroundResource(R.drawable.amba_weishi_start_1);
                    getResultCode(captureResult);
                    cameraManager
                            .sendCommandWithType(
                                    handler,
                                    259,
                                    "none_force",
                                    null);
                    break;
                case 1025:
                    if (processingDialog != null
                            && processingDialog.isShowing()) {
                        processingDialog.dismiss();
                    }
                    break;
                // Shows recordDuration, which the Timer thread increments and stopElapsedTimer
                // resets to 0.
                case 10004:
                    recordTimeView.setText(AmbaUtils.formatDuration(recordDuration));
                    break;
                // Blink loop: each message flips the button image and posts blinkTask, which sends
                // 10005 again a second later. Removing blinkTask (stopRecordingCommand, the 514
                // reply, a full card, onDestroy) ends the loop.
                case 10005:
                    if (blinkOn) {
                        blinkOn = false;
                        startButton.setBackgroundResource(R.drawable.amba_weishi_start_2);
                    } else {
                        blinkOn = true;
                        startButton.setBackgroundResource(R.drawable.amba_weishi_start_1);
                    }
                    handler.postDelayed(blinkTask, 1000);
                    break;
                // Closes the mode selector if open and hides the overlay controls.
                case 10006:
                    if (menuShown) {
                        hideModeSelector();
                    }
                    hideControls();
                    break;
                // Self-rescheduling timelapse counter: each tick re-posts itself after 1000 ×
                // timelapseFactor ms and shows one more second; removeMessages(10007) ends it. A 2
                // s interval gives factor 60, so the text advances once a minute.
                case 10007:
                    sendEmptyMessageDelayed(
                            10007,
                            (long) (1000 * timelapseFactor));
                    displayElapsed++;
                    notSupportView
                            .setText(formatElapsed(displayElapsed));
                    break;
                // The photo-mode reply checks the mode being left before mode is overwritten, so
                // the other strings take that mode's orientation. Video gives photo and timelapse
                // the video's aspect. Whatever the result, 259 is requested, and its reply
                // (pendingAction 4) resumes preview and restores modeReady.
                case 268435969:
                    JSONObject photoModeResult = (JSONObject) msg.obj;
                    if (getResultCode(photoModeResult) == 0) {
                        resolutionView
                                .setText(shortPhotoSize(photoSize));
                        if (mode == 2) {
                            updateSecondaryAspect(videoResolution);
                        } else if (mode == 3) {
                            updateVideoAspect(timelapseResolution);
                        }
                        mode = 1;
                        updateModeViews(mode);
                        photoModeLabel.setTextSize(19);
                        videoModeLabel.setTextSize(16);
                        timelapseModeLabel.setTextSize(16);
                        photoModeLabel.setGravity(Gravity.BOTTOM);
                        videoModeLabel.setGravity(Gravity.BOTTOM);
                        timelapseModeLabel.setGravity(Gravity.BOTTOM);
                        photoModeDot.setVisibility(View.VISIBLE);
                        videoModeDot.setVisibility(View.INVISIBLE);
                        timelapseModeDot.setVisibility(View.INVISIBLE);
                    }
                    cameraManager
                            .sendCommandWithType(
                                    handler,
                                    259,
                                    "none_force",
                                    null);
                    break;
                // The video-mode reply has the same shape: on success the other strings follow the
                // orientation of the mode being left, mode becomes 2 and the video tab is
                // highlighted; 259 is requested in every case.
                case 268435970:
                    JSONObject modeResult = (JSONObject) msg.obj;
                    if (getResultCode(modeResult) == 0) {
                        if (mode == 1) {
                            updatePhotoAspect(photoSize);
                        } else if (mode == 3) {
                            updateVideoAspect(timelapseResolution);
                        }
                        mode = 2;
                        resolutionView
                                .setText(shortResolutionLabel(videoResolution));
                        updateModeViews(mode);
                        photoModeLabel.setTextSize(16);
                        videoModeLabel.setTextSize(19);
                        timelapseModeLabel.setTextSize(16);
                        photoModeLabel.setGravity(Gravity.BOTTOM);
                        videoModeLabel.setGravity(Gravity.BOTTOM);
                        timelapseModeLabel.setGravity(Gravity.BOTTOM);
                        photoModeDot.setVisibility(View.INVISIBLE);
                        videoModeDot.setVisibility(View.VISIBLE);
                        timelapseModeDot.setVisibility(View.INVISIBLE);
                    }
                    cameraManager
                            .sendCommandWithType(
                                    handler,
                                    259,
                                    "none_force",
                                    null);
                    break;
                case 268435971:
                    cameraManager
                            .sendCommandWithType(
                                    handler,
                                    259,
                                    "none_force",
                                    null);
                    break;
                case 268435972:
                    cameraManager
                            .sendCommandWithType(
                                    handler,
                                    259,
                                    "none_force",
                                    null);
                    break;
                // A reply carrying rval starts recording through startRecordingCommand, which
                // stays silent because pendingAction is still 5, and schedules the first counter
                // tick one interval factor later. A reply without rval throws and nothing starts.
                case 268435977:
                    JSONObject startLapseResult = (JSONObject) msg.obj;
                    try {
                        int startRval = startLapseResult.getInt("rval");
                        timelapseTimeView.setVisibility(View.VISIBLE);
                        recordTimeView.setVisibility(View.GONE);
                        startRecordingCommand();
                        handler.sendEmptyMessageDelayed(
                                10007,
                                (long) (1000 * timelapseFactor));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The timelapse has stopped on the camera: the counter is reset and cancelled,
                // live preview views return, and 259 is requested; its reply, with pendingAction
                // still 5, clears recording after 3 s.
                case 268435978:
                    timelapseTimeView.setVisibility(View.VISIBLE);
                    recordTimeView.setVisibility(View.GONE);
                    displayElapsed = 0;
                    handler.removeMessages(10007);
                    surfaceView.setVisibility(View.VISIBLE);
                    notSupportView.setVisibility(View.GONE);
                    notPreviewView.setVisibility(View.GONE);
                    notSupportView.setText("00:00:00");
                    cameraManager
                            .sendCommandWithType(
                                    handler,
                                    259,
                                    "none_force",
                                    null);
                    break;
                // Param 1 means the start step of the tag-6 path succeeded: recording starts and
                // the counter ticks. Any other param resets the counters and views and requests
                // 259, whose reply ends that path.
                case 268435979:
                    JSONObject eisResult = (JSONObject) msg.obj;
                    if (getResultCode(eisResult) == 0 && eisResult.has("param")) {
                        try {
                            int param = eisResult.getInt("param");
                            if (param == 1) {
                                if (getResultCode((JSONObject) msg.obj) == 0) {
                                    startRecordingCommand();
                                    handler.sendEmptyMessageDelayed(
                                            10007,
                                            (long) (1000 * timelapseFactor));
                                }
                            } else {
                                displayElapsed = 0;
                                handler.removeMessages(10007);
                                surfaceView.setVisibility(View.VISIBLE);
                                notSupportView.setVisibility(View.GONE);
                                notPreviewView.setVisibility(View.GONE);
                                recordTimeView.setVisibility(View.VISIBLE);
                                recordTimeView.setText("00:00:00");
                                notSupportView.setText("00:00:00");
                                cameraManager
                                        .sendCommandWithType(
                                                handler,
                                                259,
                                                "none_force",
                                                null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // The timelapse resolution reply redraws the label and the other modes'
                // orientation before asking 259 to resume preview.
                case 268435981:
                    resolutionView
                            .setText(shortResolutionLabel(timelapseResolution));
                    updateVideoAspect(timelapseResolution);
                    cameraManager
                            .sendCommandWithType(
                                    handler,
                                    259,
                                    "none_force",
                                    null);
                    break;
                // The timelapse mode reply realigns photo or video strings with the mode being
                // left, then sets mode 3 and highlights its tab. Unlike the other two mode
                // replies, this runs whatever the result code.
                case 268436248:
                    cameraManager
                            .sendCommandWithType(
                                    handler,
                                    259,
                                    "none_force",
                                    null);
                    if (mode == 1) {
                        updatePhotoAspect(photoSize);
                    } else if (mode == 2) {
                        updateSecondaryAspect(videoResolution);
                    }
                    resolutionView
                            .setText(shortResolutionLabel(timelapseResolution));
                    mode = 3;
                    photoModeLabel.setTextSize(16);
                    videoModeLabel.setTextSize(16);
                    timelapseModeLabel.setTextSize(19);
                    photoModeLabel.setGravity(Gravity.BOTTOM);
                    videoModeLabel.setGravity(Gravity.BOTTOM);
                    timelapseModeLabel.setGravity(Gravity.BOTTOM);
                    photoModeDot.setVisibility(View.INVISIBLE);
                    videoModeDot.setVisibility(View.INVISIBLE);
                    timelapseModeDot.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tracks whether the record and delay selector buttons are slid out, so taps elsewhere close
     * them first.
     */
    private boolean menuShown = false;

    /**
     * Each run asks for free space; the 5 reply re-posts this task, so one request keeps the poll
     * going.
     */
    private Runnable statusPollTask = new Runnable() {
        public void run() {
            sendStatusRequest("free");
        }
    };

    /**
     * Each run asks for battery level; the 13 reply re-posts it after 60 s.
     */
    private Runnable batteryPollTask = new Runnable() {
        public void run() {
            cameraManager.sendCommandWithType(handler,
                    13, null, null);
        }
    };
    private Runnable blinkTask = new Runnable() {
        public void run() {
            handler.sendEmptyMessage(10005);
        }
    };

    /**
     * 0 idle, 1 when the app_status reply is "record", 2 when it is "timelapse_record";
     * onStartClicked resets it to 0 when stopping.
     */
    int recordState = 0;
    private BroadcastReceiver disconnectReceiver = null;
    /**
     * Step to run once preview stops: 1 setting change, 2 photo, 3 to video, 4 to photo, 5
     * timelapse recording, 6 tag-6 recording, 7 error recovery, 8 first preview start, 9 to
     * timelapse, 10 timelapse resolution; -1 means none.
     */
    private int pendingAction = -1;

    /**
     * The start button ignores taps within 3000 ms of the last accepted one.
     */
    long lastClickTime = 0;
    /**
     * Labels shown by the last picker; for video quality and timelapse intervals it is the
     * connection's own list, not a copy.
     */
    List<String> labelList = null;

    /**
     * Setting key and raw option value chosen in the picker, applied by the 260 reply and cleared
     * by the 259 reply.
     */
    private String pendingValue = "", pendingKey = "";

    /**
     * timelapseRecording picks the poll interval and card-full check; timelapseStopping makes
     * stopTimelapse run once and blocks the mode-3 start branch until the 259 reply clears it.
     */
    boolean timelapseRecording = false, timelapseStopping = false;
    private boolean firstResume = true;
    /**
     * canOperate is cleared for 2 s after returning from history; paused lets onResume restart the
     * polls that onPause removed.
     */
    boolean canOperate = true, returnedFromHistory = false, paused = false;

    /**
     * Set to 0 by resumePlayback and 1 by stopPreview.
     */
    int playState = 0;
    /**
     * playError makes the 258 reply restart the connection instead of finishing.
     */
    boolean playError = false, mediaReady = false, backBlocked = false;

    EZMoviePlayer moviePlayer;
    Surface surface;

    /**
     * The mask stays over the surface from here until onStart's task hides it 1.8 s after playback
     * begins.
     */
    private void resumePlayback() {
        surfaceMask.setVisibility(View.VISIBLE);
        playError = false;
        moviePlayer.play();
        playState = 0;
    }

    /**
     * Splits seconds into zero-padded hours, minutes and seconds: 3725 gives "01:02:05". Hours of
     * 100 or more print all their digits.
     */
    public static String formatElapsed(int second) {
        Integer hour = second / (60 * 60);
        Integer min = (second % (60 * 60)) / 60;
        Integer sec = second % 60;
        String elapsed = hour < 10 ? "0" + hour.toString() : hour.toString();
        elapsed += ":";
        elapsed += min < 10 ? "0" + min.toString() : min.toString();
        elapsed += ":";
        elapsed += sec < 10 ? "0" + sec.toString() : sec.toString();
        return elapsed;
    }

    /**
     * Kept so onConfigurationChanged can refit the surface for the new orientation.
     */
    private int videoWidth, videoHeight;

    /**
     * Fits the stream into the window while keeping its aspect. The product check skips a 0×0
     * size, for example when the configuration changes before onCheckoutInfo has reported one.
     */
    private void adjustVideoLayout(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (videoWidth * videoHeight > 1) {
            int maxWidth = getWindow().getDecorView().getWidth();
            int maxHeight = getWindow().getDecorView().getHeight();
            boolean isPort = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // Swaps the bounds when the decor view's shape disagrees with the reported
            // orientation, so the width bound always matches the orientation.
            if (maxWidth > maxHeight && isPort || maxWidth < maxHeight
                    && !isPort) {
                int temp = maxHeight;
                maxHeight = maxWidth;
                maxWidth = temp;
            }
            // Example: 1080×1920 portrait window and a 1280×720 stream give w ≈ 1.778; since 1080
            // / 1920 = 0.5625 is smaller, height becomes (int) (1080 / 1.778) = 607, so the
            // surface is 1080×607.
            float w = (float) videoWidth / videoHeight;
            if ((float) maxWidth / maxHeight < w)
                maxHeight = (int) (maxWidth / w);
            else
                maxWidth = (int) (maxHeight * w);
            if (surfaceHolder != null)
                surfaceHolder.setFixedSize(videoWidth, videoHeight);
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = maxWidth;
            lp.height = maxHeight;
            surfaceView.setLayoutParams(lp);
            surfaceView.invalidate();
        }
    }

    /**
     * Handles a tap on one of the two slide-out selector buttons: plays the focus beep, closes the
     * selector and acts on the tapped button's tag.
     */
    private void onShootModeClick(int id) {
        soundPool.play(soundIds.get(2), 1, 1, 0, 0, 1);

        hideModeSelector();
        if (id == R.id.amba_main_action_delay) {
            currentButton = delayButton;
        } else {
            currentButton = recordOrPhotoButton;
        }

        // The tags must be numeric strings, or parseInt throws.
        currentTag = Integer.parseInt((String) currentButton.getTag());
        LogUtils.logError("#######currentOnClickTag=" + currentTag);

        // Tags 3 and 4 switch the camera to video or photo through enterMode and the 260/259
        // chain.
        if (currentTag == 3) {
            pendingAction = 3;
            enterMode();
        } else if (currentTag == 4) {
            pendingAction = 4;
            enterMode();
        } else if (currentTag == 6) {
            pendingAction = 6;
            hideModeSelector();
            resolutionView.setText(shortResolutionLabel(timelapseResolution));
            mode = 3;
            updateModeViews(mode);
        }
    }

    /**
     * Mode 1 hides the record time, interval and EIS labels; video shows the record time and hides
     * EIS unless the resolution names eis without noeis; timelapse shows the interval instead.
     */
    private void updateModeViews(int newMode) {
        if (newMode == 1) {
            recordTimeView.setVisibility(View.GONE);
            timelapseTimeView.setVisibility(View.GONE);
            eisView.setVisibility(View.GONE);
        } else if (mode == 2) {
            recordTimeView.setVisibility(View.VISIBLE);
            timelapseTimeView.setVisibility(View.GONE);
            if (!videoResolution.toLowerCase().contains("eis")
                    || videoResolution.toLowerCase().contains("noeis")) {
                eisView.setVisibility(View.GONE);
            }
        } else if (mode == 3) {
            recordTimeView.setVisibility(View.GONE);
            timelapseTimeView.setText(timelapseInterval);
            timelapseTimeView.setVisibility(View.VISIBLE);
            eisView.setVisibility(View.GONE);
        }
    }

    /**
     * Any open tip dialog is closed first, so only one is ever on screen; the new one closes from
     * its confirm button.
     */
    private void showTipDialog(int titleId) {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        infoDialog = new Dialog(this, R.style.amba_download_dialog);
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_info_pop, null);
        infoDialog.setContentView(view);
        TextView title = (TextView) view.findViewById(R.id.amba_weishi_info_title);
        title.setText(titleId);

        TextView confirmBtn = (TextView) view.findViewById(R.id.confirm_btn);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoDialog.dismiss();
            }
        });

        infoDialog.show();
    }

    /**
     * Builds display labels for one setting, preselects the current value and, on a choice, stores
     * it and starts the change chain. An empty option list (no 9 reply yet) shows a toast instead.
     */
    private void showOptionPicker(final String type) {
        int titleId = 0, selection = 0;
        labelList = new ArrayList<String>();
        if ("video_resolution".equals(type)) {
            for (int i = 0; i < cameraManager.videoModes.size(); i++) {
                String mode = cameraManager.videoModes.get(i);
                labelList.add(videoResolutionLabel(mode));
            }
        } else if ("video_quality".equals(type)) {
            // The quality and interval lists already hold display text, so they are used as they
            // are.
            labelList = cameraManager.videoQualities;
        } else if ("photo_resolution".equals(type)) {
            for (int i = 0; i < cameraManager.photoSizes.size(); i++) {
                String mode = cameraManager.photoSizes.get(i);
                labelList.add(photoSizeLabel(mode));
            }
        } else if ("timelapse_video_times".equals(type)) {
            labelList = cameraManager.timelapseIntervals;
        } else if ("timelapse_video_resolution".equals(type)) {
            for (int i = 0; i < cameraManager.timelapseResolutions.size(); i++) {
                String mode = cameraManager.timelapseResolutions.get(i);
                labelList.add(timelapseResolutionLabel(mode));
            }
        }

        // indexOf gives -1 when the current value has no matching label.
        if (labelList.size() > 0) {
            if ("video_resolution".equals(type)) {
                selection = labelList
                        .indexOf(videoResolutionLabel(videoResolution));
                titleId = R.string.stream_set_res_vid;
            } else if ("timelapse_video_resolution".equals(type)) {
                selection = labelList
                        .indexOf(timelapseResolutionLabel(timelapseResolution));
                titleId = R.string.stream_set_res_vid;
            } else if ("timelapse_video_times".equals(type)) {
                selection = labelList.indexOf(timelapseInterval);
                titleId = R.string.ws_setting_v_t_s;
            } else if ("video_quality".equals((type))) {
                selection = labelList.indexOf(videoQuality);
                titleId = R.string.ws_setting_v_q;
            } else if ("photo_resolution".equals(type)) {
                selection = labelList.indexOf(photoSizeLabel(photoSize));
                titleId = R.string.stream_set_res_photo;
            }
            OptionPickerDialog pickerDialog = new OptionPickerDialog(this, labelList, titleId, selection);
            pickerDialog.setOnItemSelectedListener(new OptionPickerDialog.OnItemSelectedListener() {

                @Override
                public void onItemSelected(View clickView, Object item, int position) {
                    pendingKey = type;
                    if ("video_resolution".equals(type)) {
                        pendingValue = cameraManager.videoModes.get(position);
                    } else if (pendingKey.equals("video_quality")) {
                        // Quality is stored and shown in the settings dialog at once, before the
                        // camera confirms it.
                        videoQuality = pendingValue = cameraManager.videoQualities.get(position);
                        videoQualityValueView.setText(videoQuality);
                    } else if (pendingKey.equals("photo_resolution")) {
                        pendingValue = cameraManager.photoSizes.get(position);
                    } else if (pendingKey.equals("timelapse_video_times")) {
                        timelapseInterval = cameraManager.timelapseIntervals
                                .get(position);
                        setTimelapseFactor();
                    } else if (pendingKey.equals("timelapse_video_resolution")) {
                        timelapseResolution = pendingValue = cameraManager.timelapseResolutions
                                .get(position);
                    } else if (pendingKey.equals("photo_size")) {
                        pendingValue = cameraManager.photoSizes.get(position);
                    }

                    if (pendingKey.equals("timelapse_video_times")) {
                        timelapseTimeView.setText(timelapseInterval);
                    } else if (pendingKey.equals("timelapse_video_resolution")) {

                        resolutionView
                                .setText(shortResolutionLabel(timelapseResolution));
                        loadingView.setVisibility(View.VISIBLE);
                        pendingAction = 10;
                        stopPreview();
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                        pendingAction = 1;
                        stopPreview();
                    }
                }
            });
            pickerDialog.show();
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.wifipassword_fail, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Creates the player for the stream at path and registers the listener that ties playback
     * events back to the command chain. surfaceHolder must already be set, so initViews calls this
     * last.
     */
    private void initPlayer(String path) {
        moviePlayer = new EZMoviePlayer();
        moviePlayer.setSoftCoder(true);
        moviePlayer.setMovie(path);
        surfaceHolder.addCallback(this);
        moviePlayer.setListener(new EZMoviePlayer.Listener() {

            @Override
            public void onCheckoutInfo(final int width, final int height,
                                       float duration) {
                Log.v(logTag, "width:" + width + " height:" + height
                        + " duration:" + duration);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustVideoLayout(width, height);
                    }
                });

            }

            @Override
            public void onComplete() {
                cameraManager
                        .sendCommandWithType(
                                handler,
                                260,
                                null, null);
                lastCompleteTime = System.currentTimeMillis();
                Log.v(logTag, "onComplete-EZMoviePlayerListener");
            }

            @Override
            public void onError(final int errno, final String msg) {
                Log.v(logTag, "errno (" + errno + ") " + msg);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playError = true;
                        pendingAction = 7;
                        stopPreview();
                    }
                });

            }

            @Override
            public void onPerpare() {
                Log.v(logTag, "on perpare ");
            }

            @Override
            public void onPlaying(float progress) {
                Log.v(logTag, "onPlaying " + progress);

            }

            @Override
            public void onStart() {
                Log.v(logTag, "onStart ");

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (photoDialog != null && photoDialog.isShowing()) {
                            photoDialog.dismiss();
                        }
                        loadingView.setVisibility(View.GONE);
                        surfaceMask.setVisibility(View.GONE);
                    }
                }, 1800);
            }

            @Override
            public void onStop() {
                System.out
                        .println(">>>>>************************************************____onStop()_");
                Log.v(logTag, "onStop-EZMoviePlayerListener");
            }
        });
    }

    /**
     * Aligns photo and video strings with a timelapse resolution's orientation. Example: timelapse
     * "... 9:16" turns photo "14M 4320x3248 4:3" into "... 3:4" and video "1920x1080 60P 16:9"
     * into "... 9:16".
     */
    private void updateVideoAspect(String resolution) {
        if (resolution.contains("16:9")) {
            if (photoSize.contains("3:4")) {
                photoSize = photoSize.replace("3:4", "4:3");
            }

            if (videoResolution.contains("9:16")) {
                videoResolution = videoResolution.replace("9:16", "16:9");
            }
        } else {
            if (photoSize.contains("4:3")) {
                photoSize = photoSize.replace("4:3", "3:4");
            }

            // These three video modes keep 16:9 even when the others turn to portrait.
            if (videoResolution.contains("2560x1440 30P 16:9")
                    || videoResolution.contains("3840x2160 30P 16:9")
                    || videoResolution.contains("1280x720 120P")) {

            } else {
                videoResolution = videoResolution.replace("16:9", "9:16");
            }
        }
    }

    /**
     * Aligns photo and timelapse strings with a video resolution's orientation; any resolution
     * without "16:9" counts as portrait.
     */
    private void updateSecondaryAspect(String resolution) {
        if (resolution.contains("16:9")) {
            if (photoSize.contains("3:4")) {
                photoSize = photoSize.replace("3:4", "4:3");
            }

            if (timelapseResolution.contains("9:16")) {
                timelapseResolution = timelapseResolution.replace("9:16",
                        "16:9");
            }
        } else {
            if (photoSize.contains("4:3")) {
                photoSize = photoSize.replace("4:3", "3:4");
            }

            if (timelapseResolution.contains("16:9")) {
                timelapseResolution = timelapseResolution.replace("16:9",
                        "9:16");
            }
        }
    }

    /**
     * Aligns both video strings with a photo size: "4:3" counts as landscape, anything else as
     * portrait, with the same three video modes kept at 16:9.
     */
    private void updatePhotoAspect(String resolution) {
        if (resolution.contains("4:3")) {
            if (timelapseResolution.contains("9:16")) {
                timelapseResolution = timelapseResolution.replace("9:16",
                        "16:9");
            }

            if (videoResolution.contains("9:16")) {
                videoResolution = videoResolution.replace("9:16", "16:9");
            }
        } else {
            if (timelapseResolution.contains("16:9")) {
                timelapseResolution = timelapseResolution.replace("16:9",
                        "9:16");
            }

            if (videoResolution.contains("2560x1440 30P 16:9")
                    || videoResolution.contains("3840x2160 30P 16:9")
                    || videoResolution.contains("1280x720 120P")) {

            } else {
                videoResolution = videoResolution.replace("16:9", "9:16");
            }
        }
    }

    /**
     * Status query run after each successful 257 reply. Its requests go out in this order:
     * recording state, the phone's clock sent as camera_clock, free space, camera info, all
     * settings, the seven option lists, client info and battery. parseSettings reads the
     * recordState set by the first reply.
     */
    private void queryCameraStatus() {
        cameraManager.sendCommandWithType(handler,
                1, null,
                "app_status");

        cameraManager.sendCommandWithType(handler,
                2,
                currentTimestamp(), "camera_clock");
        sendStatusRequest("free");
        cameraManager.sendCommandWithType(handler,
                11, null, null);
        cameraManager
                .sendCommandWithType(
                        handler,
                        3,
                        null, null);

        cameraManager
                .sendCommandWithType(
                        handler,
                        9,
                        "video_quality",
                        null);
        cameraManager
                .sendCommandWithType(
                        handler,
                        9,
                        "video_resolution",
                        null);
        cameraManager
                .sendCommandWithType(
                        handler,
                        9,
                        "default_setting",
                        null);
        cameraManager
                .sendCommandWithType(
                        handler,
                        9,
                        "camera_clock",
                        null);
        cameraManager
                .sendCommandWithType(handler,
                        9, "photo_size",
                        null);
        cameraManager
                .sendCommandWithType(handler,
                        9, "timelapse_video_times",
                        null);
        cameraManager
                .sendCommandWithType(handler,
                        9, "timelapse_video_resolution",
                        null);
        cameraManager
                .sendCommandWithType(
                        handler,
                        261,
                        AmbaUtils.getWifiIpAddress(this),
                        "TCP");
        cameraManager.sendCommandWithType(handler,
                13, null, null);
    }

    /**
     * Fills a missing interval with 0.5 plus the ws_second text, then strips that text and
     * multiplies by 30: 0.5 gives 15 and 2 gives 60.
     */
    private void setTimelapseFactor() {
        if (TextUtils.isEmpty(timelapseInterval)) {
            timelapseInterval = 0.5 + getResources().getString(
                    R.string.ws_second);
        }
        timelapseFactor = Float.parseFloat(timelapseInterval.toLowerCase()
                .replaceAll(getResources().getString(R.string.ws_second), ""))
                * 30;
        LogUtils.logError("####mCurrentSettingTimeLapsesParn="
                + timelapseInterval + "_updateNotSurpTVTime = "
                + timelapseFactor);
    }

    /**
     * First step of a mode switch: shows the loading view, locks mode controls until the 259
     * reply, and stops preview so the 260 reply can send the switch.
     */
    private void enterMode() {
        loadingView.setVisibility(View.VISIBLE);
        modeReady = false;
        System.out
                .println(">>>>>************************************************____doSthBeforeChangeMode_");
        stopPreview();
    }

    /**
     * Slides the delay button up two widths and the record-or-photo button one width while fading
     * them in, then makes both clickable.
     */
    private void showModeSelector() {
        delayButton.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator a1 = ObjectAnimator.ofFloat(delayButton, "alpha", 0.1f, 1);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(delayButton, "translationY", 0, -delayButton.getWidth() * 2);
        set.play(a1).with(a2);
        set.setDuration(300);
        set.start();

        recordOrPhotoButton.setVisibility(View.VISIBLE);
        AnimatorSet set2 = new AnimatorSet();
        ObjectAnimator a3 = ObjectAnimator.ofFloat(recordOrPhotoButton, "alpha", 0.1f, 1);
        ObjectAnimator a4 = ObjectAnimator.ofFloat(recordOrPhotoButton, "translationY", 0, -recordOrPhotoButton.getWidth());
        set2.play(a3).with(a4);
        set2.setDuration(300);
        set2.start();

        menuShown = true;
        recordOrPhotoButton.setClickable(true);
        delayButton.setClickable(true);
    }

    /**
     * Runs the slide-out in reverse; both buttons turn invisible and unclickable only when the
     * second animation ends, while menuShown clears at once.
     */
    private void hideModeSelector() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator a1 = ObjectAnimator.ofFloat(delayButton, "alpha", 1, 0.1f);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(delayButton, "translationY", -delayButton.getWidth() * 2, 0);
        set.play(a1).with(a2);
        set.setDuration(300);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                delayButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        AnimatorSet set2 = new AnimatorSet();
        ObjectAnimator a3 = ObjectAnimator.ofFloat(recordOrPhotoButton, "alpha", 0.1f, 1);
        ObjectAnimator a4 = ObjectAnimator.ofFloat(recordOrPhotoButton, "translationY", -recordOrPhotoButton.getWidth(), 0);
        set2.play(a3).with(a4);
        set2.setDuration(300);
        set2.start();
        set2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                recordOrPhotoButton.setVisibility(View.INVISIBLE);
                delayButton.setVisibility(View.INVISIBLE);

                recordOrPhotoButton.setClickable(false);
                delayButton.setClickable(false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        menuShown = false;
    }

    /**
     * Redraws the resolution label, time labels and tab highlight for the current mode. Mode
     * values other than 1 and 2 get the timelapse layout.
     */
    private void refreshModeLayout() {
        if (mode == 2) {
            resolutionView.setText(shortResolutionLabel(videoResolution));
            recordTimeView.setVisibility(View.VISIBLE);
            timelapseTimeView.setVisibility(View.GONE);

            photoModeLabel.setTextSize(16);
            videoModeLabel.setTextSize(19);
            timelapseModeLabel.setTextSize(16);

            photoModeLabel.setGravity(Gravity.BOTTOM);
            videoModeLabel.setGravity(Gravity.BOTTOM);
            timelapseModeLabel.setGravity(Gravity.BOTTOM);

            photoModeDot.setVisibility(View.INVISIBLE);
            videoModeDot.setVisibility(View.VISIBLE);
            timelapseModeDot.setVisibility(View.INVISIBLE);
        } else if (mode == 1) {

            recordTimeView.setVisibility(View.GONE);
            timelapseTimeView.setVisibility(View.GONE);

            resolutionView.setText(shortPhotoSize(photoSize));

            photoModeLabel.setTextSize(19);
            videoModeLabel.setTextSize(16);
            timelapseModeLabel.setTextSize(16);

            photoModeLabel.setGravity(Gravity.BOTTOM);
            videoModeLabel.setGravity(Gravity.BOTTOM);
            timelapseModeLabel.setGravity(Gravity.BOTTOM);

            photoModeDot.setVisibility(View.VISIBLE);
            videoModeDot.setVisibility(View.INVISIBLE);
            timelapseModeDot.setVisibility(View.INVISIBLE);
        } else {
            recordTimeView.setVisibility(View.GONE);
            timelapseTimeView.setVisibility(View.VISIBLE);

            resolutionView.setText(shortResolutionLabel(timelapseResolution));

            photoModeLabel.setTextSize(16);
            videoModeLabel.setTextSize(16);
            timelapseModeLabel.setTextSize(19);

            photoModeLabel.setGravity(Gravity.BOTTOM);
            videoModeLabel.setGravity(Gravity.BOTTOM);
            timelapseModeLabel.setGravity(Gravity.BOTTOM);

            photoModeDot.setVisibility(View.INVISIBLE);
            videoModeDot.setVisibility(View.INVISIBLE);
            timelapseModeDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Capture flash: the overlay fades from full to 0.3 alpha over 250 ms and is hidden when the
     * fade ends.
     */
    private void flashPreviewMask() {
        photoBgLayout.setVisibility(View.VISIBLE);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(photoBgLayout, "alpha", 1f, .3f);
        a2.setDuration(250);
        a2.setRepeatCount(0);
        a2.setRepeatMode(ValueAnimator.REVERSE);
        a2.setStartDelay(10);
        a2.setInterpolator(new AccelerateDecelerateInterpolator());
        a2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                photoBgLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        a2.start();
    }

    /**
     * For teardown paths, where the player may not exist yet.
     */
    private void stopPlayerIfAny() {
        if (moviePlayer != null) {
            moviePlayer.stop();
        }
    }

    /**
     * Stops only the player; the pending step continues when a 260 reply arrives.
     */
    private void stopPreview() {
        moviePlayer.stop();
        playState = 1;
    }

    public String currentTimestamp() {
        return DateUitls.getFormatDateTime(new Date());
    }

    /**
     * Builds a picker label from the raw size's first token and whether its third token is exactly
     * "4:3". Example: "14M 4320x3248 4:3" gives "14M" plus a space and the ws_setting_str_l text.
     * Input with fewer than three tokens throws; empty input gives "14M" joined to that text
     * without a space.
     */
    public String photoSizeLabel(String photoMode) {
        String label;
        if (!TextUtils.isEmpty(photoMode)) {
            String[] parts = photoMode.split(" ");
            String size = parts[0];
            label = "4:3".equals(parts[2])
                    ? size + " " + getResources().getString(R.string.ws_setting_str_l)
                    : size + " " + getResources().getString(R.string.ws_setting_str_p);
        } else {
            label = "14M" + getResources().getString(R.string.ws_setting_str_l);
        }
        return label;
    }

    /**
     * Missing keys leave the earlier values on the connection; a JSON error stops at the failing
     * key.
     */
    public void parseCameraInfo(JSONObject json) {
        try {
            if (json.has("brand")) {

                cameraManager.brand = json.getString("brand");

            }
            if (json.has("model")) {

                cameraManager.model = json.getString("model");

            }
            if (json.has("fw_ver")) {

                cameraManager.fwVersion = json.getString("fw_ver");

            }
            if (json.has("media_folder")) {

                cameraManager.mediaFolder = json.getString("media_folder");

            }
            if (json.has("chip")) {

                cameraManager.chip = json.getString("chip");

            }
            if (json.has("api_ver")) {

                cameraManager.apiVersion = json.getString("api_ver");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The first space-separated token, such as "14M"; empty input gives "14M".
     */
    public String shortPhotoSize(String photoMode) {
        return !TextUtils.isEmpty(photoMode) ? photoMode.split(" ")[0] : "14M";
    }

    /**
     * Binds views and listeners, loads sounds and finally starts the player on the camera's live
     * RTSP address.
     */
    public void initViews() {

        // The tips dialog cannot be dismissed by the user; the camera-info reply closes it.
        tipsDialog = new Dialog(this,
                R.style.amba_download_dialog);
        tipsDialog
                .setContentView(LayoutInflater.from(this).inflate(R.layout.weishi_tips_dialog, null));
        tipsDialog.setCanceledOnTouchOutside(false);
        tipsDialog.setCancelable(false);
        tipsDialog.show();


        photoBgLayout = (FrameLayout) findViewById(R.id.weishi_photo_bg);

        loadingView = (RelativeLayout) findViewById(R.id.loading_view);
        // An empty click handler lets the loading view swallow taps so the controls behind it stay
        // unreachable.
        loadingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Up to 10 streams on the system stream; sounds are looked up through soundIds.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundIds.put(1,
                soundPool.load(this, R.raw.camera_click, 1));
        soundIds.put(2,
                soundPool.load(this, R.raw.focusbeep, 1));
        soundIds.put(3,
                soundPool.load(this, R.raw.camera_timer, 1));

        backButton = (ImageButton) findViewById(R.id.history_common_back);
        backButton.setOnClickListener(this);

        resolutionView = (TextView) findViewById(R.id.amba_resolution);

        batteryView = (ImageView) findViewById(R.id.amba_battery);

        settingsButton = (ImageButton) findViewById(R.id.amba_main_action_settings);
        recordOrPhotoButton = (ImageButton) findViewById(R.id.amba_main_action_record_or_photo);

        startButton = (Button) findViewById(R.id.amba_main_action_start);

        historyButton = (ImageButton) findViewById(R.id.amba_main_action_history);
        timelapseTimeView = (TextView) findViewById(R.id.amba_timelapse_time);
        eisView = (TextView) findViewById(R.id.amba_eis_tv);

        notSupportView = (TextView) findViewById(R.id.not_support_preview_txv);
        notPreviewView = (TextView) findViewById(R.id.not_preview_txv);

        photoModeLayout = (RelativeLayout) findViewById(R.id.amba_weishi_mode_photo);
        photoModeLayout.setOnClickListener(this);

        videoModeLayout = (RelativeLayout) findViewById(R.id.amba_weishi_mode_video);
        videoModeLayout.setOnClickListener(this);

        timelapseModeLayout = (RelativeLayout) findViewById(R.id.amba_weishi_mode_video_timesl);
        timelapseModeLayout.setOnClickListener(this);

        photoModeLabel = (TextView) findViewById(R.id.amba_weishi_mode_photo_tv);
        videoModeLabel = (TextView) findViewById(R.id.amba_weishi_mode_video_tv);
        timelapseModeLabel = (TextView) findViewById(R.id.amba_weishi_mode_video_timesl_tv);

        photoModeDot = findViewById(R.id.amba_weishi_mode_photo_dot);
        videoModeDot = findViewById(R.id.amba_weishi_mode_video_dot);
        timelapseModeDot = findViewById(R.id.amba_weishi_mode_video_timesl_dot);


        recordTimeView = (TextView) findViewById(R.id.amba_record_time);
        paramsLayout = (RelativeLayout) findViewById(R.id.amba_params_layout);

        rootLayout = (RelativeLayout) findViewById(R.id.amba_main_root_layout);


        itemSelectButton = (ImageButton) findViewById(R.id.amba_main_action_item_select);
        delayButton = (ImageButton) findViewById(R.id.amba_main_action_delay);

        modeLayout = (RelativeLayout) findViewById(R.id.amba_weishi_mode_layout);


        rootLayout.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        recordOrPhotoButton.setOnClickListener(this);


        startButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);

        timelapseTimeView.setOnClickListener(this);

        itemSelectButton.setOnClickListener(this);
        delayButton.setOnClickListener(this);

        mode = 2;
        resolutionView.setOnClickListener(this);

        surfaceMask = findViewById(R.id.amba_surfaces_font);
        surfaceView = (VideoView) findViewById(R.id.amba_surfaces);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // Called last because initPlayer registers on surfaceHolder.
        initPlayer("rtsp://" + AmbaUtils.CAMERA_IP + "/live");
    }

    /**
     * The param array holds one-key objects; each known key updates its field, and a JSON error
     * stops parsing at that entry. Labels are refreshed once at the end.
     */
    public void parseSettings(JSONObject msg) {
        try {
            JSONArray array = msg.getJSONArray("param");
            System.out.println(">>>parserGetAllCurrentSettings="
                    + array.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                if (json.has("video_resolution")) {
                    videoResolution = json.getString("video_resolution");
                }

                if (json.has("timelapse_video_times")) {
                    String interval = json.getString("timelapse_video_times");
                    // "ms" is checked first because it also contains "s": "500ms" becomes 0.5 plus
                    // the ws_second text, "2s" becomes 2 plus it.
                    if (interval.toLowerCase().contains("ms")) {
                        timelapseInterval = (float) Integer.parseInt(interval
                                .replace("ms", "")) / 1000 + getResources()
                                .getString(R.string.ws_second);
                    } else if (interval.toLowerCase().contains("s")) {
                        timelapseInterval = Integer.parseInt(interval.replace(
                                "s", ""))
                                + getResources().getString(R.string.ws_second);
                    }

                    setTimelapseFactor();
                    // A timelapse already running on the camera is resumed on screen: live view
                    // hidden, counter rebuilt and ticking, button blinking, and pendingAction 5,
                    // so a later stop ends through the 259 reply.
                    if (recordState == 2) {
                        recording = true;
                        timelapseRecording = true;
                        timelapseStopping = false;
                        // Elapsed real seconds divided by the factor: started 300 s ago at factor
                        // 15 shows 20 seconds.
                        displayElapsed = (int) (((int) ((System
                                .currentTimeMillis() - PreferencesUtils.getValue(
                                this, "LAST_RECORD_TIME",
                                System.currentTimeMillis())) / 1000)) / timelapseFactor);
                        notSupportView.setText(formatElapsed(displayElapsed));
                        handler.sendEmptyMessageDelayed(
                                10007,
                                (long) (1000 * timelapseFactor));
                        pendingAction = 5;
                        surfaceView.setVisibility(View.GONE);
                        notSupportView.setVisibility(View.VISIBLE);
                        notPreviewView.setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (notPreviewView.getVisibility() == View.VISIBLE) {
                                    notPreviewView.setVisibility(View.GONE);
                                }
                            }
                        }, 4000);
                        recordTimeView.setVisibility(View.GONE);
                        handler.sendEmptyMessage(10005);

                    }

                    if (mode == 3) {
                        timelapseTimeView.setText(timelapseInterval);
                    }
                }
                if (json.has("timelapse_video_resolution")) {
                    timelapseResolution = json
                            .getString("timelapse_video_resolution");
                }
                if (json.has("video_quality")) {
                    videoQuality = json.getString("video_quality");
                }
                if (json.has("default_setting")) {
                    defaultSetting = json.getString("default_setting");
                }
                if (json.has("camera_clock")) {
                    cameraClock = json.getString("camera_clock");
                }
                if (json.has("photo_size")) {
                    photoSize = json.getString("photo_size");
                }

                // Any unknown mode name falls back to video.
                if (json.has("current_mode")) {
                    String temp = json.getString("current_mode");
                    if ("mode_photo".equals(temp)) {
                        mode = 1;
                    } else if ("mode_video".equals(temp)) {
                        mode = 2;
                    } else if ("mode_tlvideo".equals(temp)) {
                        mode = 3;
                    } else {
                        mode = 2;
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        timelapseTimeView.setText(timelapseInterval);
        resolutionView.setText(shortResolutionLabel(videoResolution));

    }

    /**
     * Maps a raw video mode to a picker label: "1280x720 120P 16:9" gives "720P120", two spaces,
     * the ws_setting_str_l text, then two spaces and the ws_setting_str_s text. Unknown sizes
     * count as 1080P30; empty input gives "".
     */
    public String videoResolutionLabel(String videoMode) {
        String label = "";
        if (!TextUtils.isEmpty(videoMode)) {
            String resolution = "";
            if (videoMode.contains("3840x2160")) {
                resolution = "4K30";
            } else if (videoMode.contains("2560x1440")) {
                resolution = "2.7K30";
            } else if (videoMode.contains("1920x1080")) {
                if (videoMode.contains("30P")) {
                    resolution = "1080P30";
                } else {
                    resolution = "1080P60";
                }
            } else if (videoMode.contains("1280x720")) {
                if (videoMode.contains("30")) {
                    resolution = "720P30";
                } else {
                    resolution = "720P120";
                }
            } else {
                resolution = "1080P30";
            }

            if (videoMode.contains("9:16")) {
                label = resolution
                        + "  "
                        + getResources().getString(R.string.ws_setting_str_p);
            } else {
                label = resolution
                        + "  "
                        + getResources().getString(R.string.ws_setting_str_l);
            }

            if (videoMode.contains("1280x720") && videoMode.contains("120")) {
                label = label
                        + "  "
                        + getResources().getString(
                        R.string.ws_setting_str_s);
            }
        }
        return label;
    }

    /**
     * Opens a full-screen settings dialog showing camera info from the connection, with "null" or
     * "(null)" for empty fields, plus the app version, format row and quality row. Those two rows
     * reach onClick.
     */
    public void showCameraSettings() {
        final Dialog settingsDialog = new Dialog(this, R.style.full_screen_dialog);
        View view = inflater.inflate(R.layout.amba_camera_settings_dialog_layout, null);
        ((TextView) view.findViewById(R.id.camera_sdk_version))
                .setText(String.format("%s(%s)%s",
                        cameraManager.brand.equals("") ? "null" : cameraManager.brand,
                        cameraManager.chip.equals("") ? "null" : cameraManager.chip,
                        cameraManager.apiVersion.equals("") ? "null" : cameraManager.apiVersion));
        TextView modelView = (TextView) view.findViewById(R.id.camera_model);
        if (cameraManager.model.equals("")) {
            modelView.setText("(null)");
        } else {
            modelView.setText(cameraManager.model);
        }
        TextView fwVersionView = (TextView) view.findViewById(R.id.camera_fw_version);
        if (cameraManager.fwVersion.equals("")) {
            fwVersionView.setText("(null)");
        } else {
            fwVersionView.setText(cameraManager.fwVersion);
        }
        ((TextView) view.findViewById(R.id.camera_application_version))
                .setText(String.format("%s", GlobalApp.getVersionName(this)));
        videoQualityLayout = (LinearLayout) view.findViewById(R.id.amba_layout_video_quality);
        ((ImageButton) view.findViewById(R.id.history_common_back))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingsDialog.dismiss();
                    }
                });
        formatLayout = (RelativeLayout) view.findViewById(R.id.amba_layout_format);
        formatLayout.setOnClickListener(this);
        videoQualityLayout.setOnClickListener(this);
        formatValueView = (TextView) view.findViewById(R.id.amba_format_values);
        formatValueView.setText(formatText);
        videoQualityValueView = (TextView) view.findViewById(R.id.amba_video_quality_values);
        videoQualityValueView.setText(videoQuality);
        settingsDialog.setContentView(view);
        settingsDialog.show();
    }

    /**
     * Sets recordState from the app_status param; a JSON error leaves the earlier value.
     */
    public void parseRecordState(JSONObject msg) {
        try {
            int rval = msg.getInt("rval");
            String param = msg.getString("param");
            if ("record".equals(param)) {
                recordState = 1;
            } else if ("timelapse_record".equals(param)) {
                recordState = 2;
            } else {
                recordState = 0;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping as videoResolutionLabel, used for the timelapse resolution list.
     */
    public String timelapseResolutionLabel(String videoMode) {
        String label = "";
        if (!TextUtils.isEmpty(videoMode)) {
            String resolution = "";
            if (videoMode.contains("3840x2160")) {
                resolution = "4K30";
            } else if (videoMode.contains("2560x1440")) {
                resolution = "2.7K30";
            } else if (videoMode.contains("1920x1080")) {
                if (videoMode.contains("30P")) {
                    resolution = "1080P30";
                } else {
                    resolution = "1080P60";
                }
            } else if (videoMode.contains("1280x720")) {
                if (videoMode.contains("30")) {
                    resolution = "720P30";
                } else {
                    resolution = "720P120";
                }
            } else {
                resolution = "1080P30";
            }

            if (videoMode.contains("9:16")) {
                label = resolution
                        + "  "
                        + getResources().getString(R.string.ws_setting_str_p);
            } else {
                label = resolution
                        + "  "
                        + getResources().getString(R.string.ws_setting_str_l);
            }

            if (videoMode.contains("1280x720") && videoMode.contains("120")) {
                label = label
                        + "  "
                        + getResources().getString(
                        R.string.ws_setting_str_s);
            }
        }
        return label;
    }

    /**
     * Starts a fresh Timer that first fires after 1 s and then every second.
     */
    public void startElapsedTimer() {
        elapsedTimer = new Timer();
        elapsedTask = new TimerTask() {
            @Override
            public void run() {
                recordDuration++;
                handler.sendEmptyMessage(10004);
            }
        };
        elapsedTimer.schedule(elapsedTask, 1000, 1000);
    }

    /**
     * Only rval is read from the client-info reply.
     */
    public void parseClientInfoResult(JSONObject json) {
        try {
            int rval = json.getInt("rval");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Short label from the first token: "1920x1080 60P 16:9" gives "1080P"; an unlisted size gives
     * "" and empty input is returned unchanged. It also hides the EIS label when the mode lacks
     * eis, names noeis, or the screen is in timelapse mode.
     */
    public String shortResolutionLabel(String videoMode) {
        String label = videoMode;
        try {
            if (!TextUtils.isEmpty(videoMode)) {
                String[] temp = videoMode.split(" ");
                String dimensions = temp[0];

                String resolution = "";
                if (dimensions.equals("3840x2160")) {
                    resolution = "4K";
                } else if (dimensions.equals("2880x2160")) {
                    resolution = "3K";
                } else if (dimensions.equals("2560x1440")) {
                    resolution = "2.7K";
                } else if (dimensions.equals("1920x1080")) {
                    resolution = "1080P";
                } else if (dimensions.equals("1280x720")) {
                    resolution = "720P";
                } else if (dimensions.equals("960x540")) {
                    resolution = "540P";
                }

                label = String.format("%s", resolution);

                if (!videoMode.toLowerCase().contains("eis")
                        || mode == 3
                        || videoMode.toLowerCase().contains("noeis")) {
                    eisView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            return label;
        }

        return label;
    }

    /**
     * Resets the counter and posts 10004 so the label shows zero before the Timer is cancelled.
     */
    public void stopElapsedTimer() {
        recordDuration = 0;
        handler.sendEmptyMessage(10004);
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }

    }

    /**
     * Replaces one connection option list from a successful 9 reply. Photo sizes lose their
     * parentheses, intervals are converted to display form (500ms becomes 0.5 plus ws_second), and
     * empty photo or interval lists keep the old entries.
     */
    public void parseOptions(JSONObject result) {
        if (getResultCode(result) == 0) {
            try {
                String type = result.getString("param");
                JSONArray options = result.getJSONArray("options");
                List<String> optionList = new ArrayList<String>();
                for (int i = 0; i < options.length(); i++) {
                    optionList.add(options.getString(i));
                }
                if ("video_quality".equals(type)) {
                    cameraManager.videoQualities.clear();
                    cameraManager.videoQualities.addAll(optionList);
                } else if ("video_resolution".equals(type)) {
                    ArrayList<String> temp = new ArrayList<String>();
                    System.out.println(">>>video_resolution="
                            + options.toString());

                    temp.addAll(optionList);
                    cameraManager.videoModes.clear();
                    cameraManager.videoModes.addAll(temp);
                } else if ("default_setting".equals(type)) {
                    cameraManager.defaultSettings.clear();
                    cameraManager.defaultSettings.addAll(optionList);
                } else if ("camera_clock".equals(type)) {
                    cameraManager.cameraClocks.clear();
                    cameraManager.cameraClocks.addAll(optionList);
                } else if ("photo_size".equals(type)) {
                    if (optionList != null && optionList.size() > 0) {
                        cameraManager.photoSizes.clear();
                        for (int i = 0; i < optionList.size(); i++) {
                            String option = optionList.get(i)
                                    .replace("(", "").replace(")", "");
                            cameraManager.photoSizes.add(option);
                        }
                    }
                } else if ("timelapse_video_times".equals(type)) {
                    if (optionList != null && optionList.size() > 0) {
                        cameraManager.timelapseIntervals.clear();
                        for (int i = 0; i < optionList.size(); i++) {
                            String option = optionList
                                    .get(i);
                            if (option.toLowerCase().contains("ms")) {
                                float seconds = (float) Integer
                                        .parseInt(option.replace("ms", ""))
                                        / 1000;
                                cameraManager.timelapseIntervals
                                        .add(seconds
                                                + getResources().getString(
                                                R.string.ws_second));
                            } else if (option.toLowerCase().contains("s")) {
                                int seconds = Integer.parseInt(option.replace(
                                        "s", ""));
                                cameraManager.timelapseIntervals
                                        .add(seconds
                                                + getResources().getString(
                                                R.string.ws_second));
                            }
                        }
                    }
                } else if ("timelapse_video_resolution".equals(type)) {
                    ArrayList<String> temp = new ArrayList<String>();
                    for (int i = 0; i < optionList.size(); i++) {
                        temp.add(optionList.get(i));
                    }
                    cameraManager.timelapseResolutions.clear();
                    cameraManager.timelapseResolutions.addAll(temp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns rval, or -1 when it is missing or unreadable, so callers treat both as failure.
     */
    public int getResultCode(JSONObject jsonObject) {
        int mResultCode = -1;
        try {
            if (jsonObject.has("rval")) {
                mResultCode = jsonObject.getInt("rval");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mResultCode;
    }

    public void switchToPhotoMode() {
        cameraManager.sendCommandWithType(handler,
                268435969, null, null);
    }

    public void sendStatusRequest(String type) {
        cameraManager.sendCommandWithType(handler,
                5, null,
                type);
    }

    /**
     * Returns rval (or -1) and updates the battery icon only when rval is 0 and param is present;
     * param must parse as an integer.
     */
    public int getBatteryResult(JSONObject json) {
        int mResultCode = -1;
        try {
            if (json.has("rval")) {
                mResultCode = json.getInt("rval");
                if (mResultCode == 0 && json.has("param")) {
                    String battery = json.getString("param");
                    updateBatteryIcon(battery);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mResultCode;
    }


    public void switchToVideoMode() {
        cameraManager.sendCommandWithType(handler,
                268435970, null, null);
    }

    /**
     * Steps: below 0, below 25 (and the one-time tip), 25–49, 50–69, 70–89, then 90 and above.
     * Example: 60 shows the third-level image.
     */
    public void updateBatteryIcon(String data) {
        int power = Integer.parseInt(data);
        if (power < 0) {
            batteryView
                    .setImageResource(R.drawable.amba_weishi_battery_0);
        } else if (power < 25) {
            if (!lowBatteryWarned) {
                lowBatteryWarned = true;
                showTipDialog(R.string.low_battery);
            }
            batteryView
                    .setImageResource(R.drawable.amba_weishi_battery_1);
        } else if (power >= 25 && power < 50) {
            batteryView
                    .setImageResource(R.drawable.amba_weishi_battery_2);
        } else if (power >= 50 && power < 70) {
            batteryView
                    .setImageResource(R.drawable.amba_weishi_battery_3);
        } else if (power >= 70 && power < 90) {
            batteryView
                    .setImageResource(R.drawable.amba_weishi_battery_4);
        } else {
            batteryView
                    .setImageResource(R.drawable.amba_weishi_battery_5);
        }
    }

    /**
     * Sends the format command for the card named "D:"; the 4 reply shows the result toast.
     */
    public void requestFormatCard() {
        cameraManager.sendCommandWithType(handler,
                4, "D:", null);
    }

    /**
     * rval 0 or -21 starts playback; any other value shows a failure toast and leaves the player
     * stopped.
     */
    public void handleStartResult(JSONObject json) {
        try {
            int rVal = json.getInt("rval");
            if (rVal == 0 || rVal == -21) {
                moviePlayer.play();
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.wifipassword_fail, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks further shots until the 259 reply re-enables them, then gives click sound, pressed
     * image and flash.
     */
    public void startCaptureUi() {
        canShoot = false;
        soundPool.play(soundIds.get(1), 1, 1, 0, 0, 1);
        startButton.setBackgroundResource(R.drawable.amba_weishi_start_2);
        flashPreviewMask();
    }

    /**
     * Displayed timelapse seconds, advanced by message 10007 and reset when the timelapse stops.
     */
    private int displayElapsed = 0;

    /**
     * Stores free space from a 5 reply and checks the two card-full limits; rval -1 stores -1,
     * which the controls treat as no card.
     */
    public void parseSpaceLeft(JSONObject msg) {
        Log.d(">>>parserSpaces=", "parserSpaces=" + msg.toString());
        try {
            int rval = msg.getInt("rval");
            if (rval == 0) {
                sdFreeSpace = msg.getInt("param");
                // During video recording, a value from 0 up to 409599 (400 × 1024) ends the
                // screen's recording state: tip, counter reset, timer sound, idle button image and
                // no more blinking.
                if (!timelapseRecording && recording && (sdFreeSpace >= 0 && sdFreeSpace < 400 * 1024)) {
                    showTipDialog(R.string.dialog_card_full);
                    stopElapsedTimer();
                    soundPool.play(soundIds.get(3), 1, 1, 0, 0, 1);
                    startButton.setBackgroundResource(R.drawable.amba_weishi_start_1);
                    handler.removeCallbacks(blinkTask);
                    recording = false;


                }

                // During a timelapse, any value below 460800 (450 × 1024) schedules stopTimelapse
                // 3 s later. The tip shows only if still recording then, and repeated polls are
                // harmless because stopTimelapse acts once.
                if (timelapseRecording && sdFreeSpace < 450 * 1024) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (timelapseRecording) {
                                showTipDialog(R.string.dialog_card_full);
                            }
                            stopTimelapse();
                        }
                    }, 3000);

                }

            } else if (rval == -1) {
                sdFreeSpace = -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The timer sound is skipped on the timelapse path, where it already played in onStartClicked;
     * blinking starts before 513 is sent.
     */
    public void startRecordingCommand() {
        if (pendingAction != 5) {
            soundPool.play(soundIds.get(3), 1, 1, 0, 0, 1);
        }
        handler.sendEmptyMessage(10005);
        cameraManager.sendCommandWithType(handler,
                513, null, null);
    }

    /**
     * Plays the timer sound, restores the idle button and stops blinking before sending 514, whose
     * reply continues per mode.
     */
    public void stopRecordingCommand() {
        soundPool.play(soundIds.get(3), 1, 1, 0, 0, 1);

        startButton.setBackgroundResource(R.drawable.amba_weishi_start_1);
        handler.removeCallbacks(blinkTask);
        cameraManager.sendCommandWithType(handler,
                514, null, null);
    }


    /**
     * Start button action. A missing card or less than 460800 (450 × 1024) free blocks everything
     * with a tip; otherwise mode 1 takes a photo, mode 2 starts or stops video, and mode 3 starts
     * or stops a timelapse.
     */
    public void onStartClicked() {
        if (sdFreeSpace < 0) {
            showTipDialog(R.string.dialog_no_sd);
        } else if (sdFreeSpace >= 0 && sdFreeSpace < 450 * 1024) {
            showTipDialog(R.string.dialog_card_full);
        } else if (mode == 1) {
            // Photo path: the dialog is built 250 ms later while the button is disabled at once;
            // pendingAction 2 makes the 260 reply send the capture.
            if (canShoot) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        photoDialog = new Dialog(
                                AmbaMainWeiShiActivity.this,
                                R.style.amba_take_photo_dialog);
                        View photoLayout = LayoutInflater.from(
                                AmbaMainWeiShiActivity.this).inflate(
                                R.layout.amba_take_photo_dialog, null);
                        photoIngText = (TextView) photoLayout
                                .findViewById(R.id.take_photo_ing);
                        photoSuccText = (TextView) photoLayout
                                .findViewById(R.id.take_photo_succ);
                        photoSuccAnimator = ObjectAnimator.ofFloat(
                                photoSuccText, "alpha", 0.3f, 1, 0.3f);
                        photoSuccAnimator.setDuration(2000);
                        photoSuccAnimator.setRepeatCount(100);
                        photoSuccAnimator.setRepeatMode(ValueAnimator.RESTART);
                        photoSuccAnimator.start();

                        photoDialog.setContentView(photoLayout);
                        photoDialog.setCanceledOnTouchOutside(false);
                        photoDialog.setCancelable(false);
                        photoDialog.show();
                        photoDialog
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(
                                            DialogInterface dialog) {
                                        if (photoIngAnimator != null) {
                                            photoIngAnimator.cancel();
                                        }
                                    }
                                });
                    }
                }, 250);

                startButton.setClickable(false);
                startCaptureUi();
                pendingValue = "";
                pendingKey = "";
                pendingAction = 2;
                stopPreview();
            }
        } else if (mode == 2) {
            // Stopping clears the saved start time, so a reconnect computes 0 elapsed, and clears
            // recording 2.5 s later.
            if (recording) {
                recordState = 0;
                PreferencesUtils.saveValue(this, "LAST_RECORD_TIME", 0);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        recording = false;
                    }
                }, 2500);
                stopElapsedTimer();
                stopRecordingCommand();
            } else {
                // The start time is saved before recording begins, so reopening the screen during
                // recording can rebuild the counter from it.
                recording = true;
                PreferencesUtils.saveValue(this, "LAST_RECORD_TIME",
                        System.currentTimeMillis());
                recordDuration = 0;
                startElapsedTimer();
                startRecordingCommand();
            }
        } else if (mode == 3) {
            // Ignored while a stop is in progress; starting stops preview so the 260 reply with
            // pendingAction 5 sends the timelapse command.
            if (!timelapseStopping) {
                if (recording) {
                    recordState = 0;
                    PreferencesUtils.saveValue(this, "LAST_RECORD_TIME", 0);

                    stopTimelapse();


                } else {
                    recording = true;
                    PreferencesUtils.saveValue(this, "LAST_RECORD_TIME",
                            System.currentTimeMillis());
                    timelapseRecording = true;
                    timelapseStopping = false;
                    soundPool.play(soundIds.get(3), 1, 1, 0, 0, 1);
                    setTimelapseFactor();
                    stopPreview();
                    pendingAction = 5;
                }
            }
        }
    }


    /**
     * Runs once per stop: the flag set here stays until the 259 reply clears it. Views are reset
     * 500 ms later, and the 514 reply sends the timelapse stop.
     */
    public void stopTimelapse() {
        if (!timelapseStopping) {
            timelapseStopping = true;
            handler.postDelayed(new Runnable() {
                public void run() {
                    timelapseRecording = false;
                    loadingView.setVisibility(View.VISIBLE);
                    notSupportView.setVisibility(View.GONE);
                    notSupportView.setText("00:00:00");
                    notPreviewView.setVisibility(View.GONE);
                }
            }, 500);
            stopElapsedTimer();
            stopRecordingCommand();
        }
    }

    /**
     * Exit cleanup from the 258 reply: receiver, player and timer are released, then the thread
     * pauses one second before the connection is released.
     */
    public void releaseResources() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(disconnectReceiver);
            } catch (Exception e) {
            }
        }

        Log.d(logTag, "onDestroy");
        stopPlayerIfAny();
        stopElapsedTimer();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        cameraManager.release();
    }

    /**
     * Hides the overlay controls; the mode row becomes invisible rather than gone, so the layout
     * keeps its space.
     */
    public void hideControls() {
        historyButton.setVisibility(View.GONE);
        paramsLayout.setVisibility(View.GONE);

        settingsButton.setVisibility(View.GONE);
        recordTimeView.setVisibility(View.GONE);
        batteryView.setVisibility(View.GONE);
        resolutionView.setVisibility(View.GONE);
        modeLayout.setVisibility(View.INVISIBLE);
        if (mode == 3) {
            timelapseTimeView.setVisibility(View.GONE);
        }

    }

    /**
     * Back from history: pending steps are dropped, operations blocked for 2 s, and 259 is
     * requested; its reply, with pendingAction -1, restarts playback through the default branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(logTag, "--------requestCode = " + requestCode + "  resultCode="
                + resultCode);
        if (requestCode == AmbaCameraConnection.historyRequestCode) {
            returnedFromHistory = true;
            pendingAction = -1;
            canOperate = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canOperate = true;
                }
            }, 2000);
            cameraManager.sendCommandWithType(handler,
                    259, "none_force",
                    null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Exit through the on-screen back button: a blocking dialog, then 260 and 258; the 258
            // reply finishes the activity unless a player error is being recovered.
            case R.id.history_common_back:
                if (!recording && canOperate) {
                    processingDialog = new Dialog(AmbaMainWeiShiActivity.this,
                            R.style.amba_download_dialog);
                    View view = LayoutInflater.from(this).inflate(
                            R.layout.amba_processing_dialog,
                            null);
                    processingDialog.setContentView(view);
                    processingDialog.setCanceledOnTouchOutside(false);
                    processingDialog.setCancelable(false);
                    processingDialog.show();
                    cameraManager.sendCommandWithType(handler,
                            260, null,
                            null);
                    cameraManager.sendCommandWithType(handler,
                            258,
                            null, null);

                } else {
                    Toast.makeText(this,
                            R.string.stream_error_recording,
                            Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.amba_layout_format:
                showFormatDialog();
                break;
            case R.id.amba_layout_video_quality:
                // A value of 0 or below counts as no card here, including before the first
                // free-space reply.
                if (sdFreeSpace <= 0) {
                    showTipDialog(R.string.dialog_no_sd);
                } else if (!recording) {
                    showOptionPicker("video_quality");
                }
                break;
            case R.id.amba_main_root_layout:
                if (menuShown) {
                    hideModeSelector();
                }
                if (paramsLayout.getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    showControls();
                }
                break;
            case R.id.amba_resolution:
                if (menuShown) {
                    hideModeSelector();
                }
                if (sdFreeSpace <= 0) {
                    showTipDialog(R.string.dialog_no_sd);
                } else if (canShoot && !recording) {
                    if (mode == 1) {
                        showOptionPicker("photo_resolution");
                    } else if (mode == 2) {
                        showOptionPicker("video_resolution");
                    } else if (mode == 3) {
                        showOptionPicker("timelapse_video_resolution");
                    }

                } else {
                    Toast.makeText(this,
                            R.string.stream_error_recording,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.amba_main_action_settings:
                if (canShoot && !recording) {
                    showCameraSettings();
                } else {
                    Toast.makeText(this,
                            R.string.stream_error_recording,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.amba_main_action_history:
                if (menuShown) {
                    hideModeSelector();
                }
                if (sdFreeSpace <= 0) {
                    showTipDialog(R.string.dialog_no_sd);
                } else if (canShoot && !recording && canOperate && modeReady) {
                    Intent intent = new Intent();
                    intent.setClass(this,
                            AmbaHistoryMediaForWeiShiActivity.class);
                    startActivityForResult(intent, AmbaCameraConnection.historyRequestCode);
                    moviePlayer.stop();
                } else {
                    Toast.makeText(this,
                            R.string.stream_error_recording,
                            Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.amba_main_action_record_or_photo:
                onShootModeClick(R.id.amba_main_action_record_or_photo);
                break;
            case R.id.amba_main_action_start:
                // Accepts one tap per 3000 ms and only when history and mode switching have
                // settled.
                if (System.currentTimeMillis() - lastClickTime >= 3000
                        && canOperate && modeReady) {
                    lastClickTime = System.currentTimeMillis();
                    if (menuShown) {
                        hideModeSelector();
                    }
                    onStartClicked();
                }
                break;
            case R.id.amba_timelapse_time:
                if (menuShown) {
                    hideModeSelector();
                }
                if (!recording) {
                    showOptionPicker("timelapse_video_times");
                }
                break;
            case R.id.amba_main_action_item_select:
                if (modeReady && !recording && canShoot) {
                    if (menuShown) {
                        hideModeSelector();
                    } else {
                        showModeSelector();

                    }
                } else {
                    Toast.makeText(this,
                            R.string.stream_error_recording,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.amba_main_action_delay:
                onShootModeClick(R.id.amba_main_action_delay);
                break;
            case R.id.amba_weishi_mode_video:
                if (canShoot && !recording && canOperate && modeReady) {
                    pendingAction = 3;
                    enterMode();
                } else {
                    Toast.makeText(this,
                            R.string.stream_error_recording,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.amba_weishi_mode_photo:
                if (canShoot && !recording && canOperate && modeReady) {
                    pendingAction = 4;
                    enterMode();
                } else {
                    Toast.makeText(this,
                            R.string.stream_error_recording,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.amba_weishi_mode_video_timesl:
                if (canShoot && !recording && canOperate && modeReady) {
                    pendingAction = 9;
                    enterMode();
                } else {
                    Toast.makeText(this,
                            R.string.stream_error_recording,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Refits the surface with the last stream size; a 0×0 size is skipped by adjustVideoLayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustVideoLayout(videoWidth, videoHeight);
    }

    /**
     * Sets up the transparent status bar, connection, screen size and views, then sends 257; its
     * reply starts the status query that leads to preview. pendingStatus is set first so the first
     * 2 reply takes the preview-start path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amba_main_forweishi_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        pendingStatus = true;
        cameraManager = AmbaCameraConnection.getInstance();
        cameraManager.phoneIp = AmbaUtils.getWifiIpAddress(this);
        inflater = LayoutInflater.from(this);
        cameraManager.screenWidth = getResources().getDisplayMetrics().widthPixels;
        cameraManager.screenHeight = getResources().getDisplayMetrics().heightPixels;
        initViews();
        Log.d(logTag, "oncreate");
        cameraManager.sendCommandWithType(handler, 257, null, null);
        cameraManager.setContext(this);
        disconnectReceiver = new AmbaDisConnectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("disconnect_broadcast_action");
        registerReceiver(disconnectReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    /**
     * Stops every self-rescheduling message and the timer before releasing, so no callback touches
     * the connection afterwards; unregister errors are ignored because releaseResources may
     * already have unregistered.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(statusPollTask);
        handler.removeCallbacks(blinkTask);
        handler.removeMessages(10005);
        handler.removeMessages(10007);
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        try {
            unregisterReceiver(disconnectReceiver);
        } catch (Exception e) {
        }
        stopPlayerIfAny();
        cameraManager.release();
        Log.d(logTag, "onDestroy");
        super.onDestroy();
    }

    /**
     * Back is always consumed. When allowed it stops preview and sends 260 and 258, whose reply
     * finishes the activity; while recording it only shows a toast.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!backBlocked) {
                    if (!recording && canOperate ) {
                        processingDialog = new Dialog(
                                AmbaMainWeiShiActivity.this,
                                R.style.amba_download_dialog);
                        View view = LayoutInflater.from(this).inflate(
                                R.layout.amba_processing_dialog,
                                null);
                        processingDialog.setContentView(view);
                        processingDialog.setCanceledOnTouchOutside(false);
                        processingDialog.setCancelable(false);
                        processingDialog.show();
                        stopPreview();
                        cameraManager.sendCommandWithType(handler,
                                260,
                                null, null);
                        cameraManager.sendCommandWithType(handler,
                                258,
                                null, null);

                    } else {
                        Toast.makeText(this,
                                R.string.stream_error_recording,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removing both poll tasks ends their chains while hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        handler.removeCallbacks(batteryPollTask);
        handler.removeCallbacks(statusPollTask);
        Log.e(logTag, "-------------onPause-----");
    }

    /**
     * After a pause one battery and one status request restart both poll chains through their
     * replies.
     */
    @Override
    protected void onResume() {
        if (paused) {
            cameraManager.sendCommandWithType(handler,
                    13, null, null);
            paused = false;
            sendStatusRequest("free");
        }

        if (firstResume || recording || !canShoot || !modeReady) {
            firstResume = false;
        }
        Log.e(logTag, "-------------onResume-----");
        super.onResume();
    }

    /**
     * Restores the overlay controls; the record time shows only in video mode and the interval
     * only in timelapse mode.
     */
    public void showControls() {
        historyButton.setVisibility(View.VISIBLE);
        paramsLayout.setVisibility(View.VISIBLE);

        settingsButton.setVisibility(View.VISIBLE);
        batteryView.setVisibility(View.VISIBLE);
        resolutionView.setVisibility(View.VISIBLE);
        modeLayout.setVisibility(View.VISIBLE);
        if (mode == 3 || mode == 3) {
            timelapseTimeView.setVisibility(View.VISIBLE);
        }
        if (mode != 1 && mode != 3) {
            recordTimeView.setVisibility(View.VISIBLE);
        } else {
            recordTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks before formatting; confirm sends the format command and closes, cancel only closes.
     */
    public void showFormatDialog() {
        formatDialog = new Dialog(this, R.style.amba_download_dialog);
        formatDialog.setCancelable(false);
        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(
                this).inflate(R.layout.dialog_before_delete,
                null);
        formatDialog.setContentView(dialogLayout);
        TextView msg = (TextView) dialogLayout
                .findViewById(R.id.amba_weishi_download_title);
        msg.setText(R.string.ws_format_msg);
        TextView confirmBtn = (TextView) dialogLayout
                .findViewById(R.id.confirm_btn);
        confirmBtn.setText(R.string.ws_format_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFormatCard();
                formatDialog.dismiss();
            }
        });
        TextView cancelBtn = (TextView) dialogLayout
                .findViewById(R.id.cancel_btn);
        cancelBtn.setText(R.string.ws_format_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formatDialog.dismiss();
            }
        });
        formatDialog.show();

    }

    /**
     * The disconnect broadcast stops preview and closes the screen.
     */
    public class AmbaDisConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPreview();
            finish();
        }
    }

    /**
     * Each surface change hands the current surface to the player.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.v("------", "surface change");
        surface = holder.getSurface();
        moviePlayer.setSurface(surface);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}

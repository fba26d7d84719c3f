/*
 * Plays one video file, whose path comes from an intent extra, on a GLView through a Player.
 * onCreate wires the views, creates the player, binds it to the surface by its object pointer and
 * starts playback. Player callbacks are turned into messages for progressHandler: 10 when the
 * duration is known, 11 for progress and 12 on completion. The handler updates the time labels and
 * seek bar, or tears playback down. The button toggles between pause and resume, completion calls
 * release, which finishes the activity, and onDestroy frees the player and drops the references.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

@SuppressWarnings("deprecation")
public class VRPlayerOnePlanModeActivity extends Activity implements
		View.OnClickListener {

	private GLView surfaceView;

	private Player player;

	private TextView backButton;
	private ImageView changeModelView;

	private ImageButton playPauseButton;// 暂停
	private SeekBar seekBar;// 进度条
	private TextView currentTimeText;// 当前播放的进度时间
	private TextView totalTimeText;// 视频总时长

	private String videoPath = "";
	private int videoHeight = 0;
	private int videoWidth = 0;
	/**
	 * Duration in microseconds, as MediaFormat reports it; it stays 0 until onCheckoutInfo runs,
	 * so elapsed time reads as 0 before then.
	 */
	private float durationUs = 0;
	private int seekProgress = 0;
	private float playProgress = 0;
	private String videoMime = "";
	private String videoCodec = "";

	/**
	 * Starts true because playback begins in onCreate and the button starts with the pause icon.
	 */
	private boolean isPlaying = true;

	public Player.Listener playerListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The path is read before setupPlayer, which hands it to the player.
		videoPath = getIntent().getStringExtra("download_video_play_path");
		setContentView(R.layout.vr_player_layout);
		// Order matters: setupPlayer uses surfaceView, so the views must be found first, and play
		// needs the movie and listener already set.
		initViews();
		setupPlayer();
		startPlayback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// finalize is declared to throw Throwable, hence the broad catch; clearReferences still
		// runs if it fails.
		try {
			surfaceView.onPause();
			player.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		clearReferences();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopPlayback();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void initViews() {
		backButton = (TextView) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		changeModelView = (ImageView) findViewById(R.id.change_model);
		changeModelView.setVisibility(View.GONE);
		changeModelView.setOnClickListener(this);

		seekBar = (SeekBar) findViewById(R.id.vr_seekbar);

		playPauseButton = (ImageButton) findViewById(R.id.vr_play_or_pause);
		playPauseButton.setOnClickListener(this);
		// The pause icon matches isPlaying starting as true.
		playPauseButton.setBackgroundResource(R.drawable.amba_video_pause);

		currentTimeText = (TextView) findViewById(R.id.vr_play_current_time);
		totalTimeText = (TextView) findViewById(R.id.vr_play_total_time);
		surfaceView = (GLView) findViewById(R.id.vr_surface);
	}

	/**
	 * Created on the UI thread, so player callbacks from any thread reach the views through these
	 * messages.
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10:
				// Microseconds become whole seconds, e.g. 125,000,000 µs gives 125 s before
				// formatting.
				totalTimeText.setText(DateUitls
						.timeToFormatStrMinAndSec((long) (durationUs / 1e6f)));
				break;

			case 11:
				// The rate is treated as a fraction of the whole: 0.4 with a 125 s video sets
				// progress 40 and shows 50 s.
				float progressRate = (Float) msg.obj;
				seekBar.setProgress((int) (progressRate * 100));
				long vrSeekPositionSec = (long) (progressRate * (durationUs / 1e6f));
				currentTimeText.setText(DateUitls
						.timeToFormatStrMinAndSec(vrSeekPositionSec));
				break;
			case 12:// finished
				// Completion tears down the surface and player and finishes the activity.
				release();
				break;
			}
		}
	};

	public void setupPlayer() {
		playerListener = new Player.Listener() {

			@Override
			public void onStop() {

			}

			@Override
			public void onPlaying(float rate) {
				Message msg = new Message();
				msg.what = 11;
				msg.obj = rate;
				progressHandler.sendMessage(msg);
			}

			@Override
			public void onPlay() {
			}

			@Override
			public void onPerpare() {

			}

			@Override
			public void onError(int what, String msg) {
			}

			@Override
			public void onComplete() {
				Log.e("ylll", "oncomplete");
				progressHandler.sendEmptyMessage(12);
			}

			@Override
			public void onCheckoutInfo(ArrayList arrayList) {
				// Only the first format in the list is read, for duration, size and MIME type.
				if (arrayList != null) {
					MediaFormat format = (MediaFormat) arrayList.get(0);
					durationUs = format.getFloat(MediaFormat.KEY_DURATION);
					videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
					videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
					videoMime = format.getString(MediaFormat.KEY_MIME);
					progressHandler.sendEmptyMessage(10);
				}
			}
		};
		player = new Player();
		player.setMovie(videoPath);
		// The surface renders from the player's native object, so the player must exist before
		// this call.
		surfaceView.setDataSource(player.getObjectPointer(), 0);
		player.setListener(playerListener);
		surfaceView.showPlan();
	}

	public void startPlayback() {
		player.play();
	}

	public void stopPlayback() {
		player.stop();
	}

	/**
	 * Pauses the GL surface before freeing it and the player; finish runs even if freeing throws.
	 */
	public void release() {
		try {
			surfaceView.onPause();
			surfaceView.finalize();
			player.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		finish();
	}

	public void clearReferences() {
		surfaceView = null;
		player = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			stopPlayback();
			break;
		case R.id.vr_play_or_pause:
			// isPlaying is the only record of the state, and the icon always shows the action the
			// next tap will take.
			if (isPlaying) {
				isPlaying = false;
				playPauseButton.setBackgroundResource(R.drawable.amba_video_play);
				player.pause();
			} else {
				playPauseButton
						.setBackgroundResource(R.drawable.amba_video_pause);
				isPlaying = true;
				player.resume();
			}
			break;

		default:
			break;
		}
	}
}

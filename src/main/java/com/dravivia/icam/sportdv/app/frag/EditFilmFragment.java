/*
 * Lets the user open a video, preview it on a SurfaceView through EZMoviePlayer, trim a time range
 * by dragging two handles or the bar between them along a track, and export that range as a new
 * .mov file. onTouch turns handle pixel positions into startTime and endTime in milliseconds, and
 * updateRangeUi mirrors them onto a progress strip and two time labels. Holding a handle still for
 * one second switches to a fine mode, in which the whole track width stands for a two-second
 * window at that edge. A background ThumbnailTask fills the strip behind the track with stitched
 * frames. Views must be laid out before setVideoPath, because loading reads their measured widths.
 */
package com.dravivia.icam.sportdv.app.frag;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytalia.ezmediautils.EZMovieConvertor;
import cn.sytalia.ezmediautils.EZVideoThumbnailGenrator;
import cn.sytalia.mediacodec.EZMoviePlayer;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.activity.ChooseVideoForEditActivity;
import com.dravivia.icam.sportdv.app.amba.AmbaCameraConnection;
import com.dravivia.icam.sportdv.app.database.MediaInfo;
import com.dravivia.icam.sportdv.app.common.LogUtils;
import com.dravivia.icam.sportdv.app.common.MediaStoreUtils;
import com.dravivia.icam.sportdv.app.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class EditFilmFragment extends Fragment implements View.OnClickListener,
		View.OnTouchListener {
	private final String logTag = "EditFilmFragment_log";
	/**
	 * Values of dragMode: -1 idle, 0 left handle pressed, MODE_LEFT fine left drag, MODE_RIGHT
	 * right handle pressed, 3 fine right drag.
	 */
	private final int MODE_LEFT = 1;
	private final int MODE_RIGHT = 2;
	/**
	 * Whole seconds of the loaded video, set in loadVideo from an integer division, so 20500 ms
	 * gives 20.
	 */
	private long durationSeconds = 20;

	private String videoPath;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Surface surface;
	private EZMoviePlayer moviePlayer;
	private ImageButton playButton;

	private View rootView;
	private ImageButton backButton;
	private RelativeLayout editLayout;
	private RelativeLayout addLayout;
	private ProgressDialog progressDialog;
	
	private ImageButton saveButton;
	private RelativeLayout trackLayout;
	private TextView timeLabel;
	private TextView dragBar;
	private ImageButton addButton;
	private ImageButton leftHandle;
	private ImageButton rightHandle;
	private RelativeLayout.LayoutParams timeLabelParams;
	private RelativeLayout.LayoutParams leftHandleParams;
	private RelativeLayout.LayoutParams rightHandleParams;
	private RelativeLayout.LayoutParams dragBarParams;
	private EditCallback listener;
	private ImageView thumbnailView;
	
	/**
	 * Pixel snapshots of handle and bar positions taken on touch-down and updated while dragging;
	 * raw X values are screen coordinates.
	 */
	float leftHandleX;
	float rightHandleX;
	float leftPos;
	float leftHandleRight;
	float rightHandleLeft;
	float rightHandleRight;
	float dragTouchX;

	private ThumbnailTask thumbnailTask;
	private int trackWidth;
	private int labelTop;
	private int labelBottom;
	/**
	 * Pixel limits for a handle's left edge: 0 and the track width minus the right handle width,
	 * set in initLayoutParams.
	 */
	float minBound;
	float maxBound;
	/**
	 * Two-second time window that the full track width maps onto during a fine drag; outside fine
	 * mode these are not read.
	 */
	private float rangeStartMs;
	private float rangeEndMs;
	/**
	 * Thumbnail strip for the whole video, put back behind the track when a fine drag ends.
	 */
	private Bitmap stitchedBitmap;
	/**
	 * Selected range in milliseconds; playback, export and the save and back decisions all read
	 * these.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Time under the handle during a fine drag, copied into startTime or endTime.
	 */
	private long dragTime;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView progressText;

	/**
	 * Number of 100 ms progress ticks since playback started; the marker sits this many times
	 * pixelsPerTick from the strip's left edge.
	 */
	private int updateCount;

	/**
	 * Message 1 advances the playback marker; message 2 is the one-second long-press check posted
	 * on touch-down of a handle.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Lays the marker out directly, then queues progressUpdater again, so one tick runs
			// every 100 ms until the callbacks and message 1 are removed.
			case 1:
				progressText.setVisibility(View.VISIBLE);
				updateCount++;
				System.out.println("updateTimes=" + updateCount + "___"
						+ System.currentTimeMillis());
				progressText.layout(
						(int) (updateCount * pixelsPerTick + progressBar
								.getLeft()),
						progressTop,
						(int) (updateCount * pixelsPerTick
								+ progressBar.getLeft()) + progressText
								.getWidth(), progressBottom);
				uiHandler.postDelayed(progressUpdater, 100);
				break;
			// A long press counts only when the raw X stored by the latest move event equals the
			// touch-down raw X and the range is longer than 4 seconds. A message that fires after
			// release finds dragMode -1 and does nothing.
			case 2:
				if (dragMode == 0
						&& touchDownRawX == touchRawX
						&& endTime - startTime > 4000) {
					vibrator.vibrate(50);
					dragMode = MODE_LEFT;
					rightHandle.setVisibility(View.INVISIBLE);
					dragBar.setVisibility(View.INVISIBLE);
					// The window starts at startTime, so the track maps onto
					// startTime..startTime+2000. With startTime 5000 on a 1000 px track, a margin
					// of 500 px reads 6000 ms.
					rangeStartMs = startTime;
					rangeEndMs = startTime + 2000;
					dragTime = startTime;
					float labelTime = leftHandleParams.leftMargin * 1.0F
							/ trackLayout.getWidth()
							* (rangeEndMs - rangeStartMs) + rangeStartMs;
					timeLabel.setText(timeFormat.format(labelTime / 1000)
							+ getString(R.string.frag_edit_second));

					// Cancel any running generation before starting another, so only the newest
					// task holds thumbnailTask.
					if (thumbnailTask != null) {
						thumbnailTask.cancel(true);
					}

					thumbnailTask = new ThumbnailTask();
					thumbnailTask.execute(videoPath, startTime, endTime);
				} else if (dragMode == MODE_RIGHT && touchDownRawX == touchRawX
						&& endTime - startTime > 4000) {
					dragMode = 3;
					vibrator.vibrate(50);
					leftHandle.setVisibility(View.INVISIBLE);
					dragBar.setVisibility(View.INVISIBLE);
					rangeStartMs = endTime - 2000;
					rangeEndMs = endTime;
					// Keeps the label centred over the right handle; leftMargin is the same
					// position measured from the left, because the label's params have no right
					// alignment rule.
					timeLabelParams.rightMargin = rightHandleParams.rightMargin
							- labelWidth / 2 + rightHandle.getWidth() / 2;
					timeLabelParams.leftMargin = trackLayout.getWidth()
							- (rightHandleParams.rightMargin - labelWidth / 2 + rightHandle
									.getWidth() / 2) - labelWidth;
					timeLabel.setLayoutParams(timeLabelParams);
					// dragTime is taken from the track width minus the right margin, plus one
					// handle width, scaled into the two-second window.
					dragTime = (long) ((trackLayout.getWidth()
							- rightHandleParams.rightMargin + rightHandle
							.getWidth()) * 1.0F / trackLayout.getWidth()
							* (rangeEndMs - rangeStartMs) + rangeStartMs);
					timeLabel.setText(timeFormat.format(dragTime / 1000F)
							+ getString(R.string.frag_edit_second));

					if (thumbnailTask != null) {
						thumbnailTask.cancel(true);
					}
					thumbnailTask = new ThumbnailTask();
					thumbnailTask.execute(videoPath, startTime, endTime);
				}
				break;

			default:
				break;
			}
		}

	};
	/**
	 * Only posts message 1; removing this callback and message 1 together stops the tick loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			uiHandler.sendEmptyMessage(1);
		}
	};
	private RelativeLayout progressBg;
	private RelativeLayout progressBar;
	private int progressBgWidth;
	RelativeLayout.LayoutParams progressParams;
	private int progressTop;
	private int progressBottom;
	/**
	 * Pixels the marker advances per 100 ms tick, computed when playback starts.
	 */
	private double pixelsPerTick;
	/**
	 * Video length in milliseconds from the file metadata.
	 */
	private long videoDuration;
	int dragMode = -1;
	/**
	 * 0 right after loading, 1 when the range differs from the whole video, 2 when it equals the
	 * whole video or an export has finished; the save button branches on it.
	 */
	int editState = 0;
	/**
	 * Held while an export runs and set to null when its result has been shown.
	 */
	EZMovieConvertor movieConvertor;
	Vibrator vibrator;

	private String durationText;

	/**
	 * Shown while exporting and dismissed in the export completion runnable.
	 */
	AlertDialog savingDialog;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public EditFilmFragment() {

	}

	/**
	 * Called once per fragment instance from onCreateView, which caches rootView, so the listeners
	 * and the player set here last as long as the fragment.
	 */
	private void initViews(View root) {
		addButton = (ImageButton) root.findViewById(R.id.edit_film_add);
		addButton.setOnClickListener(this);
		thumbnailView = (ImageView) root.findViewById(R.id.edit_tool_re_bg_img);
		timeLabel = (TextView) root.findViewById(R.id.edit_tool_re_t);
		leftHandle = (ImageButton) root
				.findViewById(R.id.edit_tool_re_left_btn);
		rightHandle = (ImageButton) root
				.findViewById(R.id.edit_tool_re_right_btn);
		dragBar = (TextView) root.findViewById(R.id.edit_tool_rl);
		dragBar.setOnTouchListener(this);
		leftHandle.setOnTouchListener(this);
		rightHandle.setOnTouchListener(this);
		trackLayout = (RelativeLayout) root.findViewById(R.id.tttt);

	
		saveButton = (ImageButton) root.findViewById(R.id.frag_edit_film_edit_save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(this.getResources().getString(R.string.stream_wait_for_video));
		progressDialog.setCancelable(false);
		surfaceView = (SurfaceView) root.findViewById(R.id.frag_edit_film_sv);
		surfaceView.setOnClickListener(this);
		backButton = (ImageButton) root
				.findViewById(R.id.frag_edit_film_edit_back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		editLayout = (RelativeLayout) root
				.findViewById(R.id.frag_edit_film_edit_rl);
		addLayout = (RelativeLayout) root.findViewById(R.id.edit_film_add_rl);

		progressBg = (RelativeLayout) root.findViewById(R.id.edit_pro_blue_pro_bg);
		progressBar = (RelativeLayout) root.findViewById(R.id.edit_pro_blue_pro);
		startTimeText = (TextView) root.findViewById(R.id.edit_pro_start_time);
		endTimeText = (TextView) root.findViewById(R.id.edit_pro_end_time);
		progressText = (TextView) root.findViewById(R.id.edit_pro_pro);
		// The player is created before any surface exists; surfaceCreated hands it one later.
		moviePlayer = new EZMoviePlayer();
		surfaceHolder = surfaceView.getHolder();
		playButton = (ImageButton) root.findViewById(R.id.frag_edit_film_btn);
		playButton.setOnClickListener(this);
		// UI changes in these callbacks go through uiHandler so they run on the main looper
		// whichever thread the player calls from.
		moviePlayer.setListener(new EZMoviePlayer.Listener() {

			@Override
			public void onStop() {
				resetPlayback();
				Log.i(logTag, "onStop ");
			}

			@Override
			public void onStart() {
				// Width left for the marker divided by the number of 100 ms ticks in the range. A
				// 600 px strip, a 40 px marker and a 10000 ms range give 580 / 100 = 5.8 px per
				// tick.
				pixelsPerTick = (progressBar.getWidth() - progressText
						.getWidth() / 2)
						/ ((endTime - startTime) / 100d);

				Log.i(logTag, "onStart moveDis=" + pixelsPerTick
						+ "__(mChooseProBg.getWidth()="
						+ progressBar.getWidth() + "__mPro.getWidth()="
						+ progressText.getWidth() + "__endTime=" + endTime
						+ "__startTime=" + startTime);
				// Starts the tick loop; the button is hidden while playing and shows again through
				// resetPlayback or a pause.
				uiHandler.postDelayed(progressUpdater, 100);
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						playButton
								.setImageResource(R.drawable.movclip_btn_stop_edit);
						playButton.setEnabled(true);
						playButton.setVisibility(View.INVISIBLE);
					}
				});
			}

			@Override
			public void onPlaying(float position) {
				LogUtils.logError("onPlaying.position=" + position);
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						if (progressText.getVisibility() != View.VISIBLE) {
							progressText.setVisibility(View.VISIBLE);
						}
					}
				});
				// A reported position of exactly 1 is treated as the end of the range and restores
				// the idle controls.
				if (position == 1) {
					resetPlayback();
				}
			}

			@Override
			public void onPerpare() {

				Log.i(logTag, "on perpare ");
			}

			@Override
			public void onError(int errno, String msg) {
				Log.i(logTag, "errno (" + errno + ") " + msg);
			}

			@Override
			public void onComplete() {
				Log.i(logTag, "onComplete ");
				// Resets the tick count directly, not through uiHandler.
				updateCount=0;
			}

			@Override
			public void onCheckoutInfo(int width, int height, float duration) {
				Log.i(logTag, "width:" + width + " height:" + height
						+ " duration:" + duration);
			}
		});

		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.v(logTag, "surfaceDestroyed");
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.i(logTag, "surfaceCreated");
				// Stored so the player renders into this view; until this runs the player has no
				// surface.
				surface = holder.getSurface();
				moviePlayer.setSurface(surface);

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Log.i(logTag, "surfaceChanged format=" + format + ", width="
						+ width + ", height=" + height);
			}
		});
	}

	/**
	 * Stops the tick loop, hides the marker and shows an enabled play button; it is posted, so the
	 * player's stop and end callbacks can call it from any thread.
	 */
	private void resetPlayback() {

		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				updateCount = 0;
				uiHandler.removeMessages(1);
				uiHandler.removeCallbacks(progressUpdater);
				playButton.setImageResource(R.drawable.movclip_btn_play_edit);
				playButton.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.INVISIBLE);
				playButton.setEnabled(true);
			}
		});
	}

	/**
	 * Centres the label over the middle of a time range. With a 20000 ms video on a 1000 px track,
	 * 4000..8000 ms gives a middle of 6000 ms, that is 300 px, so leftMargin is 300 minus half the
	 * label width.
	 */
	private void moveTimeLabel(float left, float right) {
		float middle = (left + (right - left) / 2);
		int middleX = (int) (middle / videoDuration * trackLayout.getWidth());
		timeLabelParams.leftMargin = middleX - labelWidth / 2;
		timeLabel.setLayoutParams(timeLabelParams);
	}

	/**
	 * Last texts shown in the start and end labels, so setText runs only when the formatted value
	 * changes during a drag.
	 */
	String lastStartText = "";
	String lastEndText = "";
	/**
	 * At most one decimal and no trailing zero: 5000 ms prints as 5 and 5300 ms as 5.3.
	 */
	DecimalFormat timeFormat = new DecimalFormat("#.#");

	/**
	 * The parameters hide the fields of the same names. With a 600 px background, a 20000 ms video
	 * and 5000..15000 ms, the strip gets left 150, width 300 and a right margin of the background
	 * width minus 450.
	 */
	private void updateRangeUi(float startTime, float endTime) {
		int left, right;
		left = (int) ((progressBgWidth * startTime) / videoDuration);
		right = (int) ((progressBgWidth * endTime) / videoDuration);
		progressParams.leftMargin = left;
		progressParams.rightMargin = progressBg.getWidth() - right;
		progressParams.width = right - left;
		progressBar.setLayoutParams(progressParams);
		String mStartText = timeFormat.format((startTime / 1000d))
				+ getString(R.string.frag_edit_second);
		if (!lastStartText.equals(mStartText)) {
			lastStartText = mStartText;
			startTimeText.setText(lastStartText);
		}
		String mEndText = timeFormat.format((endTime / 1000d))
				+ getString(R.string.frag_edit_second);

		if (!lastEndText.equals(mEndText)) {
			lastEndText = mEndText;
			endTimeText.setText(lastEndText);
		}
	}

	/**
	 * Reads the duration and first video track size, fits the surface to the edit area width,
	 * prepares the player, resets the range to the whole video and starts thumbnails for it. It
	 * reads measured widths, so it must run after layout.
	 */
	private void loadVideo() {
		if (trackLayout.getVisibility() == View.GONE) {
			trackLayout.setVisibility(View.VISIBLE);
		}
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		r.setDataSource(videoPath);
		// The file must report a duration; extractMetadata yields null otherwise and the parse
		// throws.
		videoDuration = Long.valueOf(r
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		durationText = timeFormat.format(videoDuration / 1000d);
		// release declares IOException in newer platform versions; a failure there is ignored.
		try { r.release(); } catch (IOException e) { }
		// Must run before the handle params are applied below, because it builds them from the
		// current view sizes.
		initLayoutParams();
		float mWidth = editLayout.getWidth();
		editState = 0;
		MediaExtractor media = new MediaExtractor();
		float width = 0;
		float height = 0;
		try {
			media.setDataSource(videoPath);
			int trackCount = media.getTrackCount();
			for (int i = 0; i < trackCount; ++i) {
				MediaFormat format = media.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				// A missing frame rate key only prints a stack trace; the loop goes on to the mime
				// check.
				try {
					format.getInteger(MediaFormat.KEY_FRAME_RATE);
				} catch (Exception e) {
					e.printStackTrace();

				}

				// The first track whose mime contains video/ supplies the size, and the loop stops
				// there.
				if (mime.contains("video/")) {
					width = format.getInteger(MediaFormat.KEY_WIDTH);
					height = format.getInteger(MediaFormat.KEY_HEIGHT);
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		media.release();
		// Keeps the aspect ratio at the edit area width: a 1080 px area and a 1920x1080 video give
		// a scale of 0.5625 and a height of 607 px.
		float mWidthHeightScale = mWidth / width;
		float mRealHeight = height * mWidthHeightScale;
		RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(surfaceView.getLayoutParams());
		surfaceParams.height = (int) mRealHeight;

		surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		surfaceView.setLayoutParams(surfaceParams);
		moviePlayer.setMovie(videoPath);
		moviePlayer.perpare();
		playButton.setImageResource(R.drawable.movclip_btn_play_edit);
		playButton.setVisibility(View.VISIBLE);
		startTime = 0;
		endTime = videoDuration;
		// videoDuration / 1000 is a long division, so the formatted text is a whole number and
		// parses as a long.
		durationSeconds = Long.parseLong(timeFormat.format(videoDuration
				/ 1000));
		leftHandle.setLayoutParams(leftHandleParams);
		rightHandle.setLayoutParams(rightHandleParams);
		// Centres the label on the track by setting its bounds directly, without layout params.
		timeLabel.layout(trackWidth / 2 - timeLabel.getWidth() / 2, labelTop,
				trackWidth / 2 + timeLabel.getWidth() / 2, labelBottom);
		dragBar.setLayoutParams(dragBarParams);
		progressBar.setLayoutParams(progressParams);
		timeLabel.setText(timeFormat.format(videoDuration / 1000F)
				+ getString(R.string.frag_edit_second));

		// step is the share of the video that two seconds take and stepPX its width in pixels. A
		// 1000 px track and a 20000 ms video give stepPX 100, so coarse drags keep the handles at
		// least 95 px apart.
		step = 2000d / videoDuration;
		stepPX = (int) (trackWidth * 2000d / videoDuration);
		trackLayout.setVisibility(View.VISIBLE);
		moviePlayer.seekTo(1);
		moviePlayer.seekTo(-1);

		if (thumbnailTask != null) {
			thumbnailTask.cancel(true);
		}

		thumbnailTask = new ThumbnailTask();
		// Passes floats 0 and the full duration, so the range check in generateThumbnails matches
		// and the result is kept as stitchedBitmap.
		thumbnailTask.execute(videoPath, 0F, videoDuration * 1.0F);
	}

	/**
	 * Builds fresh layout params from the views' current measured sizes, so it needs a completed
	 * layout pass. It also resets the bounds, label geometry, strip geometry, save icon and the
	 * start and end texts.
	 */
	private void initLayoutParams() {
		progressParams = new RelativeLayout.LayoutParams(progressBg.getWidth(),
				progressBg.getHeight());
		progressParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		progressParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		timeLabelParams = new RelativeLayout.LayoutParams(
				timeLabel.getWidth(), timeLabel.getHeight());

		leftHandleParams = new RelativeLayout.LayoutParams(
				leftHandle.getWidth(), leftHandle.getHeight());
		leftHandleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		rightHandleParams = new RelativeLayout.LayoutParams(
				rightHandle.getWidth(), rightHandle.getHeight());
		rightHandleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		dragBarParams = new RelativeLayout.LayoutParams(dragBar.getWidth(),
				dragBar.getHeight());
		dragBarParams.addRule(RelativeLayout.LEFT_OF, R.id.edit_tool_re_right_btn);
		dragBarParams.addRule(RelativeLayout.RIGHT_OF,
				R.id.edit_tool_re_left_btn);

		labelWidth = timeLabel.getWidth();
		leftHandleX = minBound;
		rightHandleX = maxBound;
		trackWidth = trackLayout.getWidth();
		minBound = 0;

		// Largest left edge the right handle may take while staying inside the track.
		maxBound = (float) trackWidth - rightHandle.getWidth();
		leftHandleX = 0;
		rightHandleX = trackWidth - rightHandle.getWidth();
		labelBottom = timeLabel.getBottom();
		labelTop = timeLabel.getTop();
		progressBgWidth = progressBg.getWidth();
		progressTop = progressBar.getTop();
		progressBottom = progressBar.getBottom();
		saveButton.setImageResource(R.drawable.edit_film_save_back);
		startTimeText.setText("0" + getString(R.string.frag_edit_second));
		endTimeText.setText(timeFormat.format((videoDuration / 1000F))
				+ getString(R.string.frag_edit_second));
	}

	/**
	 * Cuts startTime..endTime, in seconds, into a file named after the current time in the film
	 * directory, on a new thread. On success the file is added to the media store; on failure any
	 * partial file is deleted. editState becomes 2 either way, so a later save press goes back to
	 * the add screen.
	 */
	public void exportClip() {

		movieConvertor = new EZMovieConvertor();
		movieConvertor.setInputFile(videoPath);
		final String movName = System.currentTimeMillis() + ".mov";
		final String dirPath = AmbaCameraConnection.filmDir + "/";
		
		movieConvertor.setOutputFile(dirPath + movName);
		movieConvertor.setTimeRange(startTime / 1000F, endTime / 1000F);
		new Thread() {

			@Override
			public void run() {
				super.run();
				movieConvertor.start(new EZMovieConvertor.Listener() {

					@Override
					public void onProcess(float ratio) {
						LogUtils.logError(logTag, "保存进度:" + ratio);
					}

					@Override
					public void onComplete(final int errno, String msg) {
						editState = 2;
						if (errno == 0) {
							MediaStoreUtils.saveVideoToMediaStore(
									getActivity(), dirPath + movName,
									"video/mp4");
						} else {
							File file = new File(dirPath + movName);
							if (file.exists()) {
								file.delete();
							}
						}

						// Dialog, icon and toast changes are posted to uiHandler because
						// onComplete runs off the main thread.
						uiHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								saveButton
										.setImageResource(R.drawable.edit_film_save_back);
								if (savingDialog != null && savingDialog.isShowing()) {
									savingDialog.dismiss();
								}
								if (errno == 0) {
									MediaInfo p = new MediaInfo();
									p.setmFilePath(dirPath + movName);
									Toast.makeText(
											getActivity(),
											R.string.edit_film_save_success,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getActivity(),
											R.string.edit_film_save_fail,
											Toast.LENGTH_SHORT).show();
								}
								movieConvertor = null;
								System.gc();
							}
						}, 100);
					}
				});
			}

		}.start();
	}

	/**
	 * Public entry for loading a video. It stops any playing or paused playback and shuts the
	 * player down before loadVideo prepares it for the new path; the views must already exist and
	 * be laid out.
	 */
	public void setVideoPath(String filePath) {
		addLayout.setVisibility(View.GONE);
		editLayout.setVisibility(View.VISIBLE);
		if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing
				|| moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Paused) {
			moviePlayer.stop();
		}
		moviePlayer.shutdown();
		this.videoPath = filePath;
		playButton.setEnabled(true);
		loadVideo();
	}

	/**
	 * Every dialog and chooser launch here uses request code 10001.
	 */
	@SuppressLint("ObjectAnimatorBinding")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_film_add:
			startActivityForResult(new Intent(getActivity(),
					ChooseVideoForEditActivity.class), 10001);
			break;
		// A tap on the video pauses playback only while it is playing; in other states it does
		// nothing.
		case R.id.frag_edit_film_sv:
			if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing) {
				moviePlayer.pause();
				playButton.setImageResource(R.drawable.movclip_btn_play_edit);
				playButton.setEnabled(true);
				playButton.setVisibility(View.VISIBLE);
				uiHandler.removeCallbacks(progressUpdater);
				uiHandler.removeMessages(1);
				uiHandler.removeCallbacksAndMessages(null);
			}
			break;
		// The button is disabled until the player's onStart or the resume branch enables it again.
		// Prepared or stopped plays the range, paused resumes it, and any other state pauses.
		case R.id.frag_edit_film_btn:
			if (!TextUtils.isEmpty(videoPath)) {
				playButton.setEnabled(false);
				if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.StatePerpared
						|| moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Stopped) {
					moviePlayer.playBetween(startTime / 1000F, endTime / 1000F);
				} else if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Paused) {
					moviePlayer.resume();
					playButton
							.setImageResource(R.drawable.movclip_btn_stop_edit);
					playButton.setEnabled(true);
					playButton.setVisibility(View.INVISIBLE);

					uiHandler.postDelayed(progressUpdater, 100);
				} else {
					moviePlayer.pause();
					playButton.setImageResource(R.drawable.movclip_btn_play_edit);
					playButton.setEnabled(true);
					playButton.setVisibility(View.VISIBLE);
					uiHandler.removeCallbacks(progressUpdater);
					uiHandler.removeMessages(1);
					uiHandler.removeCallbacksAndMessages(null);
				}
			}
			break;
		case R.id.frag_edit_film_edit_back:
			// Asks for confirmation only when the range was changed; otherwise it pauses and opens
			// the chooser at once.
			if (editState == 1 && (startTime != 0 || endTime < videoDuration)) {
				if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing) {
					moviePlayer.pause();
					playButton
							.setImageResource(R.drawable.movclip_btn_play_edit);
					playButton.setVisibility(View.VISIBLE);
					uiHandler.removeCallbacks(progressUpdater);
					uiHandler.removeMessages(1);
					uiHandler.removeCallbacksAndMessages(null);
				}

				final AlertDialog giveUpDialog = new AlertDialog.Builder(getActivity())
						.create();
				giveUpDialog.setMessage(getString(R.string.frag_edit_give_up));
				giveUpDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.sure),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								moviePlayer.pause();
								playButton
										.setImageResource(R.drawable.movclip_btn_play_edit);
								playButton.setEnabled(true);
								playButton.setVisibility(View.VISIBLE);
								uiHandler.removeCallbacks(progressUpdater);
								uiHandler.removeMessages(1);
								uiHandler.removeCallbacksAndMessages(null);
								startActivityForResult(new Intent(
										getActivity(),
										ChooseVideoForEditActivity.class),
										10001);
							}
						});
				giveUpDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.edit_frag_dialog_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								giveUpDialog.dismiss();
							}
						});
				giveUpDialog.setCancelable(false);
				giveUpDialog.setCanceledOnTouchOutside(false);
				giveUpDialog.show();
			} else {
				moviePlayer.pause();
				playButton.setImageResource(R.drawable.movclip_btn_play_edit);
				playButton.setEnabled(true);
				playButton.setVisibility(View.VISIBLE);
				uiHandler.removeCallbacks(progressUpdater);
				uiHandler.removeMessages(1);
				uiHandler.removeCallbacksAndMessages(null);
				startActivityForResult(new Intent(getActivity(),
						ChooseVideoForEditActivity.class), 10001);
			}
			break;
		case R.id.frag_edit_film_edit_save:
			if (!TextUtils.isEmpty(videoPath)) {
				// A save press with the whole video selected does no export and just returns to
				// the add screen.
				if (endTime == videoDuration && startTime == 0) {
					if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing) {
						moviePlayer.pause();
						playButton
								.setImageResource(R.drawable.movclip_btn_play_edit);
						playButton.setVisibility(View.VISIBLE);
						uiHandler.removeCallbacks(progressUpdater);
						uiHandler.removeMessages(1);
						uiHandler.removeCallbacksAndMessages(null);
					}
					editLayout.setVisibility(View.GONE);
					addLayout.setVisibility(View.VISIBLE);
					return;
				}
				if (editState == 1) {
					// Only ranges longer than 2 seconds are exported; shorter ones show a toast
					// and leave the state unchanged.
					if (endTime - startTime > 2000) {

						if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing) {
							moviePlayer.pause();
							playButton
									.setImageResource(R.drawable.movclip_btn_play_edit);
							playButton.setVisibility(View.VISIBLE);
							uiHandler.removeCallbacks(progressUpdater);
							uiHandler.removeMessages(1);
							uiHandler.removeCallbacksAndMessages(null);

						}
						savingDialog = new AlertDialog.Builder(getActivity()).create();
						savingDialog.setMessage(getString(R.string.frag_edit_saving));
						savingDialog.setCancelable(false);
						savingDialog.setCanceledOnTouchOutside(false);
						savingDialog.show();
						exportClip();
					} else {
						Toast.makeText(getActivity(), R.string.edit_frag_less_5s,Toast.LENGTH_SHORT).show();
					}
				} else if (editState == 2) {
					editLayout.setVisibility(View.GONE);
					addLayout.setVisibility(View.VISIBLE);
					if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing) {
						moviePlayer.pause();
						playButton
								.setImageResource(R.drawable.movclip_btn_play_edit);
						playButton.setVisibility(View.VISIBLE);
						uiHandler.removeCallbacks(progressUpdater);
						uiHandler.removeMessages(1);
						uiHandler.removeCallbacksAndMessages(null);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.logError("#####onCreate");
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		// Makes sure the directory that exportClip writes into exists before any export starts.
		File mFilmDir = new File(AmbaCameraConnection.filmDir);
		if (!mFilmDir.exists() || !mFilmDir.isDirectory()) {
			mFilmDir.mkdirs();
		}
		vibrator = (Vibrator) getActivity().getApplication().getSystemService(
				Service.VIBRATOR_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.logError("#####onCreateView");
		// The view is inflated and wired once and reused, so the player and listeners outlive view
		// recreation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_edit_film, container,
					false);
			initViews(rootView);
		}
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	/**
	 * When the fragment is hidden, playback pauses and every pending uiHandler message and
	 * callback is dropped, including a pending long-press check.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing) {
				moviePlayer.pause();
				playButton.setImageResource(R.drawable.movclip_btn_play_edit);
				playButton.setEnabled(true);
				playButton.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
			}
			uiHandler.removeCallbacks(progressUpdater);
			uiHandler.removeMessages(1);
			uiHandler.removeCallbacksAndMessages(null);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing) {
			moviePlayer.pause();
			playButton.setImageResource(R.drawable.movclip_btn_play_edit);
			playButton.setEnabled(true);
			playButton.setVisibility(View.VISIBLE);
			uiHandler.removeCallbacks(progressUpdater);
			uiHandler.removeMessages(1);
			uiHandler.removeCallbacksAndMessages(null);

		}
	}

	public interface EditCallback {
	}

	/**
	 * 100 ms after resuming with a video loaded, the player seeks to one second before startTime.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!TextUtils.isEmpty(videoPath))
		uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				moviePlayer.seekTo(1);
				moviePlayer.seekTo(startTime / 1000F - 1.0F);
			}
		}, 100);
		LogUtils.logError("#####onResume");
	}

	/**
	 * step and stepPX are set in loadVideo; before that, stepPX 0 makes the handle gap check in
	 * onTouch always pass.
	 */
	double step = 1;
	int stepPX = 0;

	int labelWidth = 0;
	float touchDownRawX = 0;
	float touchRawX = 0;
	int touchDownX = 0;
	float leftTouchX;
	float rightTouchX;

	/**
	 * Handles the left handle, the right handle and the bar. Down records positions and may arm
	 * the long press, move changes the range, and up commits fine mode and restarts playback. It
	 * always returns false.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		int crtX = (int) event.getX();
		switch (action) {
		// For handles, a message 2 is queued one second ahead; if the finger has not moved by
		// then, fine mode starts.
		case MotionEvent.ACTION_DOWN:
			touchDownX = crtX;
			switch (view.getId()) {
			case R.id.edit_tool_re_left_btn:
				leftHandleX = leftHandle.getX();
				leftTouchX = event.getRawX();
				touchDownRawX = event.getRawX();
				updateCount = 0;

				dragMode = 0;

				Message ms = new Message();
				ms.what = 2;
				uiHandler.sendMessageDelayed(ms, 1000);
				break;
			case R.id.edit_tool_re_right_btn:
				rightHandleX = rightHandle.getX();
				rightTouchX = event.getRawX();
				touchDownRawX = event.getRawX();
				dragMode = MODE_RIGHT;
				updateCount = 0;
				Message mms = new Message();
				mms.what = 2;
				uiHandler.sendMessageDelayed(mms, 1000);
				break;
			case R.id.edit_tool_rl:
				leftHandleX = leftHandle.getX();
				rightHandleX = rightHandle.getX();
				dragTouchX = event.getRawX();
				break;
			}
			// Any touch stops playing or paused playback, so a later up event starts playing the
			// new range from its start.
			if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Playing
					|| moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Paused) {
				playButton.setImageResource(R.drawable.movclip_btn_play_edit);
				moviePlayer.stop();
				playButton.setVisibility(View.VISIBLE);
			}
			timeLabel.setVisibility(View.VISIBLE);
			// Edge snapshots are clamped to minBound and maxBound so later bound checks start
			// inside the track.
			leftPos = leftHandle.getLeft();
			if (leftPos < minBound) {
				leftPos = minBound;
			}
			leftHandleRight = leftHandle.getRight();
			rightHandleLeft = rightHandle.getLeft();
			if (rightHandleLeft > maxBound) {
				rightHandleLeft = maxBound;
			}
			rightHandleRight = rightHandle.getRight();
			break;
		case MotionEvent.ACTION_UP:
			moviePlayer.seekTo(-1);
			timeLabel.setVisibility(View.INVISIBLE);
			// Fine left: the exact time becomes startTime and the handle moves back to its place
			// on the full-video scale. With 6000 ms of a 20000 ms video on a 1000 px track,
			// leftMargin is 300.
			if (dragMode == MODE_LEFT) {
				rightHandle.setVisibility(View.VISIBLE);
				dragBar.setVisibility(View.VISIBLE);
				thumbnailView.setImageBitmap(stitchedBitmap);
				startTime = dragTime;
				leftHandleParams.leftMargin = (int) (startTime * 1.0F
						/ videoDuration * trackLayout.getWidth());
				leftHandle.setLayoutParams(leftHandleParams);
			} else if (dragMode == 3) {
				rightHandleParams.rightMargin = (int) (trackLayout.getWidth() - endTime
						* 1.0F / videoDuration * trackLayout.getWidth())
						- rightHandle.getWidth();
				rightHandle.setLayoutParams(rightHandleParams);
				leftHandle.setVisibility(View.VISIBLE);
				dragBar.setVisibility(View.VISIBLE);
				thumbnailView.setImageBitmap(stitchedBitmap);
			}
			// Clearing dragMode here makes any long-press message still queued do nothing.
			dragMode = -1;

			if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.StatePerpared
					|| moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Stopped) {
				moviePlayer.playBetween(startTime / 1000F, endTime / 1000F);
			} else if (moviePlayer.getState() == EZMoviePlayer.EZMoviePlayerState.Paused) {
				moviePlayer.resume();
				playButton
						.setImageResource(R.drawable.movclip_btn_stop_edit);
				playButton.setEnabled(true);
				playButton.setVisibility(View.INVISIBLE);

				uiHandler.postDelayed(progressUpdater, 100);
			}

			break;
		case MotionEvent.ACTION_MOVE:
			int Xdiff = 0;
			switch (view.getId()) {
			case R.id.edit_tool_re_left_btn:
				// Xdiff is the finger's offset from the touch-down point in the view's own
				// coordinates, added to the margin on each event.
				Xdiff = crtX - touchDownX;
				touchRawX = event.getRawX();
				float LXdiff = event.getRawX() - leftTouchX;
				if (dragMode == MODE_LEFT) {
					leftPos = LXdiff + view.getLeft();
					// In fine mode the margin maps into the two-second window: 250 px on a 1000 px
					// track with a 5000..7000 ms window gives 5500 ms.
					if (leftPos > minBound && leftPos < maxBound) {
						editState = 1;
						leftHandleParams.leftMargin += Xdiff;
						leftHandle.setLayoutParams(leftHandleParams);
						timeLabelParams.leftMargin = leftHandleParams.leftMargin
								- labelWidth / 2 + leftHandle.getWidth() / 2;
						timeLabel.setLayoutParams(timeLabelParams);
						leftTouchX = event.getRawX();
						dragTime = (long) ((leftHandleParams.leftMargin * 1.0F
								/ trackLayout.getWidth()
								* (rangeEndMs - rangeStartMs) + rangeStartMs));
						timeLabel.setText(timeFormat.format(dragTime / 1000f)
								+ getString(R.string.frag_edit_second));
						startTime = dragTime;
						moviePlayer.seekTo(startTime / 1000F);
						updateRangeUi(startTime, endTime);
					}
				} else {
					leftPos = view.getLeft() + LXdiff;
					if (leftPos < minBound) {
						leftPos = minBound;
					}
					rightHandleLeft = rightHandle.getLeft();
					if (rightHandleLeft > maxBound) {
						rightHandleLeft = maxBound;
					}
					leftHandleRight = view.getRight() + LXdiff;
					float rightLeft = rightHandle.getLeft();
					float newLeft = LXdiff + view.getLeft();
					// Moves only when the new left edge stays at least 95% of stepPX left of the
					// right handle: with stepPX 100, a gap of 95 px passes.
					if (leftPos > minBound
							&& rightLeft - newLeft + stepPX / 20 >= stepPX) {
						leftHandleParams.leftMargin += Xdiff;
						leftHandle.setLayoutParams(leftHandleParams);
						editState = 1;
						leftHandleX = leftHandle.getX();
						leftTouchX = event.getRawX();
						// Pixel position over the usable width times the duration: with a 1000 px
						// track and a 40 px handle, leftPos 480 gives 480 / 960 × 20000 = 10000
						// ms.
						startTime = (long) ((leftPos / (trackWidth - rightHandle
								.getWidth()) * videoDuration));
						if (startTime < 0) {
							startTime = 0;
						}
						// In coarse mode the label shows the length of the range, not a point in
						// time.
						timeLabel
								.setText(timeFormat
										.format((endTime - startTime) / 1000f)
										+ getString(R.string.frag_edit_second));
						moveTimeLabel(startTime, endTime);
						updateRangeUi(startTime, endTime);
						moviePlayer.seekTo(startTime / 1000F);
					}
				}
				break;
			case R.id.edit_tool_re_right_btn:
				Xdiff = crtX - touchDownX;
				float RXdiff = event.getRawX() - rightTouchX;
				touchRawX = event.getRawX();
				rightHandleLeft = view.getLeft() + RXdiff;
				if (dragMode == 3) {
					// Fine right uses the same pixel bounds as coarse dragging but maps the margin
					// into the two-second window ending at the old endTime.
					if (rightHandleLeft > minBound
							&& rightHandleLeft < maxBound) {
						editState = 1;
						rightHandleParams.rightMargin -= Xdiff;
						rightHandle.setLayoutParams(rightHandleParams);
						rightTouchX = event.getRawX();
						timeLabelParams.rightMargin = rightHandleParams.rightMargin
								- labelWidth / 2 + rightHandle.getWidth() / 2;
						timeLabelParams.leftMargin = trackLayout.getWidth()
								- (rightHandleParams.rightMargin - labelWidth
										/ 2 + rightHandle.getWidth() / 2)
								- labelWidth;
						timeLabel.setLayoutParams(timeLabelParams);
						dragTime = (long) ((trackLayout.getWidth()
								- rightHandleParams.rightMargin + rightHandle
								.getWidth()) * 1.0F / trackLayout.getWidth()
								* (rangeEndMs - rangeStartMs) + rangeStartMs);
						timeLabel.setText(timeFormat.format(dragTime / 1000f)
								+ getString(R.string.frag_edit_second));
						endTime = dragTime;
						moviePlayer.seekTo(endTime / 1000F);
						updateRangeUi(startTime, endTime);
					}
				} else {
					if (rightHandleLeft > maxBound) {
						rightHandleLeft = maxBound;
					}
					rightHandleRight = view.getRight() + RXdiff;
					// Same minimum gap as the left handle, and the left edge must stay below
					// maxBound, so endTime cannot reach the last pixel by dragging.
					if (RXdiff + view.getLeft() - leftHandle.getLeft() + stepPX / 20 >= stepPX
							&& rightHandleLeft < maxBound) {
						// Same scale as the left handle: rightHandleLeft 720 on a 1000 px track
						// with a 40 px handle gives 720 / 960 × 20000 = 15000 ms, capped at the
						// duration.
						endTime = (long) ((rightHandleLeft / (trackWidth - rightHandle
								.getWidth())) * videoDuration);
						if (endTime > videoDuration) {
							endTime = videoDuration;
						}
						editState = 1;
						timeLabel
								.setText(timeFormat
										.format((endTime - startTime) / 1000f)
										+ getString(R.string.frag_edit_second));
						rightHandleParams.rightMargin -= Xdiff;
						rightHandle.setLayoutParams(rightHandleParams);
						rightHandleX = rightHandle.getX();
						rightTouchX = event.getRawX();
						moveTimeLabel(startTime, endTime);
						updateRangeUi(startTime, endTime);
					}
				}
				break;
			case R.id.edit_tool_rl:
				// Moves both handles by the same offset, and only while both stay strictly inside
				// the bounds, so the range keeps its length in pixels.
				Xdiff = crtX - touchDownX;
				float dragX = event.getRawX() - dragTouchX;
				int tempLX = (int) (leftPos + dragX);
				int tempRX = (int) (dragX + rightHandleLeft);
				if (tempLX > minBound && tempRX < maxBound) {
					leftHandleParams.leftMargin += Xdiff;
					leftHandle.setLayoutParams(leftHandleParams);
					rightHandleParams.rightMargin -= Xdiff;
					rightHandle.setLayoutParams(rightHandleParams);
					dragTouchX = event.getRawX();
					leftPos = leftHandle.getLeft();
					rightHandleLeft = rightHandle.getLeft();
					// getX and getLeft still give the positions from the last layout pass, because
					// new layout params only take effect on the next layout.
					startTime = (long) ((leftHandle.getX()
							/ (trackWidth - rightHandle.getWidth()) * videoDuration));
					endTime = (long) ((rightHandle.getLeft() * videoDuration) / (trackWidth - rightHandle
							.getWidth()));
					moviePlayer.seekTo(startTime / 1000F);
					moveTimeLabel(startTime, endTime);
					updateRangeUi(startTime, endTime);

				}
				break;
			}

			String startTimeStr = timeFormat.format((startTime / 1000d));
			String endTimeStr = timeFormat.format((endTime / 1000d));
			System.out.println("startTime=" + startTime + "__endTime="
					+ endTime + "__mCurrentVideoDuration=" + videoDuration
					+ "__startTimeStr=" + startTimeStr + "__endTimeStr="
					+ endTimeStr + "_secondDuration=" + durationText);
			// The range counts as the whole video when the formatted texts match, not the raw
			// values. With a 20000 ms video, endTime 19960 formats as 20, so it still sets
			// editState 2 and the back icon.
			if ("0".equals(startTimeStr) && (durationText.equals(endTimeStr))) {
				if (saveButton.getDrawable() != getResources().getDrawable(
						R.drawable.edit_film_save_back))
					saveButton.setImageResource(R.drawable.edit_film_save_back);
				editState = 2;

			} else {
				if (saveButton.getDrawable() != getResources().getDrawable(
						R.drawable.edit_film_save))
					saveButton.setImageResource(R.drawable.edit_film_save);
				editState = 1;
			}

			break;
		}
		return false;
	}

	/**
	 * generateThumbnails runs on the background thread; the frames arrive through the generator's
	 * listener and are posted to the UI as they come, while the task itself returns null.
	 */
	class ThumbnailTask extends
			AsyncTask<Object, ArrayList<Bitmap>, Bitmap> {

		@Override
		protected void onPostExecute(Bitmap result) {
			handlePostExecute(result);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			return generateThumbnails(params);
		}

		@Override
		protected void onCancelled(Bitmap result) {
			handleCancelled(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected Bitmap generateThumbnails(Object... params) {
			// range bounds arrive either as Float or as Long
			final float start = ((Number) params[1]).floatValue();
			final float end = ((Number) params[2]).floatValue();
			final ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
			// Five sample times in seconds: one second after the start, the quarter, half and
			// three-quarter points, and one second before the end. 0..20000 ms gives 1, 5, 10, 15
			// and 19.
			final float times[] = new float[] { start / 1000 + 1,
					start / 1000 + (end - start) / 4000,
					start / 1000 + (end - start) / 2000,
					start / 1000 + (end - start) * 3 / 4000, (end - start + start)
							/ 1000 - 1 };
			EZVideoThumbnailGenrator genrator = new EZVideoThumbnailGenrator();
			genrator.setMovieFile(videoPath);
			genrator.resize(640, 360);
			for (int index = 0; index < times.length; index++) {
				LogUtils.logError("####time." + index + "=" + times[index]);
			}
			genrator.genrateThumbnailImages(times,
					new EZVideoThumbnailGenrator.Listener() {

						@Override
						public void onGenratedImage(Bitmap image, int index) {
							Log.v(logTag, "onGenratedImage: " + index);
							// Every callback stitches all frames received so far and shows the
							// result, so the strip grows as frames arrive; a null frame only
							// re-stitches the existing ones.
							if (image != null) {
								thumbnails.add(image);
							}
							final Bitmap bitmap = BitmapUtils
									.stitchingBitmap(thumbnails);
							// Only a strip for the whole video is kept; the exact float comparison
							// holds when loadVideo passes 0 and the duration.
							if (start == 0 && end == videoDuration) {
								stitchedBitmap = bitmap;
							}
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									thumbnailView.setImageBitmap(bitmap);
								}
							});
						}

						@Override
						public void onComplete(int errno, String msg) {
							Log.v(logTag, "onComplete: " + errno + " " + msg);

						}
					});
			return null;
		}

		/**
		 * Passes the result on to the AsyncTask base method.
		 */
		protected void handlePostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
		}

		/**
		 * Passes the cancelled result on to the AsyncTask base method.
		 */
		protected void handleCancelled(Bitmap bitmap) {
			super.onCancelled(bitmap);
		}
	}

}

/*
 * Lets the user pick a local video for editing and returns its path to the caller. loadVideos runs
 * on a worker thread: holding a lock on AppDatabase.class, it empties the shared media store,
 * refills it through the recursive scanDirectory and reads it back. Each file is then probed with
 * MediaExtractor for date, frame rate, duration and width, and only files with a video track are
 * kept. The result reaches the grid through uiHandler, which also stops the pull-to-refresh
 * spinner and shows the count. A tap rejects clips of 120 fps or more, or wider than 1920 pixels;
 * otherwise it returns the path under result code 10001.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.adapter.ThumbnailGridAdapter;
import com.dravivia.icam.sportdv.app.common.LogUtils;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.BitmapCache;
import com.dravivia.icam.sportdv.app.database.MediaInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseVideoForEditActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener{

    private GridView videoGrid;
    private SwipeRefreshLayout refreshLayout;
    private TextView videoCountText;
    ThumbnailGridAdapter videoAdapter;
    private BitmapCache thumbnailCache = new BitmapCache();
    List<MediaInfo> videoList = new ArrayList<>();

    /**
     * Root of the recursive scan; subfolders are searched too, except any named THUMB.
     */
    private String videoDirectory = Environment.getExternalStorageDirectory().getPath() + "/DCIM/WIT/WESEE/";
    /**
     * Bound to the main thread. Message 1 ends the refresh and writes the clip count, and it only
     * does so while the spinner is showing.
     */
    private Handler uiHandler = new Handler(){
        public void handleMessage(Message message){
            super.handleMessage(message);
            switch (message.what){
                case 1:
                    if(refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(false);
                        videoCountText.setText(videoList.size() + getString(R.string.frag_edit_choose_video_num));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The pattern "#" has no fraction digits, so durations are formatted as whole seconds.
     */
    DecimalFormat durationFormat = new DecimalFormat("#");
    private AppDatabase videoStore = new AppDatabase();

    private void bindViews(){
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.frag_edit_film_srl);
        refreshLayout.setOnRefreshListener(this);
        videoGrid = (GridView)findViewById(R.id.frag_edit_film_gv);
        // The adapter holds videoList itself, so the list is changed in place and then announced
        // with notifyDataSetChanged.
        videoAdapter = new ThumbnailGridAdapter(this, videoList, videoGrid, thumbnailCache);
        videoGrid.setAdapter(videoAdapter);
        videoGrid.setOnItemClickListener(this);
        videoCountText = (TextView)findViewById(R.id.edit_add_video_num);
        // Starts the first scan as soon as the views exist, so the screen opens with the spinner
        // showing.
        loadVideos();
    }

    /**
     * 这里应该是加载video文件
     */
    private void loadVideos(){
        if (!refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);
        new Thread(){
            @Override
            public void run() {
                super.run();
                List<MediaInfo> result;
                // The lock keeps the clear, scan and read-back of the shared AppDatabase store
                // together, so another holder of the same lock cannot see the store half filled.
                synchronized (AppDatabase.class) {
                    videoStore.clearMediaInfos();
                    scanDirectory(videoDirectory);
                    result = videoStore.getMediaInfos();
                }
                // Built off the main thread and only handed to videoList inside the posted
                // runnable on the UI thread.
                final List<MediaInfo> found = new ArrayList<>();
                if (result != null && result.size() > 0){
                    for (int i = 0;i < result.size();i ++) {
                        MediaExtractor extractor = new MediaExtractor();
                        try {
                            extractor.setDataSource(result.get(i).getmFilePath());
                            File file=new File(result.get(i).getmFilePath());
                            result.get(i).setMlastModifiedTime(file.lastModified());
                            int tracks = extractor.getTrackCount();
                            // Each track writes its values into the MediaInfo until the first
                            // video track ends the loop, so the kept values come from that video
                            // track.
                            for (int j = 0; j < tracks; j++) {
                                MediaFormat mediaFormat = extractor.getTrackFormat(j);
                                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                                // A track without a frame-rate key throws; the catch leaves fps at
                                // 0.
                                int fps = 0;
                                try {
                                    fps = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                result.get(i).setmFrameRate(fps);

                                // Duration is in microseconds. For example, 12,600,000 becomes
                                // 12.6 and formats to "13", which parses to 13.
                                result.get(i).setmDuration(Long.parseLong(durationFormat.format(mediaFormat.getLong(MediaFormat.KEY_DURATION)/1000000.0)));
                                if (mime.contains("video/")) {
                                    result.get(i).setmVideoWidth(mediaFormat.getInteger(MediaFormat.KEY_WIDTH));
                                    found.add(result.get(i));
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Release sits outside the try, so each extractor is freed whether or not
                        // probing failed.
                        extractor.release();
                    }
                }
                // The runnable and message 1 go to the same handler queue in this order, so the
                // list is replaced before the count text reads its size.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        videoList.clear();
                        videoList.addAll(found);
                        /**
                         *这里进行排序
                         */
                        Collections.sort(videoList);
                        videoAdapter.notifyDataSetChanged();
                    }
                });
                uiHandler.sendEmptyMessage(1);
            }
        }.start();
    }


    /**
     * 这里应该是遍历 文件夹WESEE 里面的video
     * @param dirPath
     */
    public void scanDirectory(String dirPath) {
        File fileDir = new File(dirPath);
        // listFiles gives null for a missing or unreadable folder, which ends this call without
        // error.
        File[] files = fileDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (files[i].isDirectory()) {
                    if (!files[i].getName().equals("THUMB")) {
                        scanDirectory(files[i].getAbsolutePath());
                    }
                } else if (name.toLowerCase().endsWith("mov") || name.toLowerCase().endsWith("mp4")) {
                    String path = files[i].getAbsolutePath();
                    LogUtils.logError("---" + path);
                    MediaInfo mediaInfo = new MediaInfo();
                    mediaInfo.setmFilePath(path);
                    // Each match goes into the shared store, not a local list; loadVideos reads it
                    // back after the whole tree is walked.
                    videoStore.saveMediaInfo(mediaInfo);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_video_for_edit);
        findViewById(R.id.img_left_quan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChooseVideoForEditActivity.this.finish();
            }
        });
        bindViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: a 120 fps clip is refused here even when its width is within the limit.
        if(videoList.get(position).getmFrameRate() >= 120){ //120帧及以上的时候提示
            Toast.makeText(this,R.string.edit_frag_not_s_f_fps,Toast.LENGTH_LONG).show();
            return;
        }
        if(videoList.get(position).getmVideoWidth() > 1920){ //分辨率宽度大于1920先不处理  先提示
            Toast.makeText(this,R.string.edit_frag_not_s_f_res,Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("videoPath", videoList.get(position).getmFilePath());
        // The caller finds the chosen path in the videoPath extra under result code 10001.
        ChooseVideoForEditActivity.this.setResult(10001, intent);
        ChooseVideoForEditActivity.this.finish();
    }

    /**
     * called when the SwipeRefreshLayout is pulled down
     */
    @Override
    public void onRefresh() {
        // A pull-down reruns the full scan and probe.
        loadVideos();
    }
}

/*
 * Shows the camera's local media in one grid with three tabs: photos, videos and 360 items, where
 * a 360 item is any path containing 360Cam. Videos come from the media records in AppDatabase,
 * read once in initViews, and photos come from FindImage over the WESEE folder. Every tab clears
 * and refills the single shared paths list, sets the count text and builds a new MediaGridAdapter
 * on that list. The tab named by the type_intent extra opens at start, and the tab buttons switch
 * between tabs later.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.adapter.MediaGridAdapter;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.BitmapCache;
import com.dravivia.icam.sportdv.app.database.MediaInfo;
import com.dravivia.icam.sportdv.app.utils.FindImage;

import java.util.ArrayList;
import java.util.List;

public class DvPhotoActivity extends Activity implements View.OnClickListener {

    private ImageButton photoButton;     //照片
    private ImageButton videoButton;     //视频
    private ImageButton panoButton;      //全景
    private TextView countText;
    private GridView mediaGrid;

    private MediaGridAdapter mediaAdapter;

    private AppDatabase videoStore = null;

    private List<MediaInfo> videos = new ArrayList<>();     //视频集

    /**
     * One list shared by every adapter built here; each tab changes it in place.
     */
    private ArrayList<String> paths = new ArrayList<>();    //photo and video

    /**
     * Stays null until onCreate finds external storage mounted, so adapters built during initViews
     * receive null.
     */
    private BitmapCache thumbnailCache = null;

    private ImageButton leftButton;

    private String mediaDir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/WIT/WESEE/";
    FindImage imageFinder;

    /**
     * 初始化相关button
     */
    private void initViews() {
        photoButton = (ImageButton) findViewById(R.id.dvshow_title_photo);
        videoButton = (ImageButton) findViewById(R.id.dvshow_title_video);
        panoButton = (ImageButton) findViewById(R.id.dvshow_title_360);
        leftButton = (ImageButton) findViewById(R.id.img_left_quan);
        photoButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        panoButton.setOnClickListener(this);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        countText = (TextView) findViewById(R.id.textView1);
        mediaGrid = (GridView) findViewById(R.id.dv_local_gridview);   //这个gridview用来展示图片或视频
        videos.clear();
        // The stored list replaces the initial one and may be null, which the null checks below
        // and in each tab handle.
        videos = videoStore.getMediaInfos();
        paths.clear();
        int video = 0;
        if (videos != null) {  //初始化 视频
            for (int i = 0; i < videos.size(); i++) {
                paths.add(videos.get(i).getmFilePath());
            }
            video = videos.size();
        }
        // Before a tab is chosen, the grid list holds all videos followed by all photos, and the
        // count text covers every photo and video.
        paths.addAll(imageFinder.getList());
        String textFormat = String.format(getResources().getString(R.string.photos_and_videos), imageFinder.getSize(), video);
        countText.setText(textFormat);

        /***************************** 根据传入的类型切换显示 *******************************/
        Intent intent = getIntent();
        // Without the extra, no tab is highlighted and the combined list stays. Any value other
        // than TYPE_photo or TYPE_video opens the 360 tab.
        if (intent.hasExtra("type_intent")) {
            String type = intent.getStringExtra("type_intent");
            if ("TYPE_photo".equals(type)) {
                showPhotos();
            } else if ("TYPE_video".equals(type)) {
                showVideos();
            } else {
                show360();
            }
        }

    }

    /**
     * 全景
     */
    private void show360() {
        // The selected tab gets its own background and image, and the other two are reset.
        panoButton.setBackgroundResource(R.drawable.dv_round_rectangle_rb_r_n_bg);
        videoButton.setBackgroundResource(R.drawable.no_right_dv_round_rectangle_rb_m_p_bg);
        photoButton.setBackgroundResource(R.drawable.no_right_dv_round_rectangle_rb_l_p_bg);
        videoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_video));
        photoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_photo));
        panoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_360_select));
        paths.clear();
        if (videos != null) {
            for (int i = 0; i < videos.size(); i++) {   //三百六全景view
                if (videos.get(i).getmFilePath().contains("360Cam")) {
                    paths.add(videos.get(i).getmFilePath());
                }
            }
        }
        // The video count is taken before photos are appended, so photo is the total minus it. For
        // example, 2 matching videos and 3 matching photos give 5 paths, video 2 and photo 3.
        int video = paths.size();
        for (int j = 0; j < imageFinder.getList().size(); j++) {
            if (imageFinder.getList().get(j).contains("360Cam")) {
                paths.add(imageFinder.getList().get(j));
            }
        }
        int photo = paths.size() - video;
        String textFormat = String.format(getResources().getString(R.string.photos_and_videos), photo, video);
        countText.setText(textFormat);
        mediaAdapter = new MediaGridAdapter(this, 0, paths, mediaGrid, thumbnailCache, imageFinder);
        mediaGrid.setAdapter(mediaAdapter);
    }

    /**
     * 视频
     */
    private void showVideos() {
        videoButton.setBackgroundResource(R.drawable.dv_round_rectangle_rb_m_n_bg);
        photoButton.setBackgroundResource(R.drawable.no_right_dv_round_rectangle_rb_l_p_bg);
        panoButton.setBackgroundResource(R.drawable.dv_round_rectangle_rb_r_p_bg);
        videoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_video_select));
        photoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_photo));
        panoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_360));
        paths.clear();
        // When videos is null, the list is cleared but the count text and adapter are left
        // unchanged.
        if (videos != null) {   //video view
            for (int i = 0; i < videos.size(); i++) {    //过滤掉 三百六的再显示
                if (!videos.get(i).getmFilePath().contains("360Cam")) {
                    paths.add(videos.get(i).getmFilePath());
                }
            }
            countText.setText(paths.size() + " video");
            mediaAdapter = new MediaGridAdapter(this, 0, paths, mediaGrid, thumbnailCache, imageFinder);
            mediaGrid.setAdapter(mediaAdapter);
        }
    }

    /**
     * 图片
     */
    private void showPhotos() {
        photoButton.setBackgroundResource(R.drawable.dv_round_rectangle_rb_l_n_bg);
        videoButton.setBackgroundResource(R.drawable.no_right_dv_round_rectangle_rb_m_p_bg);
        panoButton.setBackgroundResource(R.drawable.dv_round_rectangle_rb_r_p_bg);
        photoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_photo_select));
        videoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_video));
        panoButton.setImageDrawable(getResources().getDrawable(R.drawable.dvactivity_360));

        /************** photo******************/
        paths.clear();
        // Photos tab: every image except 360 ones; the count text uses a fixed English word.
        for (int i = 0; i < imageFinder.getList().size(); i++) {
            if (!imageFinder.getList().get(i).contains("360Cam")) {  /***全景** 过滤掉** 全景图片********/
                paths.add(imageFinder.getList().get(i));
            }
        }
        countText.setText(paths.size() + " photo");
        mediaAdapter = new MediaGridAdapter(this, 0, paths, mediaGrid, thumbnailCache, imageFinder);
        mediaGrid.setAdapter(mediaAdapter);
    }

    /**
     * 监听事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_left_quan:
                DvPhotoActivity.this.finish();
                break;
            case R.id.dvshow_title_photo:
                showPhotos();
                break;
            case R.id.dvshow_title_video:
                showVideos();
                break;
            case R.id.dvshow_title_360:
                show360();
                break;
        }
    }

    /**
     * 初始化界面 view
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        videoStore = new AppDatabase();
        imageFinder = new FindImage(mediaDir);
        setContentView(R.layout.dvphotoshop_activity);
        // initViews needs videoStore and imageFinder, so both are created before it.
        initViews();
        String state = Environment.getExternalStorageState();
        // Runs after initViews, so this adapter replaces any set there. It shows the same paths
        // list, already filtered by a tab from the intent, now with the thumbnail cache.
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            thumbnailCache = new BitmapCache();
            mediaAdapter = new MediaGridAdapter(this, 0, paths, mediaGrid, thumbnailCache, imageFinder);
            mediaGrid.setAdapter(mediaAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

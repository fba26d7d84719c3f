/*
 * Shows the personal-center screen: counts of recorded videos, photos and 360 items, the size of
 * two temporary cache directories, the app version, and entries that open other activities.
 * onCreateView creates mediaLoader and findImage and then calls initViews, which needs both
 * because it ends with refreshCounts. The cache size is summed on a background thread and written
 * to its label through handler. Clearing the cache also runs on a background thread and then
 * triggers a fresh size calculation. The view fields are all set in initViews, so the click and
 * post callbacks rely on it having run.
 */
package com.dravivia.icam.sportdv.app.frag;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.activity.DvPhotoActivity;
import com.dravivia.icam.sportdv.app.activity.FeedbackActivity;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.activity.MoreAboutActivity;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.MediaInfo;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.utils.FindImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心fragment
 */
public class MySelfFragment extends Fragment implements View.OnClickListener {
    private LinearLayout videoLayout;
    private LinearLayout photoLayout;
    private LinearLayout photo360Layout;
    private LinearLayout cleanCacheLayout;
    private LinearLayout aboutLayout;
    private TextView cleanSizeText;
    private TextView versionText;
    private TextView videoCountText;
    private TextView photoCountText;
    private TextView vrPhotoCountText;
    private RelativeLayout feedbackLayout;

    /**
     * Folder given to FindImage for the photo count; built from external storage once, when the
     * fragment is constructed.
     */
    private String photoDirPath=Environment.getExternalStorageDirectory().getPath() + "/DCIM/WIT/WESEE/";
    /**
     * Replaced by the list from mediaLoader on each refreshCounts, so it holds the video entries
     * of the last count.
     */
    private List<MediaInfo> mediaFiles = new ArrayList<MediaInfo>();
    /**
     * Scratch list reused by refreshCounts, first for all paths and then only for paths containing
     * 360Cam; its final size gives the 360 total.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();
    private AppDatabase mediaLoader=null;
    FindImage findImage;
    /**
     * Used here only to post work back from background threads; posted Runnables run on the thread
     * that created the fragment, normally the main thread.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
        }
    };
    /**
     * Byte total written by the background thread in refreshCacheSize and read by the Runnable it
     * posts.
     */
    long cacheSize =0;
    /**
     * 递归计算目录下所有文件的总大小
     */
    public static long getDirSize(File dir) {
        long dirSize = 0;
        try{
            File[] files = dir.listFiles();
            for(int i=0;i<files.length;i++){
                if(files[i].isDirectory()){
                    dirSize +=getDirSize(files[i]);
                }else{
                    dirSize +=files[i].length();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return dirSize;
    }
    /**
     * Fills the three count labels. Videos are the entries from mediaLoader (0 if it returns
     * null), photos come from findImage.getSize(), and the 360 total counts video and image paths
     * containing 360Cam. Example: 3 matching videos and 2 matching images leave filePaths at 5
     * with vrVideoCount 3, so vrPhotoSize is 2 and the label shows 5.
     */
    private void refreshCounts(){
        int videoCount = 0;
        mediaFiles.clear();
        mediaFiles=mediaLoader.getMediaInfos();
        filePaths.clear();
        if (mediaFiles!=null){
            for(int i=0;i<mediaFiles.size();i++){
                filePaths.add(mediaFiles.get(i).getmFilePath());
            }
            videoCount=mediaFiles.size();
        }
        filePaths.addAll(findImage.getList());

        videoCountText.setText( videoCount+"");
        photoCountText.setText( findImage.getSize()+"");
        int vrVideoCount=0;
        // Emptied again so that the next two loops collect only 360 paths.
        filePaths.clear();
        if (mediaFiles!=null){//视频
            for(int i=0;i<mediaFiles.size();i++){
                String path=mediaFiles.get(i).getmFilePath();
                if (path.contains("360Cam")){
                    filePaths.add(path);
                }
            }
        }
        vrVideoCount=filePaths.size();
        for(int i=0; i<findImage.getList().size(); i++){//照片
            String path=findImage.getList().get(i);
            if (path.contains("360Cam")){
                filePaths.add(path);
            }
        }
        int vrPhotoSize=filePaths.size()-vrVideoCount;
        vrPhotoCountText.setText(vrPhotoSize+vrVideoCount+"" );
    }
    /**
     * Starts the cache-size thread before cleanSizeText is looked up; the label update is posted
     * through handler, so it runs only after the current task on that thread, this setup, is done.
     * Ends with refreshCounts, which requires mediaLoader and findImage to exist.
     */
    private  void  initViews(View view){
        refreshCacheSize();
        videoLayout=(LinearLayout) view.findViewById(R.id.eken_video);
        videoLayout.setOnClickListener(this);
        photoLayout=(LinearLayout) view.findViewById(R.id.eken_photo);
        photoLayout.setOnClickListener(this);
        photo360Layout=(LinearLayout) view.findViewById(R.id.eken_360photo);
        photo360Layout.setOnClickListener(this);

        cleanCacheLayout=(LinearLayout) view.findViewById(R.id.clean_cache);
        cleanCacheLayout.setOnClickListener(this);
        aboutLayout=(LinearLayout) view.findViewById(R.id.myself_about);
        aboutLayout.setOnClickListener(this);
        cleanSizeText=(TextView) view.findViewById(R.id.tv_clean_size);
        versionText=(TextView) view.findViewById(R.id.version_num);
        versionText.setText(GlobalApp.getVersionName(getContext()));
        videoCountText=(TextView) view.findViewById(R.id.video_count);
        photoCountText=(TextView) view.findViewById(R.id.photo_count);
        vrPhotoCountText=(TextView) view.findViewById(R.id.vr_photo_count);

        feedbackLayout = (RelativeLayout) view.findViewById(R.id.my_frag_feedback);
        feedbackLayout.setOnClickListener(this);

        refreshCounts();
    }

    /**
     * Deletes each direct entry of dirPath, without recursion; entries that cannot be deleted,
     * such as non-empty subdirectories, remain, and a missing path or non-directory is skipped.
     */
    private void clearDir( String dirPath){
        File dir = new File(dirPath);
        if(dir.exists() && dir.isDirectory()) { // 判断目录是否存在
            String[] files = dir.list();
            if (files != null && files.length > 0)
                for (int i = 0; i < files.length; i++) {
                    new File(dirPath + "/" + files[i]).delete(); // 删除缓存文件
                }
        }
    }




    /**
     * Sums both temp directories off the main thread, then shows the result in KB using integer
     * division, so 1536 bytes appears as 1KB. The isAdded check skips the update once the fragment
     * is detached, where getString would throw.
     */
    private void refreshCacheSize(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                File cacheImage=new File( MainFragActivity.tmpImageDir);
                File cacheVideo=new File( MainFragActivity.tmpVideoDir);
                cacheSize =getDirSize(cacheImage)+ getDirSize(cacheVideo);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        cleanSizeText.setText(getString(R.string.myself_cache_txt)+ "  "+ cacheSize /1024+"KB");
                    }
                });
            }
        }.start();

    }

    @Override
    public void onClick(View view) {
        // The three media entries open DvPhotoActivity and differ only in the type_intent extra.
        switch (view.getId()){
            case R.id.eken_video://点击跳转视频
                Intent intent_video = new Intent(getActivity(), DvPhotoActivity.class);
                intent_video.putExtra("type_intent", "TYPE_video");
                MySelfFragment.this.startActivity(intent_video);
                break;
            case R.id.eken_photo://点击跳转照片
                Intent intent = new Intent(getActivity(), DvPhotoActivity.class);
                intent.putExtra("type_intent", "TYPE_photo");
                MySelfFragment.this.startActivity(intent);
                break;
            case R.id.eken_360photo://点击跳转全景
                Intent intent_360 = new Intent(getActivity(), DvPhotoActivity.class);
                intent_360.putExtra("type_intent", "TYPE_360_video");
                MySelfFragment.this.startActivity(intent_360);
                break;
            case R.id.my_frag_feedback:
                Intent intent_feed = new Intent(getActivity(), FeedbackActivity.class);
                MySelfFragment.this.startActivity(intent_feed);
                break;
            case R.id.clean_cache://清除缓存
                // Deleting runs on a background thread; the toast and the recount are posted back,
                // and refreshCacheSize then starts its own thread to sum the sizes again.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        clearDir(MainFragActivity.tmpImageDir);
                        clearDir(MainFragActivity.tmpVideoDir);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                Toast.makeText(getActivity(), getResources().getString(R.string.cleana_all_success), Toast.LENGTH_LONG).show();
                                refreshCacheSize();
                            }
                        });
                    }
                }.start();
                break;
            case R.id.myself_about://关于
                Intent intent_about = new Intent(getActivity(),MoreAboutActivity.class);
                MySelfFragment.this.startActivity(intent_about);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view =inflater.inflate(R.layout.fragment_myself_new, container, false);
        // From Lollipop on, content is laid out behind the status bar, which is made transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getActivity().getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Both must exist before initViews, because initViews calls refreshCounts, which reads
        // them.
        mediaLoader=new AppDatabase();
        findImage=new FindImage(photoDirPath);
        initViews(view);
        return view;
    }
}

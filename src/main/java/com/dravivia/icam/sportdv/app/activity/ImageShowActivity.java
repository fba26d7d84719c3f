/*
 * Shows one image at a time from a list of file paths passed in the launching intent, decoding
 * each image on a single background thread and handing the bitmap back to the UI thread.
 * loadCurrentImage shows a spinner and submits a LoadImageTask for the path at currentPosition.
 * That task records currentPath, decodes a bitmap sized to the screen width by a 16:9 height, and
 * posts message code 10 to UpdateHandler, which hides the spinner and shows the path and the
 * image. Horizontal swipes move currentPosition within the list and reload, and the share button
 * sends currentPath through a chooser.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.FileLogger;
import com.dravivia.icam.sportdv.app.common.GlobalApp;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ImageShowActivity extends Activity {

    private ImageView imageView;
    private TextView filePathView;
    private Handler messageHandler;
    private ProgressDialog progressDialog;
    private ExecutorService executor;
    /**
     * The pending load; whether it is null, done or cancelled decides in loadCurrentImage whether
     * a new task may be submitted.
     */
    private Future<Object> bitmapFuture;
    private ArrayList<String> filePaths;
    /**
     * Index into filePaths of the image being shown; swipes keep it between 0 and fileCount - 1.
     */
    private int currentPosition;
    private int fileCount = 0;
    private ImageButton shareButton;
    private String currentPath;
    private ImageButton backButton;
    /**
     * 縮小率(inSampleSize)を計算する
     *
     * @param options   bitmapの属性情報
     * @param reqWidth  必要なサイズ 幅
     * @param reqHeight 必要なサイズ 高さ
     * @return 2のべき乗の縮小率
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // ここでBitmap dataの属性情報を取得
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The factor stays 1 when the image already fits both bounds. Otherwise it doubles while
        // half the image, divided by the factor, still exceeds both requested sizes. Example:
        // 4000x3000 with a request of 1080x607 gives halves 2000 and 1500; factor 1 passes
        // (2000>1080, 1500>607), factor 2 fails (1000>1080 is false), so it returns 2 and the
        // image decodes at 2000x1500.
        if (height > reqHeight || width > reqWidth) {
            // 縦幅、横幅の半分をサイズで計算
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate thesamplesize value that is thepower of 2
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 原bitmapの中から大小のbitmap作成
     *
     * @param unscaledBitmap 原bitmap
     * @param dstWidth       作成したい望みサイズ 幅
     * @param dstHeight      作成したい望みサイズ 高さ
     * @return 望みサイズのbitmap
     */
    public Bitmap scaleBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight) {
        // Stretches to exactly dstWidth x dstHeight whatever the source aspect ratio; false turns
        // off filtering.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, dstWidth, dstHeight, false);
        // createScaledBitmap can hand back the same object when the size already matches, so only
        // a distinct source is recycled; otherwise the returned bitmap would be recycled too.
        if (unscaledBitmap != scaledBitmap) {
            // 原bitmapファイルが解放できます
            unscaledBitmap.recycle();
        }
        return scaledBitmap;
    }

    /**
     * 指定path_name で bitmap 呼び
     *
     * @param pathName      path_name
     * @param specifyWidth  特定 幅
     * @param specifyHeight 特定 高さ
     * @return デコードした bitmap、失敗時は null
     */
    public Bitmap loadSampledBitmap(String pathName, int specifyWidth, int specifyHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds true set while the decoding
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight, and its return
        // value is ignored.
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateInSampleSize(options, specifyWidth, specifyHeight);

        // Decode the pixels with the computed sample size
        options.inJustDecodeBounds = false;
        // With the power-of-two factor, each decoded dimension stays above the requested one, so
        // the final scale only shrinks or trims the image.
        Bitmap resizedBitmap = BitmapFactory.decodeFile(pathName, options);
        // A missing or undecodable file gives null, which the task still posts; the handler then
        // sets a null bitmap on the view.
        if (resizedBitmap == null) {
            return null;
        }

        return scaleBitmap(resizedBitmap, specifyWidth, specifyHeight);
    }

    /**
     * Built with the no-argument constructor in onCreate, so it handles messages on the UI thread;
     * only what == 10 is acted on.
     */
    private class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 10:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // currentPath was set by the task that produced this bitmap, so the path text
                    // and the image match.
                    filePathView.setText(currentPath);
                    Bitmap bitmap = (Bitmap) message.obj;
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                    imageView.postInvalidate();
                    break;

                default:
                    break;
            }
        }
    }

    public class LoadImageTask implements Runnable {
        private String path;

        public LoadImageTask(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            // currentPath is written on the executor thread and read by the handler and the share
            // button; it changes as soon as a task starts, before decoding ends.
            currentPath = this.path;
            // The target height is 16:9 of the screen width; for a width of 1080, 9720 / 16
            // truncates to 607.
            Bitmap bitmap = loadSampledBitmap(this.path, GlobalApp.screenWidth, (GlobalApp.screenWidth * 9) / 16);

            Message message = new Message();
            message.what = 10;
            message.obj = bitmap;
            messageHandler.sendMessage(message);
        }
    }

    public void loadCurrentImage() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The spinner is shown on every call, but a task is submitted only when none is pending;
        // swipes cancel the previous future first, so they always get a new task.
        if (null == bitmapFuture || bitmapFuture.isDone() || bitmapFuture.isCancelled()) {
            FileLogger.logInfo("[Normal] -- PbPhotoActivity", "new bitMapFuture ");
            bitmapFuture = executor.submit(new LoadImageTask(filePaths.get(currentPosition)), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while the viewer is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        setContentView(R.layout.activity_image_show);

        imageView = (ImageView) findViewById(R.id.imageview);
        filePathView = (TextView) findViewById(R.id.file_path);

        backButton = (ImageButton) this.findViewById(R.id.common_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stops the loader thread, waits up to 500 ms, then interrupts it before closing;
                // onDestroy repeats the same sequence.
                if (ImageShowActivity.this.executor != null) {
                    ImageShowActivity.this.executor.shutdown();
                    try {
                        if (!ImageShowActivity.this.executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                            ImageShowActivity.this.executor.shutdownNow();
                        }
                    } catch (InterruptedException interruptedexception) {
                        ImageShowActivity.this.executor.shutdownNow();
                        // Restores the interrupt flag that awaitTermination cleared when it threw.
                        Thread.currentThread().interrupt();
                    }
                }
                finish();
            }
        });

        // The handler must exist before the first task is submitted below, because the task posts
        // to it.
        messageHandler = new UpdateHandler();

        // A single thread runs the loads one at a time, in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();

        // The extras are the path list under "file_path" and the start index under
        // "current_position"; fileCount stays 0 if the list is absent.
        filePaths = getIntent().getStringArrayListExtra("file_path");
        if (filePaths != null) {
            fileCount = filePaths.size();
        }
        currentPosition = getIntent().getIntExtra("current_position", -1);
        filePathView.setText(filePaths.get(currentPosition));

        loadCurrentImage();
        shareButton = (ImageButton) this.findViewById(R.id.photo_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the path of the most recently started load as a file URI.
                File picture = new File(currentPath);
                Uri uri = Uri.fromFile(picture);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_title)));

            }
        });
    }

    @Override
    protected void onDestroy() {
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException interruptedexception) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stores the press point; the ACTION_UP branch measures the swipe against it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 手指 點們 X坐標的位置 
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 手指離開的位置X坐標的位置
            upX = event.getX();
            upY = event.getY();

            // Vertical movement over 50 px in either direction discards the gesture, so only
            // mostly horizontal swipes longer than 50 px change the image.
            if ((downY - upY > 50) || (upY - downY > 50)) {

            } else if (downX - upX > 50) {
                // A right-to-left swipe advances. Cancelling with interruption marks the future
                // cancelled, so loadCurrentImage submits the new path at once.
                if (bitmapFuture != null) {
                    bitmapFuture.cancel(true);
                }
                // At the last image the index stays put, but that image is still reloaded.
                if (currentPosition >= 0 && currentPosition < (fileCount - 1)) {
                    currentPosition++;
                }
                loadCurrentImage();

            } else if (upX - downX > 50) {
                if (bitmapFuture != null) {
                    bitmapFuture.cancel(true);
                }
                // At the first image the index stays at 0, and that image is reloaded.
                if (currentPosition > 0 && currentPosition <= (fileCount - 1)) {
                    currentPosition--;
                }
                loadCurrentImage();
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Touch coordinates in view pixels, shared between the ACTION_DOWN and ACTION_UP branches of
     * onTouchEvent.
     */
    float downX = 0;
    float upX = 0;

    float downY = 0;
    float upY = 0;

}

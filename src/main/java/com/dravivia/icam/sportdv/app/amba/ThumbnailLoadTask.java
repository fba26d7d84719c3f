/*
 * Loads a thumbnail for one camera file on a background thread and shows it in an ImageView. For
 * MP4 files on Android 5.0 and later, it decodes the saved cover image if it exists. Otherwise it
 * decodes a frame from the thumbnail URL, shrinks it and saves it as the cover. MP4 files on
 * earlier versions get no image. Other files decode the thumbnail URL directly.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import cn.sytalia.ezmediautils.EZMediaUtils;

import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailLoadTask extends AsyncTask {

    private AmbaDownloadInfo fileInfo;
    private ImageView imageView = null;

    public ThumbnailLoadTask (ImageView imageView, AmbaDownloadInfo fileInfo) {
        this.imageView = imageView;
        this.fileInfo = fileInfo;
    }
    /**
     * Replaces any existing file at path with a JPEG at quality 100; errors opening or writing the
     * file are only logged.
     */
    private void saveBitmapToFile(Bitmap bitmap, String path){
        File file=new File(path);
        if(file.exists()){
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)){
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    protected Bitmap decodeThumbnail(String... f) {
        Bitmap thumbnail = null;
        if(fileInfo.getFileName().endsWith(".MP4")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (new File(fileInfo.getCoverPath()).exists()) {
                    thumbnail = BitmapFactory.decodeFile(fileInfo.getCoverPath());
                } else {
                    try {
                        Bitmap  frame= EZMediaUtils.decodeFrameWithFilePath(fileInfo.getThumbUrl());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        // The frame is re-encoded to JPEG in memory so it can be decoded again
                        // with inSampleSize 4 and RGB_565. The result is a quarter of the width
                        // and height, using two bytes per pixel.
                        options.inSampleSize=4;
                        options.inJustDecodeBounds = false;
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        frame.compress(Bitmap.CompressFormat.JPEG, 100, byteOut);
                        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
                        thumbnail = BitmapFactory.decodeStream(byteIn,null, options);
                        // Saving the reduced bitmap as the cover sends later loads of the same
                        // file down the cover-file branch instead of decoding a frame again.
                        saveBitmapToFile(thumbnail,fileInfo.getCoverPath());
                    } catch (Exception e) {
                        // Any failure here, including a null frame, leaves thumbnail null, so
                        // nothing is shown.
                        e.printStackTrace();
                    }
                }
            }
        } else {
            thumbnail = BitmapFactory.decodeFile(fileInfo.getThumbUrl());
        }
        return thumbnail;
    }

    /**
     * A null bitmap or view leaves the view unchanged.
     */
    protected void showThumbnail(Bitmap bitmap) {
        if ((imageView != null) && (bitmap != null)) {
            imageView.setImageBitmap(bitmap);
        }
        super.onPostExecute(bitmap);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The returned Bitmap is passed by AsyncTask to onPostExecute on the UI thread.
        return decodeThumbnail();
    }

    @Override
    protected void onPostExecute(Object result) {
        showThumbnail((Bitmap)result);
    }
}

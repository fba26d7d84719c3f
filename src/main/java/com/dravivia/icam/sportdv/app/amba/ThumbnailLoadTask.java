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

    private AmbaDownloadInfo mAFileInfo;
    private ImageView imageView = null;

    public ThumbnailLoadTask (ImageView imageView, AmbaDownloadInfo aFileInfo) {
        this.imageView = imageView;
        this.mAFileInfo = aFileInfo;
    }
    private void saveBitmapToFile(Bitmap varBitmap, String varPath){
        File varFile=new File(varPath);
        if(varFile.exists()){
            varFile.delete();
        }
        try (FileOutputStream out = new FileOutputStream(varFile)) {
            if(varBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)){
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    protected Bitmap decodeThumbnail(String... f) {
        Bitmap varResult = null;
        if(mAFileInfo.getFileName().endsWith(".MP4")) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (new File(mAFileInfo.getSourceUrl()).exists()) {
                    varResult = BitmapFactory.decodeFile(mAFileInfo.getSourceUrl());
                } else {
                    try {
                        Bitmap  varFrameBmp= EZMediaUtils.decodeFrameWithFilePath(mAFileInfo.getThumbUrl());
                        BitmapFactory.Options varOpts = new BitmapFactory.Options();
                        varOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                        varOpts.inSampleSize=4;
                        varOpts.inJustDecodeBounds = false;
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        varFrameBmp.compress(Bitmap.CompressFormat.JPEG, 100, byteOut);
                        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
                        varResult = BitmapFactory.decodeStream(byteIn,null, varOpts);
                        saveBitmapToFile(varResult,mAFileInfo.getSourceUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            varResult = BitmapFactory.decodeFile(mAFileInfo.getThumbUrl());
        }
        return varResult;
    }

    protected void showThumbnail(Bitmap bitmap) {
        if ((imageView != null) && (bitmap != null)) {
            imageView.setImageBitmap(bitmap);
        }
        super.onPostExecute(bitmap);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return decodeThumbnail();
    }

    @Override
    protected void onPostExecute(Object result) {
        showThumbnail((Bitmap)result);
    }
}

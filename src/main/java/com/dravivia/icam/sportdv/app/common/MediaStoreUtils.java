/*
 * Registers an existing video file with the media store by inserting a row that points at its
 * absolute path.
 */
package com.dravivia.icam.sportdv.app.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class MediaStoreUtils {
	public static void saveVideoToMediaStore(Context context, String filePath, String type) {
        File videofile = new File(filePath);
        ContentValues values = new ContentValues(5);
        long current = System.currentTimeMillis();
        values.put(MediaStore.Video.Media.TITLE, videofile.getName());
        // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000 before the cast to
        // int.
        values.put(MediaStore.Video.Media.DATE_ADDED, (int) (current / 1000));
        // The MIME type is taken as given by the caller, and the title is the file name with its
        // extension.
        values.put(MediaStore.Video.Media.MIME_TYPE, type);
        values.put(MediaStore.Video.Media.DATA, videofile.getAbsolutePath());
        values.put(MediaStore.Video.Media.ALBUM, "");
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Log.e("tigertiger", "videofile.getAbsolutePath: "+videofile.getAbsolutePath());
    }
}

/*
 * Shows remote images in ImageViews, checking a BitmapCache keyed by URL first. On a miss,
 * LoadImageTask downloads the bitmap on a background thread, stores it in the cache, then on the
 * UI thread scales it to a thumbnail and sets it as the view's background. A later hit for the
 * same URL sets the cached, unscaled bitmap as the view's image instead.
 */
package com.dravivia.icam.sportdv.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dravivia.icam.sportdv.app.database.BitmapCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

	private BitmapCache imageCache = null;

	public ImageLoader() {
		imageCache = new BitmapCache();
	}

	/**
	 * Holds the target view from creation so onPostExecute can update it after the download.
	 */
	private class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {

		private ImageView imageView;

		public LoadImageTask(ImageView imageView) {
			super();
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String url = params[0];
			bitmap = downloadBitmap(url);

			if (null != bitmap) {
				// Only successful downloads are cached, so a failed URL is fetched again on its
				// next loadImage call.
				imageCache.putBitmap(url, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				// Height is three quarters of the width, so a thumbnailWidth of 160 gives a 160 by
				// 120 drawable; a null result leaves the view unchanged.
				Drawable mydrawable = scaleBitmap(result,
						GlobalApp.thumbnailWidth,
						(GlobalApp.thumbnailWidth * 3) / 4);
				imageView.setBackgroundDrawable(mydrawable);
			}
		}

	}

	/**
	 * Stretches to exactly the requested size with separate x and y factors, ignoring aspect
	 * ratio; 640 by 480 into 160 by 120 gives 0.25 on both axes.
	 */
	public static Drawable scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float scaleW = ((float) newWidth) / width;
		float scaleH = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleW, scaleH);

		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return new BitmapDrawable(resizeBmp);
	}

	/**
	 * Returns null when the URL is malformed, the connection fails, or BitmapFactory cannot decode
	 * the stream; once opened, the stream is closed in the finally block on every path.
	 */
	public Bitmap downloadBitmap(String url) {
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		try {
			final URL myurl = new URL(url);

			urlConnection = (HttpURLConnection) myurl.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			urlConnection.disconnect();
			return bitmap;

		} catch (final IOException e) {

			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {

					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public void loadImage(ImageView imageview, String url) {
		Bitmap bitmap = imageCache.getBitmap(url);
		if (bitmap == null) {
			new LoadImageTask(imageview).execute(url);
			return;
		}
		imageview.setImageBitmap(bitmap);
	}

}

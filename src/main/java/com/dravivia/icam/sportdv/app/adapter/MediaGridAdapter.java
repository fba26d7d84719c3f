/*
 * Shows a three-column grid of media files with each file's name and thumbnail, and opens a
 * matching viewer when a cell is tapped. getView only binds a cached thumbnail or a placeholder.
 * Loading is driven by the scroll callbacks: they start a background ThumbnailTask for each
 * visible path that has no cached bitmap, once on the first callback that reports visible items
 * and again whenever scrolling stops, and they cancel pending tasks while the grid moves. A
 * finished task stores its bitmap in the shared cache and finds its cell through the path stored
 * as the image view's tag.
 */
package com.dravivia.icam.sportdv.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytalia.ezmediautils.EZVideoThumbnailGenrator;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.activity.ImageShowActivity;
import com.dravivia.icam.sportdv.app.activity.VRBitmapShowActivity;
import com.dravivia.icam.sportdv.app.activity.VRPlayerActivity;
import com.dravivia.icam.sportdv.app.activity.VRPlayerOnePlanModeActivity;
import com.dravivia.icam.sportdv.app.amba.CustomImageView;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.database.BitmapCache;
import com.dravivia.icam.sportdv.app.utils.BitmapUtils;
import com.dravivia.icam.sportdv.app.utils.FindImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MediaGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
	private Context context;
	private ArrayList<String> filePaths = new ArrayList<String>();
	/**
	 * Tasks started by loadRange that have not yet delivered; it is changed only from main-thread
	 * callbacks.
	 */
	private Set<ThumbnailTask> loadingTasks;
	private GridView gridView;
	private BitmapCache thumbnailCache = null;
	/**
	 * This field and the next keep the range from onScroll, because onScrollStateChanged receives
	 * no range of its own.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	/**
	 * Stays true until the first onScroll that reports visible items, so the first screen loads
	 * without waiting for a scroll to stop.
	 */
	private boolean loadPending = true;
	private int spacing = 20;
	private int unusedOffset = 0;
	private FindImage findImage;
	private int columnWidth = 0;
	
	public MediaGridAdapter(Context context, int connectState,
			ArrayList<String> filePaths, GridView gridView, BitmapCache bitmapCache, FindImage findImage) {
		this.filePaths = filePaths;
		this.context = context;
		this.findImage = findImage;
		this.gridView = gridView;
		loadingTasks = new HashSet<ThumbnailTask>();
		this.thumbnailCache = bitmapCache;
		
		this.gridView.setOnScrollListener(this);
		// Three columns share the screen with four gaps of spacing; on a 1080-pixel screen that is
		// (1080 - 80) / 3 = 333, the width that thumbnails are fitted to.
		columnWidth = (GlobalApp.screenWidth - spacing *4 )/3;
	}

	class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
		private String filePath;

		/**
		 * Doubles the sample size while both halved dimensions stay above the request. For a
		 * 4000x3000 photo and a 320x180 request, the value goes 1, 2, 4, 8 and then stops, because
		 * 2000/8 = 250 is not above 320. The sampled decode is then about 500x375.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			if (height > reqHeight || width > reqWidth) {
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;
				while ((halfHeight / inSampleSize) > reqHeight
						&& (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}
			return inSampleSize;
		}

		private Bitmap createThumbnail(String filePath) {
			if(filePath.toLowerCase().endsWith("mov") || filePath.toLowerCase().endsWith("mp4")){
				return EZVideoThumbnailGenrator.genrateThumbnailImage(filePath, 640.0F, 360.0F, 3.0F);
			}else{
				return decodeScaledBitmap(filePath, 320, 180);
			}
		}

		/**
		 * createScaledBitmap can return the source itself when the size already matches, so the
		 * source is recycled only when a new bitmap was made.
		 */
		public Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
			Bitmap result = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
			if (bitmap != result) {
				bitmap.recycle();
			}
			return result;
		}

		/**
		 * The bounds-only pass reads the size without allocating pixels. The sampled image is then
		 * stretched to exactly the requested size, so its aspect ratio is not kept. An unreadable
		 * file yields null, and nothing is cached.
		 */
		public Bitmap decodeScaledBitmap(String filePath, int reqWidth,  int reqHeight) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;

			Bitmap image = BitmapFactory.decodeFile(filePath, options);
			if (image == null)
				return null;
			return scaleBitmap(image, reqWidth, reqHeight);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			filePath = params[0];
			Bitmap bitmap = createThumbnail(params[0]);
			if(bitmap != null){
				bitmap = BitmapUtils.fitBitmap(bitmap, columnWidth);
				// Caching happens on the background thread, so a task that is already running when
				// cancel(false) is called still fills the cache, even though onPostExecute then
				// does not run.
				thumbnailCache.putBitmap(params[0], bitmap);
			}
			return bitmap;
		}
		
		protected void setThumbnail(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// The cell is looked up by tag, not held directly. A recycled view now bound to
			// another file carries a different tag and is left alone.
			ImageView imageView = (ImageView) gridView.findViewWithTag(filePath);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			loadingTasks.remove(this);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			setThumbnail(bitmap);
		}
	}

	/**
	 * This method never starts a load: on a cache miss the placeholder stays until loadRange
	 * fetches the bitmap.
	 */
	private void loadThumbnail(String filePath, ImageView imageView) {
		Bitmap bitmap = thumbnailCache.getBitmap(filePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.dv_img_default);  
		}
	}
	
	/**
	 * Any exception, such as an index past the end of filePaths, stops the loop and is printed.
	 */
	private void loadRange(int firstVisibleItem, int visibleItemCount) {
		try {
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
				String filePath = filePaths.get(i);
				Bitmap bitmap = thumbnailCache.getBitmap(filePath);
				if (bitmap == null) {
					ThumbnailTask task = new ThumbnailTask();					
					loadingTasks.add(task);
					task.execute(filePath);
				} else {
					ImageView imageView = (ImageView) gridView.findViewWithTag(filePath);
					if (imageView != null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * cancel(false) does not interrupt a running doInBackground.
	 */
	public void cancelLoading() {
		if (loadingTasks != null) {
			for (ThumbnailTask task : loadingTasks) {
				task.cancel(false);
			}
			loadingTasks.clear();
		}
	}

	public int getCount() {
		return filePaths.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	class ViewHolder{
		private CustomImageView thumbnail;
		private TextView nameText;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View mediaView = null;
		if(convertView == null){
			holder = new ViewHolder();
			mediaView = LayoutInflater.from(context).inflate(R.layout.newgridview_item, null);
			holder.thumbnail = (CustomImageView)mediaView.findViewById(R.id.img);
			holder.nameText = (TextView)mediaView.findViewById(R.id.txt);
			mediaView.setTag(holder);
		}else{
			mediaView = convertView;
			holder = (ViewHolder)mediaView.getTag();
		}
		
		File file = new File(filePaths.get(position));
		if (file != null) {
			holder.nameText.setText(file.getName());
			// The tag is reset on every bind, so a recycled cell stops matching its old file.
			holder.thumbnail.setTag(filePaths.get(position));
			loadThumbnail(filePaths.get(position), holder.thumbnail);
		}
		
		// A new listener is set on each bind and captures position, so the cell opens the file it
		// currently shows.
		mediaView.setOnClickListener(new View.OnClickListener() {  		
			@Override
			public void onClick(View v) {
				String path = filePaths.get(position);
				Intent intent = new Intent();
				// A video whose path contains 360Cam and whose width is exactly twice its height,
				// for example 3840x1920, goes to VRPlayerActivity. Every other video, including
				// one whose metadata could not be read, goes to the one-plane player with NO_SHARE
				// set to 2.
				if(path.toLowerCase().endsWith("mov") || path.toLowerCase().endsWith("mp4")){
					String height = null;
					String width = null;
					MediaMetadataRetriever retr = new MediaMetadataRetriever();  
					try {
						retr.setDataSource(path);
						height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try { retr.release(); } catch (Exception e) { }
					}
					if(!TextUtils.isEmpty(height)){
						int h = Integer.parseInt(height);
						int w = Integer.parseInt(width);
						// 360 camera footage is stored as a 2:1 equirectangular frame
						if(path.contains("360Cam") && w == h*2){
							intent.setClass(context, VRPlayerActivity.class);
							intent.putExtra("download_video_play_path", path);	
						}else {
							intent.setClass(context, VRPlayerOnePlanModeActivity.class);
							intent.putExtra("download_video_play_path", path);	
							intent.putExtra("NO_SHARE", 2);
						}
					}else {
						intent.setClass(context, VRPlayerOnePlanModeActivity.class);
						intent.putExtra("download_video_play_path", path);	
						intent.putExtra("NO_SHARE", 2);
					}
				}else{
					BitmapFactory.Options opts = new BitmapFactory.Options();  
					opts.inJustDecodeBounds = true;  
					BitmapFactory.decodeFile(path, opts); 						
					if(path.contains("360Cam") && opts.outWidth == opts.outHeight * 2){
						intent.setClass(context, VRBitmapShowActivity.class);
						intent.putExtra("download_video_play_path", path);	
					}else{
						// The viewer gets the whole list from findImage plus the index of this
						// path in it, or 0 if the path is absent.
						ArrayList<String> list = findImage.getList();
						intent.setClass(context, ImageShowActivity.class);
						intent.putStringArrayListExtra("file_path", list);
						int currentPosition = 0;
						for(int i=0;i<list.size();i++){
							if(list.get(i).equals(path)){
								currentPosition = i;
								break;
							}
						}
						intent.putExtra("current_position", currentPosition);
					}	
				}
				context.startActivity(intent);
			}
		});	
		return mediaView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		// Only the check on view.getAdapter() keeps callbacks from a grid that uses another
		// adapter from loading with this adapter's list.
		if (loadPending && visibleItemCount > 0 && view.getAdapter() == this){
			loadRange(firstVisibleItem, visibleItemCount);
			loadPending = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle reloads the last reported range; any other state cancels outstanding tasks.
		if(scrollState == SCROLL_STATE_IDLE){
			loadRange(firstVisibleItem, visibleItemCount);
		}else{
			cancelLoading();
		}
	}
}

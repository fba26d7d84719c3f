/*
 * Shows a grid of media items, each with a thumbnail and its formatted duration. Each getView
 * inflates a new cell. When the shared cache has no bitmap for the item's path, the cell shows a
 * placeholder and a ThumbnailLoadTask starts at once for its ImageView. The task decodes the
 * thumbnail off the main thread, stores it in the cache and sets it on that same view.
 */
package com.dravivia.icam.sportdv.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytalia.ezmediautils.EZVideoThumbnailGenrator;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.database.BitmapCache;
import com.dravivia.icam.sportdv.app.database.MediaInfo;
import com.dravivia.icam.sportdv.app.utils.DateUitls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThumbnailGridAdapter extends BaseAdapter{
	private Context context;
	private List<MediaInfo> items = new ArrayList<MediaInfo>();
	private Set<ThumbnailLoadTask> loadingTasks;
	private GridView gridView;
	private boolean enabled = true;
	private BitmapCache thumbnailCache = null;

	public ThumbnailGridAdapter(Context context, List<MediaInfo> items, GridView gridView, BitmapCache thumbnailCache) {
		this.items = items;
		this.context = context;
		this.gridView = gridView;
		loadingTasks = new HashSet<ThumbnailLoadTask>();
		this.thumbnailCache = thumbnailCache;
	}

	class ThumbnailLoadTask extends AsyncTask<Object, Void, Bitmap> {
		private String filePath;
		private ImageView imageView;

		/**
		 * This uses the same halving rule as the other grid. With the 60x60 request, a 4000x3000
		 * photo samples at 32, which gives about 125x93 before the final stretch.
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
			// Only these four exact spellings count as video; any other ending, including mixed
			// case, goes to the 60x60 image decode.
			if(filePath.endsWith("MOV") || filePath.endsWith("MP4") || filePath.endsWith("mp4") ||filePath.endsWith("mov")){
				return generateVideoThumbnail(filePath);
			}else{
				return decodeScaledBitmap(filePath, 60, 60);
			}				
		}

		/**
		 * Stretches the bitmap to the requested size and recycles the source only when a new
		 * bitmap was returned.
		 */
		public Bitmap scaleBitmap(Bitmap bitmap, int reqWidth, int reqHeight) {
			Bitmap result = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
			if (bitmap != result) {
				bitmap.recycle();
			}
			return result;
		}
		
		public Bitmap generateVideoThumbnail(String filePath){	
			return EZVideoThumbnailGenrator.genrateThumbnailImage(filePath, 640.0F, 360.0F, 1.0F);
		}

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
		protected Bitmap doInBackground(Object... params) {
			// The parameters are positional: first the path, then the target ImageView, in the
			// order loadThumbnail passes them.
			filePath = (String)params[0];
			imageView = (ImageView)params[1]; 
			Bitmap bitmap = createThumbnail(filePath);
			// A null result is not cached, so the next bind for that path tries again.
			if(bitmap != null)
				thumbnailCache.putBitmap(filePath, bitmap);
			return bitmap;
		}	
		
		protected void setThumbnail(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// The view is held directly because this adapter never rebinds a cell to another item.
			if(imageView != null && bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			setThumbnail(bitmap);
		}
	}

	private void loadThumbnail(String filePath, ImageView imageView) {
		Bitmap bitmap = thumbnailCache.getBitmap(filePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.dv_img_default);  
			// Every cache miss starts a task at once, whether or not the grid is scrolling.
			new ThumbnailLoadTask().execute(filePath, imageView);      
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds a fresh cell.
		View itemView = LayoutInflater.from(context).inflate(R.layout.frag_edit_film_gv_item, null);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.img);
		TextView textView = (TextView) itemView.findViewById(R.id.txt);
		// Exceptions while binding are printed, and the cell is returned with its layout defaults.
		try {
			File f = new File(items.get(position).getmFilePath());
			if (f != null) {
				textView.setText(DateUitls.timeToFormatStrAll(items.get(position).getmDuration()));
				// The tag holds the MediaInfo object, not the path.
				imageView.setTag(items.get(position));
				loadThumbnail(items.get(position).getmFilePath(), imageView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itemView;
	}
}

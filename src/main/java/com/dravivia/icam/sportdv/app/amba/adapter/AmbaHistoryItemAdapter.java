/*
 * Draws one cell per AmbaDownloadInfo in the list it is given, reusing cells through a view holder
 * kept as the view's tag. Each bind picks a thumbnail from the item's flags and extension, marks
 * checked items, hides the name for .jpg and .mp4 files and shows a badge when the target file
 * exists.
 */
package com.dravivia.icam.sportdv.app.amba.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.ExtendComponent.roundedimageview.RoundedImageView;
import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.ThumbnailLoadTask;
import com.dravivia.icam.sportdv.app.amba.callback.Marker;
import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;

import java.io.File;
import java.util.ArrayList;

public class AmbaHistoryItemAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<AmbaDownloadInfo> items;
	private Marker callback;

	public AmbaHistoryItemAdapter(Context context,
			ArrayList<AmbaDownloadInfo> items, Marker callback) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(this.context);
		this.callback = callback;
	}

	/**
	 * Rebinds every visible cell from the current list; getView chooses each thumbnail again.
	 */
	public void refresh(boolean isReloadThumb) {
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HistoryViewHolder holder = null;

		// A cell is inflated only when there is no view to recycle, and its child views are found
		// once and cached in the holder.
		if (convertView == null) {
			holder = new HistoryViewHolder();
			convertView = inflater.inflate(
					R.layout.amba_history_item_for_weishi_layout, null);

				holder.thumbnail = (RoundedImageView) convertView
						.findViewById(R.id.amba_history_item_imageview);

			holder.nameText = (TextView) convertView
					.findViewById(R.id.amba_history_item_textview);
			holder.editIcon = (ImageView) convertView
					.findViewById(R.id.amba_edit_icon);
			holder.typeIcon = (ImageView) convertView
					.findViewById(R.id.amba_history_item_type);
			holder.downloadedIcon = (ImageView) convertView
					.findViewById(R.id.amba_history_has_download);

			convertView.setTag(holder);
		} else {
			holder = (HistoryViewHolder) convertView.getTag();
		}

		AmbaDownloadInfo info = this.items.get(position);

		String name = info.getFileName();


		// Disk images are used only when the thumbnail is marked loaded and the item is a media
		// file; otherwise the default background is shown. Photos decode the thumbnail path, and
		// videos decode the cover file if it exists, or else start a ThumbnailLoadTask for this
		// view and item.
		if (info.getThumbLoaded()) {
			if (info.getMediaFile()) {
				if (name.toLowerCase().endsWith(".jpg")) {
					Bitmap bitmap = BitmapFactory.decodeFile(info.getThumbUrl());
						holder.thumbnail.setImageBitmap(bitmap);
				} else if (name.toLowerCase().endsWith(".mp4")) {
					if (new File(info.getCoverPath()).exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(info.getCoverPath());
							holder.thumbnail.setImageBitmap(bitmap);
					} else {
							new ThumbnailLoadTask(holder.thumbnail, info).execute();
					}
				}
			} else {
					holder.thumbnail.setImageResource(R.drawable.amba_history_item_bg);
			}
		} else {
				holder.thumbnail.setImageResource(R.drawable.amba_history_item_bg);
		}

		// Unchecked items hide the edit icon with GONE so it takes no space.
		if (info.getChecked()) {
			holder.editIcon.setImageResource(R.drawable.image_confirm);
				holder.editIcon.setVisibility(View.VISIBLE);
		} else {
				holder.editIcon.setVisibility(View.GONE);
		}
		// Extension checks ignore case, so IMG.JPG and img.jpg match alike; only videos keep the
		// type icon.
		if (!TextUtils.isEmpty(name)) {
			if (name.toLowerCase().endsWith(".jpg")) {
					holder.nameText.setVisibility(View.GONE);
					holder.typeIcon.setVisibility(View.GONE);
			} else if (name.toLowerCase().endsWith(".mp4")) {
					holder.nameText.setVisibility(View.GONE);
					holder.typeIcon.setVisibility(View.VISIBLE);
			}
		}

		// The badge needs a non-empty target path with a file at it, checked on every bind.
		String desPath = info.getTargetPath();

		if (!TextUtils.isEmpty(desPath) && new File(desPath).exists()) {
				holder.downloadedIcon.setVisibility(View.VISIBLE);
		} else {
				holder.downloadedIcon.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Child views of one cell, stored with setTag and read back on reuse.
	 */
	class HistoryViewHolder {

		private RoundedImageView thumbnail;
		private TextView nameText;
		private ImageView editIcon;
		private ImageView typeIcon;
		private ImageView downloadedIcon;

	}
}

/*
 * Shows download entries with a progress bar and, in downloading mode, text giving progress, size
 * in MB and a time estimate. Progress is downloaded bytes over file size as a whole percent, and
 * the estimate assumes two MB per second. Outside downloading mode only the file name shows and
 * the status views are hidden. The mode is set once in the constructor.
 */
package com.dravivia.icam.sportdv.app.amba.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DownloadListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<AmbaDownloadInfo> items;

	DecimalFormat sizeFormat = new DecimalFormat("#.##");

	double bytesPerMegabyte = (double) (1024 * 1024);

	boolean downloading = false;

	public DownloadListAdapter(Context context,
			ArrayList<AmbaDownloadInfo> items, boolean downloading) {
		this.context = context;
		this.items = items;
		this.downloading = downloading;
		this.inflater = LayoutInflater.from(this.context);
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
		DownloadViewHolder holder = null;
		if (convertView == null) {
			holder = new DownloadViewHolder();
			convertView = inflater.inflate(
					R.layout.amba_history_download_item_layout, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.amba_history_download_item_title);
			
			holder.progressText = (TextView) convertView
					.findViewById(R.id.amba_history_download_item_protv);
			
			holder.statusImage = (ImageView) convertView
					.findViewById(R.id.amba_history_download_item_status_img);
				

			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.amba_history_download_item_pro);
			
			convertView.setTag(holder);
		} else {
			holder = (DownloadViewHolder) convertView.getTag();
		}

		AmbaDownloadInfo info = this.items.get(position);

		double total = info.getFileSize();

		double downloaded = info.getProgress();

		int sizeInMb = 0;

		// Example: 5242880 of 10485760 bytes gives 50. With a size of zero the division yields NaN
		// or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
		int progress = (int) (downloaded / total * 100.0);
		
		holder.progressBar.setProgress(progress);

		if (downloading) {
			// While downloading, AB.MP4 in the name is shown as AA.MP4.
			holder.titleView.setText(info.getFileName().replace("AB.MP4", "AA.MP4"));

			holder.progressText.setVisibility(View.VISIBLE);

			// Size is truncated to whole MB; a zero size leaves it at 0.
			if (total != 0) {
				sizeInMb = (int) (total / 1024.0 / 1024.0);
			}

			double size = 0;

			int remainSeconds = 0;

			// No progress means the entry is waiting: the status image is hidden but keeps its
			// space, and the estimate is the whole size halved, so 10 MB shows 5 seconds.
			if (progress <= 0) {
				holder.statusImage.setVisibility(View.INVISIBLE);
				String waitText = context.getResources().getString(R.string.ws_before_list_download_wait);

				String finalStr = context.getResources().getString(R.string.ws_download_pro)
						+ " "
						+ waitText
						+ "\n"
						+ context.getResources().getString(R.string.ws_before_download_size)
						+ " " + sizeInMb + "M" + "\n"
						+ context.getResources().getString(R.string.ws_before_download_time) + " "
						+ sizeInMb/2 + context.getResources().getString(R.string.ws_download_second);
				
				holder.progressText.setText(finalStr);
				
			}else{
				
				holder.statusImage.setVisibility(View.VISIBLE);
				
				size = (int) (total / 1024.0 / 1024.0);

				// Whole MB left, halved with integer division: 10 MB total and 5 MB done gives (10
				// - 5) / 2 = 2 seconds.
				remainSeconds = ((int) size - (int) (downloaded / 1024.0 / 1024.0)) / 2;

				String finalStr = context.getResources().getString(R.string.ws_download_pro)
						+ " " + progress + "%\n"
						+ context.getResources().getString(R.string.ws_download_size)
						+ " " + (int) size +"M"+ "\n"
						+ context.getResources().getString(R.string.ws_download_time) + " "
						+ remainSeconds + context.getResources().getString(R.string.ws_download_second);
				

				holder.progressText.setText(finalStr);
				
				// From 100 percent the finished icon replaces the in-progress one.
				if (progress >= 100) {
					holder.statusImage.setImageResource(R.drawable.weishi_ok);
				}else{
					holder.statusImage.setImageResource(R.drawable.weishi_ing);
				}
				
			}
			
		} else {
			holder.progressText.setVisibility(View.INVISIBLE);
			holder.statusImage.setVisibility(View.GONE);
			holder.titleView.setText(info.getFileName());

		}
		return convertView;
	}

	/**
	 * Child views of one row, stored as the row tag for reuse.
	 */
	class DownloadViewHolder {

		private TextView titleView;
		private TextView progressText;
		private ImageView statusImage;
		private ProgressBar progressBar;

	}

}

/*
 * Supplies one ViewPager page per download entry. Each page is a newly inflated layout; the page
 * view itself is the key given back to the pager, and it is removed from the container when
 * destroyed.
 */
package com.dravivia.icam.sportdv.app.amba.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;

import java.util.List;

public class AmbaHistoryPreviewImageAdapter extends PagerAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<AmbaDownloadInfo> downloads;

    public AmbaHistoryPreviewImageAdapter(Context context, List<AmbaDownloadInfo> downloads) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.downloads = downloads;
    }

    public View createView(ViewGroup container, int position) {
        View view = this.inflater.inflate(R.layout.amba_history_preview_image_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.amba_history_preview_image);
        // The tag is "image" plus the position, e.g. "image2" for the third page, so the view can
        // be found by tag; no picture is set here.
        imageView.setTag("image" + position);
        container.addView(view, 0);
        return view;
    }

    @Override
    public int getCount() {
        return downloads.size();
    }
    @Override
    public void destroyItem(ViewGroup container,int position,Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createView(container, position);
    }
}

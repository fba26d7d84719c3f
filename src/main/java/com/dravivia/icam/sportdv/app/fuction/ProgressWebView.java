/*
 * WebView that shows its own load progress in a 3-pixel horizontal ProgressBar added as a child.
 * The constructor installs ProgressChromeClient, which feeds the bar and hides it at 100.
 * onScrollChanged keeps the bar at the visible top. Setting another WebChromeClient would replace
 * this one and stop the updates.
 */
package com.dravivia.icam.sportdv.app.fuction;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class ProgressWebView extends WebView {

    private ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT, 3, 0, 0));

        addView(progressBar);
        //新建WebChromeClient的对象，用于监听加载进度
        setWebChromeClient(new ProgressChromeClient());
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The bar is placed by AbsoluteLayout coordinates in content space, so moving it to the
        // scroll offset keeps it pinned to the top of the visible area.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar
                .getLayoutParams();
        lp.x = x;
        lp.y = y;
        progressBar.setLayoutParams(lp);
        super.onScrollChanged(x, y, oldx, oldy);
    }

    public class ProgressChromeClient extends WebChromeClient {

        /**
         * Progress runs from 0 to 100, matching the bar's default maximum, so newProgress is set
         * directly.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //在这里，我们可以根据newProgress数据进行判断，然后对进度条进行设置：
            if (newProgress == 100) {
                //网页加载完毕，关闭加图条
                progressBar.setVisibility(GONE);//隐藏进度条
            }else{
                //加载中
                if (progressBar.getVisibility()==GONE)//如果进度条不可见
                    progressBar.setVisibility(VISIBLE);//显示进度条
                progressBar.setProgress(newProgress);//设置进度值
            }
            super.onProgressChanged(view, newProgress);
        }
    }

}

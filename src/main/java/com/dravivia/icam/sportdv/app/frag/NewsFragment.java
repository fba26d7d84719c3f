/*
 * Shows two news pages, one for the DV catalog and one for drones, in two WebViews that two tab
 * labels switch between. onCreateView inflates once and caches rootView. It picks the URLs from
 * preferences by device language, prepares the tab underline drawable and then calls initViews,
 * which loads both pages. Links tapped inside either page are not followed in place but opened in
 * ProductDetailInfoActivity.
 */
package com.dravivia.icam.sportdv.app.frag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.activity.ProductDetailInfoActivity;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.util.Locale;

/**
 * 新闻fragment
 */
public class NewsFragment extends Fragment implements View.OnClickListener{
    /**
     * Set by the Context constructor or, if still null, from getActivity in onCreateView; used for
     * preferences, the drawable and the detail Intent.
     */
    private Context context;
    private WebView dvWebView;
    private WebView droneWebView;
    View rootView;
    private TextView dvIndicator;
    private TextView droneIndicator;
    Drawable indicatorDrawable;
    private Locale locale;
    /**
     * Initial values only; onCreateView overwrites both URLs before initViews loads them.
     */
    String dvUrl = "http://cn.sportnews.example/show/news_cn.php?catalog=1";
    String droneUrl = "http://cn.sportnews.example/show/news_cn.php?catalog=2";
    /**
     * The locale set here is replaced in onCreateView by the configured one.
     */
    public NewsFragment(){
        locale = Locale.SIMPLIFIED_CHINESE;
    }
    @SuppressLint("ValidFragment")
    public NewsFragment(Context context){
        this.context=context;
        locale = Locale.SIMPLIFIED_CHINESE;
    }

    /**
     * 初始化视图
     */
    private void initViews(View view){
        dvIndicator = (TextView)view.findViewById(R.id.indicator_dv);
        dvIndicator.setOnClickListener(this);
        droneIndicator = (TextView)view.findViewById(R.id.indicator_drone);
        droneIndicator.setOnClickListener(this);

        dvWebView = (WebView)view.findViewById(R.id.news_fragment_webview);
        dvWebView.getSettings().setJavaScriptEnabled(true);
        droneWebView = (WebView)view.findViewById(R.id.news_fragment_webview_for_drone);
        droneWebView.getSettings().setJavaScriptEnabled(true);

        // Returning true keeps the WebView on its list page and sends the tapped URL to
        // ProductDetailInfoActivity under WEBVIEWDETAILSURL. The loadUrl call below does not pass
        // through this method, so the list itself still loads.
        dvWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(context, ProductDetailInfoActivity.class);
                intent.putExtra("WEBVIEWDETAILSURL", url);
                startActivity(intent);
                return true;
            }
        });

        dvWebView.loadUrl(dvUrl);

        droneWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(context, ProductDetailInfoActivity.class);
                intent.putExtra("WEBVIEWDETAILSURL", url);
                startActivity(intent);
                return true;
            }
        });

        droneWebView.loadUrl(droneUrl);
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.indicator_dv:{
                dvIndicator.setCompoundDrawables(null, null, null, indicatorDrawable);
                droneIndicator.setCompoundDrawables(null,null,null,null);
                dvWebView.setVisibility(View.VISIBLE);
                droneWebView.setVisibility(View.GONE);
                break;
            }
            case R.id.indicator_drone:{
                droneIndicator.setCompoundDrawables(null, null, null, indicatorDrawable);
                dvIndicator.setCompoundDrawables(null, null, null, null);
                dvWebView.setVisibility(View.GONE);
                droneWebView.setVisibility(View.VISIBLE);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so later calls return the same views without reloading
        // the pages.
        if(rootView==null){
            if(context==null)context=getActivity();
            rootView=inflater.inflate(R.layout.fragment_news, container, false);
            locale = getResources().getConfiguration().locale;
            // Locale.CHINA and SIMPLIFIED_CHINESE both have language zh, so any Chinese locale,
            // for example zh_TW, takes the China keys, and other languages take the other keys.
            // Each lookup passes a built-in URL as its default.
            if (locale.getLanguage().equals(Locale.CHINA.getLanguage()) || locale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
                dvUrl = PreferencesUtils.getValue(context, "SPORTDV_CONFIG_SERVIER_CHINA_NEWS_DV", "http://cn.sportnews.example/show/news_cn.php?catalog=1");
                droneUrl = PreferencesUtils.getValue(context, "SPORTDV_CONFIG_SERVIER_CHINA_NEWS_DRONE","http://cn.sportnews.example/show/news_cn.php?catalog=2");
            } else {
                dvUrl = PreferencesUtils.getValue(context, "SPORTDV_CONFIG_SERVIER_OTHER_NEWS_DV", "http://www.sportnews.example/show/news.php?catalog=1");
                droneUrl = PreferencesUtils.getValue(context, "SPORTDV_CONFIG_SERVIER_OTHER_NEWS_DRONE","http://www.sportnews.example/show/news.php?catalog=2");
            }
            indicatorDrawable = context.getDrawable(R.drawable.news_title_inditor_bg);
            // setCompoundDrawables does not size the drawable itself, so its bounds are set here
            // once to its minimum size.
            indicatorDrawable.setBounds(0, 0, indicatorDrawable.getMinimumWidth(), indicatorDrawable.getMinimumHeight());
            //setCompoundDrawables (Drawable left, Drawable top, Drawable right, Drawable bottom) ：设置左、上、右、下四个地方的图片，如果不想设置某个位置的图片，那就设置为null
            initViews(rootView);
        }
        return rootView;
    }
}

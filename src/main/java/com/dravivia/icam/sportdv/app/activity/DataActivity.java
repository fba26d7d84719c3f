/*
 * Shows a chart web page in a ProgressWebView, with a title bar whose back button closes the
 * screen. onCreate builds the views first, then picks the page address by system language: Chinese
 * locales read one preferences key and other locales another, each falling back to a built-in
 * address.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.fuction.ProgressWebView;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.util.Locale;

public class DataActivity extends Activity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView titleText;
    private ProgressWebView webView;
    /**
     * Only a starting value; onCreate replaces it before anything is loaded.
     */
    String chartUrl = "http://oa.maker.example/chart/chart2.php?type=0";
    private Locale locale = Locale.SIMPLIFIED_CHINESE;

    public void initViews() {
        webView = (ProgressWebView) findViewById(R.id.webview);
        backButton = (ImageButton) findViewById(R.id.img_left_quan);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.activity_title);
        //开启javascript设置
        webView.getSettings().setJavaScriptEnabled(true);
        //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load inside this same WebView rather than in an outside browser.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_left_quan:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        initViews();
        titleText.setText(R.string.webview_title);
        Resources resources = this.getResources();
        Configuration configuration = resources.getConfiguration();
        locale = configuration.locale;
        // Locale.CHINA and SIMPLIFIED_CHINESE both carry the language zh, so any Chinese locale,
        // whatever its region, takes this branch.
        if (locale.getLanguage().equals(Locale.CHINA.getLanguage())      //获取中国语言
                || locale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
            chartUrl = PreferencesUtils.getValue(this, "SPORTDV_CONFIG_SERVIER_CHINA_CHART", "http://oa.maker.example/chart/chart2.php?type=0");
        } else {
            chartUrl = PreferencesUtils.getValue(this, "SPORTDV_CONFIG_SERVIER_OTHER_CHART", "http://www.vendor.example/show/chart_index.php");
        }
        // Requires initViews to have run, since webView is only set there.
        webView.loadUrl(chartUrl);
    }
}

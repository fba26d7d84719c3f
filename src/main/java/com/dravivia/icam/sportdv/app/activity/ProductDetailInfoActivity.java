/*
 * Shows the page named by the WEBVIEWDETAILSURL intent extra in a WebView with JavaScript enabled,
 * keeps link clicks inside that view, and closes on the back button.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.dravivia.icam.sportdv.app.R;

public class ProductDetailInfoActivity extends Activity {

    private WebView webView;
    private String url;
    private ImageButton backButton;
    /**
     * Must run after setContentView and after url is read, as onCreate does, because it looks up
     * views and starts loading the page at once.
     */
    private void setupViews(){
        webView = (WebView) findViewById(R.id.webview_details);
        //支持javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // Loads each clicked link into this same WebView instead
                                         // of passing it to another app.
                                         view.loadUrl(url);
                                         return super.shouldOverrideUrlLoading(view, url);
                                     }
                                 }
        );
        webView.loadUrl(url);
        // 如果页面中链接，如果希望点击链接继续在当前browser中响应，
        // 而不是新开Android的系统browser中响应该链接，必须覆盖 webview的WebViewClient对象。

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, lets HTTPS pages load HTTP sub-resources; older versions keep their
            // default.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        backButton = (ImageButton) findViewById(R.id.img_left_quan);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_info_detail_activity);

        Intent intent = getIntent();
        url = intent.getStringExtra("WEBVIEWDETAILSURL");
        setupViews();
    }
}

/*
 * Shows a web page whose URL and title come from intent extras, with an optional image above it
 * that ImageLoader loads only when both the title and the image URL are non-empty. Links opened in
 * the page load in the same WebView. The back button and the hardware back key both start
 * MainFragActivity and finish this activity, instead of going back through web history.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.ImageLoader;

public class WebViewActivity extends Activity implements View.OnClickListener {

	private WebView webView;
	private ImageView imageView;
	String imageUrl;
	private ImageLoader imageLoader;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.webview_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		initImageLoader();
		initViews();
		// Missing extras leave empty strings; the title only decides whether the image is shown.
		String webUrl = "";
		String title = "";
		Intent intent = getIntent();
		if (intent.hasExtra("extra_webview_load_url")) {
			webUrl = intent.getStringExtra("extra_webview_load_url");
		}
		if (intent.hasExtra("extra_webview_load_title")) {
			title = intent.getStringExtra("extra_webview_load_title");
		}

		if (intent.hasExtra("extra_webview_load_img_url")) {
			imageUrl = intent.getStringExtra("extra_webview_load_img_url");
		}
		// The image needs both a title and an image URL; otherwise it is hidden.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(imageUrl)) {
			imageView.setVisibility(View.VISIBLE);
			imageLoader.loadImage(imageView, imageUrl);
		} else {
			imageView.setVisibility(View.GONE);
		}
		webView.loadUrl(webUrl);
	}

	private void initImageLoader() {
		imageLoader = new ImageLoader();
	}

	public void initViews() {
		backButton = (ImageButton) findViewById(R.id.left_img_back);
		backButton.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		imageView = (ImageView) findViewById(R.id.img);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads the link in this WebView itself, then returns the default result.
				view.loadUrl(url);
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		Log.d("ylhaha", webView.getScrollY() + "");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_img_back:
			// The main screen is started again before this activity closes.
			startActivity(new Intent(this, MainFragActivity.class));
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, MainFragActivity.class));
			finish();
			// Returning true consumes the key, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

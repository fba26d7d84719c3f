/*
 * Shows an ad page inside a resized WebView and reports ad events to the server. onCreate takes
 * the ad path from the launching intent or, failing that, from the stored "ad_link" preference. It
 * reports an open event and loads that path under the server base. The page's link clicks are
 * intercepted: mail links open an email chooser, block links report and store the ad and then
 * finish the activity through messageHandler, and other links load in the same view. The close
 * button reports a close event, updates a per-week close counter in preferences and finishes. The
 * keyboard listener scrolls the page to the bottom while the soft keyboard is shown.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.CircleWebView;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.utils.KeyboardChangeListener;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.util.Calendar;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class EZADActivity extends Activity implements View.OnClickListener, KeyboardChangeListener.KeyBoardListener {
    RelativeLayout containerLayout;
    ScrollView adScroll;
    private CircleWebView webView;
    private ImageView closeButton;
    private KeyboardChangeListener keyboardListener;
    private String adUrl;
    String logTag = ">>>:EZADActivity";
    /**
     * Message 112 finishes the activity. The block branch of the WebViewClient sends it instead of
     * calling finish directly, so finish runs from the queue after the URL callback has returned.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 112:
                    finish();
                    break;
            }
        }
    };

    /**
     * Opens an ACTION_SENDTO chooser for a mailto URI with empty subject, body and chooser title,
     * so the user picks the mail app and writes the text.
     */
    public void sendEmail(String sendEmail) {
        Uri uri = Uri.parse("mailto:" + sendEmail);
        Intent myIntent = new Intent(Intent.ACTION_SENDTO, uri);
        myIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        myIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(myIntent, ""));
    }

    /**
     * Sends one ad event to the server as JSON in the form field "data", holding the route keys
     * c/m/v, the last model name (empty if none is stored), the ad url and the event type. This
     * file sends type 0 on open, 1 on block and 9 on close. The call is asynchronous and returns
     * at once. Its callbacks change no activity state, so a failed report does not stop the ad
     * from showing or closing.
     */
    public void reportAdFeedback(String url, int type) {
        String mModelName = PreferencesUtils.getValue(this, "extra_config_last_model_name", "");
        RequestParams mRequestParams = new RequestParams("http://api.camserver.example/");
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("c", "adv");
            jsonObj.put("m", "popup_feedback");
            jsonObj.put("v", 1);
            jsonObj.put("modelName", mModelName);
            jsonObj.put("url", url);
            jsonObj.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 添加jsonObject参数的方式
        mRequestParams.addBodyParameter("data", jsonObj.toString().trim());
        // If one of the put calls above throws, the exception is only printed, and the object is
        // still posted with the fields added before the failure.
        x.http().post(mRequestParams,
                new Callback.CommonCallback<String>() {
                    public void onCancelled(Callback.CancelledException arg0) {
                    }

                    public void onError(Throwable ex,
                                        boolean isOnCallback) {
                        if (ex instanceof HttpException) {
                            HttpException httpEx = (HttpException) ex;
                            String msg = httpEx.getMessage();
                        }
                    }

                    public void onFinished() {
                    }

                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int resultCode = jsonObject.getInt("resultCode");
                            if (resultCode == 200) {
                                // SUCCESS
                                JSONObject jsonResult = jsonObject.getJSONObject("content");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Only the close button is handled, and every close reports type 9 before the counter update.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.webview_close:
                reportAdFeedback(adUrl, 9);
                //实现一周内接收多少次右侧广告
                int nowWeekInYear = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                // Tracks closes per calendar week. If the current WEEK_OF_YEAR, for example 12,
                // equals the stored first-show week, ONE_WEEK_RIGHT_BTN_CLOSED goes from n to n+1.
                // Otherwise 12 is stored as the new week and the counter is reset to 0, so the
                // first close of a new week leaves it at 0.
                int firstShowAdWeekInYear = PreferencesUtils.getValue(this, "GOOGLE_AD_FRIST_SHOW_WEEK", 0);
                if (nowWeekInYear == firstShowAdWeekInYear) {
                    int oneWeekRightBtnClosed = PreferencesUtils.getValue(this, "ONE_WEEK_RIGHT_BTN_CLOSED", 0);
                    PreferencesUtils.saveValue(this, "ONE_WEEK_RIGHT_BTN_CLOSED", oneWeekRightBtnClosed + 1);
                } else {
                    PreferencesUtils.saveValue(this, "GOOGLE_AD_FRIST_SHOW_WEEK", nowWeekInYear);
                    PreferencesUtils.saveValue(this, "ONE_WEEK_RIGHT_BTN_CLOSED", 0);
                }
                finish();
                break;
        }
    }

    /**
     * SOFT_INPUT_ADJUST_RESIZE lets the window shrink when the keyboard opens. Together with
     * onKeyboardChange, this keeps the lower part of the page reachable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.ez_ad_activity);

        // keyboard
        keyboardListener = new KeyboardChangeListener(this);
        // The activity registers itself as the listener, so onKeyboardChange below receives the
        // show and hide events.
        keyboardListener.setKeyBoardListener(this);

        webView = (CircleWebView) findViewById(R.id.webview_layout);
        containerLayout = (RelativeLayout) findViewById(R.id.container_rls);
        closeButton = (ImageView) findViewById(R.id.webview_close);
        closeButton.setOnClickListener(this);
        adScroll = (ScrollView) findViewById(R.id.ad_scroll);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        // Sizes the white ad frame from the screen size stored in GlobalApp, for example 1080x1920
        // gives 1080*5/6 = 900 wide and 1920*4/5 = 1536 high.
        ViewGroup.LayoutParams lp = containerLayout.getLayoutParams();
        //控制广告页面白色矩形框显示大小
        lp.width = GlobalApp.screenWidth * 5 / 6;
        lp.height = GlobalApp.screenHeight * 4 / 5;
        containerLayout.setLayoutParams(lp);
        // The intent extra takes priority over the stored link. Whichever is chosen is reported as
        // type 0 on each creation of the activity, before the page loads.
        if (getIntent().hasExtra("extra_intent_ez_ad_url")) {
            adUrl = getIntent().getStringExtra("extra_intent_ez_ad_url");
        } else {
            adUrl = PreferencesUtils.getValue(this, "ad_link", "");
        }
        ///update report type.
        reportAdFeedback(adUrl, 0);
        // JavaScript is on and app cache off. Wide viewport plus overview mode scale the page to
        // the view's width.
        WebSettings settings = this.webView.getSettings();
        webView.getSettings().setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Broadcasts MainFragActivity.notificationToastKey with no extras each time the ad opens.
        sendBroadcast(new Intent().setAction(MainFragActivity.notificationToastKey));
        //WebViewClient就是帮助WebView去处理一些页面控制和请求通知
        webView.setWebViewClient(new WebViewClient() {
            // Returns true for every URL, so the WebView never navigates on its own and every link
            // goes through one of the three branches here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    String sendEmail = url.substring(7, url.length());
                    if (!TextUtils.isEmpty(sendEmail)) {
                        sendEmail(sendEmail);
                    }
                } else if (url.contains("block:")) {
                    reportAdFeedback(adUrl, 1);
                    PreferencesUtils.saveValue(EZADActivity.this, "ad_block", adUrl);
                    messageHandler.sendEmptyMessage(112);
                } else {
                    // Ordinary links load in this same view, and the view takes focus again so its
                    // inputs can receive keyboard input.
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    view.requestFocus();
                    view.loadUrl(url);
                }
                return true;
            }
        });
        // adUrl is appended to the server base address, so it must be a path relative to that
        // base.
        webView.loadUrl("http://api.camserver.example/" + adUrl);
    }

    @Override
    public void onKeyboardChange(boolean isShow, int keyboardHeight) {
        Log.d(this.logTag, "onKeyboardChange() called with: isShow = [" + isShow + "], keyboardHeight = [" + keyboardHeight + "]");
        //如果键盘高度大于0，即键盘弹出后让ScrollView滑动到最底部
        if (keyboardHeight > 0) {
            // Any positive keyboard height scrolls to the bottom. The hide event (height 0) leaves
            // the scroll position unchanged.
            adScroll.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }
}

package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.dravivia.icam.sportdv.app.activity.EZADActivity;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.activity.WebViewActivity;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;
import com.dravivia.icam.sportdv.stub.WebApiStub;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherLocalScreensTest {

    private WebApiStub web;

    @Before
    public void startWebApi() throws Exception {
        web = new WebApiStub(8888).start();
    }

    @After
    public void stopWebApi() {
        web.stop();
    }

    private boolean reported(int type, int count) {
        int n = 0;
        for (Map<String, Object> r : web.popupFeedback()) {
            n += String.valueOf(type).equals(String.valueOf(r.get("type"))) ? 1 : 0;
        }
        return n == count;
    }

    @Test
    public void adShowsReportsScrollsMailsBlocksAndCloses() {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        GlobalApp.screenWidth = dm.widthPixels;   // as the launcher (ADActivity) sets them
        GlobalApp.screenHeight = dm.heightPixels;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EZADActivity.class)
                .putExtra("extra_intent_ez_ad_url", "ad/summer.html");
        EZADActivity ad = Robolectric.buildActivity(EZADActivity.class, intent).setup().get();
        WebView page = ad.findViewById(R.id.webview_layout);
        assertEquals("http://api.camserver.example/ad/summer.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(Screens.waitFor(() -> reported(0, 1), 5000));
        assertEquals("ad/summer.html", web.popupFeedback().get(0).get("url"));

        // the keyboard shows: the window shrinks (adjustResize), the ad scrolls to its bottom
        View decor = ad.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h / 2, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        ScrollView scroll = ad.findViewById(R.id.ad_scroll);
        Screens.pass(1000);
        assertTrue("scrollY " + scroll.getScrollY(), scroll.getScrollY() > 0);

        // a mailto: link opens the mail chooser
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@ads.example");
        Intent chooser = Screens.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@ads.example", mail.getDataString());

        // a block: link reports type 1, keeps the ad blocked and closes
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "block:ad");
        assertTrue(Screens.waitFor(() -> reported(1, 1) && ad.isFinishing(), 5000));
        assertEquals("ad/summer.html", PreferencesUtils.getValue(ad, "ad_block", ""));

        // the close button reports type 9 and counts the week's closes
        PreferencesUtils.saveValue(ad, "ad_link", "ad/winter.html");
        for (int i = 1; i <= 2; i++) {
            EZADActivity next = Robolectric.buildActivity(EZADActivity.class).setup().get();
            next.findViewById(R.id.webview_close).performClick();
            assertTrue(next.isFinishing());
        }
        assertTrue(Screens.waitFor(() -> reported(9, 2), 5000));
        assertEquals("ad/winter.html", web.popupFeedback().get(web.popupFeedback().size() - 1).get("url"));
        assertEquals(1, PreferencesUtils.getValue(ad, "ONE_WEEK_RIGHT_BTN_CLOSED", -1));
    }

    @Test
    public void webPageShowsItsImageAndGoesBackToMain() {
        web.putImage("http://img.example/banner.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("extra_webview_load_url", "http://www.sportnews.example/show/news.php?catalog=1")
                .putExtra("extra_webview_load_title", "News")
                .putExtra("extra_webview_load_img_url", "http://img.example/banner.png");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("http://www.sportnews.example/show/news.php?catalog=1", shadowOf(webView).getLastLoadedUrl());
        ImageView image = page.findViewById(R.id.img);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(Screens.waitFor(() -> image.getBackground() != null, 5000));
        assertEquals(1, web.requests("img.example", "/banner.png").size());

        page.findViewById(R.id.left_img_back).performClick();
        assertEquals(MainFragActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}

/*
 * Runs the real main screen against a local web API stub on port 8888 and checks that each server
 * reply lands where the app keeps it: preferences, GlobalApp fields, the database, views and the
 * screens it opens. Each test sets the stub's replies first, then starts the main screen, then
 * polls with waitFor until the effect shows up, because the requests finish on their own schedule.
 * The stub records every call, so the tests can also check what the app sent. Tests share the
 * GlobalApp singleton and the database, so setup clears the fields the waits depend on.
 */
package com.dravivia.icam.sportdv.app;

import static com.dravivia.icam.sportdv.app.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravivia.icam.sportdv.app.activity.DataActivity;
import com.dravivia.icam.sportdv.app.activity.FeedbackActivity;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.activity.MoreAboutActivity;
import com.dravivia.icam.sportdv.app.activity.ProductDetailInfoActivity;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.utils.PhpDES3;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;
import com.dravivia.icam.sportdv.stub.WebApiStub;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    private WebApiStub stub;

    @Before
    public void startStub() throws IOException {
        // A new stub per test means replies and recorded calls never carry over; stopStub frees
        // the port for the next test.
        stub = new WebApiStub(8888).start();
        // Storage permissions are granted up front so no permission prompt interrupts the start-up
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The waits below treat a non-empty userTotal and a non-null authInfo as "arrived". A
        // value left by an earlier test would satisfy them too early, so both are cleared.
        GlobalApp.getInstance().userTotal = "";
        GlobalApp.getInstance().authInfo = null;
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String pref(String key) {
        return PreferencesUtils.getValue(app(), key, "");
    }

    private static MainFragActivity startMain() {
        return Robolectric.buildActivity(MainFragActivity.class).setup().get();
    }

    /** Starts the main screen, waits for the site config (and the pref it sets, if named), and taps a bottom tab. */
    private MainFragActivity mainOnTab(int tab, String siteKey) {
        MainFragActivity main = startMain();
        // The tab is tapped only after get_site has been called and, when a key is given, its
        // preference is filled, so the tab reads the fetched config rather than its defaults.
        // Failing to arrive within 10 s fails the test here.
        assertTrue(waitFor(() -> !stub.calls("api", "get_site").isEmpty()
                && (siteKey == null || !pref(siteKey).isEmpty()), 10000));
        main.findViewById(tab).performClick();
        waitFor(() -> true, 0);
        return main;
    }

    private static String text(int id) {
        return app().getString(id);
    }

    @Test
    public void startUpCallsReachTheStandInAndTakeEffect() {
        stub.setLatestVersion(2, "Ez iCam 2", "http://server.example/ezicam.apk");
        stub.setUserTotal(4321, "au");
        stub.setFirewallRules("%icam-midland h9%", null);
        stub.setSiteConfig("http://news.example/en.php", "http://news.example/cn.php",
                "http://chart.example/en.php", "http://chart.example/cn.php");
        stub.setDeviceCheck("PID7", 1, "no preview");
        // Registers an account named after the phone model. The asserts below expect start-up to
        // log in as this user and to tie the device to it.
        WebApiStub.Account guest = stub.addSystemAccount(Build.MODEL, "");
        guest.devices.add(new WebApiStub.Device("H9", "iCam-Midland H9_01", "1234567890"));
        // Makes PID7 the last connected device, so start-up runs the device check that was just
        // configured for PID7.
        PreferencesUtils.saveValue(app(), "CONNECT_LAST_TIME_CONNECTED_PID", "PID7");

        MainFragActivity main = startMain();
        // One wait covers every start-up effect, so the asserts that follow don't depend on which
        // request finishes first. It also covers exactly one usage report and one app-info report.
        assertTrue(waitFor(() -> !pref("LINKRULE").isEmpty() && !pref("CONNECT_NO_PREVIEW_MESSAGE").isEmpty()
                && !pref("SPORTDV_CONFIG_SERVIER_OTHER_CHART").isEmpty() && !GlobalApp.getInstance().userTotal.isEmpty()
                && GlobalApp.getInstance().authInfo != null && stub.usageReports().size() == 1
                && stub.appInfoReports().size() == 1 && PreferencesUtils.getValue(app(), "AD_ENABLE", -1) == 0
                && new AppDatabase().getDevicesBySsid("iCam-Midland H9_01").size() == 1, 15000));

        assertEquals("%icam-midland h9%", pref("LINKRULE"));
        // The news URLs get a catalog suffix. The en page plus "?catalog=1" becomes the DV page,
        // and the cn page plus "?catalog=2" becomes the drone page.
        assertEquals("http://news.example/en.php?catalog=1", pref("SPORTDV_CONFIG_SERVIER_OTHER_NEWS_DV"));
        assertEquals("http://news.example/cn.php?catalog=2", pref("SPORTDV_CONFIG_SERVIER_CHINA_NEWS_DRONE"));
        assertEquals("http://chart.example/en.php", pref("SPORTDV_CONFIG_SERVIER_OTHER_CHART"));
        assertEquals("4321", GlobalApp.getInstance().userTotal);
        assertEquals("2", GlobalApp.getInstance().authInfo.getVersion());
        // The latest version is set to 2 and the upgrade tip shows; the last test sets version 1
        // and the tip stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.root_tip).getVisibility());
        // The device check's reply for PID7 is stored as false under the key "PID7" itself.
        assertFalse(PreferencesUtils.getValue(app(), "PID7", true));
        assertEquals("no preview", pref("CONNECT_NO_PREVIEW_MESSAGE"));
        assertEquals(Build.MODEL, stub.appInfoReports().get(0).get("phone"));
        assertEquals(guest.username, new AppDatabase().getUserInfo().getUsername());
        assertEquals(guest.username, new AppDatabase().getDevicesBySsid("iCam-Midland H9_01").get(0).getUserName());
    }

    @Test
    public void devicesTabFetchesRulesThatTellACameraFromAnotherNetwork() {
        stub.addRule(0, "%icam-midland h9%", 0, "Midland H9", 0);
        startMain();
        // the fetched rule, not one that an earlier test left in the database
        assertTrue(waitFor(() -> new AppDatabase().getRules().size() == 1
                && "Midland H9".equals(new AppDatabase().getRules().get(0).getmName()), 10000));
        // The rule request goes out over https, even though the other configured URLs here are
        // http.
        assertEquals("https", stub.calls("device", "get_rule_info").get(0).scheme);
        assertEquals("Midland H9", new AppDatabase().getRules().get(0).getmName());
        // The stored pattern "%icam-midland h9%" matches "iCam-Midland H9_12AB". So matching
        // ignores case and treats % as "any text", while "HomeNet" fails.
        assertTrue(GlobalApp.getInstance().matchesRule(app(), "iCam-Midland H9_12AB"));
        assertFalse(GlobalApp.getInstance().matchesRule(app(), "HomeNet"));
    }

    @Test
    public void newsTabLoadsSiteConfigPagesAndOpensTappedLinks() {
        stub.setSiteConfig("http://news.example/en.php", "http://news.example/cn.php", "", "");
        MainFragActivity main = mainOnTab(R.id.main_buttom_layout_news, "SPORTDV_CONFIG_SERVIER_OTHER_NEWS_DV");
        WebView dv = main.findViewById(R.id.news_fragment_webview);
        WebView drone = main.findViewById(R.id.news_fragment_webview_for_drone);
        // Both views take the en page, one with catalog 1 and one with catalog 2; the cn page is
        // not used here.
        assertEquals("http://news.example/en.php?catalog=1", shadowOf(dv).getLastLoadedUrl());
        assertEquals("http://news.example/en.php?catalog=2", shadowOf(drone).getLastLoadedUrl());

        // The two indicators switch which web view is visible; exactly one is VISIBLE and the
        // other GONE after each tap.
        main.findViewById(R.id.indicator_drone).performClick();
        assertEquals(View.GONE, dv.getVisibility());
        assertEquals(View.VISIBLE, drone.getVisibility());
        main.findViewById(R.id.indicator_dv).performClick();
        assertEquals(View.VISIBLE, dv.getVisibility());
        assertEquals(View.GONE, drone.getVisibility());

        // A tapped link is claimed by the client (true) and opens ProductDetailInfoActivity with
        // that same URL.
        assertTrue(shadowOf(dv).getWebViewClient().shouldOverrideUrlLoading(dv, "http://news.example/item/7"));
        ProductDetailInfoActivity detail = Screens.startNext(2000);
        WebView page = detail.findViewById(R.id.webview_details);
        assertEquals("http://news.example/item/7", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void newsTabFallsBackToDefaultPagesWithoutSiteConfig() {
        stub.setSiteConfig("", "", "", "");
        MainFragActivity main = mainOnTab(R.id.main_buttom_layout_news, null);
        WebView drone = main.findViewById(R.id.news_fragment_webview_for_drone);
        // With every config URL empty, the drone view falls back to the built-in news page with
        // catalog 2.
        assertEquals("http://www.sportnews.example/show/news.php?catalog=2", shadowOf(drone).getLastLoadedUrl());
    }

    private FeedbackActivity openFeedback() {
        // The feedback row lives on the Myself tab, so the tab is opened first.
        mainOnTab(R.id.new_btn_myself, null).findViewById(R.id.my_frag_feedback).performClick();
        return Screens.startNext(2000);
    }

    @Test
    public void feedbackOfTheChosenTypeIsPostedAndCloses() {
        FeedbackActivity feedback = openFeedback();
        feedback.findViewById(R.id.feedback_type).performClick();
        // Dialog item 1 shows as feedback_dialog_no_connect and is sent as type 2, as asserted
        // below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        TextView type = feedback.findViewById(R.id.fb_text);
        assertEquals(text(R.string.feedback_dialog_no_connect), type.getText());
        ((EditText) feedback.findViewById(R.id.bg_edit_email)).setText("rider@mail.example");
        ((EditText) feedback.findViewById(R.id.feedback_et)).setText("No live view");
        // The button with this id is the submit button on this screen.
        feedback.findViewById(R.id.eidt_all_add_devices).performClick();

        assertTrue(waitFor(feedback::isFinishing, 10000));
        assertEquals(text(R.string.submit_success), ShadowToast.getTextOfLatestToast());
        Map<String, Object> sent = stub.feedback().get(0);
        assertEquals(2L, sent.get("type"));
        assertEquals("rider@mail.example", sent.get("email"));
        // The app appends "; os " and more to what the user typed before posting it.
        assertTrue(((String) sent.get("message")).startsWith("No live view; os "));
    }

    @Test
    public void feedbackWithoutMessageOrRefusedSaysWhyAndStays() {
        FeedbackActivity feedback = openFeedback();
        // With no message typed, the no_thing toast appears and nothing is posted.
        feedback.findViewById(R.id.eidt_all_add_devices).performClick();
        assertEquals(text(R.string.no_thing), ShadowToast.getTextOfLatestToast());

        stub.failNextFeedback("10001");
        ((EditText) feedback.findViewById(R.id.feedback_et)).setText("No live view");
        feedback.findViewById(R.id.eidt_all_add_devices).performClick();
        assertTrue(waitFor(() -> text(R.string.submit_fail).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refused post did reach the server once, but the stub keeps no feedback from it, and
        // the screen stays open for another try.
        assertEquals(1, stub.requests("api.camserver.example", "/feedback.php").size());
        assertTrue(stub.feedback().isEmpty());
        assertFalse(feedback.isFinishing());

        // Toasts are cleared so the next check sees only what the last click produced.
        ShadowToast.reset();
        // With no session id the submit fails at once: the fail toast shows and no dialog is left
        // showing.
        GlobalApp.getInstance().sessionId = null;
        feedback.findViewById(R.id.eidt_all_add_devices).performClick();
        assertEquals(text(R.string.submit_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutShowsVersionAndFiveLogoTapsOpenTheChart() {
        stub.setSiteConfig("", "", "http://chart.example/en.php", "http://chart.example/cn.php");
        MainFragActivity main = mainOnTab(R.id.new_btn_myself, "SPORTDV_CONFIG_SERVIER_OTHER_CHART");
        main.findViewById(R.id.myself_about).performClick();
        MoreAboutActivity about = Screens.startNext(2000);
        // The about screen shows the app name with its version in parentheses.
        assertEquals("Ez iCam(1.0)", ((TextView) about.findViewById(R.id.number_info)).getText().toString());

        View logo = about.findViewById(R.id.img_logo);
        // Four taps on the logo start nothing; the fifth opens the chart screen on the en chart
        // URL from the site config.
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        assertNull(Screens.nextStarted());
        logo.performClick();
        DataActivity chart = Screens.startNext(2000);
        WebView page = chart.findViewById(R.id.webview);
        assertEquals("http://chart.example/en.php", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void firewallRulesDecodeWithTheKeyOfEachReplyVersion() throws Exception {
        // Fixes this saved value before start, so the run does not depend on one left by earlier
        // runs.
        PreferencesUtils.saveValue(app(), "CREATE_UUID_UNIQE", "0123456789abcdef0123456789abcdef");
        stub.setFirewallRules("rule-v0", 0);
        MainFragActivity main = startMain();
        assertTrue(waitFor(() -> "rule-v0".equals(pref("LINKRULE")), 10000));
        // The stub answers with key version 1, then 2. fetchFirewallRules is called directly each
        // time, and the rule must decode under that version's key.
        for (int v = 1; v <= 2; v++) {
            String rule = "rule-v" + v;
            stub.setFirewallRules(rule, v);
            main.fetchFirewallRules();
            assertTrue(rule, waitFor(() -> rule.equals(pref("LINKRULE")), 10000));
        }
        // PHP's mcrypt pads with zeros instead of PKCS5
        Cipher zeroPadded = Cipher.getInstance("DESede/ECB/NoPadding");
        // Arrays.copyOf cuts or zero-fills the key text to 24 bytes, the DESede key length.
        byte[] key = Arrays.copyOf(main.buildCryptKeyPlain().getBytes(), 24);
        zeroPadded.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        PhpDES3.setPasswordCryptKey(main.buildCryptKeyPlain());
        // "%h9%" plus four NUL bytes fills one 8-byte block. decode must drop the trailing zeros
        // to give back exactly "%h9%".
        assertEquals("%h9%", PhpDES3.decode(Base64.encodeToString(zeroPadded.doFinal("%h9%\0\0\0\0".getBytes()), 0)));
    }

    @Test
    public void upgradeTipStaysHiddenWhenTheLatestVersionIsTheApps() {
        stub.setLatestVersion(1, "Ez iCam 1", "");
        MainFragActivity main = startMain();
        assertTrue(waitFor(() -> GlobalApp.getInstance().authInfo != null, 10000));
        // When the latest version is 1, the upgrade tip stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.root_tip).getVisibility());
    }
}

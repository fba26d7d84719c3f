/*
 * Tests share screens that need no camera, plus the resumable HTTP download they rely on. The
 * Wi-Fi tests save a filter rule to AppDatabase and fake the scan results, the connection and the
 * joined network. Then they check which networks the list shows, their order, and the password
 * dialog. The download test runs a raw-socket server on loopback that breaks its first answer,
 * honours Range on the second and ignores it on the third. The rules table is emptied after each
 * test.
 */
package com.dravivia.icam.sportdv.app;

import static com.dravivia.icam.sportdv.app.OtherCameraScreensTest.field;
import static com.dravivia.icam.sportdv.app.OtherCameraScreensTest.ticking;
import static com.dravivia.icam.sportdv.app.OtherCameraScreensTest.waitStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.ExtendComponent.DownloadDialog;
import com.dravivia.icam.sportdv.app.amba.NoPreviewActivity;
import com.dravivia.icam.sportdv.app.amba.ShareToWeiShiGuidanceActivity;
import com.dravivia.icam.sportdv.app.amba.WiFiActionForWeiShiActivity;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.FilterInfo;
import com.dravivia.icam.sportdv.app.utils.DownloadUtil;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The share screens of other app versions (no camera needed), and the HTTP download they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreensTest {
    /**
     * The Robolectric application, from which every test's intents, system services and files
     * come.
     */
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void dropRules() {
        new AppDatabase().saveRules(Collections.emptyList());             // the database outlives a test
    }

    @Test
    public void wifiShareListsOtherNetworksAsksAndKeepsThePasswordThenShares() throws Exception {
        // The test expects this lowercase pattern, with % wildcards on both sides, to keep the
        // uppercase camera network "STUB-CAM_12AB" out of the list.
        FilterInfo rule = new FilterInfo();
        rule.setmRule("%stub-cam%");
        rule.setmName("STUB");
        new AppDatabase().saveRules(Collections.singletonList(rule));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("STUB-CAM_12AB", "[WPA2-PSK-CCMP][ESS]", -40),
                network("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50), network("Cafe", "[ESS]", -70))));
        // Wi-Fi is reported as connected, so the screen goes on to scan and list.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo joined = ShadowWifiInfo.newInstance();                      // the phone is on the network it picks
        shadowOf(joined).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(joined);
        File file = new File(app.getExternalCacheDir(), "VID001AA.MP4");

        // Runs the screen twice; only the first run types the password, and the second expects it
        // back from the preference saved under the network's name.
        for (String shareType : new String[] {"SHARE_TYPE_VIDEO", "SHARE_TYPE_WEISHI"}) {
            WiFiActionForWeiShiActivity screen = Screens.start(new Intent(app, WiFiActionForWeiShiActivity.class)
                    .putExtra("path", file.getPath()).putExtra("shareType", shareType));
            ListView list = screen.findViewById(R.id.wifi_list);
            assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 10000));
            List<ScanResult> shown = field(screen, "scanResults");
            assertEquals(2, shown.size());                                   // not the camera
            // The list order is not assumed; the home network's index is looked up before the
            // click.
            int home = shown.get(0).SSID.equals("HomeNet") ? 0 : 1;
            // The position is passed as both position and id, with no view.
            list.performItemClick(null, home, home);
            EditText password = ShadowDialog.getLatestDialog().findViewById(R.id.password);
            if (shareType.equals("SHARE_TYPE_VIDEO")) {
                password.setText("secret");
            }
            assertEquals("secret", password.getText().toString());           // typed, then remembered
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
            assertTrue(ticking(screen::isFinishing, 10000));
        }
        assertEquals("secret", PreferencesUtils.getValue(app, "HomeNet", ""));
        // The saved configuration stores the name wrapped in double quotes, as Android does for
        // SSIDs.
        assertEquals("\"HomeNet\"", wifi.getConfiguredNetworks().get(0).SSID);
        // After both runs, a started guidance screen is expected among the app's started
        // activities.
        assertEquals(ShareToWeiShiGuidanceActivity.class.getName(), waitStarted().getComponent().getClassName());
    }

    @Test
    public void wifiShareListsManyNetworksStrongestFirst() throws Exception {
        FilterInfo rule = new FilterInfo();
        rule.setmRule("%stub-cam%");
        new AppDatabase().saveRules(Collections.singletonList(rule));
        List<ScanResult> networks = new ArrayList<>();
        // Levels cycle through -40 to -44, so for example Net7 gets -42 and several networks share
        // each level.
        for (int i = 0; i < 32; i++) {                                       // a busy street, some at the same level
            networks.add(network("Net" + i, "[ESS]", -40 - i % 5));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(networks);
        WiFiActionForWeiShiActivity screen = Screens.start(new Intent(app, WiFiActionForWeiShiActivity.class)
                .putExtra("path", "x.JPG").putExtra("shareType", "SHARE_TYPE_PHOTO"));
        ListView list = screen.findViewById(R.id.wifi_list);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 10000));
        List<ScanResult> shown = field(screen, "scanResults");
        // Each level must be no stronger than the one before, so ties are allowed but no rise.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).level >= shown.get(i).level);
        }
    }

    @Test
    public void noPreviewShowsItsTextAndClosesWithTheDialog() {
        // Two ways out of the same dialog: pass 0 clicks confirm, and pass 1 presses back.
        for (int way = 0; way < 2; way++) {
            NoPreviewActivity screen = Screens.start(new Intent(app, NoPreviewActivity.class)
                    .putExtra("JSBACkPARAMS", "Saved to the phone"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof DownloadDialog && dialog.isShowing());
            assertEquals("Saved to the phone", ((TextView) dialog.findViewById(R.id.amba_weishi_info_title)).getText().toString());
            if (way == 0) {
                dialog.findViewById(R.id.confirm_btn).performClick();
            } else {
                dialog.onBackPressed();
            }
            // Idles the main looper once without waiting, so that a finish posted by the dialog
            // runs before the check.
            Screens.waitFor(() -> true, 0);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void downloadResumesABrokenTransferFromWhereItStopped() throws Exception {
        // 200 KiB of random bytes from a fixed seed, the same on every run.
        byte[] data = new byte[200 * 1024];
        new Random(7).nextBytes(data);
        List<String> ranges = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port, with a backlog of 5, on loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Serves exactly three connections: the first breaks halfway, the second honours
            // Range, and the third ignores it and sends the whole file.
            for (int i = 0; i < 3; i++) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line, range = null;
                    // Reads header lines up to the blank line and keeps the last Range value;
                    // "null" is recorded when no Range header was sent.
                    while (!(line = in.readLine()).isEmpty()) {
                        range = line.startsWith("Range: ") ? line.substring(7) : range;
                    }
                    ranges.add(String.valueOf(range));
                    // Keeps only the digits, so "bytes=102400-" gives 102400.
                    int from = range == null || i == 2 ? 0 : Integer.parseInt(range.replaceAll("\\D", "")); // the 3rd ignores Range
                    s.getOutputStream().write(((from == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content")
                            + "\r\nContent-Length: " + (data.length - from) + "\r\nConnection: close\r\n\r\n").getBytes());
                    // On the first connection only half is sent under a full Content-Length, and
                    // the socket then closes, so the client gets a short body.
                    s.getOutputStream().write(data, from, i == 0 ? data.length / 2 : data.length - from);
                } catch (IOException e) {                                    // the first transfer breaks halfway
                    e.printStackTrace();
                }
            }
        }).start();
        File target = new File(app.getCacheDir(), "resumed.MP4");
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/DCIM/DCIM/VIDEO/VID001AA.MP4";
        // One-element arrays let the anonymous listener update the running total.
        long[] breakPoint = {0};
        Semaphore done = new Semaphore(0);
        DownloadUtil util = new DownloadUtil(target);
        DownloadUtil.OnDownloadListener listener = new DownloadUtil.OnDownloadListener() {
            public void onDownloading(double bytes, String key) {
            }

            public void onDownloadSuccess(String key, long bytes) {
                breakPoint[0] += bytes;
                done.release();
            }

            public void onDownloadFailed(String key, long bytes) {            // as the Http screens do
                breakPoint[0] += bytes;
                // Resumes with the running total as the start offset; here the first failure adds
                // 102400, so the retry asks for "bytes=102400-".
                util.downloadNew(url, target.getPath(), this, key, breakPoint[0]);
            }
        };
        util.downloadNew(url, target.getPath(), listener, "VID001AA.MP4", 0);
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        // The first request had no Range header; the retry asked for the second half only.
        assertEquals(Arrays.asList("null", "bytes=" + data.length / 2 + "-"), ranges);
        // Half from the broken transfer plus half from the resumed one comes to 204800.
        assertEquals(data.length, breakPoint[0]);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The server now answers with 200 and the whole body, so the file must be written afresh
        // rather than appended at the offset.
        util.downloadNew(url, target.getPath(), listener, "VID001AA.MP4", data.length / 2); // answered with the whole file
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        server.close();
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }


    static ScanResult network(String ssid, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // Built from the name's length, so names of equal length share a BSSID; for example,
        // "HomeNet" (7 letters) ends in 7, and Net0 to Net9 all end in 4.
        r.BSSID = "02:00:00:00:00:0" + ssid.length() % 10;
        r.capabilities = capabilities;
        r.level = level;
        return r;
    }

}

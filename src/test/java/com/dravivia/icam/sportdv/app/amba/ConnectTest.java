/*
 * Drives the app's way to the camera under Robolectric: the home screen's Devices tab, the Wi-Fi
 * list screen, WifiCameraConnector's probe and AmbaCameraConnection's reply framing. setUp starts
 * a fresh CameraStub on a temporary SD directory, and tearDown resets the app's singletons before
 * stopping it, so nothing carries into the next test. Phone state comes from Robolectric shadows
 * set per test. The probe and framing tests stop the stub and bind their own server on its command
 * port to script replies exactly.
 */
package com.dravivia.icam.sportdv.app.amba;

import static com.dravivia.icam.sportdv.app.amba.Rig.SSID;
import static com.dravivia.icam.sportdv.app.amba.Rig.await;
import static com.dravivia.icam.sportdv.app.amba.Rig.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.Screens;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.activity.WIFIListActivity;
import com.dravivia.icam.sportdv.app.common.WifiCameraConnector;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.FilterInfo;
import com.dravivia.icam.sportdv.app.stub.CameraStub;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reaching the camera: the Devices tab, the camera Wi-Fi list and WifiCameraConnector's probe. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Replaced by setUp before each test; tests that script their own server stop it first so
     * commandPort can take port 7878, and tearDown calls stop on it again.
     */
    CameraStub camera;
    Context app = RuntimeEnvironment.getApplication();
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() throws Exception {
        camera = Rig.startCamera(Files.createTempDirectory("sd").toFile());
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the stub stops: the app's connection singleton is released,
        // WifiCameraConnector's instance cleared and the phone's saved camera files deleted, since
        // all of these outlive a test in the same JVM.
        Rig.reset();
        camera.stop();
    }

    /** The next screen the app starts with this class name (others are skipped). */
    static Intent started(String className, long ms) {
        // Polls Screens.nextStarted and drops each intent that doesn't match; the one-slot array
        // carries the match out of the lambda. An intent with a component is matched by class
        // name, one without by its action, which is how the settings screens in the GPS test are
        // found.
        Intent[] next = new Intent[1];
        assertTrue(className, Screens.waitFor(() -> (next[0] = Screens.nextStarted()) != null
                && className.equals(next[0].getComponent() == null ? next[0].getAction() : next[0].getComponent().getClassName()), ms));
        return next[0];
    }

    static void confirmDialog(String text) {
        assertEquals(text, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.amba_weishi_download_title)).getText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
    }

    static ScanResult network(String ssid, String capabilities) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = capabilities;
        r.level = -50;
        return r;
    }

    /**
     * Android keeps a configured SSID and pre-shared key wrapped in double quotes, so both are
     * compared quoted; the quoted literal goes first so a null preSharedKey gives false instead of
     * an exception.
     */
    boolean joined(String ssid, String password) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"") && ("\"" + password + "\"").equals(c.preSharedKey)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void devicesTabProbesKnownCameraSavesItAndOpensCameraScreen() {
        FilterInfo rule = new FilterInfo(); // the maker's SSID rule, as an earlier start fetched it
        rule.setmRule("%icam-midland h9%");
        rule.setmName("H9");
        rule.setmType("0");
        // Saved before the home screen starts, so the Devices tab treats the stub's network, which
        // the rule's pattern is expected to cover, as a known camera and probes it instead of
        // asking for location.
        new AppDatabase().saveRules(Collections.singletonList(rule));
        Rig.onWifi(SSID);
        MainFragActivity home = Robolectric.buildActivity(MainFragActivity.class).setup().get();
        click(home, R.id.rellay_devices_connect);
        started(AmbaMainWeiShiActivity.class.getName(), 10000);
        // The stub records each command as a parsed map; the token is read through Number because
        // its boxed type isn't fixed.
        assertEquals(-3, ((Number) camera.lastCommand(257).get("token")).intValue());
        assertTrue(await(() -> camera.getActiveTokens().isEmpty(), 3000)); // the probe's session ends with its socket
        // The device row may land after the camera screen opens, so it is polled rather than read
        // once.
        assertTrue(await(() -> !new AppDatabase().getDevicesBySsid(SSID).isEmpty()
                && "STUB-CAM".equals(new AppDatabase().getDevicesBySsid(SSID).get(0).getmProductModelName()), 5000));
        SharedPreferences saved = home.getSharedPreferences("devicesinfo_config", Context.MODE_PRIVATE);
        assertEquals("STUB-CAM", saved.getString("modelname", null));
        assertEquals("stub-1.0", saved.getString("fwversion", null));
    }

    @Test
    public void devicesTabWithoutKnownCameraAsksGpsAndPermissionThenOpensWifiList() {
        Rig.onWifi("HomeNet");
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off the first tap only asks for location services, and confirming opens the
        // system location settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainFragActivity home = Robolectric.buildActivity(MainFragActivity.class).setup().get();
        click(home, R.id.rellay_devices_connect);
        confirmDialog("Please turn on location services");
        started(Settings.ACTION_LOCATION_SOURCE_SETTINGS, 1000);

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS on but the permission missing, with the rationale flag set, so the tap shows the
        // explanation dialog and confirming it requests fine location.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        click(home, R.id.rellay_devices_connect);
        confirmDialog("Location permission is needed to scan for Wi-Fi");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Robolectric only records the request, so the refusal is handed to the activity here.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1}); // denied
        // After a refusal the latest dialog offers the app's settings; confirming opens the app
        // details screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 1000);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(home, R.id.rellay_devices_connect);
        started(WIFIListActivity.class.getName(), 1000);
    }

    @Test
    public void wifiListShowsCamerasAndConnectsWithDefaultPassword() {
        Rig.onWifi("HomeNet");
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeNet", "[WPA2-PSK-CCMP][ESS]"),
                network(SSID, "[WPA2-PSK-CCMP][ESS]")));
        WIFIListActivity list = Robolectric.buildActivity(WIFIListActivity.class).setup().get();
        ListView networks = list.findViewById(R.id.wifi_list);
        assertTrue(await(() -> networks.getAdapter() != null, 8000));
        // HomeNet is left out: only the camera network from the scan is listed.
        assertEquals(1, networks.getAdapter().getCount());
        networks.performItemClick(networks.getAdapter().getView(0, null, networks), 0, 0);
        // A camera network that never failed is joined with 1234567890 without asking.
        assertTrue(await(() -> joined(SSID, "1234567890"), 5000));
        started(AmbaMainWeiShiActivity.class.getName(), 10000);
        assertTrue(await(list::isFinishing, 3000));
    }

    @Test
    public void wifiListAsksPasswordForNetworkThatFailedBefore() {
        Rig.onWifi("HomeNet");
        shadowOf(wifi).setScanResults(Collections.singletonList(network(SSID, "[WPA2-PSK-CCMP][ESS]")));
        WIFIListActivity list = Robolectric.buildActivity(WIFIListActivity.class).setup().get();
        ListView networks = list.findViewById(R.id.wifi_list);
        assertTrue(await(() -> networks.getAdapter() != null, 8000));
        networks.performItemClick(null, 0, 0);
        // Each time the app moves the phone onto the camera network the test switches it back to
        // HomeNet, so the join never holds; the wait ends when the connecting dialog closes.
        assertTrue(Screens.waitFor(() -> {
            if (wifi.getConnectionInfo().getSSID().contains(SSID)) {
                Rig.onWifi("HomeNet"); // the camera refuses the default password
            }
            return !ShadowDialog.getLatestDialog().isShowing();
        }, 15000));

        // The network now counts as failed, so a tap asks for a password instead of joining.
        networks.performItemClick(null, 0, 0);
        AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pass(0);
        assertEquals("The password cannot be empty", ShadowToast.getTextOfLatestToast());
        // The next tap asks again; the typed password becomes the network's key and the join goes
        // ahead.
        networks.performItemClick(null, 0, 0);
        ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.password)).setText("secret99");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.pass(0);
        assertTrue(joined(SSID, "secret99"));
        started(AmbaMainWeiShiActivity.class.getName(), 10000);
    }

    /** The camera's command port, for a camera that answers as a test wants. */
    static ServerSocket commandPort() throws Exception {
        // setReuseAddress only takes effect before bind; it lets the port be bound again while the
        // last test's connection lingers, and a held port is retried every 500 ms for about five
        // minutes.
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        for (int i = 0; ; i++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", 7878));
                return server;
            } catch (BindException e) {
                if (i > 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** The probe's verdict on one 257 reply, from a camera that answers just that. */
    boolean probe(String reply) throws Exception {
        // The answering thread serves one connection: it takes the request in a single read of up
        // to 256 bytes, writes reply as UTF-8 and keeps the socket open 200 ms before closing.
        try (ServerSocket server = commandPort()) {
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    in.read(new byte[256]);
                    OutputStream out = s.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(200);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            answer.start();
            // fetchDeviceInfo runs on the test thread; join then lets the answer finish before
            // try-with-resources closes the server.
            boolean accepted = new WifiCameraConnector(app).fetchDeviceInfo(1);
            answer.join();
            return accepted;
        }
    }

    @Test
    public void probeAcceptsOnlyRvalZeroWithModelAndFirmware() throws Exception {
        camera.stop();
        // Only this reply passes: rval 0 with a non-empty model and a fw_ver. The rest fail on
        // rval -4, an empty model, a missing fw_ver and a missing rval.
        assertTrue(probe("{\"rval\":0,\"msg_id\":257,\"param\":1,\"model\":\"H9\",\"fw_ver\":\"1.0\"}"));
        assertFalse(probe("{\"rval\":-4,\"msg_id\":257,\"model\":\"H9\",\"fw_ver\":\"1.0\"}"));
        assertFalse(probe("{\"rval\":0,\"msg_id\":257,\"param\":1,\"model\":\"\",\"fw_ver\":\"1.0\"}"));
        assertFalse(probe("{\"rval\":0,\"msg_id\":257,\"param\":1,\"model\":\"H9\"}"));
        assertFalse(probe("{\"msg_id\":257,\"model\":\"H9\",\"fw_ver\":\"1.0\"}"));
    }

    @Test
    public void connectionKeepsRepliesThatComeInOneReadWithANotification() throws Exception {
        camera.stop();
        try (ServerSocket server = commandPort()) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    byte[] b = new byte[256];
                    // Each read is taken as one request; the loop stops when the app closes the
                    // connection and read returns -1.
                    for (int n; (n = s.getInputStream().read(b)) > 0; ) { // a notification, then the reply
                        // The regex replaces the whole text with the msg_id digits, so a request
                        // holding "msg_id":260 yields 260, which the reply echoes.
                        String id = new String(b, 0, n, StandardCharsets.UTF_8).replaceAll(".*\"msg_id\":(\\d+).*", "$1");
                        // The notification and the reply go out in one write, so the app sees two
                        // JSON objects in one read and has to split them.
                        s.getOutputStream().write(("{\"msg_id\":7,\"type\":\"vf_stop\"}{\"rval\":0,\"msg_id\":" + id + "}")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // the app let go of the camera
                }
            }).start();
            List<Integer> replies = new CopyOnWriteArrayList<>();
            AmbaCameraConnection conn = AmbaCameraConnection.getInstance();
            conn.setContext(app);
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    replies.add(msg.what);
                }
            };
            conn.sendCommandWithType(handler, 260, null, null);
            conn.sendCommandWithType(handler, 259, "none_force", null);
            assertTrue(await(() -> replies.size() == 2, 5000));
            // Exactly the two command ids, in sending order: the interleaved notification replaced
            // neither reply and added no entry.
            assertEquals("[260, 259]", replies.toString());
        }
    }
}

package com.dravivia.icam.sportdv.app.amba;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravivia.icam.sportdv.app.Screens;
import com.dravivia.icam.sportdv.app.common.WifiCameraConnector;
import com.dravivia.icam.sportdv.app.stub.CameraStub;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.sytalia.mediacodec.EZMoviePlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the camera tests share: the stand-in camera, the phone's Wi-Fi, waits and taps. */
final class Rig {
    /**
     * Matches the "%icam-midland h9%" rule when compared without case.
     */
    static final String SSID = "iCam-Midland H9_12AB";

    /** The stand-in camera on its fixed ports (no HTTP); waits while another test run holds them. */
    static CameraStub startCamera(File sd) throws Exception {
        // Retries every 500 ms and gives up after 601 failures (about 5 minutes), rethrowing the
        // BindException.
        for (int i = 0; ; i++) {
            try {
                // -1 in the last argument means no HTTP port.
                return new CameraStub(sd, "127.0.0.1", 7878, 8787, -1).start();
            } catch (BindException e) {
                if (i > 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** The app's singletons outlive a test in this JVM: the connection is released, the connector forgotten. */
    static void reset() throws Exception {
        // Read from the static field; null when no test made a connection.
        AmbaCameraConnection conn = get(AmbaCameraConnection.class, null, "sInstance");
        if (conn != null) {
            conn.release();
        }
        // Empties the phone-side photo and video folders so the next test's checks start from
        // nothing. listFiles returns null for a missing folder, and failed deletes are ignored.
        for (String dir : new String[] {AmbaCameraConnection.photoDir, AmbaCameraConnection.videoDir}) {
            File[] saved = new File(dir).listFiles(); // the phone's saved camera files
            for (int i = 0; saved != null && i < saved.length; i++) {
                saved[i].delete();
            }
        }
        // Clears the connector singleton so the next test builds a new one.
        Field wcc = WifiCameraConnector.class.getDeclaredField("instance");
        wcc.setAccessible(true);
        wcc.set(null, null);
    }

    /** The phone is on this Wi-Fi network. */
    static void onWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        // Both WifiManager and ConnectivityManager are set, so code asking either one sees the
        // same connected network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits while the app's clock moves along (50 ms a turn). */
    static boolean await(BooleanSupplier c, long ms) {
        return Screens.waitFor(() -> {
            // Each check first moves the app's clock 50 ms on, so queued work can run between
            // checks.
            Screens.pass(50);
            return c.getAsBoolean();
        }, ms);
    }

    /** A private field of the app's object, as a debugger shows it. */
    static <T> T get(Object o, String name) {
        return get(o.getClass(), o, name);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Class<?> type, Object o, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test rather than returning null.
            throw new AssertionError(e);
        }
    }

    static boolean playing(EZMoviePlayer p) {
        return p.getState() == EZMoviePlayer.EZMoviePlayerState.Playing;
    }

    /** The camera screen, started as WifiCameraConnector starts it, once its live view plays. */
    static AmbaMainWeiShiActivity openMain() {
        AmbaMainWeiShiActivity main = Robolectric.buildActivity(AmbaMainWeiShiActivity.class).setup().get();
        assertTrue(await(() -> ready(main), 10000));
        return main;
    }

    /** The camera screen takes taps again: no action pending, the preview playing. */
    static boolean ready(AmbaMainWeiShiActivity m) {
        // Unboxing throws if any of these fields is null.
        return (Boolean) get(m, "canShoot") && (Boolean) get(m, "modeReady") && m.canOperate
                && (Integer) get(m, "pendingAction") == -1 && playing(m.moviePlayer);
    }

    /** Taps the shutter; the 3 s (wall clock) the screen wants between taps are taken as passed. */
    static void shoot(AmbaMainWeiShiActivity m) {
        // Zero makes the tap guard see at least 3 s since the last tap.
        m.lastClickTime = 0;
        click(m, com.dravivia.icam.sportdv.app.R.id.amba_main_action_start);
    }

    /** Taps a view that opens an OptionPickerDialog and picks the item at index. */
    static void pick(Activity a, int id, int index) {
        click(a, id);
        // The index counts into the dialog's item list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The intent as the started screen gets it: its extras went through a Parcel, as between Android's processes. */
    static android.content.Intent delivered(android.content.Intent intent) {
        android.os.Parcel p = android.os.Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        android.content.Intent copy = android.content.Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Without the test's class loader, the app's own Parcelable extras could not be read back.
        copy.setExtrasClassLoader(Rig.class.getClassLoader());
        return copy;
    }

    static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }

    /**
     * Only static helpers; never instantiated.
     */
    private Rig() {
    }
}

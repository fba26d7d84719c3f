/*
 * Runs the launcher screen (ADActivity) under Robolectric and follows it into MainFragActivity.
 * The first test checks the main screen that opens with no stored ad. The second test saves an ad
 * and its launch info in the app's database and checks when the main screen opens, and that it
 * opens only once.
 */
package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dravivia.icam.sportdv.app.activity.ADActivity;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.database.AdInfo;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.LaunchInfo;
import com.dravivia.icam.sportdv.app.frag.DevicesFragment;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.DbManager;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherLeadsToMainScreenWithDevicesTab() {
        ADActivity ad = Robolectric.buildActivity(ADActivity.class).setup().get();
        // startNext waits up to 6000 ms for the next screen the launcher starts and returns it, so
        // the launcher has already handed over when the asserts below run.
        MainFragActivity main = Screens.startNext(6000);
        assertTrue(ad.isFinishing());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof DevicesFragment);
        assertTrue(shown.isVisible());
        assertEquals(MainFragActivity.class, main.getClass());
        assertSame(RuntimeEnvironment.getApplication(), GlobalApp.getInstance());
        // Only the length is checked: the app's imei value must be 32 characters long.
        assertEquals(32, GlobalApp.getInstance().imei.length());
    }

    @Test
    public void launcherWithAStoredAdOpensTheMainScreenOnceWhenTheAdEnds() throws Exception {
        new AppDatabase();
        // The database name and version must match the ones the app opens, or these rows would
        // land in a different database that the launcher never reads.
        DbManager db = x.getDb(new DbManager.DaoConfig().setDbName("SportDV.db").setDbVersion(5));
        LaunchInfo launch = new LaunchInfo();
        launch.setmVersion("1");
        // The show time of 4 is what the assertion message on the first check calls the ad's 4 s.
        launch.setmShowTimes("4");
        db.save(launch);
        // One ad row is saved for each of the two parent types.
        for (String type : new String[] {"ad_type_dv", "ad_type_auto"}) {
            AdInfo ad = new AdInfo();
            ad.setmParentType(type);
            db.save(ad);
        }
        try {
            Robolectric.buildActivity(ADActivity.class).setup();
            // A condition that never holds lets waitFor run out its full 3500 ms, which is still
            // short of the ad's 4 s.
            Screens.waitFor(() -> false, 3500);
            assertNull("not before the ad's 4 s", Screens.nextStarted());
            Screens.waitFor(() -> false, 2500);
            // After 6000 ms in all, the ad has ended. Exactly one screen must have been started:
            // the second nextStarted call finds no other.
            assertNotNull(Screens.nextStarted());
            assertNull(Screens.nextStarted());
        } finally {
            // The stored rows are removed even when an assert fails, so the ad does not reach
            // later runs.
            db.delete(LaunchInfo.class);
            db.delete(AdInfo.class);
        }
    }
}

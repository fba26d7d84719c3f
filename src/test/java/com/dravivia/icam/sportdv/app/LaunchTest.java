package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravivia.icam.sportdv.app.activity.ADActivity;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.frag.DevicesFragment;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherLeadsToMainScreenWithDevicesTab() {
        ADActivity ad = Robolectric.buildActivity(ADActivity.class).setup().get();
        MainFragActivity main = Screens.startNext(6000);
        assertTrue(ad.isFinishing());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof DevicesFragment);
        assertTrue(shown.isVisible());
        assertEquals(MainFragActivity.class, main.getClass());
    }
}

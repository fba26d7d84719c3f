/*
 * Checks the rules and devices the app stores through AppDatabase. In the first test, FilterInfo
 * rules saved with saveRules decide what GlobalApp.matchesRule and findRuleForSsid report for an
 * SSID. In the second, a DeviceInfo saved with saveDevice is read back by SSID with its password
 * and security value, and replaceDevices drops the rows stored before it.
 */
package com.dravivia.icam.sportdv.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravivia.icam.sportdv.app.common.GlobalApp;
import com.dravivia.icam.sportdv.app.database.AppDatabase;
import com.dravivia.icam.sportdv.app.database.DeviceInfo;
import com.dravivia.icam.sportdv.app.database.FilterInfo;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void savedRulesDecideWhichSsidIsACamera() {
        GlobalApp app = GlobalApp.getInstance();
        // Before any rule is saved, matchesRule accepts even an unrelated SSID.
        assertTrue("no rules: every SSID matches", app.matchesRule(null, "HomeNet"));

        FilterInfo rule = new FilterInfo();
        rule.setmRule("%icam-midland h9%");
        rule.setmName("H9");
        rule.setmType("0");
        // The pattern carries % at both ends and is lower case, yet below it matches "iCam-Midland
        // H9_12AB", so matching must ignore case and allow text on either side.
        new AppDatabase().saveRules(Collections.singletonList(rule));

        assertTrue(app.matchesRule(null, "iCam-Midland H9_12AB"));
        // findRuleForSsid returns the stored rule itself, so its name comes back.
        assertEquals("H9", app.findRuleForSsid("iCam-Midland H9_12AB").getmName());
        assertFalse(app.matchesRule(null, "HomeNet"));
        assertNull(app.findRuleForSsid("HomeNet"));
    }

    @Test
    public void savedDeviceComesBackBySsid() {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceSSID("iCam-Midland H9_12AB");
        device.setDeviceName("H9");
        device.setDevicePWD("1234567890");
        device.setSEC(8);
        AppDatabase db = new AppDatabase();
        // saveDevice reports success with true.
        assertTrue(db.saveDevice(device));

        List<DeviceInfo> found = db.getDevicesBySsid("iCam-Midland H9_12AB");
        assertEquals(1, found.size());
        assertEquals("1234567890", found.get(0).getDevicePWD());
        assertEquals(8, found.get(0).getSEC());
        // An SSID with no row gives an empty list.
        assertTrue(db.getDevicesBySsid("HomeNet").isEmpty());

        DeviceInfo other = new DeviceInfo();
        other.setDeviceSSID("iCam-Midland H9_34CD");
        // replaceDevices stores only the given list: afterwards the 34CD row is found and the
        // earlier 12AB row is gone.
        assertTrue(db.replaceDevices(Collections.singletonList(other)));
        assertEquals(1, db.getDevicesBySsid("iCam-Midland H9_34CD").size());
        assertTrue(db.getDevicesBySsid("iCam-Midland H9_12AB").isEmpty());
    }
}

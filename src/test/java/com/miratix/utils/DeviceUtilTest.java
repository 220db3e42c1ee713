/*
 * Checks that DeviceUtil.getMac returns a hexadecimal id, stores it in AppSp as the app UUID and
 * gives the same id on later calls.
 */
package com.miratix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miratix.AppTestSupport;
import com.miratix.manager.AppSp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest extends AppTestSupport {

    @Test
    public void getMacStoresOneIdAndKeepsGivingIt() {
        Context app = RuntimeEnvironment.getApplication();
        AppSp sp = AppSp.getInstance(app);
        String id = DeviceUtil.getMac(app);
        assertTrue(id, id.matches("[0-9A-Fa-f]+"));
        assertEquals(id, sp.getAppUUID());
        assertEquals(id, DeviceUtil.getMac(app));

        // A UUID set directly in AppSp is expected back unchanged.
        sp.setAppUUID("0A1B2C3D4E5F");
        assertEquals("0A1B2C3D4E5F", DeviceUtil.getMac(app));

        // An empty stored value counts as none, so a new hexadecimal id is expected to be made and
        // stored.
        sp.setAppUUID("");
        String fresh = DeviceUtil.getMac(app);
        assertTrue(fresh, fresh.matches("[0-9A-Fa-f]+"));
        assertEquals(fresh, sp.getAppUUID());
        assertEquals(fresh, DeviceUtil.getMac(app));
    }
}

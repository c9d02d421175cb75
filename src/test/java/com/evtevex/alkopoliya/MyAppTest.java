/*
 * Checks that the manifest's application is MyApp and that, once preferences are reloaded from it,
 * the defaults are seeded: map size 52, alcohol 25, the primary set, device role 0 and nearby
 * state 0.
 */
package com.evtevex.alkopoliya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtevex.alkopoliya.managers.MySharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Test
    public void manifestApplicationSeedsDefaultSettings() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Preferences are static, so they are reloaded from this test's application before the
        // defaults are read.
        TestPrefs.reload(app);

        assertEquals(52, MySharedPreferences.getRandMapSize());
        assertEquals(25, MySharedPreferences.getRandAlcoPerc());
        assertEquals("Def_SOT_Primary", MySharedPreferences.getCurSetOfTasksTableName());
        assertEquals(0, MySharedPreferences.getMultDeviceRole());
        assertEquals(0, app.getNearbyMultiplayer().getState());
    }
}

/*
 * Pins down the rules of ViewUtils number grouping, compacting and clamping, and where DeviceInfo
 * reads the device name.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Test
    public void numbersAreGroupedAndCompacted() {
        assertEquals("999", ViewUtils.formatGrouped(999));
        assertEquals("1,005", ViewUtils.formatGrouped(1005));
        assertEquals("12,000,007", ViewUtils.formatGrouped(12000007));
        assertEquals("1.5K", ViewUtils.formatCompact(1500, 0));
        assertEquals("2K", ViewUtils.formatCompact(2000, 0));
        // 1999 gives 1.9K, not 2K, so the fraction is cut rather than rounded; 2000 shows no
        // trailing .0.
        assertEquals("1.9K", ViewUtils.formatCompact(1999, 0));
        assertEquals("0", ViewUtils.formatCompact(1234, 2000000));
    }

    @Test
    public void clampTakesValueMaxMin() {
        // The argument order is value, max, min: 12 is cut to the max of 10, and -3 is raised to
        // the min of 0.
        assertEquals(10f, ViewUtils.clamp(12f, 10f, 0f), 0f);
        assertEquals(0f, ViewUtils.clamp(-3f, 10f, 0f), 0f);
        // NaN comes out as the min, as negative infinity does.
        assertEquals(0f, ViewUtils.clamp(Float.NaN, 10f, 0f), 0f);
        assertEquals(0f, ViewUtils.clamp(Float.NEGATIVE_INFINITY, 10f, 0f), 0f);
    }

    @Test
    public void deviceNameComesFromGlobalSettings() {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.DEVICE_NAME, "Test phone");
        assertEquals("Test phone", DeviceInfo.getInstance().getDeviceName());
    }
}

/*
 * Checks which push provider PushInitializer picks for each device manufacturer, that an installed
 * and enabled Play services package makes it register FIREBASE even on a Xiaomi device, and two
 * direct calls to PushProviderSelector.selectProvider.
 */
package com.chat.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import vendor.push.PushServices;

@RunWith(RobolectricTestRunner.class)
public class PushProviderTest {
    @Test
    public void providerFollowsTheRomAndTheFlags() {
        Context context = RuntimeEnvironment.getApplication();
        String[][] romToProvider = {{"HUAWEI", "HMS"}, {"Xiaomi", "MI"}, {"OPPO", "OPPO"}, {"vivo", "VIVO"},
                {"Google", "NONE"}};
        for (String[] pair : romToProvider) {
            ShadowBuild.setManufacturer(pair[0]);
            // create returns an enum, so its name is compared with the expected provider text.
            assertEquals(pair[1], ((Enum<?>) new PushInitializer().create(context)).name());
        }
        // The loop ended on the NONE case yet VIVO is still registered, so the test expects a NONE
        // pick to leave the previous registration in place.
        assertEquals("VIVO", PushServices.registered());

        // With Play services ready, Firebase wins whatever the ROM.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        // An enabled GMS package in the shadow package manager is what the existing comment means
        // by Play services being ready.
        shadowOf(context.getPackageManager()).installPackage(gms);
        ShadowBuild.setManufacturer("Xiaomi");
        new PushInitializer().create(context);
        assertEquals("FIREBASE", PushServices.registered());

        // With the first and third flags true on MIUI the pick is MI; with only the second flag
        // true on EMUI it is NONE.
        assertEquals(PushProviderSelector.Provider.MI,
                PushProviderSelector.selectProvider(true, false, true, PushProviderSelector.Rom.MIUI));
        assertEquals(PushProviderSelector.Provider.NONE,
                PushProviderSelector.selectProvider(false, true, false, PushProviderSelector.Rom.EMUI));
    }
}

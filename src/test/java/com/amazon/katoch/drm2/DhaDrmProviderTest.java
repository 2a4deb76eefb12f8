/*
 * Builds a host with StartApp.prepareHost(false), takes DhaDrmProvider from its injector and
 * checks that a backup reports 0.
 */
package com.amazon.katoch.drm2;

import static org.junit.Assert.assertEquals;

import com.amazon.katoch.KatochApplication;
import com.amazon.katoch.example.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DhaDrmProviderTest {

    @Test
    public void backupReadsTheOutcomeTheSecurityModuleWrites() {
        DhaDrmProvider provider = ((KatochApplication) StartApp.prepareHost(false)).getInjector()
                .getInstance(DhaDrmProvider.class);
        // The stubbed security module's backup writes "success" to sys.amzn_drm.backup and returns
        // 0, so 0 is the only outcome expected here.
        assertEquals(0, provider.backup());
    }
}

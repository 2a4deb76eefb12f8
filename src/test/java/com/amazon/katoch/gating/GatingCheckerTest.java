/*
 * Checks GatingChecker.isGated for a device type and two build numbers, the current one first,
 * against the gating ranges read through the Robolectric application context.
 */
package com.amazon.katoch.gating;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatingCheckerTest {

    @Test
    public void onlyABuildThatCrossesIntoALaterGatedRangeIsGated() {
        Context context = RuntimeEnvironment.getApplication();
        GatingChecker checker = new GatingChecker(new Gson());

        // The asset's ranges: 0-9999 open, 10000 and up gated.
        assertTrue(checker.isGated(context, "A1TESTDEVICE", 0, 20500));
        // Moving forward by a single build across the 9999/10000 boundary is enough to be gated.
        assertTrue(checker.isGated(context, "A1TESTDEVICE", 9999, 10000));
        // Staying inside the open range, even up to its last build, is not gated.
        assertFalse(checker.isGated(context, "A1TESTDEVICE", 5000, 9999));
        // Versions are compared by the hundred, and no range follows the current one here.
        assertFalse(checker.isGated(context, "A1TESTDEVICE", 20500, 20599));
        // A build already in the gated range is not gated again.
        assertFalse(checker.isGated(context, "A1TESTDEVICE", 10000, 20500));
        // A device type the ranges do not list is not gated.
        assertFalse(checker.isGated(context, "NO_SUCH_DEVICE", 0, 20500));
    }
}

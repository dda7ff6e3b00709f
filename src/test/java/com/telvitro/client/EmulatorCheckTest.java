/*
 * Checks that EmulatorCheck.isEmulator needs more than one sign. The hardware value alone still
 * reports a device, and adding the SDK model makes it report an emulator. Both values are set
 * through Robolectric's ShadowBuild.
 */
package com.telvitro.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EmulatorCheckTest {
    @Test
    public void oneStrongSignIsNotEnoughTwoAre() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowBuild.setHardware("ranchu");
        assertFalse(EmulatorCheck.isEmulator(ctx));
        ShadowBuild.setModel("Android SDK built for x86");
        assertTrue(EmulatorCheck.isEmulator(ctx));
    }
}

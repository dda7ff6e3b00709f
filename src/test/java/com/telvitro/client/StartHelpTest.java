/*
 * Checks which advice StartHelp picks for a launcher error and how its Retry button behaves. It
 * uses a plain activity and Robolectric's StatFs figures for free space.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartHelpTest {
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    private void show(String error) {
        StartHelp.Item help = StartHelp.forError(act, error, StartHelp.freeBytes(act));
        // Retry has no action here, so the tests check only whether it is enabled.
        StartHelp.show(act, new ArrayList<>(List.of(help)), "Retry", null, act::finish);
    }

    @Test
    public void aStorageErrorWaitsForFreeSpaceBeforeRetry() throws Exception {
        // With 100,000 free blocks registered for the external files folder, the 1200 MB the error
        // asks for is not free, so Retry starts disabled.
        ShadowStatFs.registerStats(act.getExternalFilesDir(null), 400_000, 100_000, 100_000);
        show("Not enough storage: 1200 MB needed");
        assertNotNull(TestHost.find(act, "Not enough free space"));
        TextView retry = TestHost.find(act, "Retry");
        assertFalse(retry.isEnabled());

        ShadowStatFs.registerStats(act.getExternalFilesDir(null), 400_000, 310_000, 310_000);
        // StartHelp turns Retry on later by itself once space is free, so idleUntil runs the main
        // looper until that happens.
        TestHost.idleUntil(retry::isEnabled);
        assertTrue(retry.isEnabled());
    }

    @Test
    public void anUnknownErrorGetsTheInstallAdvice() {
        show("java.lang.IllegalStateException: bad state");
        // An error that matches no specific advice falls back to the install advice, and Retry is
        // usable at once.
        assertNotNull(TestHost.find(act, "The game files could not be installed"));
        assertEquals(true, TestHost.find(act, "Retry").isEnabled());
    }
}

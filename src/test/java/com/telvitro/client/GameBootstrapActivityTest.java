package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameBootstrapActivityTest {
    @Before
    public void startProcess() {
        TestHost.startProviders();
    }

    private static ActivityController<GameBootstrapActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.muexp.game", GameBootstrapActivity.class.getName());
        return Robolectric.buildActivity(GameBootstrapActivity.class, launcher).setup();
    }

    @Test
    public void launcherOpensTheGameScreen() throws Exception {
        GameBootstrapActivity launcher = launch().get();
        TestHost.idleUntil(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MuNativeActivity.class.getName(), next.getComponent().getClassName());
    }
}

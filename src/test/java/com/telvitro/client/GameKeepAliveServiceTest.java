/*
 * Checks how MuNativeActivity and GameKeepAliveService work together when the game is minimised or
 * closed. Stopping the game screen starts the service, and bringing the screen back stops it. A
 * recorded foreground timeout means no service starts, and removing the task ends the game and
 * then the process. Each test sets up the game activity first, which resets exitRequested and arms
 * its running latch.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameKeepAliveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MuNativeActivity> game;

    @Before
    public void startTheGame() {
        TestHost.startProviders();
        game = Robolectric.buildActivity(MuNativeActivity.class).setup();
    }

    @Test
    public void minimisingKeepsTheGameConnectedUntilItComesBack() {
        game.stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GameKeepAliveService.class.getName(), started.getComponent().getClassName());

        // Robolectric does not run a started service on its own, so the test builds the service
        // from the same intent and delivers onStartCommand. The notification it puts in the
        // foreground is ongoing and opens the game screen.
        GameKeepAliveService service = Robolectric.buildService(GameKeepAliveService.class, started)
            .create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MuNativeActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        game.restart();
        assertEquals(GameKeepAliveService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void afterTheDaysForegroundLimitMinimisingStartsNoService() {
        // The system calls onTimeout when a data-sync foreground service runs out of its allowed
        // time. After that call limitHitToday is true, and onStop returns before starting any
        // service.
        Robolectric.buildService(GameKeepAliveService.class).create().get()
            .onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertTrue(GameKeepAliveService.limitHitToday(app));
        game.stop();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void swipingTheAppAwayEndsTheGameThenTheProcess() throws Exception {
        // The engine's side: it ends its game when asked.
        Thread engine = new Thread(() -> {
            while (!MuNativeActivity.exitRequested) Thread.onSpinWait();
            MuNativeActivity.gameEnded();
        });
        engine.setDaemon(true);
        engine.start();
        long start = System.nanoTime();
        Robolectric.buildService(GameKeepAliveService.class).create().get().onTaskRemoved(null);
        // Five seconds bounds how long onTaskRemoved took, including its wait for the game to end,
        // before it killed the process.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        engine.join();

        start = System.nanoTime();
        // gameEnded cleared the latch, so with no game running exitByCountdown returns at once
        // instead of waiting up to 8000 ms.
        MuNativeActivity.exitByCountdown(8000);
        assertTrue("no game runs: no wait", System.nanoTime() - start < 1_000_000_000L);
    }
}

/*
 * Launches GameBootstrapActivity through Robolectric and follows it either to the game screen or
 * to what stops it: the emulator refusal, or the advice read from the last session's crash log.
 * The crash check and the data install run on worker threads that post back to the main looper.
 * Because of that, each check waits with TestHost.idleUntil instead of asserting right after
 * setup.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameBootstrapActivityTest {
    @Before
    public void startProcess() {
        TestHost.startProviders();
    }

    /**
     * Uses the intent Android's launcher sends, with MAIN and LAUNCHER set, and takes the activity
     * through create, start and resume. ApkInstallReceiverTest and StartExample reuse this method.
     */
    static GameBootstrapActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.muexp.game", GameBootstrapActivity.class.getName());
        return Robolectric.buildActivity(GameBootstrapActivity.class, launcher).setup().get();
    }

    private static void assertOpensTheGame(GameBootstrapActivity launcher) throws Exception {
        // The launcher finishes in openGame right after it starts the game screen, so once
        // isFinishing is true the started intent can be read.
        TestHost.idleUntil(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MuNativeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The engine's log of the last session, in the folder where it writes them. */
    private static void lastSessionLog(String log) throws Exception {
        File logs = RuntimeEnvironment.getApplication().getExternalFilesDir("logs");
        Files.writeString(new File(logs, "session-2.log").toPath(), log);
    }

    @Test
    public void launcherOpensTheGameScreen() throws Exception {
        assertOpensTheGame(launch());
    }

    @Test
    public void anEmulatorIsRefused() throws Exception {
        // Sets a fingerprint and model that EmulatorCheck reports as an emulator. The refusal also
        // needs BuildConfig.ALLOW_EMULATOR to be false in the test build.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/UE1A/11:userdebug/dev-keys");
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        GameBootstrapActivity launcher = launch();
        TestHost.idleUntil(() -> TestHost.find(launcher, "THIS GAME DOES NOT RUN ON AN EMULATOR") != null);
        assertNotNull(TestHost.find(launcher, "THIS GAME DOES NOT RUN ON AN EMULATOR"));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void aCrashInTheGpuDriverGetsAdviceThenTheGame() throws Exception {
        // The session ends with a SIGSEGV whose top frame is in the GPU driver library.
        // StartHelp.forLastCrash turns this into the graphics-driver advice, and its Continue
        // button goes on to launch.
        lastSessionLog("heartbeat: 1\nFatal signal 11 (SIGSEGV)\nbacktrace:\n"
            + "  #00 pc 0004c2a8  /vendor/lib64/egl/libGLESv2_adreno.so\n"
            + "  #01 pc 00123f10  /data/app/lib/arm64/libMU.so\n");
        GameBootstrapActivity launcher = launch();
        TestHost.idleUntil(() -> TestHost.find(launcher, "Continue") != null);
        assertNotNull(TestHost.find(launcher, "The game closed inside the graphics driver"));
        TestHost.find(launcher, "Continue").performClick();
        assertOpensTheGame(launcher);
    }

    @Test
    public void aCleanExitAfterTheLastHeartbeatGetsNoAdvice() throws Exception {
        // The driver frame comes before a later heartbeat and an onDestroy line, so the session
        // counts as a clean exit and no advice appears.
        lastSessionLog("heartbeat: 1\n  #00 pc 0004c2a8  /vendor/lib64/egl/libGLESv2_adreno.so\n"
            + "heartbeat: 2\nlifecycle: onDestroy\n");
        GameBootstrapActivity launcher = launch();
        assertOpensTheGame(launcher);
        assertNull(TestHost.find(launcher, "Continue"));

        // The clean exit is no crash, so the next plain crash is the first one in 24 hours.
        lastSessionLog("heartbeat: 3\nFatal signal 11 (SIGSEGV)\n");
        GameBootstrapActivity next = launch();
        assertOpensTheGame(next);
        assertNull(TestHost.find(next, "Continue"));
    }
}

/*
 * The game screen. It hosts the native MU engine, which is not in this repository and is not
 * rebuilt here: this activity does not load it. The engine reads the push token from pushToken,
 * polls exitRequested, and calls gameEnded() once its game has ended. While the screen is
 * minimised, GameKeepAliveService keeps the process connected.
 */
package com.telvitro.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MuNativeActivity extends Activity {
    private static final String TAG = "MuExpGame";

    /** The push token, where the engine reads it. */
    static volatile String pushToken;
    /** Set by exitByCountdown: the engine ends the running game and then calls gameEnded(). */
    static volatile boolean exitRequested;
    /** Counted down when the running game ends; null while no game runs. */
    private static volatile CountDownLatch running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exitRequested = false;
        running = new CountDownLatch(1);
        MuExpFcmService.deliverTokenToGame();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        stopService(new Intent(this, GameKeepAliveService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Minimised: keep the game connected, unless the system's foreground limit was hit today.
        if (isFinishing() || GameKeepAliveService.limitHitToday(this)) return;
        Intent keepAlive = new Intent(this, GameKeepAliveService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(keepAlive);
            else startService(keepAlive);
        } catch (RuntimeException e) {
            Log.w(TAG, "keep-alive not started: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        gameEnded();
        super.onDestroy();
    }

    static void deliverPushToken(String token) {
        pushToken = token;
    }

    /** The engine calls this once the game has ended. */
    static void gameEnded() {
        CountDownLatch game = running;
        running = null;
        if (game != null) game.countDown();
    }

    /** Asks the running game to end; returns once it has, after ms at most, at once if none runs. */
    static void exitByCountdown(int ms) {
        CountDownLatch game = running;
        if (game == null) return;
        exitRequested = true;
        try {
            game.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

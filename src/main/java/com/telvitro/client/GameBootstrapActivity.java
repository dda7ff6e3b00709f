/*
 * The launcher screen and the app's start. It shows bootstrap_loading over a status line, clears
 * the "updated" notification and starts push, then shows advice about the last session's crash,
 * if any, before the launch: an emulator is refused, the game data is installed when this build
 * downloads it, and the game screen opens. A launcher error goes on the status line and, where
 * the catalog has advice for it, into StartHelp with Retry and Close.
 */
package com.telvitro.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GameBootstrapActivity extends Activity {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(Color.BLACK);
        ImageView loading = new ImageView(this);
        loading.setImageResource(R.drawable.bootstrap_loading);
        col.addView(loading);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setText("LOADING...");
        col.addView(status);
        setContentView(col);

        ApkInstallReceiver.clearUpdatedNotification(this);
        MuExpFcmService.init(this);
        // Reading the log and the advice catalog blocks, so it runs off the main thread.
        new Thread(() -> {
            StartHelp.Item crash = StartHelp.forLastCrash(this, newestLog());
            runOnUiThread(() -> {
                if (crash == null) launch();
                else StartHelp.show(this, new ArrayList<>(List.of(crash)), "Continue", this::launch, this::launch);
            });
        }, "GameBootstrapCrashCheck").start();
    }

    /** The newest file in the engine's log folder, or null when there is none. */
    private File newestLog() {
        File dir = getExternalFilesDir("logs");
        File[] logs = dir == null ? null : dir.listFiles(File::isFile);
        File newest = null;
        if (logs != null) for (File f : logs) if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
        return newest;
    }

    private void launch() {
        if (!BuildConfig.ALLOW_EMULATOR && EmulatorCheck.isEmulator(this)) {
            fail("THIS GAME DOES NOT RUN ON AN EMULATOR");
            return;
        }
        if (BuildConfig.DOWNLOAD_GAME_DATA && !new File(getFilesDir(), "Data").isDirectory()) {
            new Thread(() -> {
                try {
                    GameDataPackInstaller.install(getFilesDir(), BuildConfig.CDN_MANIFEST_URL,
                        (label, percent) -> runOnUiThread(() -> status.setText(label + " " + percent + "%")));
                    runOnUiThread(this::openGame);
                } catch (Exception e) {
                    fail(e.toString());
                }
            }, "GameDataInstall").start();
            return;
        }
        openGame();
    }

    /** Any thread: the error goes on the status line, with the catalog's advice when it has some. */
    private void fail(String error) {
        StartHelp.Item help = StartHelp.forError(this, error, StartHelp.freeBytes(this));
        runOnUiThread(() -> {
            status.setText(error);
            if (help != null) StartHelp.show(this, new ArrayList<>(List.of(help)), "Retry", this::launch, this::finish);
        });
    }

    private void openGame() {
        startActivity(new Intent(this, MuNativeActivity.class));
        finish();
    }
}

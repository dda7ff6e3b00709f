/*
 * Runs as a foreground service with an ongoing low-importance notification that brings
 * MuNativeActivity back to the front. Its only shared state is a day stamp in private preferences.
 * onStartCommand writes the stamp when the system refuses a foreground start, both onTimeout
 * overloads write it when foreground time runs out, and limitHitToday() compares it with today's
 * local date. Removing the task ends the whole process.
 */
package com.telvitro.client;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Foreground service that keeps the MU process alive while the game is minimized.
 *
 * When the system refuses to start it in the foreground or its foreground time runs out,
 * the day is remembered so the host can check it with {@link #limitHitToday(Context)}.
 */
public class GameKeepAliveService extends Service {
    private static final String TAG = "MuExpKeepAlive";
    private static final String CHANNEL = "muexp_game";
    private static final int NOTIFICATION_ID = 7101;
    /**
     * Optional notification text; a missing or empty value falls back to the default line.
     */
    public static final String EXTRA_TEXT = "text";

    private static final String PREFS = "muexp_keepalive";
    private static final String KEY_LIMIT_DAY = "limit_day";

    /**
     * Local date as yyyyMMdd, so stamps compare by plain string equality and change at local
     * midnight.
     */
    static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** True if the foreground limit was recorded on the current day. */
    static boolean limitHitToday(Context ctx) {
        try {
            // A missing stamp reads as empty and never matches; any failure counts as not hit.
            return today().equals(ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_LIMIT_DAY, ""));
        } catch (Throwable ignored) { return false; }
    }

    private void rememberLimit() {
        try {
            // apply() writes to disk asynchronously, but the in-memory value changes at once, so
            // limitHitToday() sees it right away.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_LIMIT_DAY, today()).apply();
        } catch (Throwable ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        if (text == null || text.isEmpty()) text = "In the game - you stay connected while you are away.";
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only if absent, so changing its settings here doesn't
                // alter one that already exists.
                if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                    NotificationChannel ch = new NotificationChannel(CHANNEL, "MuExp", NotificationManager.IMPORTANCE_LOW);
                    ch.setShowBadge(false);
                    ch.setSound(null, null);
                    nm.createNotificationChannel(ch);
                }
            }
            Intent open = new Intent(this, MuNativeActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31; UPDATE_CURRENT refreshes
            // the single intent with request code 0.
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
            b.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("MuExp")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pi);
            Notification n = b.build();
            // From API 29 the foreground type is passed explicitly and must match a type the
            // platform allows for this service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
        } catch (Throwable t) {
            Log.w(TAG, "startForeground failed: " + t.getMessage());
            // The system no longer lets the service start in the foreground: remember the
            // day so the host can see it, then stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && t instanceof ForegroundServiceStartNotAllowedException) {
                rememberLimit();
            }
            stopSelf();
        }
        // Not sticky: if the system kills the process, the service isn't recreated without a new
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The user swiped the app away: let the engine exit, stop the service and end
        // the process.
        Log.i(TAG, "app closed (task removed) - clean exit, then ending the process");
        // Called first, because killProcess ends the process at once and nothing after it runs.
        MuNativeActivity.exitByCountdown(8000);
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "foreground time limit reached - stopping");
        rememberLimit();
        stopSelf();
    }

    @Override
    public void onTimeout(int startId) {
        rememberLimit();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}

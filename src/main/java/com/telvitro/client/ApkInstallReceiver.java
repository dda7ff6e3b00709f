/*
 * Handles the status broadcasts PackageInstaller sends back for the app's own update session. A
 * pending-user-action status opens the system confirmation screen. Success relaunches the app's
 * launcher activity and also posts a tap-to-open notification. Every other status is only logged.
 * The notification uses one fixed ID, so clearUpdatedNotification can later dismiss it from
 * anywhere in the app.
 */
package com.telvitro.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class ApkInstallReceiver extends BroadcastReceiver {
    /**
     * The receiver never checks the incoming action, so any intent delivered here is read as an
     * install result.
     */
    public static final String ACTION_INSTALL_STATUS = "com.telvitro.client.action.APK_INSTALL_STATUS";
    private static final String TAG = "TelviTro";

    /**
     * Used as the notify ID, the cancel ID and the PendingIntent request code, so posting and
     * clearing always target the same notification.
     */
    private static final int UPDATED_NOTIFICATION_ID = 19797;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so a malformed intent ends in the
        // error log rather than being treated as success.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // This is the installer's own confirmation intent. NEW_TASK is needed because a
            // receiver context has no activity task to start it in. If the extra is absent, the
            // broadcast is dropped silently.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.i(TAG, "APK update installed successfully.");
            PackageManager pm = context.getPackageManager();
            // This is null when the package has no launcher activity; in that case there is no
            // relaunch and no notification.
            Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A failed launch is caught and only logged, so the fallback notification below is
                // still posted.
                try {
                    context.startActivity(launch);
                } catch (Exception e) {
                    Log.w(TAG, "relaunch after update refused: " + e.getMessage());
                }
                // Also post a tap-to-open notification in case the relaunch
                // does not bring the app to the foreground.
                showUpdatedNotification(context, launch);
            }
            return;
        }

        // Reached for every status except pending-user-action and success; the message extra may
        // be null.
        Log.e(TAG, "APK update failed: status=" + status + " message=" + message);
    }

    /** Clear the update-complete notification once the app is running. */
    public static void clearUpdatedNotification(Context context) {
        // Exceptions are swallowed so callers can invoke this unconditionally, even when no
        // notification is showing.
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(UPDATED_NOTIFICATION_ID);
        } catch (Exception ignored) {}
    }

    /**
     * The PendingIntent wraps the same launch intent, keeping its NEW_TASK and CLEAR_TOP flags.
     * FLAG_UPDATE_CURRENT reuses any pending intent with the same request code and updates its
     * extras. The whole body is in a try, so a notification failure never escapes onReceive.
     */
    private static void showUpdatedNotification(Context context, Intent launchIntent) {
        try {
            MuExpFcmService.ensureChannel(context);
            PendingIntent pi = PendingIntent.getActivity(
                    context,
                    UPDATED_NOTIFICATION_ID,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            String[] text = updatedText();
            // The channel-aware constructor exists only from API 26; older devices use the
            // constructor without a channel.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, MuExpFcmService.CHANNEL_ID)
                    : new Notification.Builder(context);
            b.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(text[0])
                    .setContentText(text[1])
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(UPDATED_NOTIFICATION_ID, b.build());
        } catch (Exception e) {
            Log.w(TAG, "updated-notification failed: " + e.getMessage());
        }
    }

    /** Localized {title, subtitle} for the update-complete notification. English fallback. */
    private static String[] updatedText() {
        // Only the bare language code is matched, so pt-BR and pt-PT both get the "pt" text. Both
        // "fil" and "tl" select the same strings, and any unlisted language falls to English.
        String lang = Locale.getDefault().getLanguage();
        switch (lang) {
            case "es": return new String[]{"MuExp actualizado", "Toca para seguir jugando."};
            case "ru": return new String[]{"MuExp обновлена", "Нажмите, чтобы продолжить игру."};
            case "tr": return new String[]{"MuExp güncellendi", "Oynamaya devam etmek için dokunun."};
            case "az": return new String[]{"MuExp yeniləndi", "Oyuna davam etmək üçün toxunun."};
            case "fil": case "tl": return new String[]{"Na-update ang MuExp", "I-tap para ituloy ang laro."};
            case "pt": return new String[]{"MuExp atualizado", "Toque para continuar jogando."};
            case "vi": return new String[]{"MuExp đã cập nhật", "Chạm để tiếp tục chơi."};
            case "zh": return new String[]{"MuExp 已更新", "点击继续游戏。"};
            case "ko": return new String[]{"MuExp 업데이트 완료", "눌러서 게임을 계속하세요."};
            case "th": return new String[]{"อัปเดต MuExp แล้ว", "แตะเพื่อเล่นต่อ"};
            case "bg": return new String[]{"MuExp е обновена", "Докосни, за да продължиш играта."};
            default:   return new String[]{"MuExp updated", "Tap to continue playing."};
        }
    }
}

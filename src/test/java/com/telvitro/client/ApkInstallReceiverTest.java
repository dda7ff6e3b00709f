/*
 * Calls ApkInstallReceiver.onReceive directly with the status broadcasts the package installer
 * sends, and checks what each status leads to: a confirmation screen, a relaunch with a
 * notification, or nothing. Started activities are read through the application's Robolectric
 * shadow, and posted notifications through the shadow NotificationManager.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /**
     * Builds the broadcast the way the installer sends it: the receiver's action, the EXTRA_STATUS
     * code and, for a pending user action, the installer's own intent under EXTRA_INTENT.
     */
    private void installerSays(int status, Intent extra) {
        new ApkInstallReceiver().onReceive(app, new Intent(ApkInstallReceiver.ACTION_INSTALL_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, extra));
    }

    @Test
    public void pendingUserActionAsksForConfirmation() {
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        // The receiver starts this screen from a broadcast, which has no activity to start it
        // from, so Android requires the intent to carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    @Config(qualifiers = "es")
    public void successRelaunchesWithAnUpdatedNotificationThatTheNextLaunchClears() {
        installerSays(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(GameBootstrapActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification updated = notifications.getAllNotifications().get(0);
        assertEquals("MuExp actualizado", updated.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toca para seguir jugando.", updated.extras.getString(Notification.EXTRA_TEXT));

        // The launcher starts push when it is created, so the Firebase provider must run first.
        // Creating the launcher clears the updated notification, which leaves none.
        TestHost.startProviders();
        GameBootstrapActivityTest.launch();
        assertEquals(0, notifications.size());
    }

    @Test
    public void aFailurePostsNothing() {
        installerSays(PackageInstaller.STATUS_FAILURE, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notifications.size());
    }
}

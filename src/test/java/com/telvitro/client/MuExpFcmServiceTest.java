/*
 * Calls MuExpFcmService directly with a push message and with a new token, after the Firebase
 * provider has started. It checks the notification the service posts and that the token reaches
 * MuNativeActivity.pushToken.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MuExpFcmServiceTest {
    private MuExpFcmService service;

    @Before
    public void startProcess() {
        TestHost.startProviders();
        service = Robolectric.buildService(MuExpFcmService.class).create().get();
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheLauncher() throws Exception {
        // The message carries both notification fields and data fields under title and body. The
        // assertions below show that the posted notification uses the data fields.
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Payload title");
        push.putString("gcm.n.body", "Payload body");
        push.putString("title", "Castle siege");
        push.putString("body", "Starts in 10 minutes");
        service.onMessageReceived(new RemoteMessage(push));

        Application app = RuntimeEnvironment.getApplication();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Castle siege", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts in 10 minutes", n.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent starts the launcher screen, not the game screen, so a tap
        // goes through the normal start with its crash check and data install.
        n.contentIntent.send();
        assertEquals(GameBootstrapActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTokenReachesTheGame() {
        // onNewToken hands the token to MuNativeActivity, where the engine reads it.
        service.onNewToken("token-7");
        assertEquals("token-7", MuNativeActivity.pushToken);
    }
}

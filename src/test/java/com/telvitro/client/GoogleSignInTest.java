/*
 * Checks GoogleSignIn.start through Android's CredentialManager. The system's credential binder is
 * replaced by a dynamic proxy registered with ShadowServiceManager. Each sign-in sets how the
 * proxy answers, runs start on a fresh activity and records every callback as token|error.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /** How the stand-in for the system's credential service answers a request. */
    private interface Answer { void to(IGetCredentialCallback callback) throws Exception; }

    private Answer answer;

    @Before
    public void standInForTheCredentialService() {
        ICredentialManager service = (ICredentialManager) Proxy.newProxyInstance(
            ICredentialManager.class.getClassLoader(), new Class<?>[]{ICredentialManager.class},
            (proxy, method, args) -> {
                // Only executeGetCredential is acted on, through the callback passed as its second
                // argument. Every other binder call returns null.
                if (method.getName().equals("executeGetCredential")) answer.to((IGetCredentialCallback) args[1]);
                return null;
            });
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class, service);
    }

    private List<String> signIn(Answer answer) throws Exception {
        this.answer = answer;
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        GoogleSignIn.start(act, "123-abc.apps.googleusercontent.com", (token, error) -> {
            calls.add(token + "|" + error);
            done.countDown();
        });
        // The callback can arrive on another thread, so the test waits for the first call. It then
        // sleeps briefly so that a second call, if any, shows up as an extra list element.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Thread.sleep(200);
        return calls;
    }

    @Test
    public void signInGivesTheIdTokenOrAShortErrorCode() throws Exception {
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
            .setId("player@example.com").setIdToken("id-token-1").build();
        // A success gives the ID token with an empty error. A missing credential gives an empty
        // token and the short code none.
        assertEquals(List.of("id-token-1|"), signIn(callback -> callback.onResponse(
            new GetCredentialResponse(new Credential(google.getType(), google.getData())))));
        assertEquals(List.of("|none"), signIn(callback ->
            callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "no account")));
    }
}

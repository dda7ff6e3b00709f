/*
 * Requests a Google ID token through the Credential Manager and reports it through a single Done
 * callback. start builds a request limited to the Sign in with Google option for the given server
 * client ID, then runs it asynchronously. Every path ends in exactly one done call, either the
 * token with an empty error or an empty token with a short error code.
 */
package com.telvitro.client;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Google Sign-In nativo via Credential Manager.
 *
 * Obtém em segundo plano um ID Token (JWT) da conta Google e o entrega pelo callback.
 *
 * Tolerante a falha: qualquer exceção vira callback com erro, sem derrubar o app.
 */
final class GoogleSignIn {

    private GoogleSignIn() {}

    /** The one background thread that every call's onResult and onError run on. */
    private static final Executor CALLBACKS = Executors.newSingleThreadExecutor();

    interface Done {
        /** Em sucesso: idToken preenchido e erro "". Se falhou/cancelou: token vazio e erro ≠ "". */
        void done(String idToken, String erro);
    }

    static void start(final Activity act, final String serverClientId, final Done done) {
        try {
            GetSignInWithGoogleOption opt = new GetSignInWithGoogleOption.Builder(serverClientId).build();
            GetCredentialRequest req = new GetCredentialRequest.Builder().addCredentialOption(opt).build();
            CredentialManager cm = CredentialManager.create(act);
            // onResult and onError run on the shared CALLBACKS background thread, so a Done
            // implementation must hand any UI work back itself.
            cm.getCredentialAsync(act, req, new CancellationSignal(), CALLBACKS,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse result) {
                        try {
                            Credential cred = result.getCredential();
                            // Only a custom credential whose type is the Google ID token is
                            // accepted; any other credential, or an exception from createFrom,
                            // falls through to the "fail" report below.
                            if (cred instanceof CustomCredential
                                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(cred.getType())) {
                                GoogleIdTokenCredential gid = GoogleIdTokenCredential.createFrom(cred.getData());
                                done.done(gid.getIdToken(), "");
                                return;
                            }
                        } catch (Exception ignore) {
                        }
                        done.done("", "fail");
                    }
                    @Override public void onError(GetCredentialException e) {
                        // The error subclass is mapped to a short code: "cancel" for a dismissed
                        // prompt, "none" when no matching credential exists, "fail" for anything
                        // else.
                        if (e instanceof GetCredentialCancellationException) done.done("", "cancel");
                        else if (e instanceof NoCredentialException) done.done("", "none");
                        else done.done("", "fail");
                    }
                });
        } catch (Throwable t) {
            // Failures thrown while building the request or starting the call are reported here as
            // "fail" on the caller's thread rather than the executor thread.
            done.done("", "fail");
        }
    }
}

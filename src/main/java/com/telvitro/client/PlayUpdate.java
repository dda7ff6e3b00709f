/*
 * Declares the Api handle for the Play in-app update flow, with REQ as its request code.
 */
package com.telvitro.client;

import android.app.Activity;

/**
 * Google Play In-App Update (esqueleto): create devolve null enquanto não há implementação.
 */
final class PlayUpdate {

    /** requestCode do fluxo de atualização. */
    static final int REQ = 23063;

    private PlayUpdate() {}

    /**
     * Always returns null, so a caller must check for null before calling check, onResult or
     * resume.
     */
    static Api create(Activity act) {
        return null;
    }

    interface Api {
        void check(Runnable complete);

        void onResult(int resultCode);

        void resume();
    }
}

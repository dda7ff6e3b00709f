/*
 * Declares the Sink callbacks and the Api handle for Play Billing; create always returns null, so
 * every caller must treat a null Api as billing unavailable.
 */
package com.telvitro.client;

import android.app.Activity;

/**
 * Google Play Billing (esqueleto): create devolve null enquanto não há implementação.
 */
final class PlayBilling {

    private PlayBilling() {}

    interface Sink {
        void error(String msg);

        void products(String json);

        void purchase(String json);
    }

    static Api create(Activity act, Sink sink) {
        return null;
    }

    interface Api {
        void products(String[] ids);

        void buy(String id, String offerToken);

        void pending();
    }
}

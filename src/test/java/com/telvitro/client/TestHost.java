package com.telvitro.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** What Android's process start and main thread do, and Robolectric leaves to the test. */
final class TestHost {
    private TestHost() {}

    /** Android runs the manifest's providers at process start; Robolectric does not. */
    static void startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.muexp.game.firebaseinitprovider");
    }

    /** Runs the main looper until the condition holds, while worker threads post to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view on the activity's screen that shows text, or null. */
    static TextView find(Activity act, String text) {
        return find(act.findViewById(android.R.id.content), text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}

/*
 * Walks through the start the way Android runs it and prints each screen's view tree: first the
 * launcher screen as created, then, once it finishes, the game screen built from the intent the
 * launcher started. Nothing is asserted, so a problem shows only as an exception.
 */
package com.telvitro.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, outside the default test run: Android's launcher intent opens
 * GameBootstrapActivity, which goes on to the game screen; each screen prints what it shows.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        TestHost.startProviders();
        GameBootstrapActivity launcherScreen = GameBootstrapActivityTest.launch();
        print(launcherScreen);
        // The launcher's crash check runs on a worker thread, so the main looper runs until the
        // launcher has started the game and finished.
        TestHost.idleUntil(launcherScreen::isFinishing);
        Intent next = shadowOf(launcherScreen).getNextStartedActivity();
        System.out.println("-> " + next.getComponent().getShortClassName());
        print(Robolectric.buildActivity(MuNativeActivity.class, next).setup().get());
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ", titled " + screen.getTitle());
        print(screen.findViewById(android.R.id.content), "  ");
    }

    /**
     * Prints one line per view, indented two more spaces per level. Text views add their text, and
     * image views add the resource name their drawable was created from.
     */
    private static void print(View view, String indent) {
        String shows = view.getClass().getSimpleName();
        if (view instanceof TextView) shows += ": " + ((TextView) view).getText();
        if (view instanceof ImageView) shows += ": drawable/" + view.getResources()
            .getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        System.out.println(indent + shows);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}

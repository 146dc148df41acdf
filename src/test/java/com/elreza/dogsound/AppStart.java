/*
 * Runs the Launch test through JUnit as a plain main program. Robolectric builds MainActivity and
 * drains its main looper, then the action bar title is printed, followed by every visible
 * non-empty TextView under the content root in tree order. The process exit code reports whether
 * the test passed.
 */
package com.elreza.dogsound;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command: launches the launcher activity in Robolectric, the host here, and
 * prints what its screen shows.
 */
public class AppStart {

    public static void main(String[] args) {
        // This is set before runClasses so the Robolectric runner sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        boolean ok = JUnitCore.runClasses(Launch.class).wasSuccessful();
        // Robolectric's main thread is not a daemon.
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Drains whatever the activity posted during setup, so the printed views include its
            // effects.
            shadowOf(activity.getMainLooper()).idle();
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            print(activity.findViewById(android.R.id.content));
        }

        /**
         * A hidden view stops the walk for its whole subtree. A TextView with text prints itself,
         * with Button, a TextView subclass, labelled apart. Groups recurse in child order, and an
         * empty TextView prints nothing.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String kind = view instanceof android.widget.Button ? "Button: " : "Text: ";
                System.out.println(kind + ((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            }
        }
    }
}

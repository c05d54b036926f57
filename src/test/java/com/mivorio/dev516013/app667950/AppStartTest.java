/*
 * Starts the app's home screen under Robolectric and checks that it holds exactly one button per
 * screen. It clicks each button in turn and checks that the started activity is the matching
 * screen class. Finally it prints the labels it saw.
 */
package com.mivorio.dev516013.app667950;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The app starts: the home screen shows a button per screen and a click opens that screen.
     * The README's start command runs this test; it prints the buttons it shows.
     */
    @Test
    public void homeScreenOpensEachScreen() {
        // Fails unless the test runs with the app's own Application class rather than a default
        // one.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The first child of the content frame is the home screen's layout; its direct children
        // are the buttons in screen order.
        ViewGroup content = (ViewGroup)((ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = {"Audio194410", "Audio194412", "Audio194414"};
        List<String> shown = new ArrayList<>();
        // An extra or missing button fails here, before any click.
        assertEquals(screens.length, content.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            Button button = (Button)content.getChildAt(i);
            shown.add(button.getText().toString());
            button.performClick();
            // Each call takes the next queued activity intent, so each pass sees only the intent
            // its own click started.
            Intent started = shadowOf(home).getNextStartedActivity();
            // Each screen is an activity in the app's package named after the screen, e.g. the
            // first button opens "<package>.Audio194410".
            assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "." + screens[i], started.getComponent().getClassName());
        }
        // Only the third label is checked against a string resource; the other two are printed but
        // not compared.
        assertEquals(home.getString(R.string.Audio194414_activity_title), shown.get(2));
        System.out.println("Home screen buttons: " + shown);
    }
}

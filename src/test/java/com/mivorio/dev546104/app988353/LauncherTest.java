/*
 * Builds MainActivity and checks that its screens list shows launcher_titles in order. It then
 * checks that tapping row i starts the activity named at index i of launcher_classes, so the two
 * arrays must have the same length.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsEveryScreenAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screens);
        String[] titles = launcher.getResources().getStringArray(R.array.launcher_titles);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        assertEquals(classes.length, titles.length);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Taps row i with no view, passing i as both position and id.
            list.performItemClick(null, i, i);
            ShadowLooper.idleMainLooper();
            // The main looper is idled first, so a start posted by the click has run. Each read
            // pops the next started intent in order.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}

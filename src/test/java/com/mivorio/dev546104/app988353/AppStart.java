/*
 * A Robolectric test that brings the launcher activity through its full lifecycle, then prints its
 * title and every entry of its screens list. It asserts nothing, so it passes whenever the
 * launcher starts.
 */
package com.mivorio.dev546104.app988353;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher in its host, Robolectric, and prints what it lists
 * (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // setup runs create, start and resume, so the list's adapter is in place before it is
        // read.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListAdapter screens = ((ListView) launcher.findViewById(R.id.screens)).getAdapter();
        System.out.println(launcher.getTitle() + " lists " + screens.getCount() + " screens:");
        for (int i = 0; i < screens.getCount(); i++) {
            System.out.println("  " + screens.getItem(i));
        }
    }
}

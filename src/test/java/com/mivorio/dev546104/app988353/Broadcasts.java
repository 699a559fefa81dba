/*
 * Registers a local broadcast receiver for the given actions and keeps every matching intent in
 * arrival order. Tests call await, which runs the Robolectric main looper until a broadcast of the
 * wanted action has arrived and then removes it, so a second await for the same action gets the
 * next one. actions lists whatever is still unclaimed, for failure messages.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the local broadcasts of the given actions, in order, and waits for them while the main
 * looper runs (a playlist manager's worker thread posts its results there).
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Written by onReceive on the main looper and read and trimmed by await. Both run on the test
     * thread because await idles that looper itself.
     */
    final List<Intent> received = new ArrayList<Intent>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries the default category still matches. Intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The first broadcast of the action not yet taken; waits up to ten seconds for it.
     */
    Intent await(String action) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Local broadcasts are delivered by a handler on the main looper, so nothing reaches
            // received until this idle runs what has been posted.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing while iterating is safe here only because the method returns at
                    // once.
                    received.remove(intent);
                    return intent;
                }
            }
            try {
                // The short sleep gives a manager's worker thread time to post more work before
                // the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no broadcast " + action + ", got " + actions());
        // Not reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}

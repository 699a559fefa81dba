/*
 * Repeats a task every 500 ms through a Handler bound to the creating thread's looper, so the
 * timer must be created on a thread that has one. Each tick reschedules itself after running the
 * task until stop removes it.
 */
package com.mivorio.dev546104.app988353;

import android.os.Handler;

/**
 * Runs a task every half second on the thread that created the timer, from start() until
 * stop(). The audio screens use it to blink the current time while playback is paused.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduled after the task runs, so a slow task pushes later ticks back instead of
            // overlapping them.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts ticking, or starts over when already ticking, so two starts never tick twice as fast.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}

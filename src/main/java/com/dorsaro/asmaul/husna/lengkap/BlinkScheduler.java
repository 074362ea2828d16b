/*
 * The task re-posts itself after each tick only while running is true, so running must be set
 * before the first post. Clearing it ends the loop after at most one more tick.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set. The owner posts task
 * to start and removes it to stop.
 */
final class BlinkScheduler {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    BlinkScheduler(final Runnable tick) {
        task = new Runnable() {
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}

package com.mivorio.dev516013.app667950;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every INTERVAL_MS milliseconds between start() and stop(). The
 * screens use it to blink the current time.
 */
public class BlinkTimer {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted first, so a task that takes time does not stretch the
            // interval.
            handler.postDelayed(this, INTERVAL_MS);
            task.run();
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The first run comes one interval after start. Starting a running timer changes nothing, so
     * repeated starts keep the same pace.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

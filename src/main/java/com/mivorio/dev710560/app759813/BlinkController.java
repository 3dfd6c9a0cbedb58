package com.mivorio.dev710560.app759813;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms while started; the screens' tick flips the time
 * view between visible and invisible, so the time blinks.
 */
public class BlinkController {
    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already started. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Stops ticking; the view keeps whatever the last tick left. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}

package com.garrobex.camera.system.camera.impl;

import android.os.Handler;
import android.os.Message;

/**
 * @brief Timeout timer base class for a given operating mode.
 */
public abstract class TimeoutTimer {
    private long startNanos = 0;

    public abstract int getMode();
    public abstract String getTag();
    public abstract void onTrigger();

    /** Optional hook, does nothing by default. */
    public void onDelay(long delay) {
        // implement if required.
    }

    /** Schedule timeout for the current action. */
    protected void schedule(Handler handler) {
        // The start time is also carried in the message object, so a handler can tell which run
        // scheduled a timeout.
        startNanos = System.nanoTime();

        final Message msg = Message.obtain();
        msg.what = 1002;
        msg.arg1 = getMode();
        msg.obj = new Long(startNanos);

        // mode 6 waits three times as long...
        int timeout = 3000;
        // Mode 6 gets 9000 ms, and every other mode gets 3000 ms.
        if (msg.arg1 == 6) {
            timeout = 3 * 3000;
        }

        handler.sendMessageDelayed(msg, timeout);
    }

    /** Cancel the timer for the current action. */
    protected void cancel(Handler handler) {
        // Zero means no timeout is in progress, as reported by getStartNanos.
        startNanos = 0;

        // Removes every pending message with code 1002 on this handler, including ones queued by
        // other timers that share it.
        handler.removeMessages(1002);
    }

    protected long getStartNanos() {
        return startNanos;
    }
}

/*
 * Tracks whether the screen is on and whether a dream is running, from the screen and dream
 * broadcasts received between start and stop, and passes each event on to the registered
 * listeners. The screen state starts from the power service and the dream state starts false. The
 * receiver keeps both current, so isScreenOn and isDreaming can be read at any time; while
 * stopped, they keep their last values.
 */
package com.garrobex.camera.system.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * Reports the screen turning on and off and the dream (screen saver) starting and stopping, from
 * the system broadcasts, between start and stop.
 */
public class ScreenMonitor extends ListenerRegistry<ScreenMonitor.Listener> {

    public interface Listener {
        void onScreenOn();

        void onScreenOff();

        void onDreamStarted();

        void onDreamStopped();
    }

    private final Context context;
    private boolean screenOn;
    private boolean dreaming;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An on broadcast sets the flag, an off broadcast clears it and any other action keeps
            // it; dreaming follows the same rule below. This runs before the listener loop, so the
            // state is current even when no listener is registered.
            screenOn = Intent.ACTION_SCREEN_ON.equals(action)
                    || (screenOn && !Intent.ACTION_SCREEN_OFF.equals(action));
            dreaming = Intent.ACTION_DREAMING_STARTED.equals(action)
                    || (dreaming && !Intent.ACTION_DREAMING_STOPPED.equals(action));
            for (Listener listener : listeners) {
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    screenOn = true;
                    listener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    screenOn = false;
                    listener.onScreenOff();
                } else if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
                    dreaming = true;
                    listener.onDreamStarted();
                } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
                    dreaming = false;
                    listener.onDreamStopped();
                }
            }
        }
    };

    public ScreenMonitor(Context context) {
        this.context = context;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a power service, the screen is taken to be on.
        screenOn = powerManager == null || powerManager.isInteractive();
    }

    public void start() {
        if (!started) {
            started = true;
            // Each of the four actions must be in the filter, or its listener method never fires.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_DREAMING_STARTED);
            filter.addAction(Intent.ACTION_DREAMING_STOPPED);
            context.registerReceiver(receiver, filter);
        }
    }

    public void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(receiver);
        }
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public boolean isDreaming() {
        return dreaming;
    }
}

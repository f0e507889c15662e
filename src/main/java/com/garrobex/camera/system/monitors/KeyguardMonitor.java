/*
 * Tells the registered listeners each time the device is unlocked, by listening for the system's
 * user-present broadcast while started. start and stop may each be called repeatedly; the started
 * flag lets only the first call after the other one act.
 */
package com.garrobex.camera.system.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * Reports the user unlocking the device (the keyguard going away), between start and stop.
 */
public class KeyguardMonitor extends ListenerRegistry<KeyguardMonitor.Listener> {

    public interface Listener {
        void onDeviceUnlocked();
    }

    private final Context context;
    /**
     * Keeps the receiver from being registered twice, or unregistered while not registered, which
     * Context rejects with an exception.
     */
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (Listener listener : listeners) {
                listener.onDeviceUnlocked();
            }
        }
    };

    public KeyguardMonitor(Context context) {
        this.context = context;
    }

    public void start() {
        if (!started) {
            started = true;
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        }
    }

    public void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(receiver);
        }
    }
}

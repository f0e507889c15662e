/*
 * Declares the nested StateListener callbacks for the ready and released events.
 */
package com.garrobex.camera.system.camera.impl;

/**
 * camera callbacks
 */
public interface LifecycleListeners {
    public static interface StateListener {
        public void onReady();

        public void onReleased();
    }
}

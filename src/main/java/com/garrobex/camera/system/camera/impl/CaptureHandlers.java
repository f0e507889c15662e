/*
 * Wraps a Handler and an untyped target object into one pair, for CameraDelegate implementations
 * that keep listeners.
 */
package com.garrobex.camera.system.camera.impl;

import android.os.Handler;

import com.garrobex.camera.system.camera.CameraDelegate;

/**
 * Hold the listener information in handler-listener pairs.
 */
public abstract class CaptureHandlers implements CameraDelegate
{
    /**
     * Only the constructor assigns the pair, so it cannot change later; target is an Object, so
     * callers must cast it back.
     */
    public static class HandlerTarget
    {
        private Handler handler;

        private Object target;

        public HandlerTarget(Handler handler,Object target)
        {
            this.handler = handler;
            this.target = target;
        }

        public Handler getHandler()
        {
            return handler;
        }

        public Object getTarget()
        {
            return target;
        }
    }
}

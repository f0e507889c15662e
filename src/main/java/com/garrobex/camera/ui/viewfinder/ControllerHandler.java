/*
 * Carries notifications from the render thread back to the thread that created this handler,
 * because the no-argument Handler constructor binds to the creating thread's Looper. The renderer
 * posts what 0 once its GL setup has finished and what 1 when its loop exits. handleMessage turns
 * each into a call on the viewfinder controller.
 */
package com.garrobex.camera.ui.viewfinder;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrobex.camera.util.Logger;

public class ControllerHandler extends Handler {
    private ViewfinderController controller;


    public ControllerHandler(final ViewfinderController controller) {
        this.controller = controller;
    }

    public void postSurfaceTexture(final SurfaceTexture cameraTexture) {
        sendMessage(obtainMessage(0, cameraTexture));
    }

    public void postRenderThread(final Thread renderThread) {
        sendMessage(obtainMessage(1, renderThread));
    }

    @Override
    public void handleMessage(final Message msg) {
        // Messages are dropped when no controller was given or when the handling thread has no
        // Looper.
        if ((controller == null)
            || (Looper.myLooper() == null)) {
            Logger.verbose("PH", "null vf controller");
            return;
        }

        int what = msg.what;

        switch (what) {
            // The SurfaceTexture carried in obj is not read here; only the event itself reaches
            // the controller.
            case 0:
                controller.onGLThreadStarted();
                break;

            case 1:
                // obj is the PreviewRenderer thread whose loop has just ended.
                controller.onGLThreadStopped((Thread) msg.obj);
                break;

            default:
                Logger.noOpLog("PH", "Unknown message: " + what);
                break;
        }
    }
}

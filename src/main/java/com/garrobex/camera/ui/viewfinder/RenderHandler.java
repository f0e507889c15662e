/*
 * Message queue into the render thread. The post methods encode commands as what codes 1 to 6,
 * with ints in arg1 and arg2 and objects in obj. handleMessage replays them as PreviewRenderer
 * calls on the thread whose Looper this handler was created with, because the no-argument Handler
 * constructor binds to the creating thread. Messages therefore run in the order they were posted.
 */
package com.garrobex.camera.ui.viewfinder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrobex.camera.util.Logger;

import java.lang.ref.WeakReference;

public class RenderHandler extends Handler {
    private final WeakReference<PreviewRenderer> renderer;


    public RenderHandler(final PreviewRenderer preview) {
        // Make a weak reference so the renderer is not held by this handler.
        renderer = new WeakReference<PreviewRenderer>(preview);
    }

    public void postConfigure(final Object[] data, final int rotation, final int mirror) {
        // data must be {Size, Rect} as configureSurface expects. Rotation in degrees goes in arg1
        // and the mirror flag in arg2.
        sendMessage(obtainMessage(1, rotation, mirror, data));
    }

    public void postColorEffect(final int special) {
        sendMessage(obtainMessage(2, special, 0));
    }

    /**
     * Both overlay posts use what 3; this one leaves the color argument at 0.
     */
    public void postOverlayType(final int overlay) {
        sendMessage(obtainMessage(3, overlay, 0));
    }

    public void postOverlayEffect(final int overlay, final int special) {
        sendMessage(obtainMessage(3, overlay, special));
    }

    public void postRelease() {
        sendMessage(obtainMessage(4));
    }

    public void postShutdown() {
        sendMessage(obtainMessage(5));
    }

    public void postMirror(final boolean doMirror) {
        // arg1 is an int, so the boolean is packed as 1 or 0.
        sendMessage(obtainMessage(6, doMirror ? 1 : 0, 0));
    }

    @Override
    public void handleMessage(final Message msg) {
        final PreviewRenderer rend = renderer.get();
        // Messages are dropped once the renderer has been collected or when this thread has no
        // Looper.
        if ((rend == null)
            || (Looper.myLooper() == null)) {
            Logger.noOpLog("RH", "render thread is null");
            return;
        }

        switch (msg.what) {

            case 1:
                rend.configureSurface((Object[]) msg.obj, msg.arg1, msg.arg2);
                break;

            case 2:
                rend.setColorEffect(msg.arg1);
                break;

            case 3:
                rend.setOverlayEffect(msg.arg1, msg.arg2);
                break;

            case 4:
                rend.releaseSurface();
                break;

            case 5:
                // shutdown quits this Looper. Later posts are no longer delivered, so this should
                // be the last command sent.
                rend.shutdown();
                break;

            case 6:
                rend.setMirror(msg.arg1);
                break;

            default:
                Logger.noOpLog("RH", "Unknown message: " + msg.what);
                break;

        }

    }


}

/*
 * Queue worker that, for each request, tells the optional listener the capture mode's image is
 * ready, releases the request, then reports the request done. When a listener is set, onImageReady
 * therefore always comes before the release and onRequestDone after it. When the thread finishes,
 * it clears the RenderScriptEffect cache.
 */
package com.garrobex.camera.system.storage;

import com.garrobex.camera.application.effect.RenderScriptEffect;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.Logger;

class PostProcessingThread extends QueueWorker {

    interface PostProcessingListener {
        void onImageReady(CaptureMode mode);
        void onRequestDone(CaptureRequest2 request);
    }
    private PostProcessingListener listener2;

    PostProcessingThread() {
        super("PostProcessingThread");
    }

    public void setListener(PostProcessingListener l) {
        listener2 = l;
    }

    @Override
    protected void processRequest(CaptureRequest2 request) {
        Logger.verbose("IMPBT", "process request");
        CaptureMode captureMode = request.getType();

        if (listener2 != null) {
            listener2.onImageReady(captureMode);
        }

        request.release();

        if (listener2 != null) {
            listener2.onRequestDone(request);
        }

        Logger.verbose("IMPBT", "process request done");
    }

    @Override
    protected void onThreadFinished() {
        RenderScriptEffect.clearCache();
    }
}

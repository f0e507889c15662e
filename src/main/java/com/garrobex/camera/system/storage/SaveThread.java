/*
 * Queue worker that, for each request, calls saveCapture, records an image-saved latency mark,
 * then notifies the optional SaveListener. When the thread finishes, it releases YunImageTask
 * resources.
 */
package com.garrobex.camera.system.storage;

import com.garrobex.camera.system.capture.burst.YunImageTask;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;

class SaveThread extends QueueWorker {

    interface SaveListener {
        void onRequestSaved(CaptureRequest2 request);
    }

    SaveListener listener3;

    SaveThread() {
        super("SaveThread");
    }

    public void setListener(SaveListener listener) {
        listener3 = listener;
    }

    @Override
    protected void processRequest(CaptureRequest2 request) {
        Logger.verbose("SBT", "saving request");

        request.saveCapture();

        LatencyLogger.logImageSaved();

        // The listener runs only after saveCapture returns.
        if (listener3 != null) {
            listener3.onRequestSaved(request);
        }
    }

    @Override
    protected void onThreadFinished() {
        YunImageTask.releaseResources();
    }
}

/*
 * Queue worker that, for each capture request whose saved file exists, builds a content URI from
 * the request's capture info and content resolver and passes the file path and URI back through
 * the request's onScanCompleted. A request with no path, or whose file is missing, is skipped
 * without any callback, and a null URI is only logged.
 */
package com.garrobex.camera.system.storage;

import android.net.Uri;

import com.garrobex.camera.util.Logger;

import java.io.File;

public class MediaScannerThread extends QueueWorker {

    public MediaScannerThread() {
        super("MediaScannerThread");
    }

    @Override
    protected void onThreadStarted() {
        Logger.verbose("MSBT", "onThreadStarted");
    }

    /**
     * Scans the saved file of a request and reports the resulting uri.
     * @param request The capture request to scan
     */
    @Override
    protected void processRequest(CaptureRequest2 request) {
        Logger.verbose("MSBT", "process request: " + request);
        String filePath = request.getFilePath();
        if (filePath != null) {
            File savedImage = new File(filePath);
            if (savedImage.exists()) {
                Logger.noOpLog("MSBT", "Process Request Started");
                Uri uri = request.getCaptureInfo().buildUri(request.getResolver());
                if (uri != null) {
                    request.onScanCompleted(filePath, uri);
                } else {
                    Logger.error("MSBT", "no scanned uri");
                }
            }
        }
    }

    @Override
    protected void onThreadFinished() {
        Logger.verbose("MSBT", "cleanupResources");
    }
}

package com.garrobex.camera.system.datastore;

import com.garrobex.camera.system.capture.burst.Capture;

/**
 * Receives each capture taken in the running camera session.
 */
public interface SessionStore {
    void addCapture(Capture capture);
}

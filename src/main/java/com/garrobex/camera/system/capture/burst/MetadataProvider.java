/*
 * Contract for objects that take a snapshot of camera parameters and later turn it into an
 * analytics log event.
 */
package com.garrobex.camera.system.capture.burst;

import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.util.analytics.EventLogger;
import com.garrobex.camera.util.analytics.LogEvent;

public interface MetadataProvider {

    public LogEvent buildMetadata(EventLogger logger);
    public void applyCameraState(CameraParameters camera);
}

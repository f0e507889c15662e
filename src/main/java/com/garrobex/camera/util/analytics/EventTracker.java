/*
 * Builds analytics events tagged with the app's package name and version, and sends them once the
 * telemetry service reports itself ready. init must run first, because it fills the session that
 * createEvent attaches to each event and sets the flag that sendEvent checks. Events created
 * earlier carry a null session, and sending stays off until then.
 */
package com.garrobex.camera.util.analytics;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.TestModeSharer;
import com.garrobex.diagnostics.events.AppInfo;
import com.garrobex.diagnostics.events.exceptions.EventException;
import com.garrobex.telemetry.TelemetryManager;

public class EventTracker {

    protected AppInfo session = null;
    /**
     * Stays false until TelemetryManager.initialize returns true; while it is false, sendEvent
     * drops every event.
     */
    private boolean enabled = false;

    public void init(Application context){
        Logger.noOpLog("CCL", "init");

        // Initialize the session
        String packageName = "CameraApp";
        String packageVersionName = "Unknown";

        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0);
            packageName = packageInfo.packageName;
            packageVersionName = packageInfo.versionName;
            // Runs only after the package lookup succeeds, so a failed lookup leaves sending
            // disabled.
            enabled = TelemetryManager.initialize(context);

        } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
            Logger.error("CCL", "Error getting package name: " + ex.getMessage());
        }

        // Created even when the lookup fails, using the fallback name and version set above.
        session = new AppInfo(packageName, packageVersionName);

        Logger.info("CCL", String.format("Ccl app: %s version: %s", session.getName(), session.getVersion()));
    }

    public LogEvent createEvent(EventType type) {
        return new LogEvent(session, type);
    }

    public void sendEvent(LogEvent event) {

        if (!enabled) {
            Logger.noOpLog("CCL", "event not sent: " + event);
            return;
        }

        Logger.noOpLog("CCL", "sendEvent");
        // Each failure below is logged and swallowed, so callers never see a send error; an event
        // that fails validation is neither shared nor sent.
        try {
            event.validate();
            Logger.info("CCL","event: " + event);
            if(TestModeSharer.isTestMode()) {
                TestModeSharer.shareCclEvent(event);
            }
            event.send();
        } catch (android.os.RemoteException ex) {
            Logger.error("CCL", "Error on send: " + ex.getMessage());
        } catch (EventException ex) {
            Logger.noOpLog("CCL", "Could not validate event, code: " + ex.getCode());
        } catch (RuntimeException ex) {
            Logger.error("CCL", "RuntimeException: " + ex.getLocalizedMessage());
        }
    }
}

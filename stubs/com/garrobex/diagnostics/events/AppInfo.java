/*
 * Stand-in for the diagnostics events SDK's AppInfo (outside SDK, no registry serves it): the name
 * and version of the app that sends events. EventTracker reads them as getName/getVersion,
 * EventBuilder as getAppName/getAppVersion.
 */
package com.garrobex.diagnostics.events;

public class AppInfo {
    private final String name;
    private final String version;

    public AppInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAppName() {
        return name;
    }

    public String getAppVersion() {
        return version;
    }
}

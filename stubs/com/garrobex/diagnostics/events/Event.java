/*
 * Stand-in for the diagnostics events SDK's Event (outside SDK, no registry serves it), the base of
 * the app's LogEvent, built on the tree's EventBuilder: putValue adds an attribute, validate() runs
 * EventBuilder.build()'s checks, send() resolves the built event (see EventAttributes). An event made
 * before EventTracker.init has no AppInfo; it then fails validation for its missing app name.
 */
package com.garrobex.diagnostics.events;

import android.os.RemoteException;

import com.garrobex.diagnostics.events.exceptions.EventException;

public class Event extends EventBuilder {

    public Event(AppInfo appInfo, String eventName) {
        super(new EventTypes.Type(eventName), appInfo != null ? appInfo : new AppInfo(null, null));
    }

    public Event putValue(String name, Object value) {
        addAttribute(name, value);
        return this;
    }

    public void validate() throws EventException {
        build();
    }

    public void send() throws RemoteException {
        resolveResult(null);
    }
}

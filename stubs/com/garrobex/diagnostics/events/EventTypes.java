/*
 * Stand-in for the diagnostics events SDK's event types (outside SDK, no registry serves it): a type
 * is the event id that EventBuilder stores under "eventid".
 */
package com.garrobex.diagnostics.events;

public class EventTypes {

    public static class Type {
        private final String id;

        public Type(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

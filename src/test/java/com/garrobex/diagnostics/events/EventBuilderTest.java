/*
 * Checks Event.validate through a helper that turns its outcome into an int, then checks the JSON
 * that a valid event prints. One test maps several malformed events to distinct negative codes.
 * The other validates a good event and parses its toString as JSON. It also reads isFailed before
 * and after validation.
 */
package com.garrobex.diagnostics.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.diagnostics.events.exceptions.EventException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks an analytics event passes before it is sent, and the JSON it is sent as. */
@RunWith(RobolectricTestRunner.class)
public class EventBuilderTest {
    private static final AppInfo APP = new AppInfo("com.garrobex.camera", "1.0");

    /**
     * Returns 0 when validate throws nothing, otherwise the EventException's code; the asserts
     * only expect negative codes, so 0 is free to mean success.
     */
    private static int failureCode(Event event) {
        try {
            event.validate();
            return 0;
        } catch (EventException e) {
            return e.getCode();
        }
    }

    @Test
    public void invalidEventsAreRefusedWithTheirCode() {
        // Each line builds one faulty event and expects its own code: a value under "AppName"
        // gives -8, a null AppInfo -2, an empty version -3, non-JSON meta -5, and a funnelExited
        // value -6.
        assertEquals(-8, failureCode(new Event(APP, "PHOTO").putValue("AppName", "other")));
        assertEquals(-2, failureCode(new Event(null, "PHOTO")));
        assertEquals(-3, failureCode(new Event(new AppInfo("camera", ""), "PHOTO")));
        assertEquals(-5, failureCode(new Event(APP, "PHOTO").putValue("meta", "{not json}")));
        assertEquals(-6, failureCode(new Event(APP, "PHOTO").putValue("funnelExited", true)));
    }

    @Test
    public void validEventIsJsonWithItsAppAndIdAndResolves() throws Exception {
        Event event = new Event(APP, "PHOTO").putValue("ZOOM", 2).putValue("HDR", null);
        // isFailed reads true until validate has passed; the last assert checks that it has turned
        // false.
        assertTrue(event.isFailed());
        event.validate();
        JSONObject json = new JSONObject(event.toString());
        assertEquals("PHOTO", json.getString("eventid"));
        assertEquals("com.garrobex.camera", json.getString("appname"));
        assertEquals(2, json.getInt("ZOOM"));
        // The value put under HDR was null, and no HDR key appears in the JSON.
        assertFalse(json.has("HDR"));
        assertFalse(event.isFailed());
    }
}

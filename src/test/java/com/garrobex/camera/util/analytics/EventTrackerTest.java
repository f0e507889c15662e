/*
 * Checks that EventTracker, in test mode, stores sent events as JSON in a shared-preferences
 * string. It also checks that nothing is stored for an event from a tracker not yet initialised,
 * or for an invalid event. Test mode is turned on through TestModeSharer before each test. So an
 * empty store afterwards means the event was dropped, not that sharing was off.
 */
package com.garrobex.camera.util.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.garrobex.camera.util.TestModeSharer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    private Application app;

    @Before
    public void testMode() {
        app = RuntimeEnvironment.getApplication();
        TestModeSharer.configure(new Intent().putExtra("TEST_MODE", true), app);
    }

    /**
     * Reads what test mode stored, or null when nothing was shared.
     */
    private String shared() {
        return app.getSharedPreferences("sharedTestData", Context.MODE_PRIVATE)
                .getString("cclEventData", null);
    }

    @Test
    public void validEventIsSentAndSharedInTestMode() throws JSONException {
        EventTracker tracker = new EventTracker();
        tracker.init(app);
        LogEvent event = tracker.createEvent(EventType.PHOTO_CAPTURE)
                .putValue(EventKey.FLASH, "AUTO")
                .putBoolean(EventKey.HDR, true);
        tracker.sendEvent(event);

        // The stored JSON has one field per key put on the event, plus a date field the tracker
        // adds itself.
        JSONObject data = new JSONObject(shared());
        assertEquals("AUTO", data.getString("FLASH"));
        assertTrue(data.getBoolean("HDR"));
        assertTrue(data.has("cclEventDate"));
    }

    @Test
    public void eventsAreDroppedBeforeInitAndWhenInvalid() {
        EventTracker idle = new EventTracker();
        // Sent without init, the event is dropped.
        idle.sendEvent(idle.createEvent(EventType.SETTING_CHANGE));
        assertNull(shared());

        EventTracker tracker = new EventTracker();
        tracker.init(app);
        LogEvent reserved = tracker.createEvent(EventType.VIDEO_CAPTURE);
        // A value under "time" makes the event invalid, so even the initialised tracker stores
        // nothing.
        reserved.putValue("time", "12:00");
        tracker.sendEvent(reserved);
        assertNull(shared());
    }
}

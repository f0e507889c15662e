/*
 * Turns on test mode when the launching intent carries TEST_MODE. In that mode it keeps the
 * context and copies each analytics event into a private SharedPreferences file. configure must
 * run first, and outside test mode shareCclEvent does nothing.
 */
package com.garrobex.camera.util;

import android.content.Context;
import android.content.Intent;

import com.garrobex.camera.util.analytics.LogEvent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TestModeSharer {
    private static boolean testMode = false;

    private static Context testContext;

    public static void configure(Intent intent, Context context) {
        testMode = intent.getBooleanExtra("TEST_MODE", false);
        // The context is kept only in test mode, and its non-null value is what enables sharing.
        testContext = testMode ? context : null;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void shareCclEvent(LogEvent event) {

        if (testContext != null) {
            // to include this data in the shared file, we need ta copy the data avaiable in the event with
            // an addition tag
            JSONObject data = null;
            try {
                // event.toString() must give JSON text. Otherwise the JSONException path logs the
                // failure and stores nothing.
                data = new JSONObject(event.toString());
                data.put("cclEventDate", new Date().getTime()); // timestamp
            } catch (JSONException e) {
                Logger.noOpLog("CATMH", String.format("CCL event share failure: %s", e.getMessage()));
                return;
            }
            // Each event overwrites the previous one under the same key. commit writes
            // synchronously before returning.
            testContext.getSharedPreferences("sharedTestData", Context.MODE_PRIVATE)
                    .edit().putString("cclEventData", data.toString()).commit();
            Logger.noOpLog("CATMH", "event successfully added to the shared test data file");
        }

    }

}

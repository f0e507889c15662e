package com.garrobex.camera.application.option;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * SettingsStore subclass that holds on to set operations until loaded.
 */

public class DeferredSettingsStore extends PreferencesStore {
    /**
     * Holds ints set before the cache exists. A later set of the same key replaces the earlier
     * one.
     */
    private Map<String, Integer> pendingInts = new HashMap<>();

    public DeferredSettingsStore(SharedPreferences preferences) {
        super(preferences);
    }

    /**
     * @see PreferencesStore#setInt(String, int)
     * @param key preference name
     * @param value preference value
     *
     */
    @Override
    public void setInt(String key, int value) {
        // Once loaded, writes go only to the in-memory cache, not to SharedPreferences.
        if (settings != null) {
            settings.setIntValue(key, value);
        } else {
            pendingInts.put(key, value);
        }
    }

    /**
     * @see SettingsStore#onSettingsLoaded()
     */
    @Override
    protected void onSettingsLoaded() {
        // loop through the pending entries and write them
        for (Map.Entry<String, Integer> entry: pendingInts.entrySet()) {
            // Pending values are applied before listeners run, so listeners see them. A pending
            // key the cache lacks is logged and lost.
            settings.setIntValue(entry.getKey(), entry.getValue());
        }
        pendingInts.clear();

        // base class processing
        super.onSettingsLoaded();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (settings != null) {
            // Once loaded, defaultValue is ignored and an unknown key returns 0.
            return settings.getIntValue(key);
        } else {
            return defaultValue;
        }
    }

    @Override
    public void setDouble(String key, double value) {
        // A double set before loading is dropped, not queued.
        if (settings != null) {
            settings.setDoubleValue(key, value);
        }
    }
}

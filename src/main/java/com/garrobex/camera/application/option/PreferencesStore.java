/*
 * Persists camera settings in SharedPreferences and builds a SettingsCache from them off the main
 * thread. startLoad moves the inherited load state from NOT_LOADED to LOADING and runs LoadTask,
 * which snapshots the preferences into a new cache and then, back on the main thread, calls
 * onSettingsLoaded to mark LOADED and notify listeners. setInt, getInt and setDouble read and
 * write the preferences directly rather than the cache.
 */
package com.garrobex.camera.application.option;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garrobex.camera.util.Logger;

import java.util.Map;

/**
 * Standard settings store that uses sharedpreferences as the underlying store
 */

public class PreferencesStore extends SettingsStore {
    private final SharedPreferences preferences;

    /**
     * @return name of underlying shared preferences store
     */
    public static String getPreferencesName() {
        return "CameraPreferences";
    }

    public PreferencesStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * convert preferences into a settings cache
     */
    private void loadSettings() {
        if (preferences == null) {
            // With no preferences the cache is built from null, so it holds only default values.
            settings = new SettingsCache(null);
        } else {
            settings = new SettingsCache(preferences.getAll());
        }
    }

    /**
     * @see SettingsStore#setInt(String, int)
     * @param key preference name
     * @param value preference value
     */
    @Override
    public void setInt(String key, int value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (preferences != null && preferences.contains(key)) {
            return preferences.getInt(key, defaultValue);
        } else {
            Logger.noOpLog("PS", "invalid read from non-initialized settings key: " + key);
            return defaultValue;
        }
    }

    @Override
    public void setDouble(String key, double value) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Doubles are narrowed to float here; SettingsCache reads the calibration values back
            // as Float, so storing them any other way would break that cast.
            editor.putFloat(key, (float)value);
            editor.apply();
        }
    }

    @Override
    public boolean startLoad() {
        // Only NOT_LOADED starts a load; LOADING and LOADED return false, so overlapping calls
        // never start a second task.
        if (loadState == LoadState.NOT_LOADED) {
            loadState = LoadState.LOADING;
            // kicks off the background load asynchronously
            new LoadTask().execute();
            return true;
        }

        return false;
    }

    /**
     * @see SettingsStore#getAll()
     */
    @Override
    public Map<String, ?> getAll() {
        return preferences == null ? null : preferences.getAll();
    }

    /**
     * @see SettingsStore#reset()
     */
    @Override
    public void reset() {
        // Only the state is rewound; the existing cache stays until the next load replaces it.
        loadState = LoadState.NOT_LOADED;
    }

    /**
     * async task for reading the settings
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadSettings();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground has assigned settings, so listeners
            // receive the newly built cache.
            onSettingsLoaded();
        }
    }
}

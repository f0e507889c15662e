package com.garrobex.camera.application.option;

import com.garrobex.camera.util.observer.ListenerRegistry;

import java.util.Map;

/**
 * SettingsStore base class.
 */
public abstract class SettingsStore extends ListenerRegistry<SettingsStore.LoadListener> {
    /**
     * Stays null until a subclass builds it while loading, so readers must check for null first.
     */
    protected SettingsCache settings;

    /**
     * load state
     */
    protected LoadState loadState = LoadState.NOT_LOADED;

    /**
     * Method to start loading the settings.
     * @return true if the loaded was started by this call, false if not.
     */
    public abstract boolean startLoad();

    /**
     * Method to reset the store so that the settings can be loaded again.
     */
    public abstract void reset();

    /**
     * Return a map of all key-value pairs in the store.
     * @return map of key-values
     */
    public abstract Map<String, ?> getAll();

    public abstract void setInt(String key, int value);

    public abstract int getInt(String key, int defaultValue);

    public abstract void setDouble(String key, double value);

    /**
     * Listener to be notified when the settings have been loaded into memory.
     */
    public interface LoadListener {
        void onLoaded(SettingsCache settings);
    }

    /**
     * Method to be called immediately after loading the settings from the underlying store
     * so the subclasses can update things like fields using the settings cache and any
     * listeners that are waiting.
     */
    protected void onSettingsLoaded() {
        // set load state
        loadState = LoadState.LOADED;

        // notify observers
        for (LoadListener listener : listeners) {
            // The state is already LOADED when listeners run, so a listener that calls startLoad
            // gets false. Null entries are skipped.
            if (listener != null) {
                listener.onLoaded(settings);
            }
        }
    }

    /**
     * The different load states for settings.
     */
    protected enum LoadState {
        /**
         * In PreferencesStore, startLoad moves NOT_LOADED to LOADING, onSettingsLoaded moves it to
         * LOADED, and reset returns it to NOT_LOADED.
         */
        NOT_LOADED,
        LOADING,
        LOADED
    }
}

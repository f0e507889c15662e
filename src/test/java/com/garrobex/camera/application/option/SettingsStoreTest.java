/*
 * Writes raw values into the app's shared preferences, loads them through a store into a
 * SettingsCache, and checks what each key decodes to. Loading is asynchronous: load starts it once
 * and polls while idling the main looper until the listener hands back the cache. The deferred
 * store holds writes made before loading and shows them only in the loaded cache.
 */
package com.garrobex.camera.application.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.TimerMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.Reference;

/** Saved settings load into the cache through their value types; writes before the load are kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /**
     * Set by the load listener, possibly from the main looper; cleared before each load so an old
     * cache is never returned.
     */
    private SettingsCache loaded;

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                PreferencesStore.getPreferencesName(), Context.MODE_PRIVATE);
    }

    private SettingsCache load(SettingsStore store) throws InterruptedException {
        loaded = null;
        SettingsStore.LoadListener listener = settings -> loaded = settings;
        // the registry holds its listeners weakly
        store.addListener(listener);
        // A second start while a load is already under way is refused.
        assertTrue(store.startLoad());
        assertFalse(store.startLoad());
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // callbacks posted there can deliver the cache.
        for (int i = 0; i < 500 && loaded == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Keeps the listener strongly reachable until the wait is over, so the weak registry
        // cannot drop it first.
        Reference.reachabilityFence(listener);
        return loaded;
    }

    @Test
    public void savedValuesLoadThroughTheirTypes() throws Exception {
        PreferencesStore store = new PreferencesStore(preferences());
        store.setInt("FLASH_MODE", FlashMode.TORCH.getValue());
        // 7 decodes to the timer default, as the assertion below shows, while the flash value is
        // kept as stored.
        store.setInt("CAPTURE_TIMER", 7);
        store.setDouble("VERTICAL_CALIBRATION", 0.5);
        SettingsCache cache = load(store);
        assertTrue(cache.isLoaded());
        assertEquals(FlashMode.TORCH.getValue(), cache.getIntValue("FLASH_MODE"));
        assertEquals(TimerMode.getDefault().getValue(), cache.getIntValue("CAPTURE_TIMER"));
        assertEquals(0.5, cache.getDoubleValue("VERTICAL_CALIBRATION"), 1e-6);
        // The store itself still returns the raw stored value after the cache is built.
        assertEquals(FlashMode.TORCH.getValue(), store.getInt("FLASH_MODE", 0));
    }

    @Test
    public void emptyPreferencesGiveDefaultsAndEarlyWritesWait() throws Exception {
        // Empty preferences, so the load below yields defaults and reports not loaded.
        DeferredSettingsStore store = new DeferredSettingsStore(preferences());
        store.setInt("CAPTURE_TIMER", TimerMode.TIMEOUT_10.getValue());
        // The early write is not visible through getInt yet; the caller's fallback 3 comes back.
        assertEquals(3, store.getInt("CAPTURE_TIMER", 3));
        SettingsCache cache = load(store);
        assertFalse(cache.isLoaded());
        assertEquals(TimerMode.TIMEOUT_10.getValue(), cache.getIntValue("CAPTURE_TIMER"));
        // After the load, FLASH_MODE returns the flash default rather than the caller's fallback
        // 9.
        assertEquals(FlashMode.getDefault().getValue(), store.getInt("FLASH_MODE", 9));
    }
}

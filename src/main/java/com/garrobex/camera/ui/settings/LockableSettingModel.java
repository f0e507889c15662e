package com.garrobex.camera.ui.settings;

import android.text.TextUtils;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.util.Logger;

/**
 * This layer provide lockable feature on setting models. When there is a request call {@link
 * #lockValue(ValueId)}, it will cache {@link #currentValue} and set the locked value as current.
 * So even if the system tries changing current value, the locked value stays and the new value is
 * cached. Once {@link #unlockValue()} is called, it will remove the lock and revert to the cached
 * one. If there is no cached value, the user selected value is reapplied.
 */
public abstract class LockableSettingModel<T extends ValueId> extends SettingModel<T> {

    /**
     * A non-null lockedValue means a lock is in effect; cachedValue holds what would have applied
     * meanwhile.
     */
    protected T lockedValue = null;
    protected T cachedValue = null;

    protected LockableSettingModel(String key, T value, T defaultValue) {
        super(key, value, defaultValue);
    }

    /**
     * If the value is supported, cache the current value and apply {@code value}.
     *
     * @param value the value to lock to
     */
    public void lockValue(final T value) {
        lockedValue = value;
        // An unsupported lock is still stored, but setCurrentValue then lets values through
        // unchanged.
        if (isSupported(lockedValue)) {
            // The current value is cached before the locked value replaces it.
            cacheBlockedValue(getCurrentValue());
        } else {
            Logger.verboseFormatted(
                    "SMRM",
                    "Locking value (%s) is not supported by %s model capabilities.",
                    value,
                    getClass().getSimpleName());
        }
    }

    /**
     * Restore the current value or the previously selected one, and remove lock and cache.
     */
    public void unlockValue() {
        lockedValue = null;
        // No cache means the lock was never supported, so the user selection is applied instead.
        if (cachedValue != null) {
            Logger.verboseFormatted("SMRM",
                    "%s model is unlocked, restoring the cashed value: %s",
                    getClass().getSimpleName(),
                    cachedValue);
            super.setCurrentValue(cachedValue);
            // Cleared so a later unlock cannot restore a stale value.
            cachedValue = null;
        } else {
            Logger.verboseFormatted("SMRM",
                    "%s model is unlocked, restoring the user selected value: %s",
                    getClass().getSimpleName(),
                    getSelectedValue());
            reapplySelectedValue();
        }
    }

    /**
     * If current is locked and supported, it will update the cache value, otherwise the value is
     * applied directly.
     *
     * @param value the new current value
     */
    @Override
    public final void setCurrentValue(final T value) {
        // Final so subclasses cannot get round the lock. Example: lock ON while current is OFF
        // caches OFF; setCurrentValue(AUTO) then only replaces the cache; unlock applies AUTO.
        if (null != lockedValue && isSupported(lockedValue)) {
            cacheBlockedValue(value);
        } else {
            if (lockedValue != null) {
                Logger.verboseFormatted("SMRM",
                        "Current locking value (%s) is not supported by %s model capabilities: %s",
                        lockedValue,
                        this.getClass().getSimpleName(),
                        TextUtils.join(", ", values));
            }
            super.setCurrentValue(value);
        }
    }

    private void cacheBlockedValue(final T blockedValue) {
        cachedValue = blockedValue;
        // Calls super to avoid going back through the lock check in setCurrentValue.
        super.setCurrentValue(lockedValue);
        Logger.verboseFormatted("SMRM",
                "Current %s model value is locked to %s, caching the blocked value: %s",
                getClass().getSimpleName(),
                lockedValue, cachedValue);
    }
}

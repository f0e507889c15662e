package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;
import com.garrobex.camera.util.analytics.EventLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This is the base class for camera settings models. A model is identified by its key and keeps
 * the supported values of the setting, the user selected value and the currently applied value.
 *
 * The base class, {@link SettingModel}, provides basic methods and fields of camera setting
 * models. SettingModel supports a key field to distinguish different models. Additional fields and
 * methods (getters, setters) are added in specific models. When there is a need for model instances
 * to notify listeners about changing of values, a value listener ({@link ValueListener}) interface
 * is defined. When external objects are interested in knowing the supported values of the current
 * setting model, a capabilities listener ({@link CapabilitiesListener}) interface is defined.
 *
 * User intended setting value is stored in {@link SettingModel#selectedValue}. Please note,
 * user selected value is only applied when it is supported.
 * <p>
 * SettingModel stores current applied setting value into {@link SettingModel#currentValue}.
 * To trigger the updating of setting value, call {@link #setCurrentValue(ValueId)}.
 * Cached value is stored in {@link LockableSettingModel#cachedValue}.
 *
 * @param <T> The type of the setting value.
 */
public class SettingModel<T extends ValueId> extends ListenerRegistry<SettingModel.ValueListener> {

    /**
     * Kept apart from the value listeners held by ListenerRegistry; null and duplicate entries are
     * never added here.
     */
    private final com.garrobex.camera.util.ListenerList<CapabilitiesListener> capabilitiesListeners
            = new com.garrobex.camera.util.ListenerList<>();
    private final String key;
    protected Collection<T> values;
    protected T selectedValue; // the value that the user has specified
    protected T currentValue;  // the value that the camera model is actually working in (may change more frequently)
    private T defaultValue;

    /**
     * Selected and current start out equal; values stays null until supported values are set or a
     * subclass fills it.
     */
    protected SettingModel(final String key, final T value, final T defaultValue) {
        this.key = key;
        selectedValue = value;
        currentValue = value;
        this.defaultValue = defaultValue;
    }

    public void addCapabilitiesListener(final CapabilitiesListener listener) {
        if (listener != null && !capabilitiesListeners.contains(listener)) {
            capabilitiesListeners.add(listener);
        }
    }

    /**
     * Values are replaced before validation so validateSelection checks against the new set, and
     * listeners hear only after the selection is settled.
     */
    public void setSupportedValues(final Collection<T> modes) {
        updateValues(modes);
        validateSelection();
        notifyCapabilitiesListeners();
    }

    /**
     * Checks if selected value is still available. In case of the mode is not available anymore
     * it will fall back to default one.
     */
    protected void validateSelection() {
    }

    protected void updateValues(final Collection<T> modes) {
        // A null collection keeps the previous values; the ArrayList copy keeps later changes to
        // the caller's collection out of the model.
        if (modes != null) {
            values = new ArrayList<>(modes);
        }
    }

    public int getValueCount() {
        return values != null ? values.size() : 0;
    }

    public boolean isSupported(final T mode) {
        // Goes through getValues so subclass overrides decide support; with no values nothing is
        // supported.
        return getValues() != null && getValues().contains(mode);
    }

    public T getSelectedValue() {
        return selectedValue;
    }

    public T getCurrentValue() {
        return currentValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }

    public void setSelectedValue(final T value) {
        // Listeners and the event log hear only of a real change; an equal value skips straight to
        // being applied.
        if (!selectedValue.equals(value)) {
            selectedValue = value;
            logValue(value.toString());
            for (final ValueListener listener : listeners) {
                if (listener != null) {
                    listener.onSelectedValueChanged(key, getSelectedValue());
                }
            }
        }
        // Runs even when the selection did not change, which reapplySelectedValue relies on; an
        // unsupported selection is stored but current stays as it was.
        if (isSupported(value)) {
            setCurrentValue(value);
        }
    }

    public void reapplySelectedValue() {
        setSelectedValue(getSelectedValue());
    }

    protected void logValue(final String value) {
        EventLogger.logSettingChange(key, value);
    }

    public void notifyCapabilitiesListeners() {
        for (final CapabilitiesListener listener : capabilitiesListeners) {
            if (listener != null) {
                listener.onCapabilitiesChanged(key, getValues());
            }
        }
    }

    public void setCurrentValue(final T newValue) {
        // Null is logged and ignored, and an equal value notifies no one.
        if (newValue == null) {
            Logger.warn("ASM", "setCurrentValue: null new value");
        } else if (currentValue == null || !currentValue.equals(newValue)) {
            currentValue = newValue;

            notifyCurrentValueListeners();
        }
    }

    protected void notifyCurrentValueListeners() {
        for (final ValueListener listener : listeners) {
            if (listener != null) {
                listener.onCurrentValueChanged(key, getCurrentValue());
            }
        }
    }

    /**
     * Returns the value after currentValue, wrapping to the first. With values [A, B, C]: current
     * A gives B, current C gives A, and a current not in the list also gives A. Null or empty
     * values give selectedValue. Matching uses identity (!=), not equals.
     */
    public T getNextValue() {
        T nextValue = null;
        if (values != null) {
            final Iterator<T> iterator = values.iterator();
            if (iterator.hasNext()) {
                nextValue = iterator.next();
                T mode = nextValue;
                while ((iterator.hasNext()) && (mode != currentValue)) {
                    mode = iterator.next();
                }
                if (iterator.hasNext()) {
                    nextValue = iterator.next();
                }
            }
        }

        return nextValue == null ? selectedValue : nextValue;
    }

    public Collection<T> getValues() {
        return values;
    }

    /**
     * Every value is selectable here; subclasses may narrow this.
     */
    public boolean isSelectable(final T value) {
        return true;
    }

    public interface CapabilitiesListener<T extends ValueId> {

        void onCapabilitiesChanged(String key, Collection<T> modes);
    }

    public interface ValueListener<T extends ValueId> {

        void onCurrentValueChanged(String key, T value);

        void onSelectedValueChanged(String key, T value);
    }
}

/*
 * SD-card on/off setting that also carries storage facts: a card class broadcast to storage
 * listeners, a path, an index, and flags for availability and user selection. Selection writes
 * from the base-type setter and from revalidation both go through setUserSelectedValue, which logs
 * the old and new values before calling the base setter.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.SdCardClass;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.util.ListenerList;
import com.garrobex.camera.util.Logger;

public class SdCardSetting extends SettingModel {

    public static final ToggleMode DEFAULT_VALUE = ToggleMode.OFF;

    /**
     * Stays at -1 until setSelectedIndex is called; nothing here checks the range.
     */
    private int selectedIndex = -1;
    private SdCardClass storageClass;
    private ListenerList<SdCardStorageListener> storageClassListeners = new ListenerList<>();
    private String storagePath;
    private boolean available = true;

    @Override
    public void setSelectedValue(final ValueId value) {
        setUserSelectedValue((ToggleMode) value);
    }

    public SdCardSetting(final ToggleMode currentValue) {
        super("SDCARD", currentValue, DEFAULT_VALUE);
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * A listener already in the list is skipped, so each object is notified once per change.
     */
    public void addStorageClassListener(final SdCardStorageListener listener) {
        if (storageClassListeners != null && !storageClassListeners.contains(listener)) {
            storageClassListeners.add(listener);
        }
    }

    public ToggleMode getSelectedMode() {
        return (ToggleMode) selectedValue;
    }

    public ToggleMode getCurrentMode() {
        return (ToggleMode) currentValue;
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(selectedValue)) {
            Logger.verbose("SDCARD", "capabilityChanged setCurrentValue(DEFAULT_WHEN_UNSUPPORTED");
            setUserSelectedValue(DEFAULT_VALUE);
        } else {
            setUserSelectedValue((ToggleMode) selectedValue);
        }
    }

    public SdCardClass getStorageClass() {
        return storageClass;
    }

    /**
     * Stores the class and notifies every listener on each call, even when the class has not
     * changed.
     */
    public void setStorageClass(final SdCardClass clazz) {
        Logger.noOpLog("SDCARD", "SDVC setStorageClass: " + clazz);

        this.storageClass = clazz;

        if (storageClassListeners != null) {
            for (final SdCardStorageListener listener : storageClassListeners) {
                listener.onStorageClassChanged(clazz);
            }
        }
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * True when the card is marked unavailable, or when the selection is ON and was not chosen by
     * the user. Example: available, ON, selectedByUser false gives true; the same with
     * selectedByUser true gives false.
     */
    public boolean isUsable() {
        return !available || (getSelectedValue() == ToggleMode.ON && !isSelectedByUser());
    }

    private boolean selectedByUser = false;

    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing.
     */
    public void setSelectedByUser(final Boolean selectedByUser) {
        this.selectedByUser = selectedByUser;
    }

    public boolean isSelectedByUser() {
        return selectedByUser;
    }


    public void setUserSelectedValue(final ToggleMode value) {
        Logger.verbose("SDCARD", "setUserSelectedValue: " + value + ". old selected:" + selectedValue);
        super.setSelectedValue(value);
    }

    public interface SdCardStorageListener {
        void onStorageClassChanged(SdCardClass clazz);
    }
}

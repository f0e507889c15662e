/*
 * Tracks the storage volumes reported to it and keeps the SD-card setting view in step with them.
 * Each volume event is passed to the registered StorageStateListeners, used to update the
 * setting's supported values and availability, forwarded to the value held by the Reference base
 * class, and remembered by path so refreshStorages can replay it. Selecting ON or OFF switches the
 * current storage between the removable and internal volume. A current location that is removable
 * but not writable is forced back to internal. For a writable removable mount, a background task
 * reads the mount table and labels the card "FAT" when it finds a FAT file system.
 */
package com.garrobex.camera.system.control;

import android.content.Context;
import android.os.AsyncTask;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.system.storage.StorageManager;
import com.garrobex.camera.system.storage.StorageState;
import com.garrobex.camera.system.storage.StorageStateListener;
import com.garrobex.camera.system.storage.StorageVolume;
import com.garrobex.camera.system.storage.StorageVolumeListener;
import com.garrobex.camera.ui.settings.SdCardSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerList;
import com.garrobex.camera.util.observer.Reference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StorageController extends Reference<StorageVolumeListener> implements
        StorageVolumeListener, SettingModel.ValueListener<ToggleMode>{

    private final ListenerList<StorageStateListener> storageListeners = new ListenerList<StorageStateListener>();
    /**
     * Keyed by volume path. A later event for the same path replaces the entry, so each path keeps
     * its latest state, including removed or unmounted ones. Cleared only by init.
     */
    private final Map<String, StorageVolume> mountedVolumes = new HashMap<String, StorageVolume>();
    private SdCardSetting settingsView;
    private StorageManager storageManager = new StorageManager(CaptureFileNamer.CAMERA_FOLDER);

    private StorageSettingsListener settingsListener;

    public void addStorageListener(final StorageStateListener listener){
        storageListeners.addListener(listener);
    }

    public void setSettingsListener(final StorageSettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    public void removeStorageListener(final StorageStateListener listener){
        storageListeners.removeListener(listener);
    }


    public StorageManager getStorageManager() {
        return storageManager;
    }

    public StorageController(){
        storageManager.setValue(this);
    }

    /**
     * Clearing first keeps volumes from an earlier registration from being replayed by
     * refreshStorages.
     */
    public void init(final Context context){
        mountedVolumes.clear();
        storageManager.register(context);
    }

    public void release(){
        storageManager.unregister();
    }

    public void setSettingsView(SdCardSetting view){
        this.settingsView = view;
        if(view != null) {
            view.addListener(this);
        }

    }

    @Override
    public void onStorageVolumeChanged(final StorageVolume volume) {
        if (volume != null) {
            // Listeners are notified before the volume is stored, so the map holds the previous
            // entry for this path while they run.
            notifyStorageChanged(volume);
            final String path = volume.getPath();
            mountedVolumes.put(path, volume);
        }
    }

    private void notifyStorageChanged(StorageVolume volume) {
        StorageState volumeState = volume.getState();
        for (StorageStateListener stateListener : storageListeners) {
            if (stateListener != null) {
                stateListener.onStorageStateChanged(volumeState, volume);
            }
        }
        // Runs after the state listeners and before the Reference value is told.
        updateStorageUi(volumeState, volume);
        if (value != null) {
            value.onStorageVolumeChanged(volume);
        }
    }

    /**
     * Replays the last known event of every remembered volume through the same notification path,
     * for example to bring a newly attached settings view up to date.
     */
    public void refreshStorages(){
        Iterator<String> iterator = mountedVolumes.keySet().iterator();
        while (iterator.hasNext()){
            StorageVolume next = mountedVolumes.get(iterator.next());
            if(next != null){
                notifyStorageChanged(next);
            }
        }
    }

    private void updateStorageUi(StorageState state, StorageVolume volume) {
        Logger.verbose("SLC", volume + ". " + state + ". CURRENT:"
                + storageManager.getCurrentPath() + ". sdm: " + (settingsView != null));
        // Every state other than MOUNTED and CURRENT means the removable volume is unusable, so
        // the setting is restricted to OFF.
        switch (state) {
            case FULL:
            case READ_ONLY:
            case REMOVED:
            case UNKNOWN:
            case UNMOUNTED:
                if (volume.isRemovable() && (settingsView != null)) {
                    Collection<ToggleMode> supportedValues = new ArrayList<ToggleMode>(1);

                    // The settings listener is told before the view changes, and only when the
                    // setting's current value is still ON.
                    if((settingsListener != null) && (settingsView.getCurrentValue() == ToggleMode.ON)){
                        settingsListener.onStorageSettingChanged();
                    }

                    // The setting is marked unavailable only if the user had selected ON.
                    if(settingsView.getSelectedValue() == ToggleMode.ON){
                        settingsView.setAvailable(false);
                    }

                    supportedValues.add(ToggleMode.OFF);//sd card not available
                    settingsView.setSupportedValues(supportedValues);
                    settingsView.setStoragePath("");
                }
                break;
            case MOUNTED:
                if (volume.isRemovable() && (settingsView != null)) {
                    // A removable volume that is mounted but not writable leaves the view
                    // unchanged.
                    if (volume.isWritable()) {
                        Collection<ToggleMode> supportedValues = new ArrayList<ToggleMode>(2);
                        supportedValues.add(ToggleMode.OFF);
                        supportedValues.add(ToggleMode.ON);
                        settingsView.setSupportedValues(supportedValues);
                        settingsView.setStorageClass(volume.getSpeedClass());
                        // The FAT check runs in the background; its result sets the storage path
                        // label later.
                        checkMountPoints();
                    } else {
                        Logger.noOpLog("SLC", "not writable: " + volume.getPath());
                    }
                }
                break;
            case CURRENT:
                Logger.noOpLog("SLC", "onStorageEvent: " + volume);
                if (volume.isRemovable() && (settingsView != null)) {
                    settingsView.setStorageClass(volume.getSpeedClass());
                }
                break;
        }
        Logger.info("SLC", "CURRENT is " + storageManager.getCurrentPath());
        // Checked on every event, whatever its state. getCurrentLocation must not return null
        // here, since it is dereferenced.
        StorageVolume cLocation = storageManager.getCurrentLocation();
        if (cLocation.isRemovable() && !cLocation.isWritable()) {
            Logger.error("SLC", "current location is NOT writable");
            // forceSwitch is true, so the manager is asked to move to internal storage even though
            // the user did not change the setting.
            selectStorage(false, true);
        }
        CaptureFileNamer.getInstance().setStorageChecker(storageManager);
    }

    public boolean isStorageAvailable(){
        return storageManager.isCurrentAvailable();
    }

    @Override
    public void onCurrentValueChanged(final String key, final ToggleMode value) {

    }

    @Override
    public void onSelectedValueChanged(final String key, final ToggleMode newValue) {
        // Any value other than ON, including null, selects internal storage.
        boolean save = ToggleMode.ON.equals(newValue);
        Logger.noOpLog("SLC", "Save to SDCard: " + save);
        selectStorage(save, false);
    }

    private void selectStorage(boolean save, boolean forceSwitch) {
        storageManager.setCurrent(
                (save ? StorageVolume.REMOVABLE_STOR : StorageVolume.INTERNAL_STOR), forceSwitch);
    }


    private void checkMountPoints() {
        new MountPointChecker().execute();
    }

    public SdCardSetting getSettingsView() {
        return settingsView;
    }

    /**
     * Reads the mount table to tell whether the SD card uses a FAT file system.
     */
    private class MountPointChecker extends AsyncTask<Void, Void, Boolean> {

        /**
         * AsyncTask runs this on a worker thread, and onPostExecute then delivers the result on
         * the main thread.
         */
        @Override
        protected Boolean doInBackground(final Void... params) {
            return runMountCheck(params);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            onFatCheckResult(result);
        }

        protected Boolean runMountCheck(Void... params) {
            BufferedReader bufferedReader = null;
            Boolean isFat = false;
            Process mountProcess = null;
            try {
                // Runs the shell "mount" command and scans its output line by line. The first line
                // that shows a FAT media_rw mount ends the scan.
                mountProcess = Runtime.getRuntime().exec("mount");
                bufferedReader = new BufferedReader(new InputStreamReader(mountProcess.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] mountEntries = line.split("\\s+");
                    if(isFatMountPoint(mountEntries)) {
                        isFat = true;
                        break;
                    }
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
                Logger.error("SLC", "Failed to execute mount command");
                isFat = false;
            }
            finally {
                if(bufferedReader != null){
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Logger.error("SLC", "Failed to close input stream");
                    }
                }
                if(mountProcess != null){
                    mountProcess.destroy();
                }
            }
            return isFat;
        }

        /**
         * Looks for the first token containing "/mnt/media_rw/" and checks whether the token after
         * it contains "fat". For example, "dev /mnt/media_rw/X vfat rw" gives "vfat", which is
         * true. The loop stops one short of the end, so a path that is the last token is skipped.
         * Only the first matching path on a line is checked.
         */
        private boolean isFatMountPoint(final String[] mountEntries) {
            boolean isFat = false;
            if(mountEntries != null){
                for(int i = 0; i < mountEntries.length - 1; i++){
                    if(mountEntries[i].contains("/mnt/media_rw/")){
                        String path = mountEntries[i];
                        String fileSystemType = mountEntries[i + 1];
                        Logger.info("SLC", "SDCard mount point: " + path + " File System: " + fileSystemType);
                        if(fileSystemType != null && fileSystemType.contains("fat")){
                            isFat = true;
                        }
                        break;
                    }
                }
            }
            return isFat;
        }

        /**
         * The view may have been cleared while the task ran, in which case the result is dropped.
         * Otherwise true shows "FAT" and false clears the label.
         */
        protected void onFatCheckResult(Boolean result){
            if(settingsView == null){
                return;
            }
            if(result){
                settingsView.setStoragePath("FAT");
            } else {
                settingsView.setStoragePath("");
            }
        }
    }


    /**
     * Called when a removable volume becomes unusable while the setting's current value is ON.
     */
    public interface StorageSettingsListener{
        void onStorageSettingChanged();
    }
}

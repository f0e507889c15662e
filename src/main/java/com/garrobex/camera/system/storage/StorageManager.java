/*
 * Tracks which storage volume the camera writes to and reports volume changes to one listener.
 * register listens for media broadcasts and starts a StorageScanTask. Each broadcast runs a
 * MediaActionTask, which updates a shared StorageVolume constant in the background and then starts
 * an UpdateCurrentStorageTask. That task picks a volume from requestedLocation, which setCurrent
 * sets, and applies it as currentLocation on the main thread. StorageVolume constants are mutable
 * and shared, so every task changes their path and state in place.
 */
package com.garrobex.camera.system.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.Reference;

import java.io.File;
import java.util.ArrayList;

public class StorageManager extends Reference<StorageVolumeListener> {
    /**
     * requestedLocation is what callers asked for, and currentLocation is what an update last
     * applied.
     */
    private StorageVolume currentLocation = StorageVolume.INTERNAL_STOR;
    private StorageVolume requestedLocation = StorageVolume.INTERNAL_STOR;
    private BroadcastReceiver mediaReceiver = null;
    /**
     * Non-null only while an update runs; applyUpdate resets it so startUpdate can launch the next
     * one.
     */
    private UpdateCurrentStorageTask updateTask = null;
    private Context context = null;
    private Handler handler = new Handler();

    public StorageManager(String defaultPath) {
        currentLocation.setPath(defaultPath, StorageState.REMOVED);
    }

    /**
     * Both notify helpers call the listener held in the inherited value field, and they skip the
     * call when it is null.
     */
    private void notifyFound(StorageVolume location) {
        if (value != null) {
            value.onStorageVolumeChanged(location);
        }
    }

    private void notifyChanged(StorageVolume location) {
        if (value != null) {
            value.onStorageVolumeChanged(location);
        }
    }

    /**
     * An unchanged request is ignored unless forced; the selection then happens asynchronously in
     * UpdateCurrentStorageTask.
     */
    public void setCurrent(StorageVolume location, boolean forceUpdate) {

        if (requestedLocation != location || forceUpdate) {
            requestedLocation = location;
            startUpdate(forceUpdate);
        }
    }

    private void startUpdate(boolean forceUpdate) {
        // Only one update runs at a time. While a task is running this call does nothing,
        // including its forceUpdate flag, and the running task uses requestedLocation as it reads
        // it in the background.
        if (updateTask == null) {
            updateTask = (UpdateCurrentStorageTask) new UpdateCurrentStorageTask(forceUpdate).execute();
        }
    }

    private void applyCurrent(StorageVolume location){
        Logger.verbose("SLP", "setCurrent: " + location.ordinal());
        currentLocation = location;
    }

    /**
     * Synchronous variant of the update. A requested volume that passes checkLocation becomes
     * current. Otherwise, only if the current volume is not writable, the first constant that
     * passes is reported through notifyChanged, and currentLocation is left unchanged.
     */
    public boolean selectAvailableLocation() {
        boolean switchedLocation = false;

        StorageVolume lastCurrent = requestedLocation;
        if (checkLocation(requestedLocation)) {
            applyCurrent(requestedLocation);
            notifyChanged(lastCurrent);
            switchedLocation = true;
        } else if (!currentLocation.isWritable()) {
            for (StorageVolume location : StorageVolume.values()) {
                if (checkLocation(location)) {
                    notifyChanged(location);
                    switchedLocation = true;
                    break;
                }
            }
        }
        return switchedLocation;
    }

    /**
     * Reports the volume through notifyFound when probeWritable returns true. It accepts the
     * volume only if it is writable and not already current, so the current volume never passes.
     */
    private boolean checkLocation(StorageVolume location) {
        Logger.verbose("SLP", "checking: " + location);
        if (location.probeWritable()) {
            notifyFound(location);
        }

        return (currentLocation != location && location.isWritable());
    }

    public String getCurrentPath() {
        return currentLocation.getPath();
    }

    /**
     * Any non-internal volume counts as available; the internal one counts only when
     * hasEnoughSpace returns true.
     */
    public boolean isCurrentAvailable(){
        return currentLocation != StorageVolume.INTERNAL_STOR || currentLocation.hasEnoughSpace();
    }

    public StorageVolume getCurrentLocation() {
        return currentLocation;
    }

    public void register(Context context) {

        this.context = context;

        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                Logger.info("SLP", "Storage changed: " + intent.getAction() + " data: " + intent.getDataString());

                if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                    // mount events are processed after a delay
                    handler.removeCallbacksAndMessages(null);
                    // removeCallbacksAndMessages(null) above drops any earlier pending mount run.
                    // A burst of mount broadcasts within 8000 ms is therefore handled once, for
                    // the last intent; other actions run at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new MediaActionTask().execute(intent);
                        }
                    }, 8000);
                } else {
                    new MediaActionTask().execute(intent);
                }
            }
        };

        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI for the volume, which this scheme matches and whose
        // path handleMediaAction reads.
        mediaFilter.addDataScheme("file");
        context.registerReceiver(mediaReceiver, mediaFilter);

        // Probing storage routine
        StorageScanTask scanTask = new StorageScanTask(context){

            @Override
            protected void onPostExecute(ArrayList<StorageVolume> result) {
                notifyScanResults(result);
            }

            protected void notifyScanResults(ArrayList<StorageVolume> result) {
                super.onPostExecute(result);

                for(StorageVolume location : result){
                    Logger.verbose("SLP", "Find location: " + location.toString());
                    notifyFound(location);
                }
            }
        };
        scanTask.execute();

    }

    public void unregister() {
        if (context != null) {
            context.unregisterReceiver(mediaReceiver);
        }
        handler.removeCallbacksAndMessages(null);
        mediaReceiver = null;
        context = null;
    }

    private class MediaActionTask extends AsyncTask<Intent, Void, StorageVolume> {

        @Override
        protected StorageVolume doInBackground(Intent... params) {
            return handleMediaAction(params);
        }

        @Override
        protected void onPostExecute(StorageVolume result) {
            applyResult(result);
        }

        /**
         * Only the first intent is used; with none, null is returned and applyResult does nothing.
         * Removability is checked only for an existing path. A missing path or an
         * IllegalArgumentException leaves the volume treated as removable, with mountedAccess
         * false.
         */
        protected StorageVolume handleMediaAction(Intent... intents) {
            StorageVolume location = null;
            int intentCount = intents.length;
            if (0 < intentCount) {
                Intent intent = intents[0];
                String action = intent.getAction();
                String path = intent.getData().getPath();
                boolean isMounted = action.equals(Intent.ACTION_MEDIA_MOUNTED);
                boolean accessReady = false;

                // treated as removable and not accessible unless it can be checked
                boolean isRemovable = true;
                boolean mountedAccess = false;
                File filePath = new File(path);

                if (filePath.exists()) {
                    try {
                        isRemovable = Environment.isExternalStorageRemovable(filePath);
                        mountedAccess = isMounted;
                    } catch (IllegalArgumentException e) {
                        Logger.warn("SLP", "HandleMediaAction isExternalStorageRemovable caused an exception: " + e.toString());
                    }
                }

                if(isRemovable) {
                    location = StorageVolume.REMOVABLE_STOR;
                }else{
                    location = StorageVolume.INTERNAL_STOR;
                }

                // A mounted removable volume uses DCIM/Camera under its root, created when
                // missing, and its writability comes from that folder; a mount of /storage/card
                // gives /storage/card/DCIM/Camera. Every other case takes mountedAccess, so any
                // unmount, eject or removal ends not writable.
                if (isRemovable && isMounted) {
                    path = path.concat("/DCIM/Camera");

                    File rollDir = new File(path);
                    if (rollDir.exists() || rollDir.mkdirs()) {
                        accessReady = rollDir.isDirectory() && rollDir.canWrite();
                    } else {
                        Logger.error("SLP", "Unable to create camera roll: " + path);
                    }
                } else {
                    accessReady = mountedAccess;
                }

                location.setWriteAllowed(accessReady);
                location.setPath(path, StorageState.fromActionString(action));
                // setState then gets MOUNTED for a mount action and UNKNOWN for any other action,
                // such as an eject.
                location.setState(isMounted ? StorageState.MOUNTED : StorageState.UNKNOWN);

                Logger.verbose("SLP", "HandleMediaAction action " + action + " isRemovable " + isRemovable + " " + location.toString());
            }
            return location;
        }

        protected void applyResult(StorageVolume result) {

            super.onPostExecute(result);
            if (result != null) {
                // The update task's onPostExecute runs after this method returns, so the listener
                // hears of the volume before any change of the current volume is applied.
                startUpdate(false);
                notifyFound(result);
            }
        }
    }

    private class UpdateCurrentStorageTask extends AsyncTask<Void, Void, StorageVolume> {

        boolean forceUpdate = false;

        @Override
        protected StorageVolume doInBackground(Void... params) {
            return findCurrentLocation(params);
        }

        @Override
        protected void onPostExecute(StorageVolume result) {

            applyUpdate(result);
        }

        UpdateCurrentStorageTask(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        /**
         * Keeps the requested volume when checkLocation accepts it. It also keeps it when the
         * update is forced and the volume is already current and writable, since checkLocation
         * rejects the current volume. Otherwise, if the current volume is not writable, the first
         * constant accepted is chosen; any remaining case gives null, which applyUpdate ignores.
         */
        protected StorageVolume findCurrentLocation(Void... params) {
            Logger.verbose("SLP", "UpdateCurrentStorageLocationTask");
            StorageVolume location = requestedLocation;
            if (checkLocation(location)) {
            } else if (forceUpdate && location == currentLocation && location.isWritable()) {
            } else if (!currentLocation.isWritable()) {
                location = null;
                for (StorageVolume checkLocation : StorageVolume.values()) {
                    if (checkLocation(checkLocation)) {
                        location = checkLocation;
                        break;
                    }
                }
            } else {
                location = null;
            }
            return location;
        }

        protected void applyUpdate(StorageVolume location) {
            super.onPostExecute(location);
            // Applies only a change or a forced update, and always clears updateTask, even for a
            // null result.
            if (location != null && (currentLocation != location || forceUpdate)) {
                applyCurrent(location);
                notifyChanged(currentLocation);
            }
            updateTask = null;
        }
    }
}

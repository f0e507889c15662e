/*
 * Scans storage in the background. Each non-null app media directory is probed, which sets path,
 * state and write access on the matching shared StorageVolume constant. Then every constant gets
 * its current storage state, and all of them are returned to onPostExecute on the main thread.
 * probeStorage chooses between the removable and internal constant and works out the camera roll
 * folder for it.
 */
package com.garrobex.camera.system.storage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.garrobex.camera.system.datastore.adapter.DefaultStorageSettings;
import com.garrobex.camera.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class StorageScanTask extends AsyncTask<Void, Integer, ArrayList<StorageVolume>> {

    /**
     * Read in the background for directory lookups, so it must be non-null when the task executes.
     */
    private Context context = null;

    public StorageScanTask(Context context){
        this.context = context;
    }

    @Override
    protected ArrayList<StorageVolume> doInBackground(Void... params) {

        // function to probe storage locations
        File[] allPaths = context.getExternalMediaDirs();
        ArrayList<StorageVolume> locations = new ArrayList<>();

        // Null entries, for volumes not currently available, are skipped. probeStorage's result is
        // not kept, since its effect lands on the shared constants.
        for (File externalDir : allPaths){

            if(externalDir != null ){
                probeStorage(externalDir);
            }
        }

        // Every constant is added, whether probed or not; one without a path keeps the string
        // unknown, which fromStateString maps to UNKNOWN.
        for (StorageVolume location : StorageVolume.values()){
            String path = location.getPath();
            File storagePath = null;
            if(path != null){
                storagePath = new File(path);
            }
            String state = "unknown";
            if(storagePath != null) {
                state = Environment.getExternalStorageState(storagePath);
            }

            location.setState(StorageState.fromStateString(state));
            Logger.info("SLF", "ADD STORAGE: " + location);
            locations.add(location);
        }

        return locations;
    }

    /**
     * Returns null for a null argument, for a path on no known storage device
     * (IllegalArgumentException), or when no removable root is found; otherwise it updates and
     * returns one constant.
     */
    private StorageVolume probeStorage(File filePath)
    {
        // Retrieve some info about the storage path
        StorageVolume probedLocation = null;

        if (filePath != null) {
            Logger.verbose("SLF", "getInfo filePath" + filePath.getPath());

            boolean isRemovable = false;
            try {
                isRemovable = Environment.isExternalStorageRemovable(filePath);
            }
            catch (IllegalArgumentException e)
            {
                Logger.warn("SLF", "StorageLocation getInfo caused an exception: " + e.toString());
                return probedLocation;
            }

            String path = null;
            if(isRemovable) {

                // The removable root comes from SECONDARY_STORAGE, or else from the first
                // removable app files directory, cut before /Android/. For example,
                // /storage/card/Android/data/app/files becomes /storage/card and then
                // /storage/card/DCIM/Camera.
                path = System.getenv("SECONDARY_STORAGE");
                if(path == null || path.length() == 0)
                {
                    File [] filePaths = context.getExternalFilesDirs(null);
                    path = null;
                    for(File file : filePaths)
                    {
                        // Stops at the first root found; an exception on any entry abandons the
                        // whole probe.
                        if(path != null){
                            break;
                        }

                        if(file == null){
                            continue;
                        }

                        String filePathString = file.getPath();
                        if(filePathString != null && filePathString.length() > 0){
                            boolean isFileRemovable = false;

                            try {
                                isFileRemovable = Environment.isExternalStorageRemovable(new File(filePathString));
                            }
                            catch (IllegalArgumentException e)
                            {
                                Logger.warn("SLF", "StorageLocation getInfo caused an exception: " + e.toString());
                                return probedLocation;
                            }

                            if (isFileRemovable) {
                                int index = filePathString.indexOf("/Android/");
                                // index > 0 needs something before /Android/, so a path that
                                // starts with it gives no root.
                                if(index > 0) {
                                    path = filePathString.substring(0, index);
                                }
                                else
                                {
                                    Logger.error("SLF", "could not find /Android/ in path: " + filePathString);
                                }
                            }

                        }
                    }
                }

                if(path != null){
                    path = path.concat("/DCIM/Camera");
                }
            }
            else
            {
                // Internal storage always uses this fixed folder, whatever filePath is.
                path = DefaultStorageSettings.INTERNAL_FOLDER;
            }

            if((path != null)) {
                Logger.info("SLF", "getInfo cameraRollPath: " + path);

                File rollDir = new File(path);
                boolean accessReady = true;
                // Write access needs the folder to exist or be created, to be a directory, and to
                // be writable.
                if (rollDir.exists() || rollDir.mkdirs())
                {
                    accessReady = rollDir.isDirectory();
                }
                else
                {
                    Logger.error("SLF", "Unable to create camera roll: " + path);
                    accessReady = false;
                }

                // The state comes from the probed media directory, not from the camera roll
                // folder.
                StorageState state = StorageState.fromStateString(Environment.getExternalStorageState(filePath));

                if(isRemovable) {
                    probedLocation = StorageVolume.REMOVABLE_STOR;
                }else{
                    probedLocation = StorageVolume.INTERNAL_STOR;
                }


                probedLocation.setPath(path, state);
                probedLocation.setWriteAllowed(accessReady && rollDir.canWrite());

            }else{
                Logger.error("SLF", "cameraRollPath was null");
            }

        }

        return probedLocation;

    }
}

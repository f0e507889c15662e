/*
 * Each constant holds mutable state for one storage volume, internal or removable: its path,
 * StorageState, write permission, speed class and last free-space reading. probeWritable updates
 * the state from free space and, for a writable removable volume, from an attempt to create a
 * temporary file, then reports whether the state changed. setWriteAllowed(true) runs that probe
 * and then reads the removable card's speed class from a sysfs file. As enum constants, the two
 * volumes are shared by all code that uses them.
 */
package com.garrobex.camera.system.storage;

import android.os.StatFs;

import com.garrobex.camera.application.model.SdCardClass;
import com.garrobex.camera.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public enum StorageVolume {

    INTERNAL_STOR,
    REMOVABLE_STOR;

    // Minimum free space below which the volume counts as full.
    private static final int AVAILABLE_STORAGE_SIZE_MIN = 50 * 1024 * 1024;

    private String path;             // External storage path
    private StorageState state;
    private boolean writeAllowed;    // for installed apps to write to
    private SdCardClass speedClass;
    /**
     * Last value read by hasEnoughSpace; it is kept when StatFs fails, and it is 0 before any
     * reading.
     */
    private long availableBytes;

    /**
     * A non-null path always ends with the separator, so files created from it land inside the
     * directory; for example, /mnt/sd becomes /mnt/sd/.
     */
    public void setPath(String path, StorageState state) {

        this.path = path;
        if (path != null && !this.path.endsWith(File.separator)) {
            this.path += File.separator;
        }

        this.state = state;
    }

    public boolean probeWritable() {

        boolean stateChanged = false;
        StorageState prevState = state;
        File TempFile = null;
        // A full volume loses write permission, which also makes isWritable false and so skips the
        // temp-file probe below.
        if (!hasEnoughSpace()) {
            writeAllowed = false;
            state = StorageState.FULL;
        }

        if (isWritable() && isRemovable()) {
            try {
                // Check that we have access from the application process!
                // This should catch the case in which the card is locked by file system.
                // regardless of the permission that can be granted by code
                TempFile = File.createTempFile("temp", "txt", new File(path));
            } catch (IOException ex) {
                writeAllowed = false;
                state = StorageState.READ_ONLY;
            } finally {
                if (TempFile != null) {
                    // The temporary file is removed as soon as it has been created, so the probe
                    // leaves nothing behind.
                    TempFile.delete();
                }
            }
        }

        // Only a change from the state at entry counts, so a volume that was already FULL or
        // READ_ONLY returns false.
        if (prevState != state) {
            stateChanged = true;
        }

        return stateChanged;
    }

    /**
     * Returns true when the path is null, or when the directory neither exists nor can be created.
     * If StatFs throws, the previous availableBytes is compared instead, so a first failing call
     * compares 0 and reports no space.
     */
    public boolean hasEnoughSpace() {
        if (path != null) {
            File storagePathFile = new File(path);
            // Try to create if doesn't exists but the path exists.
            if (storagePathFile.exists() || storagePathFile.mkdirs()) {
                StatFs fstats = null;
                try {
                    fstats = new StatFs(path);
                    availableBytes = fstats.getAvailableBytes();
                    Logger.info("SL", "Available Space: " + availableBytes);
                } catch (IllegalArgumentException ex) {
                    Logger.error("SL", "noMoreSpaceLeft : " + ex.getMessage());
                }
                if (availableBytes < AVAILABLE_STORAGE_SIZE_MIN) {
                    // no more space
                    return false;
                }
            }
        }

        return true;
    }

    public void setWriteAllowed(boolean writeAllowed) {
        this.writeAllowed = writeAllowed;

        // probeWritable may turn writeAllowed off again when space is low or the temp file cannot
        // be created; the speed class is read afterwards either way.
        if (writeAllowed) {
            probeWritable();

            detectSpeedClass();
        }
    }

    public SdCardClass getSpeedClass() {
        return this.speedClass;
    }

    private void detectSpeedClass() {
        // Read the speed class of the removable card
        if (isRemovable()) {
            // Internal volumes keep their previous speed class, which is null until one is set.
            String speedClassPath = "/sys/block/mmcblk1/device/speed_class";
            String value = readFirstLine(speedClassPath);
            speedClass = parseSpeedClass(value);
        }
    }

    /**
     * Returns null when the file is missing or unreadable; the reader is closed in every case, and
     * a failure to close is ignored.
     */
    private static String readFirstLine(String path) {
        String firstLine = null;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            firstLine = br.readLine();
        } catch (FileNotFoundException ex) {
            Logger.error("SL", ex.getMessage());
        } catch (IOException ex) {
            Logger.error("SL", ex.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
            }
        }

        return firstLine;
    }

    public String getPath() {
        return path;
    }

    public boolean isMounted() {
        return state == StorageState.MOUNTED;
    }

    public StorageState getState() {
        return state;
    }

    public void setState(StorageState state) {
        this.state = state;
    }

    public boolean isRemovable() {
        return this == REMOVABLE_STOR;
    }

    public boolean isWriteAllowed() {
        return writeAllowed;
    }

    /**
     * Both the mounted state and write permission are needed.
     */
    public boolean isWritable() {
        return isMounted() && isWriteAllowed();
    }

    @Override
    public String toString() {
        return "Path: " + path + " State: " + state + " Writable: " + isWritable()
                + " Class: " + speedClass;
    }

    /**
     * Reads the text after 0x as hexadecimal; codes 0 to 4 map in order to classes 0, 2, 4, 6 and
     * 10. Example: "0x03" gives 3 and CLASS_6, while null, a missing prefix or any other code
     * gives null.
     */
    private static SdCardClass parseSpeedClass(String speed) {
        SdCardClass ret = null;
        if (speed != null && speed.startsWith("0x")) {
            int code = Integer.parseInt(speed.substring(2), 16);
            switch (code) {
                case 0:
                    ret = SdCardClass.CLASS_0;
                    break;
                case 1:
                    ret = SdCardClass.CLASS_2;
                    break;
                case 2:
                    ret = SdCardClass.CLASS_4;
                    break;
                case 3:
                    ret = SdCardClass.CLASS_6;
                    break;
                case 4:
                    ret = SdCardClass.CLASS_10;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }
}

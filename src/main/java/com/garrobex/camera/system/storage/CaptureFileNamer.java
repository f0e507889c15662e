/*
 * Composes timestamped capture file paths in one shared folder and creates empty placeholder files
 * for new videos. A single lazily created instance holds the folder, the date formatter and the
 * last paths handed out. Setting a storage manager replaces the folder and lets the manager decide
 * whether space is available. Every name goes through buildFile, which also overwrites the last
 * video path, even when it builds an image name.
 */
package com.garrobex.camera.system.storage;

import android.os.Environment;

import com.garrobex.camera.util.Logger;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CaptureFileNamer {

    public static final String CAMERA_FOLDER =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() + "/Camera";

    // Instance
    private static CaptureFileNamer instance = null;

    private SimpleDateFormat dateFormat = null;
    private String lastImagePath;
    private String lastVideoPath;

    private String folder = CAMERA_FOLDER;
    private StorageManager storageChecker;

    private CaptureFileNamer() {
    }

    /**
     * Lazy singleton with no locking; the first call creates the instance.
     */
    public static CaptureFileNamer getInstance() {
        if (instance == null) {
            instance = new CaptureFileNamer();
            Logger.info("CNP", "CAMERAFOLDER: " + CAMERA_FOLDER);
        }

        return instance;
    }

    public File getImageFile(Date dt, int num) {
        return buildFile("IMG", ".jpg", dt, num);
    }

    public String getImagePath(Date dt, String extension) {
        return buildFile("IMG", extension, dt, 0).getPath();
    }

    /**
     * Tries suffixes 0 to 99 for one timestamp and keeps the first name that is free and that
     * createNewFile actually creates. Returns null if the folder can't be made or no name works.
     * The path is kept as the last image path, so deleteLastFile removes this placeholder.
     */
    public String createOutputFile() {
        String path = null;

        if (ensureFolder()) {
            final Date now = new Date();

            for (int i = 0; i < 100; i++) {
                final File file = getVideoFile(now, i);
                if (!file.exists()) {
                    try {
                        if (file.createNewFile()) {
                            lastImagePath = file.getPath();
                            path = lastImagePath;
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return path;
    }

    protected File getVideoFile(Date dt, int num) {
        return buildFile("MOV", ".mp4.tmp", dt, num);
    }

    /**
     * The name is folder + "/" + type + formatted date, then "-num" when num isn't 0, then the
     * extension. For type MOV and num 3 this gives "<folder>/MOV_<stamp>-3.mp4.tmp" and records
     * "<folder>/MOV_<stamp>-3.mp4" as the last video path; num 0 leaves out the "-0".
     */
    private File buildFile(String type, String extension, Date dt, int num) {
        final String prefix = folder + "/" + type + getDateFormat().format(dt);
        String path;
        if (num == 0) {
            path = prefix + extension;
            lastVideoPath = prefix + ".mp4";
        } else {
            path = prefix + "-" + Integer.toString(num) + extension;
            lastVideoPath = prefix + "-" +
                    Integer.toString(num) + ".mp4";
        }

        return new File(path);
    }

    /**
     * True if the folder exists as a directory or mkdirs creates it; false if something that isn't
     * a directory is in the way or creation fails.
     */
    private boolean ensureFolder() {
        boolean ok;

        final File folderFile = new File(folder);

        if (!folderFile.exists()) {
            ok = folderFile.mkdirs();
        } else {
            ok = folderFile.isDirectory();
        }

        return ok;
    }

    /**
     * The pattern yields "_" + year, month, day + "_" + hours, minutes, seconds, then unpadded
     * milliseconds. The US locale keeps the digits independent of the device language.
     */
    private DateFormat getDateFormat() {
        if (null == dateFormat) {
            dateFormat = new SimpleDateFormat("_yyyyMMdd_HHmmssS",
                    Locale.US);
        }

        return dateFormat;
    }

    /**
     * With no storage manager set, space is assumed to be available.
     */
    public boolean hasSpace() {
        boolean hasSpace = true;
        if (null != storageChecker) {
            hasSpace = storageChecker.selectAvailableLocation();
        }

        return hasSpace;
    }

    public String getFolder() {
        return folder;
    }

    public String getLastImagePath() {
        return lastImagePath;
    }

    public String getLastVideoPath() {
        return lastVideoPath;
    }

    /**
     * Forgets the path even when deletion fails, so a repeated call does nothing.
     */
    public void deleteLastFile() {
        if(null!=lastImagePath) {
            final File file = new File(lastImagePath);
            if (file.exists()) {
                if (!file.delete()) {
                    Logger.noOpLog("CNP", "failed to delete file " + lastImagePath);
                }
            }

            lastImagePath = null;
        }
    }

    /**
     * All later names use the manager's current path; the manager must not be null, because its
     * path is read at once.
     */
    public void setStorageChecker(StorageManager manager) {
        storageChecker = manager;
        folder = storageChecker.getCurrentPath();
    }
}

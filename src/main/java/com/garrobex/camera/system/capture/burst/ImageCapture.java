package com.garrobex.camera.system.capture.burst;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for a capture that is prepared, then saved to its Uri or to a newly named file, reporting
 * each outcome to registered listeners.
 */
public abstract class ImageCapture {

    public static class PrepareException extends RuntimeException {
        public PrepareException(String message) {
            super(message);
        }
    }

    public static class SaveException extends Exception {
        public SaveException(String message) {
            super(message);
        }
    }

    public interface SaveCallback {
        void onBitmapReady(Bitmap bitmap);
        void onPrepared(ImageCapture capture);
        void onPrepareFailed(ImageCapture capture);
        void onSaved(ImageCapture capture);
        void onSaveFailed(ImageCapture capture);

        void onUriSet(ImageCapture capture);
    }

    private static long idCounter = 0;
    /**
     * Callbacks run on a snapshot of this list, so a listener may add or remove listeners while
     * being notified.
     */
    private final CopyOnWriteArrayList<SaveCallback> listeners = new CopyOnWriteArrayList<>();

    protected Uri uri;

    Uri outputUri;
    protected int orientation;
    protected int rotation;
    /**
     * Stays -1 until setQuality is called.
     */
    protected int quality = -1;
    /**
     * Each instance takes the next value of a process-wide counter, starting at 0.
     */
    private final long id = idCounter++;
    Location location;
    protected int width = -1;
    protected int height = -1;
    protected double frameRate = -1;
    protected boolean enabled = false;
    ShaderFilter effect;
    /**
     * Every tenth capture in a row (0, 10, 20...) runs a garbage collection once saved.
     */
    protected int captureIndex;

    /**
     * Set once at construction, so every file-name attempt for this capture uses the same time.
     */
    Date timestamp = new Date();

    ImageCapture() {}

    /**
     * A null path leaves uri null, so save() writes to a newly named file.
     */
    ImageCapture(String path) {
        if (path != null) {
            this.uri = Uri.fromFile(new File(path));
        }
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public Uri getOutputUri () {
        return outputUri;
    }

    public Uri getUri () {
        return uri;
    }

    public void setUri (Uri uri) {
        this.uri = uri;
    }

    public abstract Uri buildUri(ContentResolver resolver);

    public abstract CaptureMode getMediaType();

    /**
     * Null listeners and ones already registered are ignored.
     */
    public void addListener(SaveCallback listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(SaveCallback listener) {
        listeners.remove(listener);
    }

    /**
     * Any exception from prepare is logged and counts as failure; each listener gets exactly
     * one of onPrepared or onPrepareFailed.
     */
    public final void prepareAndNotify() {
        boolean prepared = false;
        try {
            prepared = prepare();
        } catch (PrepareException e) {
            Logger.error("CI", "failed to prepare data: " + e.getMessage());
        } catch (Exception e) {
            Logger.error("CI", "unexpected error preparing data: " + e.getMessage());
        }

        for (SaveCallback listener: listeners) {
            if (listener != null) {
                if (prepared) {
                    listener.onPrepared(this);
                } else {
                    listener.onPrepareFailed(this);
                }
            }
        }
    }

    /**
     * Prepares the capture data for saving.
     * @return true iff the data has been fully prepared for the
     * next save.
     * @throws PrepareException when something went wrong preparing
     * the data.
     */
    protected abstract boolean prepare() throws PrepareException;

    /**
     * A null bitmap notifies no one.
     */
    protected final void notifyBitmapReady(Bitmap bitmap) {
        if (bitmap != null) {
            for (SaveCallback listener: listeners) {
                if (listener != null) {
                    listener.onBitmapReady(bitmap);
                }
            }
        }
    }

    public final boolean save(ContentResolver cr) {
        // An existing Uri is written in place; otherwise a file is chosen. Listeners hear the
        // outcome either way.
        boolean saved = (uri != null) ? saveToUri(cr) : saveToNewFile(cr);

        for (SaveCallback listener: listeners) {
            if (listener != null) {
                if (saved) {
                    listener.onSaved(this);
                } else {
                    listener.onSaveFailed(this);
                }
            }
        }

        return saved;
    }

    /**
      * Write the capture image out to the destination Uri.
      * @param cr ContentResolver in case Uri.getScheme is content
      * @return true iff the image was successfully saved
      */
    private boolean saveToUri(ContentResolver cr) {
        boolean done = false;
        try {
            done = saveData(uri, cr);
        } catch (SaveException e) {
            Logger.error("CI", String.format("failed to save: %s", e.getLocalizedMessage()));

            // cleanup incomplete data
            String path = getFilePath();
            if (path != null) {
                File file = new File(path);
                if (!file.delete()) {
                    Logger.warn("CI", "failed to delete file " + Logger.passThrough(file.getPath()));
                }
            }
        } catch (IOException ex) {
            Logger.error("CI", String.format("failed to save Uri: %s", ex.getLocalizedMessage()));
        } catch (SecurityException se) {
            Logger.warn("CI", "Security Exception");
        }

        return done;
    }

    protected abstract void writeData(OutputStream out) throws SaveException, IOException;

    protected abstract boolean saveData(Uri uri, ContentResolver cr) throws SaveException, IOException;

    /**
     * Save method that writes the image out to a new file on disk.
     * @param cr ContentResolver to which to save
     * @return true iff the save completed successfully
     */
    private boolean saveToNewFile(ContentResolver cr) {

        String path = getFilePath();
        boolean hasPath = (path != null);

        CaptureFileNamer namer = CaptureFileNamer.getInstance();
        boolean finished = false;
        int trying = 0;

        // At most 100 attempts. Generated names use the attempt count as their index, 0 to 99.
        while (!finished && trying < 100) {
            File file;
            if (hasPath) {
                file = new File(path);
            } else {
                namer = CaptureFileNamer.getInstance();
                file = namer.getImageFile(timestamp, trying);
            }
            trying++;

            // skip generated names that are already taken
            if (!file.exists() || hasPath) {
                try {
                    // Set before writing, so getFilePath refers to the file being attempted,
                    // including during cleanup.
                    this.uri = Uri.fromFile(file);
                    finished = saveData(uri, cr);
                } catch (SaveException e) {
                    Logger.error("CI", "failed to save: " + e.getLocalizedMessage());

                    // cleanup incomplete data
                    if (!file.delete()) {
                        Logger.warn("CI", "failed to delete file " + Logger.passThrough(file.getPath()));
                    }
                    // A failed write is not retried under another name.
                    break;
                } catch (FileNotFoundException ex) {
                    Logger.error("CI", "failed to create file " + Logger.passThrough(file.getPath()));

                    // sanity check basic failure modes
                    if (namer.hasSpace()) {
                        // The folder of the explicit path, or the namer's folder for generated
                        // names.
                        String parent = (hasPath) ? file.getParent() : namer.getFolder();
                        File folder = new File(parent);
                        if (!folder.exists()) {
                            if (!folder.mkdirs()) {
                                Logger.error("CI", "failed to create destination folder: " + parent);
                                break;
                            }

                            // give the folder creation one free trial
                            --trying;
                        } else if (!folder.isDirectory()) {
                            Logger.error("CI", "destination path is not a folder: " + parent);
                            break;
                        } else if (!folder.canWrite()) {
                            Logger.error("CI", "not allowed to write to folder: " + parent);
                            break;
                        }
                    } else {
                        Logger.error("CI", "storage not mounted!");
                        break;
                    }
                } catch (IOException ioe) {
                    // Test that the system isn't out of space

                    if (!namer.hasSpace()) {
                        Logger.error("CI", "Unable to find available storage");
                    }

                    Logger.error("CI", "failed to write to file " + Logger.passThrough(file.getPath()) + " reason: "+ioe.getLocalizedMessage());

                    // cleanup incomplete data
                    if (!file.delete()) {
                        Logger.warn("CI", "failed to delete file " + Logger.passThrough(file.getPath()));
                    }

                    break;
                } catch (SecurityException se) {
                    Logger.warn("CI", "Security Exception");
                    break;
                }
            }
        }

        return finished;
    }

    /**
     * Records the uri under which the saved capture is available and
     * notifies the listeners.
     * @param path the path of the saved media capture
     * @param uri the uri to provide access to the capture
     */
    public void recordSavedUri(String path, Uri uri, ContentResolver cr) {
        // Stored before notifying, so onUriSet handlers can read it through getOutputUri.
        this.outputUri = uri;

        for (SaveCallback listener: listeners) {
            if (listener != null) {
                listener.onUriSet(this);
            }
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setRotation(int rotation) { this.rotation = rotation; }

    /**
     * Returns a copy, so callers cannot change the stored timestamp.
     */
    public Date getTimestamp() { return new Date(timestamp.getTime()); }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setFrame(int width, int height, double frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /**
     * @return the bytes the capture holds until it is processed
     */
    public abstract long getEstimatedSize();

    public abstract long getPaddingSize();

    /**
     * @return the bytes its processing needs
     */
    public abstract long getTotalSize();

    /**
     * @return the bytes it writes
     */
    public abstract long getDataSize();

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public void setFilter(ShaderFilter effect) {
        this.effect = effect;
    }

    public void setCaptureId(int captureIndex) {
        this.captureIndex = captureIndex;
    }

    public String getFilePath() {
        // Only file-scheme Uris yield a path; content Uris give null.
        return (uri != null && "file".equals(uri.getScheme())) ? uri.getPath(): null;
    }
}

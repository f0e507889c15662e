/*
 * Encodes one semi-planar camera frame as a JPEG at the capture's file path, then reads the saved
 * file back into the inherited data array, loads its EXIF and rewrites the file through writeData.
 * The storage callback receives the frame whether the path is null, encoding fails or encoding
 * succeeds. Success is reported only when the file was encoded, found and rewritten.
 */
package com.garrobex.camera.system.capture.burst;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Size;

import com.garrobex.camera.system.camera.CameraUtils;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.model.FrameBuffer;
import com.garrobex.camera.system.storage.PreviewConfigurable;
import com.garrobex.camera.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import lombok.SneakyThrows;

public class YunImageTask extends JpegCapture {
    private static final String TAG = "YICI";
    /**
     * Static, so one value is shared by every task; releaseResources clears it.
     */
    private static ByteArrayOutputStream sharedBuffer;
    private final FrameBuffer frame;
    private final PreviewConfigurable storage;

    public YunImageTask(FrameBuffer frame, PreviewConfigurable storage) {
        this.frame = frame;
        this.storage = storage;
    }

    @Override
    public CaptureMode getMediaType() {
        return CaptureMode.BURST;
    }

    @Override
    protected boolean prepare() {
        Logger.verbose(TAG, "prepareData");
        return true;
    }

    @Override
    @SneakyThrows
    protected boolean saveData(Uri outputUri, ContentResolver contentResolver) {
        boolean success = false;
        Logger.verbose(TAG,"saveData");
        String path = getFilePath();
        if (path != null) {
            boolean jpegSuccess = CameraUtils.saveSemiPlanarJpeg(frame.data, new Size(frame.getWidth(), frame.getHeight()), path, -1);
            if (!jpegSuccess) {
                Logger.error(TAG, "Failed to encode to jpeg!");
            }

            // Runs before the file is read back, so the callback may fire before the rewrite
            // finishes.
            storage.setStatusCallback(frame);
            if (jpegSuccess) {
                File file = new File(path);
                if (file.exists()) {
                    // read saved file for exif use
                    BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
                    int temp = (int) file.length();
                    int offset = 0;
                    data = new byte[temp];
                    // A single read may return fewer bytes than requested, so reading repeats
                    // until the whole file is in memory.
                    while (offset < temp) {
                        offset += is.read(data, offset, temp - offset);
                    }
                    is.close();

                    // The read above must finish first, because opening the output stream below
                    // truncates the same file.
                    loadExif(data);

                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        writeData(outputStream);
                    } catch (Exception e) {
                        throw e;
                    }
                    Logger.verbose(TAG, "saveData done");
                    success = true;
                } else {
                    Logger.warn(TAG, "saveData failed, file doesn't exist!");
                }
            }
        } else {
            Logger.warn(TAG, "saveData failed, null path!");
            storage.setStatusCallback(frame);
        }

        return success;
    }

    public static void releaseResources() {
        sharedBuffer = null;
    }
}

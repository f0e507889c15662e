/*
 * Handles a panorama whose image the frame source writes straight to a file, with no JPEG encoded
 * in memory. prepare asks the source to save to a newly named "-panorama.jpg" path and points the
 * URI at that file. saveData then works on the file at the given URI, may add media metadata to
 * its EXIF, and reads back its height and width. savedPath carries the state between the two: it
 * is non-null only after a successful save, and saveData refuses to run without it.
 */
package com.garrobex.camera.system.capture.burst;

import android.content.ContentResolver;
import android.net.Uri;

import com.garrobex.camera.system.camera.FrameSource;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.storage.CaptureFileNamer;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.exif.ExifData;
import com.jalravik.utils.media.a;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class PanoramaComposer extends ImageComposer {

    private String savedPath;

    public PanoramaComposer(FrameSource camera, byte[] jpegData) {
        super(camera, jpegData);
    }

    @Override
    public CaptureMode getMediaType() {
        return CaptureMode.PANORAMA;
    }

    @Override
    void loadExif(byte[] jpegData) {
        super.loadExif(jpegData);
        exifData.setTagValue(ExifData.EXIF_CUSTOM_RENDER, new Short((short) 3));
        exifData.setTagValue(ExifData.EXIF_WIDTH, new Long(width));
        exifData.setTagValue(ExifData.EXIF_HEIGHT, new Long(height));
    }

    @Override
    protected boolean prepare() {
        // Cleared first, so a failed save or an exception leaves prepare returning false and makes
        // saveData throw.
        savedPath = null;
        try {
            Logger.verbose("PPCT", "Compose start");
            savedPath = CaptureFileNamer.getInstance().getImagePath(new Date(), "-panorama.jpg");

            if (camera.saveTo(savedPath)) {
                setUri(Uri.fromFile(new File(savedPath)));
                setExposureMode(camera.getExposureMode());
            } else {
                savedPath = null;
            }
            // No bytes are kept in memory; the image lives only in the saved file, which is why
            // writeData does nothing.
            data = null;

            Logger.verbose("PPCT", "Compose end");

            // Catch runtime exceptions but not application prepare exceptions
        } catch (ImageCapture.PrepareException e) {
            throw e;
        } catch (Exception e) {
            Logger.error("PPCT", "Exception: " + e.getLocalizedMessage());
            return false;
        } catch (OutOfMemoryError e) {
            Logger.error("PPCT", "prepareDataInternal: " + e.getLocalizedMessage());
            return false;
        } finally {
            // Runs on every exit path. No MorphoImageData is opened here, so only the encoder
            // reference and the source are released.
            if (hwEncoder != null) {
                hwEncoder.removeReference(this);
            }

            camera.release();
        }

        return savedPath != null;
    }

    @Override
    public void writeData(OutputStream outputStream) {
    }

    @Override
    protected boolean saveData(Uri imageUri, ContentResolver resolver) throws ImageCapture.SaveException, IOException {
        if (savedPath == null) {
            throw new ImageCapture.SaveException("nothing to save, null data");
        }

        a.a(imageUri.getPath(), outputUri, 0);

        // When enabled, the file's EXIF is read, given the media metadata tag and written back in
        // place.
        if (DeviceCapabilities.isMediaMetadataEnabled()) {
            ExifData exifData = new ExifData();
            exifData.readFromFile(imageUri.getPath());
            exifData.setTagValue(ExifData.EXIF_MEDIA_METADATA, buildMediaMetadata());
            exifData.writeToFile(imageUri.getPath());
        }

        // One-element arrays go into the call and are read back afterwards as the stored height
        // and width.
        int[] h = new int[1];
        int[] w = new int[1];
        a.a(imageUri.getPath(), h, w);

        height = h[0];
        width = w[0];

        return true;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public long getEstimatedSize() {
        return camera.getEstimatedSize();
    }

    /**
     * The total size of a panoramic capture is not known here.
     */
    @Override
    public long getTotalSize() {
        return 0;
    }

    /**
     * A fixed placeholder size, as the final size is only known after the capture.
     */
    @Override
    public long getDataSize() {
        return 0xffff;
    }
}

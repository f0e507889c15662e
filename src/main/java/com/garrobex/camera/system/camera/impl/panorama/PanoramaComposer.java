/*
 * Writes a finished panorama to a JPEG file as a FrameSource, holding the encoded bytes or the
 * engine's image data until saveTo is called. saveTo encodes through MorphoPanoramaGP, preferring
 * the byte array when it is set, and then releases everything through cleanup, so each composer
 * saves once. The image accessors return null, and the size estimate comes only from the stored
 * width and height.
 */
package com.garrobex.camera.system.camera.impl.panorama;

import com.garrobex.camera.system.camera.FrameSource;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.morpho.ImageDataFormat;
import com.garrobex.morpho.PanoramaMorphoImageDataEx;
import com.jalravik.core.MorphoPanoramaGP;

public class PanoramaComposer implements FrameSource {
    private static final String TAG = "PCM";
    private PanoramaMorphoImageDataEx panoramaImageData = null;
    private byte[] jpegData = null;
    private final boolean saveFlag;
    private final int width;
    private final int height;
    private final ImageDataFormat format;

    public PanoramaComposer(PanoramaMorphoImageDataEx imageData, int width, int height,
                            ImageDataFormat format, boolean saveFlag) {
        this.panoramaImageData = imageData;
        this.saveFlag = saveFlag;
        this.jpegData = null;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /**
     * Drops the byte array and closes the image data once; calling it again finds both null and
     * only logs, so release and saveTo may both run it.
     */
    public void cleanup() {
        CameraLog.logDebug(TAG, "cleanup");
        jpegData = null;
        if (panoramaImageData != null) {
            panoramaImageData.close();
            panoramaImageData = null;
        }
    }

    @Override
    public boolean saveTo(String filePath) {
        // If filePath is non-null but both sources are null, nothing is written and true is still
        // returned.
        boolean success = true;
        if (filePath == null) {
            CameraLog.logError(TAG, "composeImage null file path");
            success = false;
        } else if (jpegData != null) {
            CameraLog.logDebug(TAG, "composeImage start : cpy version");
            if (MorphoPanoramaGP
                .saveJpeg(filePath, jpegData, format.name(), width, height, 1, saveFlag)
                != 0) {
                CameraLog.logError(TAG, "composeImage saveJpeg failed");
                success = false;
            }
        } else if (panoramaImageData != null) {
            CameraLog.logDebug(TAG, "composeImage start : no-cpy version");
            if (MorphoPanoramaGP
                .saveImageDataToJpeg(filePath, panoramaImageData, format.name(), width, height,
                    1, saveFlag) != 0) {
                CameraLog.logError(TAG, "composeImage saveImageDataToJpeg failed");
                success = false;
            }
        }
        // Runs on every path, including a null path or a failed encode, so the sources are gone
        // after the first call.
        cleanup();
        CameraLog.logDebug(TAG, "composeImage end");
        return success;
    }

    @Override
    public Object getPrimaryImage() {
        return null;
    }

    @Override
    public Object getThumbnailData() {
        return null;
    }

    @Override
    public Object getSecondaryImage() {
        return null;
    }

    @Override
    public int getJpegRotation() {
        return 0;
    }

    @Override
    public long getEstimatedSize() {
        // Assumes 2 bytes per pixel, so 4000 by 1000 gives 8,000,000.
        return width * height * 2;
    }

    @Override
    public void release() {
        cleanup();
    }

    @Override
    public long getPaddingSize() {
        return 0;
    }
}

/*
 * Builds up to three ImageReaders for still captures, chosen by a bit mask, and exposes the
 * primary and secondary ones. createReadersWithFormat is the only method that creates readers,
 * once per capture until startCapture clears them. The other provider methods return fixed values
 * or do nothing.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.support.annotation.NonNull;
import android.util.Size;

import com.garrobex.camera.system.camera.impl.ImageReaderProvider;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the image readers for still captures
 */
public class StillCapture implements ImageReaderProvider {
    /**
     * Bit mask of readers to build: 1 is a primary reader in the photo format, 2 a secondary
     * YUV_420_888 photo-size reader, 4 a tertiary preview-size YUV_420_888 reader; the default is
     * 1.
     */
    private int readerFlags;
    private ImageReader primaryReader;
    private ImageReader secondaryReader;
    private ImageReader tertiaryReader;

    public StillCapture() {
        readerFlags = 1;
    }

    @Override
    public String getId() {
        return "Still";
    }

    @Override
    public int getMaxImages() {
        return 1;
    }

    @Override
    public void setMaxImages(int maxImages) {

    }

    @Override
    public void startCapture() {
        // Clearing the references lets createReadersWithFormat build a new set for the next
        // capture.
        primaryReader = null;
        secondaryReader = null;
        tertiaryReader = null;
    }

    @Override
    public void stopCapture() {

    }

    @Override
    public ImageReader[] createReadersWithFormat(Size previewSize, Size photoSize, int photoFormat, int readers) {

        ImageReader[] result = null;

        // Any reader left from an earlier call makes this return null with a warning.
        if ((primaryReader != null) || (secondaryReader != null) || (tertiaryReader != null)) {
            CameraLog.logWarning("SPH", "createImageReaders should be called only once in the same instance");
        } else {
            CameraLog.logDebug("SPH",
                    "createImageReaders Preview Size:" + previewSize + " Photo Size:" + photoSize + " Photo Format:" + photoFormat + " requested-readers:" + readers);

            List<ImageReader> readerList = new ArrayList<>();
            readerFlags = readers;

            // lets define which readers need to be created.
            // If its primary or a combination of all 3
            if ((readerFlags & 1) == 1) {
                primaryReader = ImageReader.newInstance(photoSize.getWidth(),
                        photoSize.getHeight(),
                        photoFormat,
                        1);
                readerList.add(primaryReader);
            }
            if ((readerFlags & 2) == 2) {
                // we would choose the primary reader to be the secondary reader if
                // the primary reader is already set and if that is of YUV_420_888
                if ((primaryReader != null) && primaryReader.getImageFormat() == ImageFormat.YUV_420_888) {
                    secondaryReader = primaryReader;
                } else {
                    secondaryReader = ImageReader.newInstance(photoSize.getWidth(),
                            photoSize.getHeight(),
                            ImageFormat.YUV_420_888,
                            1);
                    readerList.add(secondaryReader);
                }
            }
            if ((readerFlags & 4) == 4) {
                // Sized from the preview, unlike the other two readers, which use the photo size.
                tertiaryReader = ImageReader.newInstance(previewSize.getWidth(),
                        previewSize.getHeight(),
                        ImageFormat.YUV_420_888,
                        1);
                readerList.add(tertiaryReader);
            }

            // The array keeps creation order (primary, secondary, tertiary) among the readers
            // actually built; mask 7 with JPEG gives three, and a mask with none of the three bits
            // gives an empty array rather than null.
            final int size = readerList.size();
            result = new ImageReader[size];
            System.arraycopy(readerList.toArray(), 0, result, 0, size);
        }
        return result;
    }

    @Override
    public ImageReader[] createReaders(Size previewSize, Size photoSize) {
        // Only logs its arguments; still readers come from createReadersWithFormat.
        CameraLog.logDebug("SPH", "createImageReaders Preview Size:" + previewSize + " Photo Size:" + photoSize);
        return null;
    }

    @Override
    public ImageReader[] getReaders() {
        return null;
    }

    @Override
    public void setListener(@NonNull CaptureRequestWrapper builder) {

    }

    public ImageReader getPrimaryReader(){
        // Null until createReadersWithFormat builds it with bit 1 set.
        return primaryReader;
    }

    public ImageReader getSecondaryReader(){
        // Can be the same object as the primary reader when that one is already YUV_420_888.
        return secondaryReader;
    }

    @Override
    public void release() {

    }
}

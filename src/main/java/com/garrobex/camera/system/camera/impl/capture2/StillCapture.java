/*
 * An ImageReaderProvider that creates no readers: every reader method returns null, the lifecycle
 * methods and setListener do nothing, and the maximum image count stays at 1 whatever setMaxImages
 * receives. Its id is "Still".
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.media.ImageReader;
import android.util.Size;

import com.garrobex.camera.system.camera.impl.ImageReaderProvider;
import com.garrobex.camera.system.camera.impl.capture.CaptureRequestWrapper;

public class StillCapture implements ImageReaderProvider {

    @Override
    public void setListener(CaptureRequestWrapper listener) {
    }

    @Override
    public void setMaxImages(int maxImages) {

    }

    @Override
    public int getMaxImages() {
        // Fixed at 1; setMaxImages leaves it unchanged.
        return 1;
    }

    @Override
    public void startCapture() {

    }

    @Override
    public void stopCapture() {

    }

    @Override
    public void release() {

    }

    @Override
    public ImageReader[] createReaders(Size previewSize, Size pictureSize) {
        return null;
    }

    @Override
    public ImageReader[] createReadersWithFormat(Size previewSize, Size pictureSize, int previewFormat, int pictureFormat) {
        return null;
    }

    @Override
    public ImageReader[] getReaders() {
        return null;
    }

    @Override
    public String getId() {
        return "Still";
    }
}

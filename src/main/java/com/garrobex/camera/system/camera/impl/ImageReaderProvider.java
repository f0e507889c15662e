/*
 * Contract for an ImageReader source. It builds reader arrays for a preview and video size, or for
 * a given size, format and image limit, starts and stops capture, hands its readers out and
 * releases them.
 */
package com.garrobex.camera.system.camera.impl;

import android.media.ImageReader;
import android.util.Size;

import com.garrobex.camera.system.camera.impl.capture.CaptureRequestWrapper;

public interface ImageReaderProvider {
    void setListener(CaptureRequestWrapper listener);
    void setMaxImages(int maxImages);
    void startCapture();
    void stopCapture();
    void release();
    ImageReader[] createReaders(Size previewSize, Size videoSize);
    ImageReader[] createReadersWithFormat(Size imageSize, Size secondarySize, int imageFormat, int maxImages);
    ImageReader[] getReaders();
    int getMaxImages();
    String getId();
}

/*
 * Interface, extending RecorderHolder, for setting the preview size, a recorder listener and a
 * frame-buffer status callback.
 */
package com.garrobex.camera.system.storage;

import android.util.Size;

import com.garrobex.camera.system.camera.RecorderHolder;
import com.garrobex.camera.system.model.FrameBuffer;

/**
 * An interface to control preview dimensions.
 */
public interface PreviewConfigurable extends RecorderHolder {

    void setPreviewSize(Size previewSize);

    void setListener(RecorderListener recorderListener);

    void setStatusCallback(FrameBuffer frameBuffer);
}

package com.garrobex.camera.ui.cameraroll.model;

import android.net.Uri;
import android.view.View;

/**
 * An item that the camera roll shows: its size, its thumbnail size and where it is stored.
 */
public interface CameraRollItem {

    int getWidth();

    int getHeight();

    int getThumbnailWidth();

    int getThumbnailHeight();

    /**
     * @return true if the item can be shown at the requested size
     */
    boolean supportsSize(int requestedSize);

    void releaseResources();

    void recycleView(View view);

    Uri getUri();
}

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
     * @return the clockwise rotation in degrees that the item is shown at
     */
    int getOrientation();

    /**
     * @return true if the item can be shown at the requested size
     */
    boolean supportsSize(int requestedSize);

    /**
     * Called before the item's view is shown; releaseResources undoes it.
     */
    void acquire();

    void releaseResources();

    void recycleView(View view);

    Uri getUri();
}

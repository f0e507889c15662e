/*
 * Describes one media item of the camera roll as the adapter uses it: a rankable entry with a file
 * path, media type and secondary key that binds its own view, loads its thumbnail and metadata,
 * and removes or reloads itself through a ContentStore.
 */
package com.garrobex.camera.system.datastore.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;

import com.garrobex.camera.system.capture.burst.RankedItem;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.ui.cameraroll.model.CameraRollItem;
import com.garrobex.camera.ui.cameraroll.model.MediaType;
import com.garrobex.camera.ui.cameraroll.model.PreviewHolder;

public interface LocalData extends RankedItem, CameraRollItem {

    @Keep
    String getTitle();

    String getMimeType();

    String getFilePath();

    long getDateTaken();

    MediaType getMediaType();

    @Override
    long getSecondaryKey();

    int getRotation();

    Bundle getMetadata();

    boolean isMetadataLoaded();

    void invalidate();


    View bindView(Context context, View convertView, int reqWidth, int reqHeight, int defaultId,
                  DataAdapter adapter, boolean loadMetadata, UpdateListener listener);

    PreviewHolder createPreviewHolder(Context context);

    void loadThumbnail(Context context, int thumbWidth, int thumbHeight, View container,
                       DataAdapter adapter);

    /**
     * CameraDataAdapter treats read-only items as placeholders.
     */
    boolean isReadOnly();

    boolean supportsOperation(int operation);

    boolean removeFrom(ContentStore store);

    /**
     * CameraDataAdapter.onPathChanged takes a null result to mean the item is gone from the store.
     */
    LocalData reloadFrom(ContentStore store);

    /**
     * Provides abstract interface to various data objects backing an
     * {@link DataAdapter}
     */

    /**
     * Receives the uri and path resolved for an item.
     */
    public interface UpdateListener {

        void onUriResolved(Uri uri, final String path);
    }
}

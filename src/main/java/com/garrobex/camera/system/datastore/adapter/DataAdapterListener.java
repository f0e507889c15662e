package com.garrobex.camera.system.datastore.adapter;

/**
 * Hears the changes of a DataAdapter's list.
 */
public interface DataAdapterListener {

    /**
     * The list was (re)loaded; videoLoaded tells whether it holds a video.
     */
    void onDataLoaded(boolean videoLoaded);

    void onDataUpdated(CameraDataSource.DataFilter filter);

    void onDataInserted(int index, LocalData data);

    void onDataRemoved(LocalData data);
}

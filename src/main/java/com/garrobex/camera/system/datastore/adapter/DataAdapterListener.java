package com.garrobex.camera.system.datastore.adapter;

/**
 * Hears the changes of a DataAdapter's list.
 */
public interface DataAdapterListener {

    /**
     * The list was (re)loaded; hasItems tells whether it holds any item.
     */
    void onDataLoaded(boolean hasItems);

    void onDataUpdated(CameraDataSource.DataFilter filter);

    void onDataInserted(int index, LocalData data);

    void onDataRemoved(LocalData data);
}

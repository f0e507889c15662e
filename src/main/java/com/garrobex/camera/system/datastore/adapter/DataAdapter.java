package com.garrobex.camera.system.datastore.adapter;

import android.os.AsyncTask;

import com.garrobex.camera.system.datastore.SessionStore;

import java.util.List;

/**
 * The camera roll's list of items: loads it from the store, keeps it current, lists the session's
 * captures while they are processed, removes items with an undo step and loads their metadata on
 * demand.
 */
public interface DataAdapter extends CameraDataSource, SessionStore {

    interface DataCallback {
        void onItemRemoved(LocalData data);
    }

    interface DataListListener {
        void onMetadataUpdated(List<LocalData> updated);
    }

    ItemScrollListener getLoader();

    void setListener(DataListListener listener);

    void refresh(boolean forced);

    AsyncTask updateMetadata(int position);

    boolean isMetadataLoaded(int position);

    void setAdapterListener(DataAdapterListener listener);

    void removeItem(LocalData item, DataCallback callback);

    int indexOfPath(String path);

    boolean hasPendingData();

    /**
     * Puts the last removed item back into the list.
     */
    boolean flushPendingData();

    /**
     * Deletes the last removed item from the store.
     */
    boolean removePendingData();

    void onPathChanged(String path);

    List<AsyncTask> createMetadataTasks(List<Integer> positions);

    void cancelTasks(List<AsyncTask> tasks);

    List<Integer> indexRange(int first, int last);
}

/*
 * Wraps another DataAdapter and forwards every call to it unchanged, returning whatever it
 * returns. It keeps no state of its own, so the inner adapter alone decides the list, its pending
 * item and its listeners, and any order of calls the inner adapter needs still holds through this
 * wrapper. A subclass can override single methods and still reach the inner adapter for the rest
 * through the protected field.
 */
package com.garrobex.camera.system.datastore.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.garrobex.camera.system.capture.burst.Capture;

import java.util.List;

/**
 * A DataAdapter layered over another one, handing every call to it.
 */
public class BufferedAdapter implements DataAdapter {
    /**
     * The adapter that answers every call; subclasses use it directly when they override a method
     * and still need the inner behaviour.
     */
    protected final DataAdapter adapter;

    /**
     * The adapter is stored without a check, so a null one fails only at the first forwarded call,
     * with a NullPointerException.
     */
    public BufferedAdapter(DataAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public View bindView(Context context, View convertView, int index, LocalData.UpdateListener listener) {
        return adapter.bindView(context, convertView, index, listener);
    }

    @Override
    public void setSize(int width, int height) {
        adapter.setSize(width, height);
    }

    @Override
    public void loadThumbnail(Context context, LocalData data, View container, int width, int height) {
        adapter.loadThumbnail(context, data, container, width, height);
    }

    @Override
    public boolean containsPath(String path) {
        return adapter.containsPath(path);
    }

    @Override
    public int getMediaType(int index) {
        return adapter.getMediaType(index);
    }

    @Override
    public LocalData getData(int position) {
        return adapter.getData(position);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    /**
     * This is also the SessionStore entry point, so the session's captures reach the inner adapter
     * through here.
     */
    @Override
    public void addCapture(Capture capture) {
        adapter.addCapture(capture);
    }

    @Override
    public boolean isPlaceholder(int position) {
        return adapter.isPlaceholder(position);
    }

    @Override
    public ItemScrollListener getLoader() {
        return adapter.getLoader();
    }

    @Override
    public void setListener(DataListListener listener) {
        adapter.setListener(listener);
    }

    @Override
    public void refresh(boolean forced) {
        adapter.refresh(forced);
    }

    /**
     * The task comes from the inner adapter, so passing it to cancelTasks later cancels the same
     * task.
     */
    @Override
    public AsyncTask updateMetadata(int position) {
        return adapter.updateMetadata(position);
    }

    @Override
    public boolean isMetadataLoaded(int position) {
        return adapter.isMetadataLoaded(position);
    }

    @Override
    public void setAdapterListener(DataAdapterListener listener) {
        adapter.setAdapterListener(listener);
    }

    /**
     * The callback goes to the inner adapter, which decides when it runs.
     */
    @Override
    public void removeItem(LocalData item, DataCallback callback) {
        adapter.removeItem(item, callback);
    }

    @Override
    public int indexOfPath(String path) {
        return adapter.indexOfPath(path);
    }

    @Override
    public boolean hasPendingData() {
        return adapter.hasPendingData();
    }

    /**
     * Flushing puts the last removed item back into the list, while removePendingData deletes it
     * from the store; the inner adapter holds that item, so both calls act on its state.
     */
    @Override
    public boolean flushPendingData() {
        return adapter.flushPendingData();
    }

    @Override
    public boolean removePendingData() {
        return adapter.removePendingData();
    }

    @Override
    public void onPathChanged(String path) {
        adapter.onPathChanged(path);
    }

    @Override
    public List<AsyncTask> createMetadataTasks(List<Integer> positions) {
        return adapter.createMetadataTasks(positions);
    }

    @Override
    public void cancelTasks(List<AsyncTask> tasks) {
        adapter.cancelTasks(tasks);
    }

    @Override
    public List<Integer> indexRange(int first, int last) {
        return adapter.indexRange(first, last);
    }
}

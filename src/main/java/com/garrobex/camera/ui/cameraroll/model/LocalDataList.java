package com.garrobex.camera.ui.cameraroll.model;

import com.garrobex.camera.system.datastore.adapter.LocalData;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera roll's items, newest first, looked up by file path. The store fills it on a
 * background thread while the adapter reads it, so every access is synchronized.
 */
public class LocalDataList {
    private final List<LocalData> items = new ArrayList<>();

    public synchronized int size() {
        return items.size();
    }

    public synchronized LocalData get(int index) {
        return items.get(index);
    }

    public synchronized void set(int index, LocalData data) {
        items.set(index, data);
    }

    public synchronized void add(int index, LocalData data) {
        items.add(index, data);
    }

    /**
     * Replaces all items with the given ones, in their order.
     */
    public synchronized void setAll(List<LocalData> data) {
        items.clear();
        items.addAll(data);
    }

    /**
     * @return the index of the item stored at path, or -1
     */
    public synchronized int indexOf(String path) {
        if (path != null) {
            for (int i = 0; i < items.size(); i++) {
                if (path.equals(items.get(i).getFilePath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public synchronized LocalData find(String path) {
        int index = indexOf(path);
        return index < 0 ? null : items.get(index);
    }

    /**
     * @return the index the removed item had, or -1 if no item is stored at path
     */
    public synchronized int remove(String path) {
        int index = indexOf(path);
        if (index >= 0) {
            items.remove(index);
        }
        return index;
    }
}

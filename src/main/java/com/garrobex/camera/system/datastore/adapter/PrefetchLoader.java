package com.garrobex.camera.system.datastore.adapter;

import android.os.AsyncTask;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the metadata of the visible items and of the given number of items on each side of them
 * as the view scrolls, cancelling the loads of items that left that range.
 */
public class PrefetchLoader<T extends DataAdapter> implements ItemScrollListener {
    private final int range;
    private final T loader;
    private final CameraDataSource source;
    private List<AsyncTask> tasks = new ArrayList<>();

    public PrefetchLoader(int range, T loader, CameraDataSource source) {
        this.range = range;
        this.loader = loader;
        this.source = source;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        int last = Math.min(firstVisible + visibleCount + range, source.getCount());
        loader.cancelTasks(tasks);
        tasks = loader.createMetadataTasks(loader.indexRange(firstVisible - range, last));
    }

    @Override
    public void clearState() {
        loader.cancelTasks(tasks);
        tasks = new ArrayList<>();
    }
}

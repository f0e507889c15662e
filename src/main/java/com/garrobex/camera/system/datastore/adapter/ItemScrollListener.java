package com.garrobex.camera.system.datastore.adapter;

import android.widget.AbsListView;

/**
 * Follows the scrolling of a camera roll view to load what comes into sight.
 */
public interface ItemScrollListener {

    void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount);

    /**
     * Forgets the last position and stops what it started.
     */
    void clearState();
}

/*
 * Keeps the camera roll's in-memory list of local media in step with a ContentStore and with file
 * deletions, and serves counts, items, views and thumbnails from that list. Refreshes come from
 * refresh(), media store change callbacks and storage mount events, and all go through
 * QueryScheduler. The scheduler debounces them and keeps at most one pending request; when that
 * request runs, a QueryTask lets the store fill the shared items list. Queries and removals run as
 * serial AsyncTasks and metadata loads run on the thread pool; their results go to the
 * DataAdapterListener and the DataListListener. A removed item stays pending until
 * flushPendingData reinserts it or removePendingData deletes it from the store, and a null adapter
 * listener stops all observers and parks the list behind a weak reference.
 */
package com.garrobex.camera.system.datastore.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.view.View;

import com.garrobex.camera.R;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.capture.burst.RankedItem;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.system.storage.StorageState;
import com.garrobex.camera.system.storage.StorageStateListener;
import com.garrobex.camera.system.storage.StorageVolume;
import com.garrobex.camera.ui.cameraroll.model.LocalDataList;
import com.garrobex.camera.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraDataAdapter implements DataAdapter, StorageStateListener {

    /**
     * Debounce window in milliseconds, compared against differences of System.currentTimeMillis in
     * QueryScheduler.
     */
    private static final long QUERY_DEBOUNCE = 250;
    private static final String TAG = "CameraDataAdapter";
    private final ContentStore store;
    /**
     * Passed to LocalData.bindView as its defaultId argument for every bound item.
     */
    private final int placeholderId = R.drawable.ic_camera_generic_picture;
    // the target view size
    private int thumbWidth = 1600, thumbHeight = 1600;
    // The observer updates the list of items when MediaStore changes.
    private MediaStoreObserver mediaStoreObserver = new MediaStoreObserver();
    // Listener notified when the metadata of items has been updated
    private DataListListener listener;
    // Image list
    private LocalDataList items;
    // The observer watches the default storage directory for deleted files.
    private ExternalStorageObserver internalObserver;
    // Scheduler to manage query requests
    private QueryScheduler scheduler = new QueryScheduler();
    // Created on demand by getLoader()
    private ItemScrollListener loader;
    /* Temporary storage for image list while listener is re-initializing */
    WeakReference<LocalDataList> cachedItems = null;
    // The last removed item, kept until it is either restored or deleted.
    private LocalData pendingData = null;
    // Handler to received data loaded events
    private DataAdapterListener adapterListener = null;
    // The observer watches a removable storage volume for deleted files.
    private ExternalStorageObserver externalObserver;
    // Set while the observers are unregistered
    private boolean observersPaused = false;
    /**
     * Cleared in setAdapterListener just before it decides whether to report onDataLoaded right
     * away.
     */
    private boolean loadStarted;


    public CameraDataAdapter(ContentStore store) {
        this.store = store;
        this.items = new LocalDataList();
        this.internalObserver = new ExternalStorageObserver(DefaultStorageSettings.ROOT_PATH);
    }

    @Override
    public ItemScrollListener getLoader() {
        // Created once and reused, so every caller shares the same loader instance.
        if (loader == null) {
            loader = new PrefetchLoader<>(10, this, this);
        }
        return loader;
    }

    @Override
    public void setListener(DataListListener newListener) {
        this.listener = newListener;
    }

    @Override
    public void refresh(boolean forced) {
        // The start and register calls do nothing when already active, so repeated refreshes never
        // register an observer twice before the store is requeried.
        internalObserver.startWatching2();
        if (externalObserver != null) {
            externalObserver.startWatching2();
        }
        mediaStoreObserver.register();
        // Request refresh from media store
        scheduler.scheduleQuery(forced);
    }

    @Override
    public AsyncTask updateMetadata(int position) {
        // Runs on the thread pool, so several metadata loads can overlap; the returned task can be
        // passed to cancelTasks.
        MetadataUpdateTask metadataUpdateTask = new MetadataUpdateTask();
        metadataUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{position});
        return metadataUpdateTask;
    }

    @Override
    public boolean isMetadataLoaded(int position) {
        // Out-of-range positions count as loaded, so createMetadataTasks never starts a task for
        // them.
        return position < 0 || position >= items.size() || items.get(position).isMetadataLoaded();
    }

    @Override
    public int getMediaType(int index) {
        // Returns the MediaType ordinal, or -1 for an index outside the list.
        return index < 0 || index >= items.size() ? -1 : items.get(index).getMediaType().ordinal();
    }

    @Override
    public LocalData getData(int index) {
        return index < 0 || index >= items.size() ? null : items.get(index);
    }

    @Override
    public void setSize(int width, int height) {
        this.thumbWidth = width;
        this.thumbHeight = height;
    }

    // populates the view for the item at index
    @Override
    public View bindView(Context context, View convertView, int index, LocalData.UpdateListener listener) {
        View view = null;
        // An out-of-range index or a null entry gives a null view.
        if (index < this.items.size() && index >= 0) {
            LocalData data = items.get(index);
            if (data != null) {
                view = data.bindView(context, convertView, thumbWidth, thumbHeight, placeholderId,
                                     this, false, listener);
            }
        }
        return view;
    }

    @Override
    public void loadThumbnail(Context context, LocalData data, View container,
                              int availableWidth, int availableHeight) {
        // The available size arguments are not used; the thumbnail is sized by the values from
        // setSize, which are 1600 by 1600 until it is called.
        data.loadThumbnail(context, thumbWidth, thumbHeight, container, this);
    }

    @Override
    public void setAdapterListener(DataAdapterListener newListener) {
        // The old listener is kept to detect the change from null to non-null: observers are
        // registered only then, so swapping one listener for another neither re-registers them nor
        // refreshes.
        DataAdapterListener oldListener = this.adapterListener;
        this.adapterListener = newListener;
        if (adapterListener == null) {
            unregisterObservers();
        } else {
            loadStarted = false;
            if (oldListener == null) {
                registerObservers();
            }
            // Nothing in this class sets loadStarted back to true, so every non-null listener is
            // told at once whether the list currently has items.
            if (!loadStarted) {
                adapterListener.onDataLoaded(items.size() != 0);
            }
        }
    }

    private void unregisterObservers() {
        // stop the scheduler from loading
        observersPaused = true;
        internalObserver.stopWatching2();
        if (externalObserver != null) {
            externalObserver.stopWatching2();
        }
        mediaStoreObserver.unregister();
        // cache current list while no listener is set
        if (items.size() > 0) {
            cachedItems = new WeakReference<LocalDataList>(items);
            // replace the foreground list
            items = new LocalDataList();
        }
    }

    private void registerObservers() {
        // start the scheduler for loading
        observersPaused = false;
        // Restore last known list
        if (cachedItems != null) {
            LocalDataList temp = cachedItems.get();
            if (temp == null) {
                Logger.info(TAG, "mImagesWR GCed");
            } else {
                items = temp;
            }
            cachedItems = null;
        }
        // The forced refresh restarts every observer and requeries the store into whichever list
        // is now current.
        refresh(true);
    }

    /**
     * A capture of the running session is listed from its start, until the store lists its saved
     * photo or video in its place.
     */
    @Override
    public void addCapture(Capture capture) {
        insertItem(capture);
    }

    @Override
    public boolean isPlaceholder(int position) {
        // Out-of-range positions are treated as placeholders; an item in range is one when it is
        // read-only.
        return position < this.items.size() && position >= 0 ? items.get(position).isReadOnly() : true;
    }

    @Override
    public boolean containsPath(String path) {
        return items.indexOf(path) >= 0;
    }

    @Override
    public void removeItem(LocalData targetItem, DataCallback callback) {
        // Uses the serial executor, so the removal is ordered with queued queries and other
        // removals that use it too.
        new RemoveTask(targetItem, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public int indexOfPath(String path) {
        return items.indexOf(path);
    }

    /**
     * A removed item is "pending" until it is either restored to the list
     * or deleted.
     */
    @Override
    public boolean hasPendingData() {
        return pendingData != null;
    }

    @Override
    public boolean flushPendingData() {
        boolean updated = false;
        if (pendingData != null) {
            // The field is cleared before reinserting, so the restored item is no longer pending;
            // insertItem puts it back at its ranked position and reports onDataInserted.
            LocalData pending = pendingData;
            pendingData = null;
            insertItem(pending);
            updated = true;
        }
        return updated;
    }

    @Override
    public boolean removePendingData() {
        boolean updated = false;
        if (pendingData != null) {
            // Deletes the pending item from the store in the background; the list no longer holds
            // it, since RemoveTask already took it out.
            new DeleteTask().execute(new LocalData[]{pendingData});
            pendingData = null;
            updated = true;
        }
        return updated;
    }

    @Override
    public void onPathChanged(String path) {
        // The item is reloaded from the store: a null reload is reported to the listener as a
        // removal, and otherwise the new entry replaces the old one at the same position.
        int position = indexOfPath(path);
        if (position != -1) {
            LocalData originData = items.get(position);
            LocalData newEntry = originData.reloadFrom(store);
            if (newEntry == null) {
                if (adapterListener != null) {
                    adapterListener.onDataRemoved(originData);
                }
            } else {
                replaceItem(position, newEntry);
            }
        }
    }

    private void replaceItem(final int position, final LocalData replacement) {
        items.set(position, replacement);
        if (adapterListener != null) {
            // The filter asks the listener to update only items whose secondary key matches the
            // replacement's, and never to remove any.
            adapterListener.onDataUpdated(new CameraDataSource.DataFilter() {
                @Override
                public boolean shouldRemove(LocalData localData) {
                    return false;
                }

                @Override
                public boolean shouldUpdate(LocalData localData) {
                    return localData != null && replacement != null && localData
                            .getSecondaryKey() == replacement.getSecondaryKey();
                }
            });
        }
    }

    private void insertItem(LocalData newImage) {
        //check exist or not
        boolean isUpdate = false;
        int newIndex;
        // Example: in a list of three items where the new item compares below the first two and
        // not below the third, the loop stops at newIndex 2 and the item goes between them.
        Comparator<RankedItem> comparator = new RankedItem.RankComparator();
        // The list is newest first: skips every item that ranks after the new one; newIndex ends
        // at the first item it does not rank before, or at the end.
        for (newIndex = 0; newIndex < items.size()
                && comparator.compare(newImage, items.get(newIndex)) < 0; newIndex++) {
        }
        //the item may already have been inserted by the observer
        if (newIndex == 0 && items.size() > 0 && comparator.compare(newImage, items.get(newIndex)) == 0) {
            // Only position 0 is checked for an equal item; an equal item further down does not
            // stop the insert.
            Logger.warn("CameraDataAdapter", "insertData issue," +
                    "maybe it had ever added this local data during the observer onchange");
        } else {
            isUpdate = true;
        }

        if (isUpdate) {
            items.add(newIndex, newImage);
            Logger.info(TAG, "insert into list. new size:" + items.size());
        }
        // The listener receives the same index the item was inserted at, so it can shift its own
        // positions to match.
        if (isUpdate && adapterListener != null) {
            adapterListener.onDataInserted(newIndex, newImage);
        }
    }


    /**
     * Starts metadata update tasks for the positions whose metadata is not
     * loaded yet.
     */
    @Override
    public List<AsyncTask> createMetadataTasks(List<Integer> srcPositions) {
        // Positions already loaded or out of range are skipped, so the returned list can be
        // shorter than srcPositions, or empty.
        List<AsyncTask> tasks = new ArrayList<>();
        for (Integer index : srcPositions) {
            if (!isMetadataLoaded(index)) {
                tasks.add(updateMetadata(index));
            }
        }
        return tasks;
    }

    @Override
    public void cancelTasks(List<AsyncTask> tasks) {
        for (AsyncTask task : tasks) {
            if (task != null) {
                // cancel(false) lets a task that is already running finish its background work;
                // null entries are ignored.
                task.cancel(false);
            }
        }
    }

    @Override
    public List<Integer> indexRange(int inFirst, int inLast) {
        List<Integer> indexRange = new ArrayList<>();
        // The start is clamped to 0 and the end is exclusive: indexRange(-2, 3) gives [0, 1, 2],
        // and an inLast at or below the start gives an empty list.
        for (int index = Math.max(0, inFirst); index < inLast; index++) {
            indexRange.add(index);
        }

        return indexRange;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void onStorageStateChanged(StorageState state, StorageVolume storageVolume) {
        switch (state) {
        case MOUNTED:
            // Only removable volumes get an observer; it is created on the first such mount and
            // reused after that.
            if (storageVolume.isRemovable()) {
                if (externalObserver == null) {
                    // Only listen of removable storage
                    externalObserver = new ExternalStorageObserver(storageVolume.getPath());
                }
                // While observers are paused the observer is only created; the refresh from
                // registerObservers starts it later.
                if (!observersPaused) {
                    externalObserver.startWatching2();
                }
                Logger.noOpLog(TAG, "External File System Mounted");
            }
            break;
        case UNMOUNTED:
            handleUnmount(storageVolume);
            break;
        }
    }

    private void handleUnmount(StorageVolume storageVolume) {
        if (externalObserver != null) {
            if (storageVolume.isRemovable()) {
                Logger.noOpLog(TAG, "External File System UN-Mounted");
                // isWatching is false once startWatching2 has started the observer, so a running
                // observer is stopped and the store is requeried; the observer is then dropped, so
                // the next mount creates a new one.
                if (!externalObserver.isWatching()) {
                    externalObserver.stopWatching2();
                    refresh(true);
                }
                externalObserver = null;
            }
        }
    }

    // Observer to watch for Media Store updates
    class MediaStoreObserver extends ContentObserver {
        /**
         * Guards both calls so the store sees each registration and unregistration only once, for
         * both the primary and the secondary source.
         */
        boolean unregistered = true;

        MediaStoreObserver() {
            // No handler is given, so onChange is not posted to any particular Looper.
            super(null);
        }

        public void register() {
            if (unregistered) {
                unregistered = false;
                store.registerPrimaryObserver(this);
                store.registerSecondaryObserver(this);
            }
        }

        public void unregister() {
            if (!unregistered) {
                unregistered = true;
                store.unregisterPrimaryObserver(this);
                store.unregisterSecondaryObserver(this);
            }
        }

        /**
         * Every change forces a query; bursts of changes are merged by the scheduler's debounce
         * and its pending-request check.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            /* Update the list */
            refresh(true);
        }
    }

    /**
     * QueryScheduler is used to manage the query requests. A request received
     * while another one is still pending is skipped.
     */
    private class QueryScheduler {
        /**
         * The request waiting to run; while it is non-null, new requests are skipped unless a
         * forced one replaces a non-forced one.
         */
        QueryTimerTask pendingTask = null;
        /**
         * Incremented for each task created, giving each one its queryId.
         */
        int queryCount = 0;
        /**
         * Time the last request was accepted; it is 0 until then, so the first request runs at
         * once.
         */
        long lastQueryTime = 0L;

        /**
         * Runs the query right away, or after QUERY_DEBOUNCE if the last query
         * was started less than QUERY_DEBOUNCE ago.
         */
        public void scheduleQuery(boolean forced) {
            QueryTimerTask task = null;
            synchronized (this) {
                // a forced request replaces a pending request that is not forced
                if (forced && pendingTask != null && pendingTask.forced == false) {
                    Logger.noOpLog(TAG, "QueryTask cancelled");
                    pendingTask.cancel();
                    pendingTask = null;
                }

                if (pendingTask == null) {
                    task = new QueryTimerTask(forced, ++queryCount);
                    pendingTask = task;
                }
            }
            if (task == null) {
                Logger.noOpLog(TAG, "duplicate QueryTask skipped " + forced);
            } else {
                // Example: if the last request was accepted 100 ms ago, diff is 100 and the task
                // runs on a new Timer after 150 ms; after 300 ms it would run at once. A negative
                // diff is only logged, and its absolute value decides.
                long curTime = System.currentTimeMillis();
                long diff = curTime - lastQueryTime;
                if (diff < 0) {
                    Logger.error(TAG, "Invalid querytime or curtime");
                }
                if (Math.abs(diff) > QUERY_DEBOUNCE) {
                    task.run();
                } else {
                    Timer timer = new Timer();
                    long delay = QUERY_DEBOUNCE - diff;
                    timer.schedule(task, delay);
                    Logger.noOpLog(TAG, "QueryTask " + forced + " scheduled in " + delay);
                }
                // Updated even when the task is delayed, so each accepted request restarts the
                // window.
                lastQueryTime = curTime;
            }
        }

        protected synchronized void onQueryFinished(QueryTask query) {
            // Only a matching id clears the slot, so a QueryTask from a replaced request does not
            // clear the newer one that is pending.
            if (pendingTask.queryId == query.getQueryId()) {
                pendingTask = null;
            }
        }

        class QueryTimerTask extends TimerTask {
            final int queryId;
            final boolean forced;

            QueryTimerTask(boolean forced, int queryId) {
                this.queryId = queryId;
                this.forced = forced;
            }

            @Override
            public void run() {
                // The query always runs on the serial executor, whether run() is called directly
                // or from the Timer thread.
                QueryTask task = new QueryTask(forced, queryId);
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    // Observer to watch a storage directory for deleted files
    private class ExternalStorageObserver extends FileObserver {
        private String directory;
        /**
         * True while the observer is not started: startWatching2 clears it and stopWatching2 sets
         * it again, so calling either twice has no extra effect.
         */
        private boolean watching = true;

        public ExternalStorageObserver(String path) {
            super(path);
            // DELETE events give a name relative to the watched directory, so a trailing separator
            // is ensured: DCIM plus photo.jpg becomes DCIM/photo.jpg.
            directory = path.endsWith(File.separator) ? path : path + File.separator;
        }

        public void startWatching2() {
            if (watching) {
                watching = false;
                startWatching();
            }
        }

        public void stopWatching2() {
            if (!watching) {
                watching = true;
                stopWatching();
            }
        }

        public boolean isWatching() {
            return watching;
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
            case FileObserver.DELETE:
                // Only deleted files that are in the list are acted on; a RemoveTask without a
                // callback still makes the item the pending one.
                LocalData item = items.find(directory + path);
                if (item != null) {
                    new RemoveTask(item, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
                break;
            }
        }
    }

    // Task to query Media Store
    private class QueryTask extends AsyncTask {
        private final int queryId;
        private boolean forced;

        public QueryTask(boolean forced, int queryId) {
            this.forced = forced;
            this.queryId = queryId;
        }

        public int getQueryId() {
            return queryId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runQuery(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((QueryResult) result);
        }

        protected QueryResult runQuery(Object[] params) {
            Logger.noOpLog(TAG, "QueryTask start " + forced);
            // The pending slot is freed as the query starts, so requests that arrive during the
            // query queue a new one instead of being skipped.
            scheduler.onQueryFinished(this);
            // The store fills the shared items list directly and is given the pending item; its
            // result is the flag later passed to onDataLoaded.
            boolean loadedVideo = store.query(items, forced, pendingData);
            Logger.noOpLog(TAG, "QueryTask done");
            return new QueryResult(store.getLastPhoto(), store.getLastVideo(), loadedVideo);
        }

        protected void onLoadFinished(QueryResult result) {
            Logger.verbose("CameraDataAdapter", "load done lastPhoto=" + result.lastPhoto +
                    " lastVideo=" + result.lastVideo);
            if (adapterListener != null) {
                adapterListener.onDataLoaded(result.isVideoLoaded());
            }
        }
    }

    // Task to remove an item from the list
    private class RemoveTask extends AsyncTask {
        private final LocalData item;
        DataCallback callback;

        public RemoveTask(LocalData item, DataCallback callback) {
            this.item = item;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return removeFromList(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRemoved((Boolean) result);
        }

        protected Boolean removeFromList(Object[] params) {
            Logger.noOpLog(TAG, "RemoveTask " + item.getFilePath());
            // Removal is by file path; a path not in the list gives false, and onRemoved then does
            // nothing.
            return items.remove(item.getFilePath()) >= 0 ? true : false;
        }

        protected void onRemoved(Boolean success) {
            if (success) {
                // Any earlier pending item is deleted from the store first, so only the latest
                // removal can be undone with flushPendingData.
                removePendingData();
                pendingData = item;
                if (adapterListener != null) {
                    adapterListener.onDataRemoved(item);
                }
                if (callback != null) {
                    callback.onItemRemoved(item);
                }
            }
        }
    }

    private class MetadataUpdateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadMetadata((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            notifyUpdated((List<LocalData>) result);
        }

        protected List<LocalData> loadMetadata(Integer[] params) {
            Logger.noOpLog(TAG, "MetadataUpdateTask start");
            ArrayList<LocalData> updated = new ArrayList<LocalData>();
            for (Integer position : params) {
                // Positions are checked again against the current list size, and ones now out of
                // range are skipped.
                if (position >= 0 && position < items.size()) {
                    LocalData data = items.get(position);
                    // Only items whose load returns true are collected and later reported.
                    if (MetadataLoader.loadMetadata(data)) {
                        updated.add(data);
                    }
                }
            }
            Logger.noOpLog(TAG, "MetadataUpdateTask done");
            return updated;
        }


        protected void notifyUpdated(final List<LocalData> updated) {
            if (adapterListener != null) {
                // The filter marks for update exactly the items loaded by this task.
                adapterListener.onDataUpdated(new CameraDataSource.DataFilter() {
                    @Override
                    public boolean shouldRemove(LocalData localData) {
                        return false;
                    }

                    @Override
                    public boolean shouldUpdate(LocalData localData) {
                        return updated.contains(localData);
                    }
                });
            }
            // The metadata listener is called even when the list is empty.
            if (listener != null) {
                listener.onMetadataUpdated(updated);
            }
        }
    }

    /**
     * Carries the store's last photo and video values, which onLoadFinished logs, and the flag
     * that is passed to onDataLoaded.
     */
    private static class QueryResult {
        public long lastPhoto;
        public long lastVideo;
        boolean videoLoaded;

        public QueryResult(long lastPhoto, long lastVideo, boolean videoLoaded) {
            this.lastPhoto = lastPhoto;
            this.lastVideo = lastVideo;
            this.videoLoaded = videoLoaded;
        }

        public boolean isVideoLoaded() {
            return videoLoaded;
        }
    }

    private class DeleteTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return deleteItems((LocalData[]) params);
        }

        protected Void deleteItems(LocalData[] params) {
            for (int i = 0; i < params.length; i++) {
                // Items that do not support operation 2 are only logged and stay in the store.
                if (!params[i].supportsOperation(2)) {
                    Logger.verbose(TAG, "Deletion is not supported:" + params[i]);
                } else {
                    params[i].removeFrom(store);
                }
            }
            return null;
        }
    }
}

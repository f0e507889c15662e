package com.garrobex.camera.system.monitors.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.garrobex.camera.system.model.Thumbnail;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.system.datastore.adapter.CameraDataSource;
import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.DataAdapterListener;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads the thumbnail of the latest item of the data adapter.
 */
public class CameraThumbnailMonitor extends ThumbnailMonitor
    implements ContentStore.DataStoreListener, DataAdapterListener {
  private static final String TAG = "TM";
  private final DataAdapter dataAdapter;
  private final ContentStore dataStore;
  /**
   * Starts out idle. start only takes effect from the idle state, so repeated calls while running
   * do nothing.
   */
  private boolean idle = true;
  private boolean paused;
  private final ArrayList<ThumbnailLoaderTask> loaderTasks = new ArrayList<ThumbnailLoaderTask>(5);

  /**
   * While true, stop leaves this monitor attached to the data adapter. start clears it.
   */
  private boolean suppressed = false;
  private LocalData lastData = null;
  private Capture currentData = null;
  /**
   * -1 means nothing is loaded. Otherwise it holds the secondary key of the item being shown or
   * loaded.
   */
  private long currentId = -1;

  public CameraThumbnailMonitor(Context context, ContentStore dataStore, DataAdapter dataAdapter) {
    this.dataAdapter = dataAdapter;
    this.dataStore = dataStore;
  }

  @Override
  public long getThumbnailId() {
    return currentId;
  }

  private void notifyThumbnail(final Thumbnail thumbnail, ThumbnailInfo thumbnailInfo,
                               final int capture) {
    for (final ThumbnailListener listener : listeners) {
      if (listener != null) {
        listener.onThumbnailLoaded(thumbnail, thumbnailInfo, capture);
      }
    }
  }

  private void notifyStatus(final int capture) {
    for (final ThumbnailListener listener : listeners) {
      if (listener != null) {
        listener.onThumbnailFinalized(capture);
      }
    }
  }

  private void notifyEmpty() {
    for (final ThumbnailListener listener : listeners) {
      if (listener != null) {
        listener.onThumbnailReset();
      }
    }
  }

  @Override
  public void stop() {
    idle = true;
    currentId = -1;
    lastData = null;
    // Pending loads are cancelled, so their results are not delivered after stop.
    cancelAll();
    // Make sure to release the data adapter unless it's been temporarily suppressed
    if (!suppressed) {
      dataAdapter.setAdapterListener(null);
    }
    currentData = null;
  }

  @Override
  public void start() {
    // When paused, the monitor is marked running but does not attach to the adapter.
    if (idle) {
      idle = false;
      if (!paused) {
        dataAdapter.setAdapterListener(this);
      }
      suppressed = false;
    }
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
    // While running, pausing detaches from the adapter and clearing paused attaches again.
    if (!idle) {
      dataAdapter.setAdapterListener(this.paused ? null : this);
    }
  }

  @Override
  public boolean isPaused() {
    return this.paused;
  }

  /**
   * Suppress monitoring. This will stop the thumbnail monitor from releasing the DataAdapter
   * following a pause so that local data sources continue to work.
   */
  @Override
  public void suppress() {
    this.suppressed = true;
  }

  // DataAdapterListener, DataStoreListener

  @Override
  public void onDataLoaded(boolean b) {
    reloadLast();
  }

  @Override
  public void onDataUpdated(CameraDataSource.DataFilter dataFilter) {
    currentData = null;
    reloadLast();
  }

  @Override
  public void onDataInserted(int operation, LocalData data) {
    // Only operation 0 clears the current capture and reloads.
    if (operation == 0) {
      currentData = null;
      reloadLast();
    }
  }

  @Override
  public void onDataRemoved(LocalData data) {
    // An update matches when it is the same instance as the last item, or when it shares a file
    // path with the current capture.
    if ((data == lastData) || isCurrent(data)) {
      currentData = null;
      reloadLast();
    }
  }

  @Override
  public void onCaptureScanned(Uri oldUri, Uri newUri) {
    // Noop.
  }

  @Override
  public void onCaptureSaved(Uri uri) {
    // Noop.
  }

  /**
   * @return the first {@link LocalData} item of the data adapter
   */
  @Override
  public final LocalData getLastData() {
    Logger.info(TAG, "DataAdapter count: " + dataAdapter.getCount());
    // Index 0 is treated as the most recent item, and it may be null when the adapter is empty.
    return dataAdapter.getData(0);
  }

  /**
   * Will create bitmap
   *
   * @param rotation type of local data, view {@link LocalData} for information.
   * @param id       The key of the media
   * @return bitmap of the thumbnail, null otherwise.
   */
  private Bitmap createThumbnail(int rotation, long id) {
    Logger.noOpLog(TAG, "triggerThumbnailCreation: id: " + id + " type: " + rotation);
    Bitmap bitmap = null;

    // A rotation value of 4 reads a video thumbnail. Any other value reads an image thumbnail.
    if (rotation == 4) {
      bitmap = dataStore.getVideoThumbnail(id);
    } else {
      bitmap = dataStore.getImageThumbnail(id);
    }
    return bitmap;
  }

  /**
   * returns the orientation this image was taken in, or 0 for other store types.
   */
  private int fetchOrientation(int type, long id) {
    int exifOrientation = 0;
    // Only type 1 queries the store. decodeThumbnail passes 3 for rotation 4, so videos always get
    // orientation 0.
    if (type == 1) {
      exifOrientation = dataStore.getImageOrientation(id);
    }
    return exifOrientation;
  }

  private boolean isCurrent(LocalData data) {
    // A null file path on the current capture, or a null item, never counts as current.
    return (currentData != null
        && currentData.getFilePath() != null
        && data != null
        && currentData.getFilePath().equals(data.getFilePath()));
  }

  /**
   * Load the last captured {@link LocalData}.
   */
  public void reloadLast() {
    // The same instance as last time is not reloaded. A null item notifies empty on every call.
    // lastData is updated in both cases.
    LocalData data = getLastData();
    if (data == null) {
      Logger.noOpLog(TAG, "loadLastThumbnail null");
      notifyEmpty();
    } else if (lastData != data) {
      Logger.noOpLog(TAG, "loadLastThumbnail " + data.getSecondaryKey());
      loadThumbnail(data);
    }
    lastData = data;
  }

  /**
   * Main method of thumbnail loading.
   */
  private void loadThumbnail(LocalData data) {
    // currentId is assigned before the duplicate check, so any older task still running will see
    // its result rejected in deliverResult.
    currentId = data.getSecondaryKey();
    // Keys of zero or below skip the background loader. Only Capture items are then shown, using
    // their in-memory bitmap.
    if (currentId > 0) {
      if (!isCurrent(data)) {
        synchronized (loaderTasks) {
          for (int i = 0, count = loaderTasks.size(); i < count; i++) {
            // Only one load per key may be in flight at once.
            if (loaderTasks.get(i).getTaskId() == currentId) {
              // Preventing multiple loads of same id at once
              return;
            }
          }
          ThumbnailLoaderTask task = new ThumbnailLoaderTask();
          task.setTaskId(currentId);
          loaderTasks.add(task);
          // AsyncTask.execute must run on the main thread. The result then arrives on it in
          // onPostExecute.
          task.execute(data);
        }
      } else {
        Logger.noOpLog(TAG, "loadThumbnailInBackground ignore thumbnail-update:" +
            currentData.getCaptureId());
        notifyStatus(currentData.getCaptureId());
      }
    } else if (data instanceof Capture) {
      // no secondary key; fall back to the capture's own bitmap
      Capture capture = (Capture) data;
      Bitmap thumbnail = ((Capture) data).getBitmap();
      Logger.noOpLog(TAG, "loadThumb " + (thumbnail != null));
      if (thumbnail != null) {
        // The third argument is the key that deliverResult compares with currentId.
        notifyThumbnail(new Thumbnail(thumbnail, 0, currentId),
            ThumbnailInfo.SOURCE_CAPTURE, capture.getCaptureId());
        // Remembered so later updates with the same file path only refresh capture status instead
        // of reloading.
        currentData = capture;
      }
    }
  }

  /**
   * Remove the task from the list of Async Tasks
   *
   * @param task an async task
   */
  private void removeTask(AsyncTask task) {
    loaderTasks.remove(task);
  }

  /**
   * Cancel all async background tasks that are pending
   */
  private void cancelAll() {
    synchronized (loaderTasks) {
      for (AsyncTask task : loaderTasks)
        task.cancel(false);
      loaderTasks.clear();
    }
  }

  /**
   * Generate the thumbnail in background thread.
   *
   * The parameters given are<br>
   * 1) {@link LocalData} instance of the thumbnail<br>
   *
   * Results given are, a single {@link Thumbnail} instance<br>
   */
  private class ThumbnailLoaderTask extends AsyncTask<LocalData, Void, Thumbnail> {
    private long taskId;  // secondary key

    /**
     * Thumbnail generation in separate thread
     *
     * @param params view desc above
     * @return result view desc above
     */
    @Override
    protected Thumbnail doInBackground(LocalData... params) {
      return decodeThumbnail(params);
    }

    /**
     * will update the UI using the result view desc above
     */
    @Override
    protected void onPostExecute(Thumbnail result) {
      deliverResult(result);
    }

    protected Thumbnail decodeThumbnail(LocalData... params) {
      Thumbnail thumbnail = null;
      try {
        if (!isCancelled()) {
          // Cancellation is checked again before each costly step: the orientation query, the file
          // check and the bitmap decode.
          long key = params[0].getSecondaryKey();
          int orientation = fetchOrientation(
              (params[0].getRotation() == 4 ?
                  3 :
                  1), key);
          if (!isCancelled()) {
            File file = new File(params[0].getFilePath());
            // A missing or empty file yields no thumbnail.
            if (file.exists() && file.length() > 0) {
              Bitmap bmp = createThumbnail(params[0].getRotation(), key);
              if (!isCancelled() && bmp != null) {
                thumbnail = new Thumbnail(bmp, orientation, key);
              }
            } else {
              Logger.warn(TAG, "Thumbnail extraction skipped as file size is null: " +
                  params[0].getFilePath());
            }
          }
        }
      } catch (Exception e) {
        // Any exception yields a null result, so deliverResult only removes the task.
        Logger.error(TAG, "BackgroundLoaderTask:: uncaught exception" + e.toString());
      }
      return thumbnail;
    }

    protected void deliverResult(Thumbnail result) {
      if (result != null) {
        // A result whose key is no longer current is dropped. For example, a task for key 12
        // finishing after currentId became 15 is ignored.
        if (result.getTimestamp() == currentId) {
          Logger.noOpLog(TAG, "onPostExecute thumbnail found " + result.getTimestamp());
          // File-system thumbnails carry no capture id, so -1 is passed.
          notifyThumbnail(result, ThumbnailInfo.SOURCE_FILE_SYSTEM, -1);
        } else {
          Logger.noOpLog(TAG, "onPostExecute ignoring stale result " + result.getTimestamp()
              + " != " + currentId);
        }
      }
      removeTask(this);
    }

    @Override
    protected void onCancelled() {
      // After cancelAll has cleared the list, this removal finds nothing.
      removeTask(this);
    }

    public long getTaskId() {
      return taskId;
    }

    public void setTaskId(long mTaskId) {
      this.taskId = mTaskId;
    }
  }
}

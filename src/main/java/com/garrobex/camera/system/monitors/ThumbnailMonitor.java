package com.garrobex.camera.system.monitors;

import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.system.model.Thumbnail;
import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * Follows the latest item of the camera roll and reports its thumbnail to the ThumbnailListeners.
 */
public abstract class ThumbnailMonitor extends ListenerRegistry<ThumbnailMonitor.ThumbnailListener> {

    /**
     * Where a thumbnail came from: the bitmap of a capture still in progress, or the saved file.
     */
    public enum ThumbnailInfo {
        SOURCE_CAPTURE, SOURCE_FILE_SYSTEM
    }

    public interface ThumbnailListener {
        void onThumbnailLoaded(Thumbnail thumbnail, ThumbnailInfo info, int captureId);

        /**
         * The capture with this id, whose thumbnail was shown already, has been updated.
         */
        void onThumbnailFinalized(int captureId);

        /**
         * The camera roll is empty, so there is no thumbnail.
         */
        void onThumbnailReset();
    }

    /**
     * @return the key of the item whose thumbnail is shown or loading, or -1 if none
     */
    public abstract long getThumbnailId();

    public abstract void start();

    public abstract void stop();

    public abstract boolean isPaused();

    public abstract void suppress();

    public abstract LocalData getLastData();
}

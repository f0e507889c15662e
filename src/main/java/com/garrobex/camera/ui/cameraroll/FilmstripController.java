package com.garrobex.camera.ui.cameraroll;

import com.garrobex.camera.system.datastore.adapter.DataAdapter;
import com.garrobex.camera.system.datastore.adapter.LocalData;

/**
 * Drives the filmstrip view: its data, its gap, its current item and whether it shows that item
 * full screen (scale one) or zoomed out among its neighbours (the filmstrip).
 */
public interface FilmstripController {

    void resume();

    void pause();

    void setGap(int gap);

    /**
     * @return the adapter index of the item in the centre, or -1 when there is none
     */
    int getCurrentIndex();

    LocalData getCurrentData();

    void setDataAdapter(DataAdapter adapter);

    /** True while the items are shown zoomed out, side by side. */
    boolean isZoomedOut();

    /** True while the current item fills the screen. */
    boolean isScaleOne();

    void setListener(FilmstripListener listener);

    void goToFilmstrip();

    /**
     * The filmstrip was slid out of sight.
     */
    void onHidden();

    /**
     * Hears what happens to the filmstrip's items. Indexes are adapter indexes.
     */
    interface FilmstripListener {

        /** The current item or the scale changed. */
        void onScaleChanged(int index, float scale);

        void onDataFocusChanged(int previousIndex, int newIndex);

        void onVisibleRangeChanged(int first, int last, int count);

        void onItemRefreshed(int index);

        /** The items were built anew from the adapter. */
        void onDataReloaded();

        /** The current item was zoomed out into the filmstrip. */
        void onItemEntered(int index);

        /** The current item left the zoomed-out filmstrip. */
        void onItemExited(int index);

        /** The current item settled full screen. */
        void onItemSettled(int index);

        void onItemDragStart(int index);

        void onItemZoomIn(int index);

        void onItemZoomOut(int index);

        void onItemScaleChanged(int index);
    }
}

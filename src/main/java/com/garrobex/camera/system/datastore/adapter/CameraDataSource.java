package com.garrobex.camera.system.datastore.adapter;

import android.content.Context;
import android.view.View;

public interface CameraDataSource extends DataSource {

    /**
     * bind the data(media item) to the view
     * @param context
     * @param convertView
     * @param index the index of this data in the list
     * @param listener
     * @return
     */
    View bindView(Context context, View convertView, int index,
                  LocalData.UpdateListener listener);

    /**
     * The second argument is the height; both values are stored for later binds and loads.
     */
    void setSize(int availbleWidth, int i);

    void loadThumbnail(final Context context, LocalData data, View container,
                       int availableWidth, int availableHeight);

    boolean containsPath(final String path);

    int getMediaType(int index);

    LocalData getData(int position);

    int getCount();

    boolean isPlaceholder(int positionForPath);

    /**
     * Sent with update notifications to decide, item by item, what to drop or refresh.
     */
    interface DataFilter {

        boolean shouldRemove(LocalData localData);

        boolean shouldUpdate(LocalData localData);
    }
}

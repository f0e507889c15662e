/*
 * Holds one media store row (uri, id, path, title, mime type, date taken in milliseconds, size,
 * orientation and photo or video kind) in final fields, plus a metadata bundle that is filled in
 * later. ContentStore builds these items from its query rows, and removeFrom and reloadFrom hand
 * an item back to the store to delete it or to read it again by uri. bindView fills a new or
 * reused view: a photo shows the placeholder until a background decode brings its thumbnail, and a
 * video shows the placeholder under a play button. The container's tag records which item a view
 * shows, so a decode that finishes late cannot draw over a view that now shows another item.
 */
package com.garrobex.camera.system.datastore.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.camera.R;
import com.garrobex.camera.system.datastore.ContentStore;
import com.garrobex.camera.ui.cameraroll.model.MediaType;
import com.garrobex.camera.ui.cameraroll.model.PreviewHolder;
import com.garrobex.camera.util.ImageUtils;

import java.io.File;

/**
 * A photo or video of the camera roll as the media store lists it.
 */
public class ImageData implements LocalData {
    private final Uri uri;
    private final long id;
    private final String path;
    private final String title;
    private final String mimeType;
    private final long dateTakenMs;
    private final int width;
    private final int height;
    private final int orientation;
    private final MediaType mediaType;
    /**
     * isMetadataLoaded reads MetadataLoader.KEY_LOADED from this bundle, so invalidate, which
     * clears it, makes the item report its metadata unloaded again.
     */
    private final Bundle metadata = new Bundle();

    public ImageData(Uri uri, long id, String path, String title, String mimeType, long dateTakenMs,
                     int width, int height, int orientation, MediaType mediaType) {
        this.uri = uri;
        this.id = id;
        this.path = path;
        this.title = title;
        this.mimeType = mimeType;
        this.dateTakenMs = dateTakenMs;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.mediaType = mediaType;
    }

    @Override
    public long getPrimaryKey() {
        // The primary key keeps milliseconds; ContentStore compares the secondary key, the id,
        // with the newest ids it has seen.
        return dateTakenMs;
    }

    /**
     * The media store id.
     */
    @Override
    public long getSecondaryKey() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getFilePath() {
        return path;
    }

    /**
     * In seconds, as for captures.
     */
    @Override
    public long getDateTaken() {
        // The integer division truncates, e.g. 12345 ms gives 12 s; ContentStore.query merges
        // photos and videos by this value, so items taken within the same second tie, and the
        // photo is then listed first.
        return dateTakenMs / 1000;
    }

    @Override
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * 4 for a video, 3 for a photo, as the thumbnail monitor reads it.
     */
    @Override
    public int getRotation() {
        return mediaType == MediaType.VIDEO ? 4 : 3;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public Bundle getMetadata() {
        return metadata;
    }

    @Override
    public boolean isMetadataLoaded() {
        return metadata.getBoolean(MetadataLoader.KEY_LOADED);
    }

    @Override
    public void invalidate() {
        metadata.clear();
    }

    @Override
    public View bindView(Context context, View convertView, int reqWidth, int reqHeight, int defaultId,
                         DataAdapter adapter, boolean loadMetadata, UpdateListener listener) {
        if (mediaType == MediaType.VIDEO) {
            return bindVideoView(context, convertView, defaultId, listener);
        }
        ImageView imageView = (ImageView) convertView;
        // A reused convertView must already be an ImageView for the cast above to succeed.
        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.filmstrip_image, null);
            imageView.setTag(R.id.mediadata_tag_viewtype, mediaType.ordinal());
        }
        // The placeholder goes in first, so a reused view does not keep showing its previous item
        // while the decode runs.
        imageView.setImageResource(defaultId);
        loadThumbnail(context, reqWidth, reqHeight, imageView, adapter);
        return imageView;
    }

    /**
     * A video shows the placeholder under a play button, which hands the video's uri and path to
     * the listener to open it.
     */
    private View bindVideoView(Context context, View convertView, int defaultId, final UpdateListener listener) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.filmstrip_video, null);
            view.setTag(R.id.mediadata_tag_viewtype, mediaType.ordinal());
        }
        ((ImageView) view.findViewById(R.id.filmstrip_video_image)).setImageResource(defaultId);
        view.findViewById(R.id.filmstrip_video_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click hands over the uri and path of this item, captured when the view was
                // bound.
                listener.onUriResolved(uri, path);
            }
        });
        return view;
    }

    @Override
    public PreviewHolder createPreviewHolder(Context context) {
        return new PreviewHolder(this);
    }

    /**
     * Decodes the photo scaled down to about the given size on a background thread and shows it
     * in the container, an ImageView.
     */
    @Override
    public void loadThumbnail(Context context, final int thumbWidth, final int thumbHeight,
                              final View container, DataAdapter adapter) {
        // A video keeps its placeholder, since only photos are decoded here.
        if (mediaType != MediaType.PHOTO) {
            return;
        }
        // onPostExecute compares this tag with the item, and recycleView clears it, so a bitmap
        // arriving for a view that was rebound or recycled is dropped.
        container.setTag(this);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image bounds into options, which
                // decodeScaledBitmap then gets along with the requested size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                return ImageUtils.decodeScaledBitmap(new File(path), options, thumbWidth, thumbHeight);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && container.getTag() == ImageData.this) {
                    ((ImageView) container).setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Operations: 2 delete, 4 edit, 8 share, 16 exif; a video can be deleted and shared.
     */
    @Override
    public boolean supportsOperation(int operation) {
        // A photo supports mask 30 and a video mask 10, and any shared bit is enough: edit (4) on
        // a video gives 10 & 4 = 0, so false, while 4 | 8 gives 8, so true.
        int supported = mediaType == MediaType.PHOTO ? (2 | 4 | 8 | 16) : (2 | 8);
        return (supported & operation) != 0;
    }

    @Override
    public boolean removeFrom(ContentStore store) {
        // The result tells only whether the media store entry was deleted; a failed file delete is
        // logged by the store and does not change it.
        return store.delete(this);
    }

    @Override
    public LocalData reloadFrom(ContentStore store) {
        // This returns a new item built from the current row, or null if the row is gone; this
        // instance stays unchanged.
        return store.load(uri);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getThumbnailWidth() {
        // The thumbnail size reported is the full image size.
        return width;
    }

    @Override
    public int getThumbnailHeight() {
        return height;
    }

    @Override
    public boolean supportsSize(int requestedSize) {
        // The limit is the longer side, e.g. 4000 for a 4000 x 3000 photo.
        return requestedSize <= Math.max(width, height);
    }

    @Override
    public void acquire() {
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void recycleView(View view) {
        // A video view is left as bound; a photo view loses its bitmap and its tag, so a pending
        // decode will not draw into it.
        if (mediaType == MediaType.VIDEO) {
            return;
        }
        ((ImageView) view).setImageDrawable(null);
        view.setTag(null);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /**
     * The mime type, e.g. "video/mp4", as callers share and edit items by it.
     */
    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return "ImageData(" + uri + ", " + path + ")";
    }
}

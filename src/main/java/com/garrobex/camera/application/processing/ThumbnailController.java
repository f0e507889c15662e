/*
 * Turns thumbnails loaded by the thumbnail monitor into a 150 by 150 center-cropped bitmap and
 * rebroadcasts what should be shown to its own listeners. Every state change, whether a new
 * thumbnail, a reset or a lock change, ends in notifyListeners, which hands each non-null listener
 * the bitmap and orientation chosen by getDisplayBitmap and getOrientation. The lock state wins
 * over a stored thumbnail, which is kept so it reappears when unlocked.
 */
package com.garrobex.camera.application.processing;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.garrobex.camera.R;
import com.garrobex.camera.system.model.Thumbnail;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.observer.ListenerRegistry;

/**
 * Manages the thumbnail display bitmap, and the lock state Bitmap. Scales
 * loaded thumbnails to the correct size (150,150) for current consumers.
 */
public class ThumbnailController extends ListenerRegistry<ThumbnailController.ThumbnailListener> implements ThumbnailMonitor.ThumbnailListener {

    private final Resources resources;
    private boolean thumbnailLocked = false;
    private int orientation;
    private Bitmap thumbnail = null;
    
    public interface ThumbnailListener {
        void onThumbnailChanged(Bitmap thumbnail, int orientation);
    }

    public ThumbnailController(Resources resources) {
        super();
        this.resources = resources;
    }

    /**
     * Sets thumbnail lock state. If locked, broadcast the lock image to
     * listeners. If unlocked, and have a thumb, broadcast it to listeners.
     * Otherwise broadcast clear thumbnail
     */
    public void setThumbnailLocked(boolean locked) {
        Logger.noOpLog("TF", "setThumbnailLockState " + String.valueOf(locked));
        thumbnailLocked = locked;
        notifyListeners();
    }

    /**
     * Stores the thumbnail and its orientation, then notifies listeners.
     */
    private void setThumbnail(Bitmap image, int orientation) {
        thumbnail = image;
        this.orientation = orientation;
        notifyListeners();
    }

    public void notifyListeners() {
        for (ThumbnailListener listener : listeners) {
            if (listener != null) {
                listener.onThumbnailChanged(getDisplayBitmap(), getOrientation());
            }
        }
    }

    private int getOrientation() {
        // Orientation is reported only with a real thumbnail; the lock image and the blank bitmap
        // go out with 0.
        return !thumbnailLocked && thumbnail != null ? orientation : 0;
    }

    private Bitmap getDisplayBitmap() {
        if (thumbnailLocked) {
            return BitmapFactory.decodeResource(resources,
                    R.drawable.lock);
        } else if (thumbnail != null) {
            return thumbnail;
        } else {
            // No thumbnail yet: a new 150 by 150 ARGB_8888 bitmap, which starts fully transparent.
            return Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public void onThumbnailLoaded(Thumbnail loadedThumb, ThumbnailMonitor.ThumbnailInfo thumbInfo, int failCount) {
        // A null load is ignored, so the previous thumbnail stays on display.
        if (loadedThumb != null) {
            Bitmap scaledBitmap = scaleCenterCrop(loadedThumb.getBitmap(), 150, 150);
            Logger.noOpLog("TF", "onThumbnailLoaded");
            setThumbnail(scaledBitmap, loadedThumb.getSampleSize());
        }
    }

    @Override
    public void onThumbnailFinalized(int event) {

    }

    @Override
    public void onThumbnailReset() {
        Logger.noOpLog("TF", "onThumbnailUnavailable");
        // The lock state is kept, so while locked, listeners still see the lock image.
        thumbnail = null;
        notifyListeners();
    }

    // Scales the source to fill the target size, centered, cropping what overflows.
    protected Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        final int sourceWidth = source.getWidth();
        final int sourceHeight = source.getHeight();

        final float widthRatio = newWidth / (float) sourceWidth;
        final float heightRatio = newHeight / (float) sourceHeight;
        // Taking the larger ratio makes the scaled image cover both target sides: a 300 by 200
        // source into 150 by 150 gives ratios 0.5 and 0.75, scale 0.75, a 225 by 150 image and
        // left -37.5, so 37.5 pixels are cut from each side.
        final float scale = Math.max(widthRatio, heightRatio);
        final float scaledWidth = scale * sourceWidth;
        final float scaledHeight = scale * sourceHeight;
        final float left = (newWidth - scaledWidth) * .5f;
        final float top = (newHeight - scaledHeight) * .5f;
        final RectF rect_f_scaled = new RectF(left, top, scaledWidth + left,
                scaledHeight + top);
        // The destination keeps the source's pixel config, and the canvas clips the parts of the
        // rectangle that fall outside it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight,
                source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, rect_f_scaled, null);
        return dest;
    }

}

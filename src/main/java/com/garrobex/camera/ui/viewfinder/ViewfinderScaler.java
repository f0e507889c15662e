package com.garrobex.camera.ui.viewfinder;

import android.util.Size;

public class ViewfinderScaler {

    protected Size previewSize;
    protected Size viewSize;

    protected ViewfinderScaler(Size previewSize, Size viewSize) {
        this.previewSize = previewSize;
        this.viewSize = viewSize;
    }

    /**
     * Scales sourceSize uniformly so it fits inside the target, keeping its aspect ratio and
     * truncating to ints. Example: a 1920x1080 source into a 1080x1080 target gives a scale of
     * 0.5625 and a result of 1080x607.
     */
    public Size computeScaledSize(Size sourceSize) {
        Size targetSize = getTargetSize();
        float scaleX = (float)targetSize.getWidth() / (float)sourceSize.getWidth();
        float scaleY = (float)targetSize.getHeight() / (float)sourceSize.getHeight();
        float scale = Math.min(scaleX, scaleY);
        return new Size((int)(scale * sourceSize.getWidth()), (int)(scale * sourceSize.getHeight()));
    }

    protected Size getTargetSize() {
        return this.viewSize;
    }
}

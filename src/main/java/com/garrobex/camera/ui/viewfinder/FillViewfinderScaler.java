/*
 * Scales the viewfinder against the preview size given to the constructor, not against the view
 * size.
 */
package com.garrobex.camera.ui.viewfinder;

import android.util.Size;

public class FillViewfinderScaler extends ViewfinderScaler {

    public FillViewfinderScaler(Size previewSize, Size displaySize) {
        super(previewSize, displaySize);
    }

    @Override
    protected Size getTargetSize() {
        return this.previewSize;
    }
}

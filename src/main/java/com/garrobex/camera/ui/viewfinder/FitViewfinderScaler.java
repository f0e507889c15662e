/*
 * Scales the viewfinder to fit inside the view size, keeping the base class target.
 */
package com.garrobex.camera.ui.viewfinder;

import android.util.Size;

public class FitViewfinderScaler extends ViewfinderScaler {

    public FitViewfinderScaler(Size previewSize, Size displaySize) {
        super(previewSize, displaySize);
    }
}

package com.garrobex.camera.util;

import android.view.View;
import android.view.ViewGroup;

public final class ViewSizer {

    /**
     * Sets the view's layout width and height in pixels; a view without layout params gets new
     * ones.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }
}

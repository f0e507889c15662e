/*
 * Extra-large variant of BaseCameraButton; it builds its button view from the
 * onscreen_control_button_x_large layout.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.garrobex.camera.R;

public class CameraButtonXLarge extends BaseCameraButton {

    public CameraButtonXLarge(Context context) {
        this(context, null);
    }

    public CameraButtonXLarge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraButtonXLarge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View createButtonView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because a root is given, the inflated views become children of this button, and the
        // returned view is the button, not the layout root.
        return inflater.inflate(R.layout.onscreen_control_button_x_large, this);
    }
}

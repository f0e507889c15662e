/*
 * Large variant of BaseCameraButton; it supplies its button view from the onscreen_control_button
 * layout.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.garrobex.camera.R;

public class CameraButtonLarge extends BaseCameraButton {

    public CameraButtonLarge(Context context) {
        this(context, null);
    }

    public CameraButtonLarge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraButtonLarge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View createButtonView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because a root is given, inflate attaches the layout's views to this button and returns
        // the button itself, not the inflated child.
        return inflater.inflate(R.layout.onscreen_control_button, this);
    }
}

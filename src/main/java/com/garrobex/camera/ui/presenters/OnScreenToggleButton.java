/*
 * Image-based toggle control typed to ToggleMode; every behaviour comes from
 * OnScreenControlButton, and the public constructors chain down to the protected three-argument
 * one.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.application.model.ToggleMode;

/**
 * A toggle button control.
 */
public class OnScreenToggleButton extends OnScreenControlButton<ToggleMode> {

    public OnScreenToggleButton(Context context) {
        this(context, null);
    }

    public OnScreenToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected OnScreenToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

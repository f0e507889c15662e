/*
 * Base class for on-screen image buttons whose inner button is clickable, enabled and untinted
 * only when both the local enabled flag and the inherited buttonSupported flag are true. Otherwise
 * the inner button is tinted gray and released. Rotation animates the inner button rather than the
 * whole view, and jumps straight to the end angle while the view is hidden.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.util.MathUtils;

/**
 * Base implementation of an on-screen control button.
 */
public class OnScreenControlButton<T extends ValueId>  extends AbstractSelectableButton<T>{

    /**
     * Holds the requested state apart from buttonSupported, so isEnabled reports the request even
     * while the button is grayed out because it is unsupported.
     */
    protected boolean enabled = true;

    protected OnScreenControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every instance starts disabled until setButtonEnabled(true) is called.
        setButtonEnabled(false);
    }

    public OnScreenControlButton(Context context) {
        this(context, null);
    }

    public OnScreenControlButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setButtonImage(Drawable image) {
        button.setImageDrawable(image);
    }

    @Override
    public void animateRotation(int from, int to) {
        if (getVisibility() != View.VISIBLE) {
            MathUtils.animateRotationDuration(button, from, to, 0);
        } else {
            MathUtils.animateRotation(button, from, to);
        }
    }

    @Override
    public void setButtonEnabled(boolean enabled){
        this.enabled = enabled;
        // The flag is stored even when button is still null; the inner button is only updated once
        // it exists.
        if(button != null) {
            button.setClickable(this.enabled && buttonSupported);
            button.setEnabled(this.enabled && buttonSupported);
            if (this.enabled && buttonSupported) {
                button.setColorFilter(null); // turn off the grey tint
            } else {
                button.setColorFilter(Color.GRAY); // turn on the grey tint
                // onReleased runs on every call that leaves the button disabled, even when it was
                // already disabled.
                onReleased();
            }
        }
    }

    @Override
    public boolean isEnabled(){
        return enabled;
    }
}

/*
 * Presents a mode-switch control made of an icon and a caption inflated from a layout, with
 * setters for each and a rotation helper. A PressHandler installed as the touch listener calls
 * back on press and release. While pressed, the view enlarges the icon and shadows the caption.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.gestures.PressHandler;
import com.garrobex.camera.util.MathUtils;

public class CameraModeSwitchButton extends FrameLayout implements PressHandler.PressCallback {

    private final ImageView iconView;
    private final TextView descView;

    public CameraModeSwitchButton(Context context) {
        this(context, null);
    }

    public CameraModeSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraModeSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parentView = inflater.inflate(R.layout.camera_mode_switch_button, this);
        iconView = ((ImageView)parentView.findViewById(R.id.mode_switch_icon));
        descView = ((TextView)parentView.findViewById(R.id.mode_switch_desc));

        PressHandler pressHandler = new PressHandler();
        pressHandler.setPressCallback(this);
        // Making the handler the touch listener makes onPressed and onReleased the press-feedback
        // path for this view.
        setOnTouchListener(pressHandler);
    }

    public void setImageIcon(int iconResource) {
        iconView.setImageResource(iconResource);
    }

    public void setTextResource(int textResource) {
        descView.setText(textResource);
    }

    /**
     * Takes a colour int, unlike View.setBackground, which takes a Drawable, and applies it as a
     * solid background.
     */
    public void setBackground(int backgroundColor) {
        setBackgroundColor(backgroundColor);
    }

    public void animateRotation(int unwrappedAngle, int wrappedAngle) {
        MathUtils.animateRotation(this, unwrappedAngle, wrappedAngle);
    }

    @Override
    public void onPressed() {
        iconView.setScaleX(1.2f);
        iconView.setScaleY(1.2f);
        // Adds a black shadow with a 3 px radius, offset 3 px right and down.
        descView.setShadowLayer(3, 3, 3, Color.BLACK);
    }

    @Override
    public void onReleased() {
        iconView.setScaleX(1.0f);
        iconView.setScaleY(1.0f);
        // A zero radius removes the shadow layer, undoing onPressed.
        descView.setShadowLayer(0, 0, 0, 0);
    }


}

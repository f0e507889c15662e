/*
 * A filter button that shows a ShaderFilter's drawable and a name. It shrinks its icon frame and
 * adds a text shadow while pressed, and restores both on release or cancel. Child views are looked
 * up by id only on first use, so setViewfinderEffect has to run before setHighlighted or any
 * touch, because those use iconFrame and longNameView.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.util.MathUtils;

public class LiveFilterQuickButton extends LinearLayout implements View.OnTouchListener{

    private FrameLayout iconFrame;
    private ImageView icon;
    private TextView longNameView;
    private ShaderFilter effect;
    private boolean highlighted = false;

    public LiveFilterQuickButton(Context context, AttributeSet attrs,
                                 int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

    }

    public LiveFilterQuickButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public LiveFilterQuickButton(Context context, AttributeSet attrs,
                                 int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public void setViewfinderEffect(ShaderFilter effect) {
        if(icon == null) {
            iconFrame = (FrameLayout)this.findViewById(R.id.live_filter_icon_frame);
            icon = (ImageView)this.findViewById(R.id.live_filter_icon);
        }
        this.effect = effect;
        icon.setImageDrawable(effect.getDrawable());
        // The name shown is whatever the filter's getVertexShader() returns.
        setLongName(effect.getVertexShader());

        // The touch listener is attached only here, so the press feedback starts once an effect is
        // set.
        setOnTouchListener(this);
    }

    public ShaderFilter getEffect() {
        return effect;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        if(highlighted) {
            // The highlighted state is shown only by turning clip-to-padding on or off on the icon
            // frame.
            iconFrame.setClipToPadding(true);
        } else {
            iconFrame.setClipToPadding(false);
        }
    }

    public void setLongName(String name) {
        if(longNameView == null) {
            longNameView = (TextView)this.findViewById(R.id.live_filter_long_name);
        }
        longNameView.setText(name);
    }

    // rotate immediately when the button is not visible
    public void animateRotation(int fromDegrees,int toDegrees) {
        // When the button is not visible, a zero-duration animation jumps straight to the new
        // angle.
        if(this.getVisibility() == View.VISIBLE) {
            MathUtils.animateRotation(this, fromDegrees, toDegrees);
        } else {
            MathUtils.animateRotationDuration(this, fromDegrees, toDegrees,0);
        }
    }


    private void scaleDown() {
        // Pressing scales the icon frame to 92% and puts a black shadow under the name; scaleUp
        // restores scale 1 and removes the shadow.
        iconFrame.setScaleX(0.92f);
        iconFrame.setScaleY(0.92f);
        longNameView.setShadowLayer(3.0f,3.0f,3.0f,0xFF000000);
    }

    private void scaleUp() {
        iconFrame.setScaleX(1.0f);
        iconFrame.setScaleY(1.0f);
        longNameView.setShadowLayer(0.0f,0.0f,0.0f,0x0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        // Release and cancel both restore the normal look, so a press that is dragged away does
        // not leave the button shrunk.
        if(action == MotionEvent.ACTION_DOWN) {
            scaleDown();
        } else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scaleUp();
        }

        //return true will lead to only getting the down event
        return false;
    }
}

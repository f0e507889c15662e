package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.camera.application.option.RangeOption;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.ValueSettingModel;
import com.garrobex.camera.util.Logger;

import java.util.Collection;

/**
 * Button displayed on screen to control a camera capture control.
 * @param <T> the RangeOption type for this control.
 */
public class ControlButton<T extends RangeOption> extends LinearLayout
        implements View.OnClickListener ,
        SettingModel.ValueListener<T>,
        SettingModel.CapabilitiesListener<T> {
    protected String name = "unknown";
    protected CameraButtonSmall button;
    protected ControlButtonListener listener;
    protected ValueSettingModel<T> currentItem;
    /**
     * Set to false once an item offers one value or fewer. It is set back to true when a later
     * item offers more values.
     */
    protected boolean supported = true;
    protected boolean enabled ;
    protected boolean obscured ;
    
    protected ControlButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        button = new CameraButtonSmall(context, attrs, defStyle);
        button.setClickListener(this);
        addView(button);
    }

    /**
     * Sets the item to display for this control.
     * @param item of the control.
     */
    public void setItem(ValueSettingModel<T> item) {
        // A null item is ignored and the previous item stays current.
        if (item != null) {
            currentItem = item;
            applyItemIcon(item.getCurrentValue());
            if (item.getValueCount() <= 1) {
                supported = false;
                setButtonEnabled(supported);
            } else if (!supported) {
                supported = true;
                setButtonEnabled(true);
                button.setButtonObscured(obscured);
            }
        }
    }

    /**
     * Sets the listener for this control.
     * @param listener
     */
    public void setListener(ControlButtonListener listener) {
        this.listener = listener;
    }

    /**
     * The option's min and max values are used as resource ids: the min as the drawable, the max
     * as the content description string.
     */
    public void applyItemIcon(T item) {
        button.setButtonImage(getContext().getDrawable(item.getMinValue()));
        button.setContentDescription(getContext().getString(item.getMaxValue()));
    }
    
    protected void setButtonEnabled(boolean enable) {
        this.enabled = enable;
        // The button is enabled only when both the requested state and support allow it.
        button.setButtonEnabled(enabled && supported);
    }

    public void animateRotation(int unwrappedAngle, int wrappedAngle) {
        button.animateRotation(unwrappedAngle, wrappedAngle);
    }

    @Override
    public void onCurrentValueChanged(String key, T value) {

    }

    /**
     * Selection changes are routed through the current-value handler, which does nothing here; a
     * subclass overriding it receives both events.
     */
    @Override
    public void onSelectedValueChanged(String key, T value) {
        onCurrentValueChanged(key, value);
    }

    @Override
    public void onCapabilitiesChanged(String key, Collection<T> collection) {
        Logger.noOpLog("AOET", "SupportValuesChanged k:" + key);
    }

    @Override
    public void onClick(View v) {
        // A click before any setItem passes null.
        if (listener != null) {
            listener.onItemClicked(currentItem);
        }
    }

    /**
     * Sets whether the button should be visible on screen or not.
     * @param set obscured if true, visible if false.
     */
    public void setButtonObscured(boolean set) {
        this.obscured = set;
        // An unsupported button ignores obscuring, but the flag is still stored.
        if (supported) {
            button.setButtonObscured(obscured);
        }
    }

    /**
     * Listener for click events on the control button.
     */
    public interface ControlButtonListener {
        void onItemClicked(ValueSettingModel item);
    }
}

/*
 * Shows an auto button that mirrors whether a bound slider is in auto mode, with a yellow icon
 * when selected and a white one otherwise. Taps and long presses are only reported to
 * AutoButtonListener, which is told select or unselect based on the current state. The selection
 * itself changes through setButtonSelected, called from setSlider and from the slider's auto-mode
 * callback, and the help text variant depends on a DeviceUtils device check.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.ui.gestures.PressHandler;
import com.garrobex.camera.util.DeviceUtils;

public class OnscreenAdvancedAutoButton extends OnScreenSimpleControl implements AbstractSlider.SliderListener {

    public interface AutoButtonListener {
        void onAutoSelect();
        void onAutoUnselect();
        void onAutoLongPressed();
    }
    private AutoButtonListener listener;
    private AbstractSlider slider = null;


    public OnscreenAdvancedAutoButton(Context context) {
        this(context, null);
    }

    public OnscreenAdvancedAutoButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnscreenAdvancedAutoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContentDescription(context.getString(R.string.auto_button_desc));
        // The value label is hidden, leaving only the icon.
        valueText.setVisibility(View.GONE);
        // The start of a long press is reported; its end is ignored.
        mainButton.setStateListener(new PressHandler.LongPressListener() {
            @Override
            public void onLongPressStart() {
                if (listener != null) {
                    listener.onAutoLongPressed();
                }
            }

            @Override
            public void onLongPressEnd() {
            }
        });
        this.setClickListener(new OnScreenAdvancedControl.ClickListener() {
            @Override
            public void onSingleClick() {
                if (listener != null) {
                    // The flag is not flipped here: the listener is only asked to select or
                    // unselect, and the icon changes only when setButtonSelected is called.
                    if (selectedFlag) {
                        listener.onAutoUnselect();
                    } else {
                        listener.onAutoSelect();
                    }
                }
            }
            @Override
            public void onDoubleClick() {

            }
        });
        if (DeviceUtils.isPrivOrMercuryDevice()) {
            setHelpText(context.getString(R.string.auto_button_desc),
                    context.getString(R.string.reset_to_auto_help_overlay_desc_with_keyboard));
        } else {
            setHelpText(context.getString(R.string.auto_button_desc),
                    context.getString(R.string.reset_to_auto_help_overlay_desc_no_keyboard));
        }
    }

    public void setListener(AutoButtonListener newListener) {
        this.listener = newListener;
    }

    /**
     * A new slider replaces the old one and the listener registration moves with it, while null
     * keeps the current slider. Either way the selection is recomputed: selected only when a
     * slider exists and reports isAtDefault.
     */
    public void setSlider(AbstractSlider newSlider) {
        if (newSlider != null) {
            if (slider != null) {
                slider.removeListener(this);
            }

            slider = newSlider;
            slider.addListener(this);
        }

        if (slider != null && slider.isAtDefault()) {
            this.setButtonSelected(true);
        } else {
            this.setButtonSelected(false);
        }
    }

    /**
     * Only an actual change swaps the icon, so repeated calls with the same value leave it
     * untouched.
     */
    @Override
    public void setButtonSelected(boolean selectedValue) {
        if (selectedFlag != selectedValue) {
            selectedFlag = selectedValue;

            // Set drawable for auto mode (with or without selection color)
            if (selectedFlag) {
                setButtonImage(R.drawable.ic_auto_button_yellow_24dp);
            } else {
                setButtonImage(R.drawable.ic_auto_button_white_24dp);
            }
        }
    }


// Interface methods for slider
    @Override
    public void onPositionChanged(int sliderID, double value) {
    }

    @Override
    public void onScaleChanged(int sliderID, float scaleX) {
    }

    /**
     * Keeps the selection in step with the slider's auto mode, whether or not the change came from
     * touch.
     */
    @Override
	public void onAutoModeChanged(int sliderID, boolean autoMode, boolean changedByTouch) {
        this.setButtonSelected(autoMode);
    }


}

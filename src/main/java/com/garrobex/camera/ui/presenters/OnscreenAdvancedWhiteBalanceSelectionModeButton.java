/*
 * Provides a button that cycles the white balance mode and mirrors the mode held by the camera's
 * white balance setting. Once the coordinator is ready, the button subscribes to that setting and
 * copies its current value. Later model changes update the icon without calling the selection
 * listener, which hears only user clicks. The button is visible only when a mode is known and
 * white balance mode has been marked active; otherwise it is INVISIBLE.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.WhiteBalanceMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.WhiteBalanceModel;

public class OnscreenAdvancedWhiteBalanceSelectionModeButton
        extends OnScreenSimpleControl
        implements SettingModel.ValueListener<WhiteBalanceMode> {

    public interface SelectionListener {
        public void onModeSelected(WhiteBalanceMode newMode);
    }
    /**
     * Only one listener is held, and setClickListener replaces it.
     */
    private SelectionListener listener;
    private boolean whiteBalanceModeActive = false;
    private WhiteBalanceMode mode = null;

    public OnscreenAdvancedWhiteBalanceSelectionModeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContentDescription(context.getString(R.string.white_balance_selection_desc));
        setClickListener(new OnScreenAdvancedControl.ClickListener() {
            @Override
            public void onSingleClick() {
                // Requires mode to be set already, by setMode or onCoordinatorReady. The new mode
                // is applied locally before the listener is told.
                setMode(mode.next());
                if (listener != null) {
                    listener.onModeSelected(mode);
                }
            }

            @Override
            public void onDoubleClick() {
                // Do nothing on double click
            }
        });
        // The mode is still null here, so the button starts invisible.
        updateVisibility();
    }

    public OnscreenAdvancedWhiteBalanceSelectionModeButton(Context context) {
        this(context, null);
    }

    public OnscreenAdvancedWhiteBalanceSelectionModeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setClickListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * The same mode is a no-op. ContinuousKelvin shows the daylight image and Presets shows the
     * kelvin image; other modes keep the previous image.
     */
    public void setMode(WhiteBalanceMode newMode) {
        if (mode != newMode) {
            mode = newMode;
            switch (mode) {
                case ContinuousKelvin:
                    setButtonImage(R.drawable.ic_button_daylight_white_24dp);
                    break;
                case Presets:
                    setButtonImage(R.drawable.ic_button_kelvin_white_24dp);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCoordinatorReady() {
        super.onCoordinatorReady();
        // cameraController comes from the base class. A null setting leaves the mode unset, so the
        // button stays hidden.
        WhiteBalanceModel setting = cameraController.getWhiteBalanceSetting();
        if (setting != null) {
            setting.addListener(this);
            setMode(setting.getCurrentValue());
            updateVisibility();
        }
    }

    @Override
    public void onCurrentValueChanged(String id, WhiteBalanceMode newValue) {
        // Updates only the image. The selection listener is not called, so a model change is not
        // echoed back as a user selection.
        if (newValue != mode) {
            setMode(newValue);
        }
    }

    @Override
    public void onSelectedValueChanged(String settingId, WhiteBalanceMode newValue) {
        // No response
    }

    public void setWhiteBalanceModeActive(boolean active) {
        // Visibility is refreshed only when the flag changes.
        if (whiteBalanceModeActive != active) {
            whiteBalanceModeActive = active;
            updateVisibility();
        }
    }

    protected void updateVisibility() {
        setVisibility(mode != null && whiteBalanceModeActive ? View.VISIBLE : View.INVISIBLE);
    }
}

/*
 * Small button that shows the video light state with a torch-on or torch-off icon. The light
 * counts as available only when the offered values include ON. The overridden
 * setButtonEnabledAndTinted combines that availability with every enable request, so the button is
 * never enabled while ON is not offered.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.FlashMode2;
import com.garrobex.camera.ui.settings.SettingModel;

import java.util.Collection;

public class OnScreenControlButtonVideoLight extends CameraButtonSmall
        implements SettingModel.ValueListener<FlashMode2>, SettingModel.CapabilitiesListener<FlashMode2> {

    /**
     * Starts as true, so enable requests made before the first capability update go through
     * unchanged.
     */
    protected boolean lightAvailable = true;

    public OnScreenControlButtonVideoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OnScreenControlButtonVideoLight(Context context) {
        this(context, null);
    }

    public OnScreenControlButtonVideoLight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void updateForLight(FlashMode2 light) {
        setButtonImage(getLightIcon(light));
        setContentDescriptionForImageButton(light);
    }

    private void setContentDescriptionForImageButton(FlashMode2 light) {
        // Only ON is described as on; OFF and every other mode are described as off.
        if (light == FlashMode2.ON) {
            button.setContentDescription(getContext().getString(R.string.video_light_on));
        } else {
            button.setContentDescription(getContext().getString(R.string.video_light_off));
        }
    }

    private Drawable getLightIcon(FlashMode2 light) {
        // Any mode other than ON or OFF also gets the light-off icon.
        return light == FlashMode2.ON ? getContext().getDrawable(R.drawable.ic_torch_lighton_white_24dp) :
                light == FlashMode2.OFF ? getContext().getDrawable(R.drawable.ic_torch_lightoff_white_24dp) :
                        getContext().getDrawable(R.drawable.ic_torch_lightoff_white_24dp);
    }

    @Override
    public void onCurrentValueChanged(String name, FlashMode2 value) {
        if (name.equals("VIDEO_LIGHT")) {
            updateForLight(value);
        }
    }

    @Override
    public void onSelectedValueChanged(String name, FlashMode2 value) {

    }

    @Override
    public void onCapabilitiesChanged(String settingName, Collection<FlashMode2> valueList) {
        if (settingName.matches("VIDEO_LIGHT")) {
            // Re-applies the current enabled state with tinting, so a change in availability shows
            // at once.
            lightAvailable = valueList.contains(FlashMode2.ON);
            setButtonEnabledAndTinted(isEnabled(), true);
        }
    }

    @Override
    public void setButtonEnabledAndTinted(boolean enabled, boolean tinting){
        // Example: with lightAvailable false, a request of (true, true) reaches the base class as
        // (false, true).
        super.setButtonEnabledAndTinted(lightAvailable && enabled, tinting);
    }
}

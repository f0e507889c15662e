/*
 * Filter button that shows an icon and the name of the current effect. Whether it is active
 * depends on three inputs: the state requested through setButtonEnabled, whether more than one
 * viewfinder effect is supported, and the camera mode, with Simple mode always forcing it
 * inactive. refreshActive derives the active state from these inputs, and setActive applies the
 * enabled state, icon tint and text color only when that state changes. The visibility asked for
 * by callers is kept in visibilityState and is applied only outside Simple mode, where the view
 * stays GONE.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.option.ShaderFilter;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.DeviceCapabilities;

import java.util.Collection;

/**
 * The on screen Filter Button, showing an icon and the name of the current effect.
 */
public class OnScreenFilterButton extends BaseCameraButton
        implements SettingModel.ValueListener<ValueId>, SettingModel.CapabilitiesListener {

    /**
     * Looked up in the constructor, so the layout containing filter_button_desc must already be
     * inflated at that point.
     */
    private final TextView descriptionView;

    /**
     * Starts as null. The value NONE, in any letter case, hides the text and, on devices that
     * support color filters, tints the icon white while active.
     */
    private String effectName;
    /**
     * The active state last applied; setActive does nothing when asked for this same value.
     */
    private boolean active = false;
    private boolean filterSupported = true;
    /**
     * The enabled state asked for through setButtonEnabled; it takes effect only when the camera
     * mode and filter support allow it.
     */
    private boolean requested = false;

    /**
     * Starts as Auto, so the button is not held inactive or hidden until a Simple mode value
     * arrives.
     */
    private CameraMode captureMode = CameraMode.Auto;
    private int visibilityState;

    /**
     * To construct the on Screen Button.
     */
    public OnScreenFilterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must come before setButtonEnabled, because setActive writes the text color to
        // descriptionView.
        descriptionView = findViewById(R.id.filter_button_desc);

        setButtonImage(getContext().getDrawable(R.drawable.ic_filter_on_color_24dp));
        setContentDescription(getContext().getString(R.string.live_filter));
        // Goes through the override: with the initial Auto mode and filterSupported true,
        // refreshActive makes the button active here.
        setButtonEnabled(true);

        visibilityState = getVisibility();
    }

    public OnScreenFilterButton(Context context) {
        this(context, null);
    }

    public OnScreenFilterButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates and associates the graphic to engage the button
     */
    @Override
    protected View createButtonView() {

        LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because a root is given, inflate attaches the layout to this view and returns this view
        // itself.
        final View view = mInflater.inflate(R.layout.onscreen_filter_button, this);

        return view;
    }

    public void setFilterOff(boolean filterOff) {
        // Turning the filter off clears the text but keeps its visibility; turning it back on
        // restores both text and visibility from effectName.
        if (filterOff) {
            setButtonImage(getContext().getDrawable(R.drawable.ic_filter_off_color_24dp));
            descriptionView.setText(null);
        } else {
            setButtonImage(getContext().getDrawable(R.drawable.ic_filter_on_color_24dp));
            updateDescription();
        }
    }

    private void updateDescription() {
        descriptionView.setText(effectName);
        descriptionView.setVisibility("NONE".equalsIgnoreCase(effectName) ? GONE : VISIBLE);
    }

    @Override
    public void onCurrentValueChanged(String name, ValueId value) {

        if ("VIEWFINDER_EFFECT".equals(name)) {
            // Any effect other than NONE is cast to ShaderFilter and named by getVertexShader;
            // NONE keeps its string form, which the NONE checks then match.
            if (!"NONE".equalsIgnoreCase(value.toString())) {
                effectName = ((ShaderFilter)value).getVertexShader();
            } else {
                effectName = value.toString();
            }
            updateDescription();
            updateColorFilter();

        } else if(name.equals("ADVANCED_MODE_TRANSIENT")) {
            // The values are compared by reference, so a repeated camera mode skips the refresh.
            // The cast requires values under this name to be CameraMode.
            if(captureMode != value){
                captureMode = (CameraMode) value;
                refreshActive();
                applyVisibility();
            }
        }
    }

    @Override
    public void onSelectedValueChanged(String name, ValueId value) {

    }

    @Override
    public void setButtonEnabled(boolean enabled) {
        requested = enabled;
        refreshActive();
    }

    private void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            super.setButtonEnabledAndTinted(active, false);

            updateColorFilter();

            descriptionView.setTextColor(active ? Color.WHITE : Color.GRAY);
        }
    }

    /**
     * On devices with color-filter support: active with no effect is white, active with an effect
     * is transparent, and inactive is gray. Other devices skip the white case.
     */
    private void updateColorFilter() {
        if (DeviceCapabilities.supportsColorFilter()) {
            if (active) {
                if ("NONE".equalsIgnoreCase(effectName)) {
                    button.setColorFilter(Color.WHITE);
                } else {
                    button.setColorFilter(Color.TRANSPARENT);
                }
            } else {
                button.setColorFilter(Color.GRAY);
            }
        } else {
            if (active) {
                button.setColorFilter(Color.TRANSPARENT);
            } else {
                button.setColorFilter(Color.GRAY);
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(String settingName, Collection supportValues) {
        if ("VIEWFINDER_EFFECT".equals(settingName)) {
            // With only one supported effect there is nothing to switch between, so the button
            // becomes inactive even if it was requested.
            filterSupported = supportValues.size() > 1;
            refreshActive();
        }
    }

    private void refreshActive() {
        // Simple mode takes priority, then lack of support, and only after those does the
        // requested state apply. Example: requested true with filterSupported false gives
        // inactive.
        if(captureMode == CameraMode.Simple) {
            setActive(false);
        } else if(!filterSupported){
            setActive(false);
        } else {
            setActive(requested);
        }
    }

    private void applyVisibility() {
        final int visibility = getVisibility();
        if(captureMode == CameraMode.Simple) {
            if(visibility != GONE) {
                // Calling super.setVisibility bypasses the override, so visibilityState keeps the
                // caller's request.
                super.setVisibility(GONE);
            }
        } else if(visibilityState != visibility) {
            super.setVisibility(visibilityState);
        }

    }

    @Override
    public void setVisibility(int visibility) {
        // The request is stored first, so a later change away from Simple mode can restore it.
        visibilityState = visibility;
        applyVisibility();
    }
}

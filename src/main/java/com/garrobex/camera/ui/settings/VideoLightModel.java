package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.capture.VideoCaptureController;
import com.garrobex.camera.application.model.FlashMode2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Settings model for the video light. Video flash light can be enabled or disabled; while it is
 * disabled only {@link FlashMode2#OFF} is supported.
 */
public class VideoLightModel extends LockableSettingModel<FlashMode2>
        implements VideoCaptureController.RecordingStateListener {

    /**
     * This is the default value of this video light setting.
     */
    public static final FlashMode2 defaultLight = FlashMode2.OFF;
    /**
     * Fixed-size list returned while the light is disabled.
     */
    private static List<FlashMode2> offOnlyList = Arrays.asList(FlashMode2.OFF);
    /**
     * Indicates whether the video light is enabled.
     */
    private boolean lightEnabled = true;

    @Override
    public void setSelectedValue(final FlashMode2 value) {
        // Routed through setSelectedFlashMode so selections are dropped while recording.
        setSelectedFlashMode(value);
    }

    @Override
    public void lockValue(final FlashMode2 value) {
        // Locking also sets the selection, so after unlock the locked value can come back through
        // the selection.
        applyLightValue(value);
    }

    /**
     * Class constructor of VideoLightModel
     *
     * @param defaultLightValue Light value.
     */
    public VideoLightModel(final FlashMode2 defaultLightValue) {
        super("VIDEO_LIGHT", defaultLightValue, FlashMode2.getDefault());
    }

    /**
     * Returns video flash mode.
     *
     * @return Flash Mode.
     */
    public FlashMode2 getLightValue() {
        return selectedValue;
    }

    /**
     * Returns the current #{@link FlashMode2}.
     *
     * @return Current light value.
     */
    public FlashMode2 getCurrentLight() {
        return currentValue;
    }

    @Override
    protected void validateSelection() {
        if (!isSupported(getLightValue())) {
            setCurrentValue(defaultLight);
        } else {
            setCurrentValue(selectedValue);
        }
    }

    /**
     * Enables/Disables th light capture modes.
     *
     * @param enabled True to enable light capture.
     */
    public void setLightEnabled(final boolean enabled) {
        // Acts only on a real change. Disabling forces the selection to OFF before listeners hear
        // of the OFF-only list.
        if (lightEnabled != enabled) {
            lightEnabled = enabled;
            if (!enabled) {
                setSelectedFlashMode(FlashMode2.OFF);
            }
            notifyCapabilitiesListeners();
        }
    }

    @Override
    public Collection<FlashMode2> getValues() {
        // While disabled only OFF is supported, so validation falls back to defaultLight.
        return lightEnabled ? super.getValues() : offOnlyList;
    }

    /**
     * Mirrors the recording state; while true, selection changes are ignored but locks still
     * apply.
     */
    private boolean updatingLocked = false;

    public void applyLightValue(final FlashMode2 light) {
        setSelectedFlashMode(light);
        super.lockValue(light);
    }

    public void setSelectedFlashMode(final FlashMode2 light) {
        if (!updatingLocked) {
            super.setSelectedValue(light);
        }
    }

    @Override
    public void onRecordingActiveChanged(final Boolean recording) {
        // Expects a non-null flag; it is unboxed into the primitive field.
        updatingLocked = recording;
    }
}

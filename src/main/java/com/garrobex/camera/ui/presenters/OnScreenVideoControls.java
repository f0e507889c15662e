/*
 * Shows the on-screen controls for video capture: a video light button, a resolution and speed
 * button, and an overflow menu button with its popup. refreshMenu binds the buttons to the light
 * and format-speed models from controller and registers for capture mode changes. Each capture
 * mode change then fades the whole panel in for video or slow-motion recording and out for every
 * other mode. Camera mode Simple hides the light and resolution buttons, and slow-motion recording
 * hides only the resolution button. Taps are not applied here: the light button asks
 * VideoControlsListener to select the next light mode, and popup closes go to the same listener.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.FlashMode2;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.VideoFormatSpeedModel;
import com.garrobex.camera.ui.settings.VideoLightModel;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

public class OnScreenVideoControls extends AbstractOverflowMenuControl implements CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.ValueListener<ValueId> {

    private final Animation fadeInAnim;
    private final Animation fadeOutAnim;
    private final OnScreenControlButtonVideoLight lightButton;
    private final OnScreenChangeVideoResolution resolutionButton;

    private VideoControlsListener videoListener;
    private VideoLightModel lightModel;
    private VideoFormatSpeedModel speedModel;
    private ShootingMode captureMode;
    /**
     * When true, the resolution button stays non-interactive; setEnabled, showControls and
     * setFixedCaptureOptions all respect it.
     */
    private boolean fixedCaptureOptions = false;
    /**
     * Starts as Auto, so a first ADVANCED_MODE_TRANSIENT value of Simple counts as a change and
     * hides the buttons.
     */
    private CameraMode cameraMode = CameraMode.Auto;

    public OnScreenVideoControls(Context context) {
        this(context, null);
    }

    public OnScreenVideoControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenVideoControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.onscreen_video_controls, this);

        lightButton = (OnScreenControlButtonVideoLight) child.findViewById(R.id.video_light_button);
        lightButton.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoListener != null) {
                    // Computes the next light value from the model but leaves applying it to the
                    // listener.
                    FlashMode2 newMode = (FlashMode2) controller.getVideoLightSetting().getNextValue();
                    videoListener.onVideoLightSelected(newMode);
                }
            }
        });
        lightButton.setButtonFocusable(false);

        resolutionButton = (OnScreenChangeVideoResolution) child.findViewById(R.id.video_resolution_button);

        overflowButton = (OverflowMenuButton) child.findViewById(R.id.onscreen_content_button);
        overflowButton.setOverflowMenuButtonListener(new OverflowMenuButton.OverflowListener() {
            @Override
            public void onOverflowClicked() {
                popupMenu.notifyClose();
            }
        });

        // Popup closes are forwarded to VideoControlsListener.onClose when a listener is set.
        popupMenu.setCloseListener(new PopupMenu.OnCloseListener() {
            @Override
            public void onClose() {
                if (videoListener != null) {
                    videoListener.onClose();
                }
            }
        });
    }

    public void setVideoListener(VideoControlsListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Camera mode is applied before capture mode so that showControls, which skips its button
     * changes in Simple mode, sees the current mode. Each model registers its button as value and
     * capabilities listener, and a null model leaves its button unbound.
     */
    @Override
    protected void refreshMenu() {
        // reinitialise the onscreen video light settings.
        lightModel = controller.getVideoLightSetting();
        if (lightModel != null) {
            lightModel.addListener(lightButton);
            lightButton.updateForLight(lightModel.getCurrentLight());
            lightModel.addCapabilitiesListener(lightButton);
        }

        speedModel = controller.getVideoFormatSpeedSetting();
        if (speedModel != null) {
            speedModel.addListener(resolutionButton);
            resolutionButton.bindSettings(speedModel, controller.getStabilizationSetting());
            speedModel.addCapabilitiesListener(resolutionButton);
        }

        // Routes the current advanced mode through the same handler used for live changes.
        onCurrentValueChanged("ADVANCED_MODE_TRANSIENT", controller.getAdvancedModeSetting()
                .getCurrentValue());

        super.refreshMenu();

        CaptureModeModel captureModeModel = controller.getCaptureModeSetting();
        if (captureModeModel != null) {
            captureModeModel.addListener(this);
            // Applies the current capture mode right after registering, so the panel is shown or
            // hidden without waiting for the next change.
            onCurrentValueChanged("CAPTURE_MODE", captureModeModel.getCurrentValue());
        }
    }

    /**
     * displayRotation holds the last applied orientation. The popup menu's rotation is set to
     * the raw orientation value.
     */
    public void setOrientation(int newOrientation) {
        // An unchanged orientation does nothing; otherwise the three buttons animate from the old
        // angle, and displayRotation is updated afterwards for the next call.
        if (displayRotation != newOrientation) {
            int unwrapAngle = MathUtils.unwrapAngle(displayRotation, newOrientation);
            int wrapAngle = MathUtils.wrapAngle(displayRotation, newOrientation);
            lightButton.animateRotation(unwrapAngle, wrapAngle);
            resolutionButton.animateRotation(unwrapAngle, wrapAngle);
            overflowButton.animateRotation(unwrapAngle, wrapAngle);
            popupMenu.setRotation(newOrientation);
            displayRotation = newOrientation;
        }
    }

    /**
     * The light button is enabled only when its model supports FlashMode2.ON, and the resolution
     * button only while capture options are not fixed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        Logger.log("OVC", "enableButtons : " + enabled);
        overflowButton.setButtonEnabled(enabled);
        setVideoFormatWithSpeedButtonEnabled(enabled);
        lightButton.setButtonEnabled(isLightSupported() && enabled);
    }

    private void setVideoFormatWithSpeedButtonEnabled(boolean enabled) {
        resolutionButton.setInteractive(!fixedCaptureOptions && enabled, true);
    }

    /**
     * Fades the buttons out, then disables overflow and resolution; the light button's enabled
     * state is left unchanged.
     */
    public void disableControls() {
        fadeOutControls();
        overflowButton.setButtonEnabled(false);
        setVideoFormatWithSpeedButtonEnabled(false);
    }

    /**
     * setEnabled runs before the fade-in, whose delayed step skips any button that reports
     * isEnabled false.
     */
    public void enableControls() {
        setEnabled(true);
        fadeInControls();
    }

    private void hideControls() {
        Logger.log("OVC", "hideControls");
        // The hide step is posted before the fade-out starts and runs after its duration. It
        // leaves the panel visible if a fade-in has begun and not yet ended, so a quick show is
        // not undone.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!fadeInAnim.hasStarted() || fadeInAnim.hasEnded()) {
                    setVisibility(GONE);
                }
                clearAnimation();
            }
        }, fadeOutAnim.getDuration());
        startAnimation(fadeOutAnim);
    }

    private void showControls(ShootingMode mode) {
        Logger.log("OVC", "showControls");
        // In Simple mode the buttons keep the visibility set by handleCameraModeChange; only the
        // panel itself is shown and faded in.
        if (cameraMode != CameraMode.Simple) {
            if (mode == ShootingMode.SLOW_MOTION_RECORDING) {
                // we are recording slomo so always hide format with speed UI
                resolutionButton.setVisibility(GONE);
                // ensure the slomo format with speed button is not enabled
                setVideoFormatWithSpeedButtonEnabled(false);
            } else {
                resolutionButton.setVisibility(View.VISIBLE);
                // ensure the format with speed button is available
                setVideoFormatWithSpeedButtonEnabled(true);
            }
        }
        setVisibility(VISIBLE);
        startAnimation(fadeInAnim);
    }

    @Override
    public void onCurrentValueChanged(String key, ValueId value) {
        if (key.equals("CAPTURE_MODE")) {
            captureMode = (ShootingMode) value;
            handleCaptureMode(captureMode);
        } else if (key.equals("ADVANCED_MODE_TRANSIENT")) {
            handleCameraModeChange(cameraMode, (CameraMode) value);
        }
    }

    /**
     * Visibility changes only on moves into or out of Simple. Example: Auto to Simple hides the
     * light and resolution buttons, Simple to Auto shows them again, and a move between two
     * non-Simple modes leaves them alone.
     */
    private void handleCameraModeChange(CameraMode oldMode, CameraMode newMode) {
        if (cameraMode != newMode) {
            cameraMode = newMode;
            if (cameraMode == CameraMode.Simple) {
                // hide on screen controls if in simple mode
                lightButton.setVisibility(GONE);
                resolutionButton.setVisibility(GONE);
            } else if (oldMode == CameraMode.Simple) {
                // previous mode was simple, now changed show controls again
                lightButton.setVisibility(VISIBLE);
                resolutionButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Selected-value changes need no handling here.
     */
    @Override
    public void onSelectedValueChanged(String key, ValueId value) {
    }

    /**
     * Only VIDEO_RECORD and SLOW_MOTION_RECORDING show the panel; every other shooting mode,
     * including null, fades it out and hides it.
     */
    private void handleCaptureMode(ShootingMode captureMode) {
        if (captureMode != ShootingMode.VIDEO_RECORD
                && captureMode != ShootingMode.SLOW_MOTION_RECORDING) {
            hideControls();
        } else {
            showControls(captureMode);
        }
    }

    /**
     * A missing light model counts as unsupported.
     */
    private boolean isLightSupported() {
        return lightModel != null ? lightModel.isSupported(FlashMode2.ON) : false;
    }

    /**
     * The light button fades only when light is unsupported; overflow and resolution always fade
     * from full opacity to zero over the fade-out duration.
     */
    private void fadeOutControls() {
        if (!isLightSupported()) {
            lightButton.setAlpha(1f);
            lightButton.animate().alpha(0f).setDuration(fadeOutAnim.getDuration());
        }
        overflowButton.setAlpha(1f);
        overflowButton.animate().alpha(0f).setDuration(fadeOutAnim.getDuration());
        resolutionButton.setAlpha(1f);
        resolutionButton.animate().alpha(0f).setDuration(fadeOutAnim.getDuration());
    }

    private void fadeInControls() {
        // delay stays 0 unless the light button fades in first, in which case overflow and
        // resolution wait one fade-out duration.
        long delay = 0;
        if (!isLightSupported()) {
            delay = fadeOutAnim.getDuration();
            lightButton.setAlpha(0f);
            lightButton.animate().alpha(1f).setDuration(fadeOutAnim.getDuration());
        }
        // add a delay to fading in the overflow and format buttons so they fade in after the
        // light button has faded in
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (overflowButton.isEnabled()) {
                    overflowButton.setAlpha(0f);
                    overflowButton.animate().alpha(1f)
                            .setDuration(fadeOutAnim.getDuration());
                }
                if (resolutionButton.isEnabled()) {
                    resolutionButton.setAlpha(0f);
                    resolutionButton.animate().alpha(1f)
                            .setDuration(fadeOutAnim.getDuration());
                }
            }
        }, delay);
    }

    /**
     * Setting true disables the resolution button at once; setting false re-enables nothing until
     * the next setEnabled or showControls call.
     */
    public void setFixedCaptureOptions(boolean fixedCaptureOptions) {
        this.fixedCaptureOptions = fixedCaptureOptions;
        if (this.fixedCaptureOptions) {
            setVideoFormatWithSpeedButtonEnabled(false);
        }
    }

    /**
     * Adds light selection to the popup close callback it inherits.
     */
    public interface VideoControlsListener extends PopupMenu.OnCloseListener {

        void onVideoLightSelected(FlashMode2 newMode);
    }
}

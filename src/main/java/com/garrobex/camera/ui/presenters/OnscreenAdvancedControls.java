/*
 * Lays out and drives a strip of five manual camera-control buttons: shutter speed, ISO, manual
 * focus, white balance and exposure compensation. The constructor inflates and configures the
 * buttons. setCoordinator then binds each button to its slider, either at once or later through
 * onLoaded, and registers this view for slider position events. setControlsForSettingsMode decides
 * which buttons are visible and enabled and rebuilds the ordered list that moveSelection steps
 * through. A tap or moveSelection selects a button and notifies SettingChangeListeners and the
 * display listener. Slider moves away from default raise MODEL_VALUE_CHANGED, and separate methods
 * slide the strip in or out and rotate every button together.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ManualControl;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.ListenerList;
import com.garrobex.camera.util.MathUtils;

import java.util.ArrayList;

public class OnscreenAdvancedControls
        extends LinearLayout
        implements AbstractSlider.SliderListener,
        CameraSettingsCoordinator.SettingsLoadedCallback {
    public interface SettingChangeListener {
        public void onSettingSelected(ManualControl newSetting);

        public void onSettingEditRequested(ManualControl settingToEdit);
    }

    public enum DisplayEvent {
        MODEL_VALUE_CHANGED,
        SETTING_SELECTION_CHANGED
    }

    public interface AdvancedModeDisplayListener {
        public void onDisplayEvent(DisplayEvent displayEvent);
    }

    /**
     * Assigned only by a non-null setCoordinator call. Slider callbacks reach onPositionChanged
     * only after bindToCoordinator has registered them, and by then this field is set.
     */
    private CameraSettingsCoordinator coordinator;
    /**
     * Replaced only when the coordinator returns a non-null advanced-mode model.
     */
    private AdvancedModeModel settings;
    /**
     * Stays null until the first selectButton call. Because the constructor highlights the
     * exposure button without setting this field, the first exposure selection still counts as a
     * change and notifies listeners.
     */
    private ManualControl selectedSetting;
    /**
     * The button currently highlighted. It can differ from buttons.get(selectedIndex) when the
     * selected button is not in the navigation list.
     */
    private OnScreenAdvancedControl selectedButton;
    private AdvancedModeDisplayListener displayListener;
    private ListenerList<SettingChangeListener> listeners = new ListenerList<>();
    /**
     * The last rotation passed to setCurrentLevel, starting at 0.
     */
    private int currentLevel = 0;
    /**
     * Starts true, which matches the inflated view sitting at translation 0.
     */
    private boolean shown = true;
    private final OnscreenAdvancedControlButtonWithAutoUpdates shutterSpeedButton;
    private final OnscreenAdvancedControlButtonWithAutoUpdates isoButton;
    private final OnscreenAdvancedControlButtonWithAutoUpdates manualFocusButton;
    private final OnscreenAdvancedWhiteBalanceControlButton whiteBalanceButton;
    private final OnscreenAdvancedCompensationControlButton exposureButton;
    /**
     * Navigation order used by moveSelection. It is rebuilt by populateButtons and stays empty
     * until a non-Simple mode is applied.
     */
    private ArrayList<OnScreenAdvancedControl> buttons = new ArrayList<>();
    /**
     * The initial 4 is the exposure button's position in the five-entry Pro list built by
     * populateButtons.
     */
    private int selectedIndex = 4;
    /**
     * A negative pixel offset, so sliding out moves the strip left by this distance.
     */
    private final int slideDistance;
    private final ObjectAnimator slideInAnimator;
    private final ObjectAnimator slideOutAnimator;


    public OnscreenAdvancedControls(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because a root is passed, inflate attaches the layout's children to this view and
        // returns this view. The slide animators therefore translate the whole control.
        View view = inflater.inflate(R.layout.onscreen_advanced_controls, this);

        // Each cast requires the layout to declare these ids with these exact view classes;
        // otherwise a ClassCastException is thrown here.
        shutterSpeedButton = (OnscreenAdvancedControlButtonWithAutoUpdates) view.findViewById(R.id.shutterSpeedControl);
        isoButton = (OnscreenAdvancedControlButtonWithAutoUpdates) view.findViewById(R.id.isoSpeedControl);
        manualFocusButton = (OnscreenAdvancedControlButtonWithAutoUpdates) view.findViewById(R.id.manualFocusControl);
        whiteBalanceButton = (OnscreenAdvancedWhiteBalanceControlButton) view.findViewById(R.id.awbSpeedControl);
        exposureButton = (OnscreenAdvancedCompensationControlButton) view.findViewById(R.id.exposureCompensationControl);

        shutterSpeedButton.setImageResources(R.drawable.ic_shutter_speed_auto_white_24dp, R.drawable.ic_shutter_speed_manual_white_24dp);
        shutterSpeedButton.setProgressValueDisplayed(true);
        shutterSpeedButton.setContentDescription(R.string.shutter_speed_desc);
        isoButton.setImageResources(R.drawable.ic_iso_auto_white_24dp, R.drawable.ic_iso_manual_white_24dp);
        isoButton.setProgressValueDisplayed(true);
        isoButton.setContentDescription(R.string.iso_speed_desc);
        manualFocusButton.setImageResources(R.drawable.ic_auto_focus_white_24dp, R.drawable.ic_manual_focus_white_24dp);
        manualFocusButton.setProgressValueDisplayed(true);
        manualFocusButton.setContentDescription(R.string.manual_focus_desc);
        whiteBalanceButton.setImageResources(R.drawable.ic_white_balance_auto_white_24dp, R.drawable.ic_white_balance_manual_white_24dp);
        whiteBalanceButton.setProgressValueDisplayed(true);
        whiteBalanceButton.setContentDescription(R.string.white_balance_desc);
        // Exposure compensation has no auto state, so the same icon is used for both states.
        exposureButton.setImageResources(R.drawable.ic_exposure_manual_white_24dp, R.drawable.ic_exposure_manual_white_24dp);
        exposureButton.setProgressValueDisplayed(true);
        exposureButton.setContentDescription(R.string.exposure_comp_desc);

        shutterSpeedButton.setHelpText(context.getString(R.string.shutter_speed_desc), context.getString(R.string.shutter_speed_help_overlay_desc));
        isoButton.setHelpText(context.getString(R.string.iso_speed_desc), context.getString(R.string.iso_speed_help_overlay_desc));
        manualFocusButton.setHelpText(context.getString(R.string.manual_focus_desc), context.getString(R.string.manual_focus_help_overlay_desc));
        whiteBalanceButton.setHelpText(context.getString(R.string.white_balance_desc), context.getString(R.string.white_balance_help_overlay_desc));
        exposureButton.setHelpText(context.getString(R.string.exposure_comp_desc), context.getString(R.string.exposure_comp_help_overlay_desc));

        // The dimensions are in pixels, and the sum is truncated to int before it is negated. For
        // example, a left margin of 16, a width of 48 and a shift of 8 give 56, which becomes -56.
        slideDistance = (int) (getResources().getDimension(R.dimen.onscreen_advanced_settings_left_margin)
                + getResources().getDimension(R.dimen.onscreen_button_width)
                - getResources().getDimension(R.dimen.onscreen_advanced_setting_changed_arrow_shift))
                * -1;

        slideInAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, slideDistance, 0);
        // This resource duration applies only until setShown replaces it with its own argument.
        slideInAnimator.setDuration(context.getResources().getInteger(R.integer.slide_anim_time));
        slideOutAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, slideDistance);
        slideOutAnimator.setDuration(context.getResources().getInteger(R.integer.slide_anim_time));

        // Every button follows the same pattern: a single click selects its setting, and a double
        // click asks listeners to edit it.
        shutterSpeedButton.setClickListener(new OnScreenAdvancedControl.ClickListener() {
            @Override
            public void onSingleClick() {
                selectButton(shutterSpeedButton, ManualControl.SHUTTER_SPEED);
            }

            @Override
            public void onDoubleClick() {
                notifyListenersSettingChanged(ManualControl.SHUTTER_SPEED);
            }
        });

        isoButton.setClickListener(new OnScreenAdvancedControl.ClickListener() {
            @Override
            public void onSingleClick() {
                selectButton(isoButton, ManualControl.ISO_SPEED);
            }

            @Override
            public void onDoubleClick() {
                notifyListenersSettingChanged(ManualControl.ISO_SPEED);
            }
        });

        manualFocusButton.setClickListener(new OnScreenAdvancedControl.ClickListener() {
            @Override
            public void onSingleClick() {
                selectButton(manualFocusButton, ManualControl.MANUAL_FOCUS);
            }

            @Override
            public void onDoubleClick() {
                notifyListenersSettingChanged(ManualControl.MANUAL_FOCUS);
            }
        });

        whiteBalanceButton.setClickListener(new OnScreenAdvancedControl.ClickListener() {
            @Override
            public void onSingleClick() {
                selectButton(whiteBalanceButton, ManualControl.AUTO_WHITE_BALANCE);
            }

            @Override
            public void onDoubleClick() {
                notifyListenersSettingChanged(ManualControl.AUTO_WHITE_BALANCE);
            }
        });

        exposureButton.setClickListener(new OnScreenAdvancedControl.ClickListener() {
            @Override
            public void onSingleClick() {
                selectButton(exposureButton, ManualControl.EXPOSURE_COMPENSATION);
            }

            @Override
            public void onDoubleClick() {
                notifyListenersSettingChanged(ManualControl.EXPOSURE_COMPENSATION);
            }
        });

        // Uses a non-forced update, so the value text colors are left as they are.
        setButtonsEnabled(true);
        // Highlights exposure only visually. selectedSetting stays null and no listener is told
        // about it.
        setButtonSelected(exposureButton);

        // Makes the strip consume touches that land on its background.
        setClickable(true);
    }

    /**
     * Pro always qualifies; Auto qualifies only when the device reports advanced auto mode
     * support. Every other mode returns false.
     */
    public boolean isAdvancedModeAvailable(CameraMode currentMode) {
        return ((currentMode == CameraMode.Pro
                || (currentMode == CameraMode.Auto
                && DeviceCapabilities.isAdvancedAutoModeSupported())));
    }

    /**
     * The steps run in order: highlight the button, notify listeners if the setting changed, then
     * record the index. indexOf gives -1 when the button is not in the current navigation list.
     */
    private void selectButton(OnScreenAdvancedControl button, ManualControl setting) {
        setButtonSelected(button);
        setAdvancedCameraSettingSelected(setting);
        selectedIndex = buttons.indexOf(button);
    }

    public void selectExposureCompensation() {
        selectButton(exposureButton, ManualControl.EXPOSURE_COMPENSATION);
    }

    public OnscreenAdvancedControls(Context context) {
        this(context, null);
    }

    public OnscreenAdvancedControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A null coordinator is ignored. If the coordinator is already enabled, binding happens now;
     * otherwise it waits for onLoaded.
     */
    public void setCoordinator(CameraSettingsCoordinator coordinator) {
        if (coordinator != null) {
            this.coordinator = coordinator;
            this.coordinator.addListener(this);
            if (this.coordinator.isEnabled()) {
                bindToCoordinator();
            }
        }
    }

    @Override
    public void onLoaded() {
        bindToCoordinator();
    }

    /**
     * Attaches each slider to its button, then registers this view as a listener on each of the
     * five sliders.
     */
    private void bindToCoordinator() {
        AdvancedModeModel setting = coordinator.getAdvancedModeSetting();
        if (setting != null) {
            settings = setting;
            // Assumes the advanced-mode model's current value is a CameraMode. Applying it here
            // sets button visibility and the navigation list before the sliders are attached.
            setControlsForSettingsMode((CameraMode) settings.getCurrentValue());
        }

        // For the auto-updating buttons, this call also subscribes to auto values and shows the
        // current one.
        exposureButton.setValueController(coordinator.getExposureControl());
        manualFocusButton.setValueController(coordinator.getFocusControl());
        isoButton.setValueController(coordinator.getIsoControl());
        whiteBalanceButton.setValueController(coordinator.getWhiteBalanceControl());
        shutterSpeedButton.setValueController(coordinator.getShutterSpeedControl());

        coordinator.getShutterSpeedControl().addListener(this);
        coordinator.getIsoControl().addListener(this);
        coordinator.getFocusControl().addListener(this);
        coordinator.getWhiteBalanceControl().addListener(this);
        coordinator.getExposureControl().addListener(this);
        // Feeds the exposure button one initial auto-value update with a fraction of 0.0 after
        // binding.
        exposureButton.onAutoValueChanged(5, 0.0, false);
    }

    public void setButtonsEnabled(boolean enabled) {
        shutterSpeedButton.updateEnabledAppearance(enabled, false);
        isoButton.updateEnabledAppearance(enabled, false);
        manualFocusButton.updateEnabledAppearance(enabled, false);
        whiteBalanceButton.updateEnabledAppearance(enabled, false);
        exposureButton.updateEnabledAppearance(enabled, false);
    }

    /**
     * Does nothing when the same button is passed again. Otherwise it clears the old highlight
     * before setting the new one, so only one button is highlighted. The argument must not be
     * null.
     */
    private void setButtonSelected(OnScreenAdvancedControl newSelectedButton) {
        if (selectedButton != newSelectedButton) {
            if (selectedButton != null) {
                selectedButton.setButtonSelected(false);
            }

            selectedButton = newSelectedButton;
            selectedButton.setButtonSelected(true);
        }
    }

    /**
     * Listeners and the display listener hear about a selection only when the setting actually
     * changes; null listener entries are skipped.
     */
    private void setAdvancedCameraSettingSelected(ManualControl newSetting) {
        if (selectedSetting != newSetting) {
            selectedSetting = newSetting;
            for (SettingChangeListener listener : listeners) {
                if (listener != null) {
                    listener.onSettingSelected(selectedSetting);
                }
            }
            if (displayListener != null) {
                displayListener.onDisplayEvent(DisplayEvent.SETTING_SELECTION_CHANGED);
            }
        }
    }

    /**
     * Used by double clicks. It notifies edit requests whatever the current selection is and sends
     * no display event.
     */
    private void notifyListenersSettingChanged(ManualControl settingToEdit) {
        for (SettingChangeListener listener : listeners) {
            if (listener != null) {
                listener.onSettingEditRequested(settingToEdit);
            }
        }
    }

    /**
     * Ignores null and listeners already registered, so each listener is called once per event.
     */
    public void addListener(SettingChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SettingChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Does nothing when the state already matches. The argument is used as the animation duration,
     * so for example 0 makes the slide immediate.
     */
    public void setShown(boolean show, long delay) {
        if (shown != show) {
            shown = show;
            if (shown) {
                slideInAnimator.setDuration(delay);
                slideInAnimator.start();
            } else {
                slideOutAnimator.setDuration(delay);
                slideOutAnimator.start();
            }
        }
    }

    /**
     * Both angles are computed from the previous level before it is replaced. All five buttons get
     * the same pair, so they rotate together.
     */
    public void setCurrentLevel(int current) {
        if (currentLevel != current) {
            int unwrappedAngle = MathUtils.unwrapAngle(currentLevel, current);
            int wrappedAngle = MathUtils.wrapAngle(currentLevel, current);
            shutterSpeedButton.animateRotation(unwrappedAngle, wrappedAngle);
            isoButton.animateRotation(unwrappedAngle, wrappedAngle);
            manualFocusButton.animateRotation(unwrappedAngle, wrappedAngle);
            whiteBalanceButton.animateRotation(unwrappedAngle, wrappedAngle);
            exposureButton.animateRotation(unwrappedAngle, wrappedAngle);
            currentLevel = current;
        }
    }

    /**
     * Simple mode leaves everything unchanged. Auto hides and disables shutter, ISO and focus; Pro
     * shows and enables them. INVISIBLE keeps their layout space, so the remaining buttons do not
     * shift.
     */
    public void setControlsForSettingsMode(CameraMode newSettingMode) {
        if (newSettingMode != CameraMode.Simple) {
            int advancedModeVisiblity = (newSettingMode == CameraMode.Pro) ? View.VISIBLE : View.INVISIBLE;
            boolean advancedModeEnableStatus = newSettingMode == CameraMode.Pro;
            shutterSpeedButton.setVisibility(advancedModeVisiblity);
            isoButton.setVisibility(advancedModeVisiblity);
            manualFocusButton.setVisibility(advancedModeVisiblity);
            shutterSpeedButton.setEnabled(advancedModeEnableStatus);
            isoButton.setEnabled(advancedModeEnableStatus);
            manualFocusButton.setEnabled(advancedModeEnableStatus);
            populateButtons(newSettingMode);
            // Every mode switch selects exposure again; listeners are notified only if the setting
            // was something else.
            selectButton(exposureButton, ManualControl.EXPOSURE_COMPENSATION);
        }
    }

    /**
     * Tries at most buttons.size() steps and skips disabled buttons. If none is enabled, the
     * selection is unchanged. With the Pro list and index 4, a negative orientation wraps to 0
     * (focus) and a positive one goes to 3 (white balance).
     */
    public void moveSelection(float orientation) {
        if (getVisibility() == View.VISIBLE) {
            int newSelection = selectedIndex;
            for (int i = 0; i < buttons.size(); i++) {
                newSelection = nextIndex(orientation, newSelection);
                OnScreenAdvancedControl newButton = buttons.get(newSelection);
                if (newButton.isEnabled()) {
                    newButton.notifyClick();
                    selectedIndex = newSelection;
                    break;
                }
            }
        }
    }

    /**
     * A negative orientation moves forward and wraps to 0. Zero or a positive orientation moves
     * backward and wraps to the last index.
     */
    private int nextIndex(float orientation, int currentIndex) {
        if (orientation < 0) {
            currentIndex++;
            if (currentIndex >= buttons.size()) {
                currentIndex = 0;
            }
        } else {
            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = buttons.size() - 1;
            }
        }

        return currentIndex;
    }

    /**
     * Pro puts focus, shutter and ISO ahead of white balance and exposure, so exposure is index 4
     * in Pro and index 1 in Auto.
     */
    private void populateButtons(CameraMode newSettingMode) {
        buttons.clear();
        if (newSettingMode != CameraMode.Simple) {
            if (newSettingMode == CameraMode.Pro) {
                buttons.add(manualFocusButton);
                buttons.add(shutterSpeedButton);
                buttons.add(isoButton);
            }

            buttons.add(whiteBalanceButton);
            buttons.add(exposureButton);
        }
    }

    @Override
    public void onPositionChanged(int sliderType, double position) {
        // Only a slider that is not at its default raises MODEL_VALUE_CHANGED, so a return to
        // default sends no event.
        if (displayListener != null) {
            AbstractSlider slider = coordinator.getControlByType(sliderType);
            if (slider != null && !slider.isAtDefault()) {
                displayListener.onDisplayEvent(DisplayEvent.MODEL_VALUE_CHANGED);
            }
        }
    }

    @Override
    public void onScaleChanged(int sliderType, float scale) {

    }

    @Override
    public void onAutoModeChanged(int sliderType, boolean isEnabled, boolean isAnimating) {

    }

    @Override
    public void onActiveChanged(int sliderType, boolean isActive) {

    }

    public void setAdvancedModeDisplayListener(AdvancedModeDisplayListener listener) {
        displayListener = listener;
    }

    /**
     * Any value not matched, including EXPOSURE_COMPENSATION itself, maps to the exposure button.
     */
    public OnScreenAdvancedControl getButtonFor(ManualControl current) {
        OnScreenAdvancedControl button;
        switch (current) {
            case MANUAL_FOCUS:
                button = manualFocusButton;
                break;
            case ISO_SPEED:
                button = isoButton;
                break;
            case SHUTTER_SPEED:
                button = shutterSpeedButton;
                break;
            case AUTO_WHITE_BALANCE:
                button = whiteBalanceButton;
                break;
            case EXPOSURE_COMPENSATION:
            default:
                button = exposureButton;
                break;
        }

        return button;
    }

    /**
     * Auto is ready when exposure and white balance are in their default state. Pro also needs
     * ISO, focus and shutter at default, so it reuses the Auto check. Simple and any other mode
     * are never ready.
     */
    public boolean isModeReady(CameraMode mode) {
        boolean result = false;

        switch (mode) {
            case Auto:
                result = exposureButton.isDefaultState() && whiteBalanceButton.isDefaultState();
                break;

            case Pro:
                result = isModeReady(CameraMode.Auto)
                        && isoButton.isDefaultState()
                        && manualFocusButton.isDefaultState()
                        && shutterSpeedButton.isDefaultState();
                break;

            case Simple:
            default:
                result = false;
                break;
        }

        return result;
    }
}

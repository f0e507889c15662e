/*
 * Builds a settings screen from the settings_menu_ui layout, binds each settings widget to a model
 * taken from a CameraSettingsCoordinator, and sends most user selections back through a
 * SettingsValueRouter. newInstance must supply the coordinator and two flags before the view is
 * built, because the view-building method reads all three. When the host Activity implements
 * SettingsFragmentListener, it is told when the view is ready, when the settings screen should
 * pause, and when r() runs. Which widgets appear depends on the CameraMode.Simple setting, on
 * device capabilities, on a debug flag for guide selection and on the secureMode flag. The
 * restore-defaults dialog resets the coordinator, then tells the listed widgets to commit their
 * selections.
 */
package com.garrobex.camera.ui.settings2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.ui.controllers.SettingsValueRouter;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.presenters.CalibrationGuideActivity;
import com.garrobex.camera.ui.presenters.CameraButtonLarge;
import com.garrobex.camera.ui.presenters.CameraButtonSmall;
import com.garrobex.camera.ui.presenters.FaceDetectionToggleSwitch;
import com.garrobex.camera.ui.presenters.FocusBeforeCaptureSwitch;
import com.garrobex.camera.ui.presenters.GeolocationSwitch;
import com.garrobex.camera.ui.presenters.GridlinesSwitch;
import com.garrobex.camera.ui.presenters.GuideSelection;
import com.garrobex.camera.ui.presenters.HelpAndFeedbackText;
import com.garrobex.camera.ui.presenters.LiveHistogramToggleSwitch;
import com.garrobex.camera.ui.presenters.PictureContentQualitySelection;
import com.garrobex.camera.ui.presenters.SDCardSwitch;
import com.garrobex.camera.ui.presenters.SelectList;
import com.garrobex.camera.ui.presenters.SoundSettingSwitch;
import com.garrobex.camera.ui.presenters.UserFavoriteStartUpModePresenter;
import com.garrobex.camera.ui.presenters.VideoFormatWithSpeedSelection;
import com.garrobex.camera.ui.presenters.VideoStabilizationSwitch;
import com.garrobex.camera.ui.presenters.VolumeSelectionButton;
import com.garrobex.camera.ui.presenters.WaterMaskToggleSwitch;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.AdvancedModeSetting;
import com.garrobex.camera.ui.settings.GridLinesSetting;
import com.garrobex.camera.ui.settings.ModeSnapshot;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.SoundSettingModel;
import com.garrobex.camera.ui.settings.VideoFormatSpeedModel;
import com.garrobex.camera.ui.settings.VideoStabilizationModel;
import com.garrobex.camera.ui.settings.VolumeActionModel;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.DeviceUtils;
import com.garrobex.camera.util.Logger;

// Common settings Fragment
public class SettingsFragment extends l {

    /**
     * Callbacks to the host: shouldPause comes from the back button and from confirming the
     * restore dialog, onViewReady comes at the end of view creation, and onViewDetached comes from
     * r() just before the reference is cleared.
     */
    public static interface SettingsFragmentListener {
        void shouldPause();
        void onViewReady();
        void onViewDetached();
    }

    /**
     * Set in a(Activity) only when the Activity implements the interface and null otherwise, so
     * each call site checks it for null first.
     */
    private SettingsFragmentListener listener;

    /**
     * Root of the inflated layout; every widget lookup in view creation goes through it.
     */
    private View rootView;

    /**
     * Supplies every setting model used here as well as the zoom controller; only newInstance
     * assigns it.
     */
    private CameraSettingsCoordinator coordinator;

    /**
     * Widget references filled in during view creation and used again by q(), the restore-defaults
     * dialog and the calibration handlers.
     */
    private PictureContentQualitySelection pictureQualitySelection;
    private VideoFormatWithSpeedSelection videoFormatSelection;
    private VideoStabilizationSwitch stabilizationSwitch;
    private GridlinesSwitch gridlinesSwitch;
    private GuideSelection guideSelection;
    private GeolocationSwitch geolocationSwitch;
    private SoundSettingSwitch soundSwitch;
    private SDCardSwitch sdCardSwitch;
    private View resetToDefaultText;
    private CameraButtonLarge backButton;
    private VolumeSelectionButton volumeKeySelection;
    private FocusBeforeCaptureSwitch focusBeforeCaptureSwitch;
    private FaceDetectionToggleSwitch faceDetectionSwitch;
    private WaterMaskToggleSwitch waterMaskSwitch;
    private UserFavoriteStartUpModePresenter startUpModeSelection;
    private LiveHistogramToggleSwitch histogramSwitch;
    private Button calibrateButton;
    private CameraButtonSmall levelingGuideInfoButton;
    /**
     * Holds the dialog created most recently, either calibration info or restore defaults, so that
     * r() and the dialogs' own buttons can dismiss it.
     */
    private AlertDialog alertDialog = null;

    /**
     * Receives selection events from most widgets and is built on the coordinator; the guide
     * selector uses its own anonymous listener instead.
     */
    private SettingsValueRouter settingsDataSource;

    /**
     * Taken from canShowRestrictedControls; when true, the help-and-feedback text, layout and
     * separator are hidden.
     */
    private boolean secureMode = false;
    /**
     * When true, the video format/speed selector is disabled as soon as it is looked up.
     */
    private boolean formatSpeedDisabled = false;

    /**
     * Stores its arguments directly in fields, so they must be passed here rather than set after
     * the view exists.
     */
    public static SettingsFragment newInstance(CameraSettingsCoordinator coordinator, boolean canShowRestrictedControls, boolean videoOperationsRestricted) {
        SettingsFragment newSettingsFragment = new SettingsFragment();
        newSettingsFragment.coordinator = coordinator;
        newSettingsFragment.secureMode = canShowRestrictedControls;
        newSettingsFragment.formatSpeedDisabled = videoOperationsRestricted;
        return newSettingsFragment;
    }

    /**
     * Takes the Activity as the listener only if it implements SettingsFragmentListener; any other
     * Activity is accepted and leaves the listener null, which turns all callbacks into no-ops.
     */
    @Override
    public void a(Activity activity) {
        super.a(activity);
        if (activity instanceof SettingsFragmentListener) {
            try {
                listener = (SettingsFragmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    /**
     * Dismisses any open dialog first, then notifies the host and clears the listener so that the
     * null checks block any later callback.
     */
    @Override
    public void r() {
        Logger.noOpLog("COF", "onDestroy");
        dismissAlertDialog();
        super.r();
        if (listener != null) {
            listener.onViewDetached();
            listener = null;
        }
    }

    @Override
    public void p() {
        super.p();
        // Zoom stays disabled while this view is shown; q() enables it again.
        coordinator.getZoomController().setEnabled(false);

        // backButton is assigned during view creation, so this step depends on the view having
        // been built before p() runs.
        backButton.requestFocusFromTouch();
    }

    /**
     * Closes the selector dialogs, then turns zoom back on to undo p(); only guideSelection is
     * null-checked, because it is looked up only inside the coordinator block, while the other
     * three are always assigned during view creation.
     */
    @Override
    public void q() {
        Logger.noOpLog("COF", "onPause");
        pictureQualitySelection.dismissDialog();
        videoFormatSelection.dismissDialog();
        volumeKeySelection.dismissDialog();

        if (guideSelection != null) {
            guideSelection.dismissDialog();
        }

        coordinator.getZoomController().setEnabled(true);
        super.q();
    }

    /**
     * Inflates the layout, binds widgets to models and calls onViewReady last; widgets that do not
     * apply are set to GONE rather than removed, so later code such as the restore dialog can
     * still call them.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the help-and-feedback separator near the end reassigns this value.
        int visibility = View.VISIBLE;
        Logger.noOpLog("COF", "onCreateView container = " + container);
        // attachToRoot is false, so the container supplies layout parameters only and the caller
        // attaches the returned view.
        rootView = inflater.inflate(R.layout.settings_menu_ui, container, false);

        pictureQualitySelection = (PictureContentQualitySelection) rootView.findViewById(R.id.picture_quality_selection);
        videoFormatSelection = (VideoFormatWithSpeedSelection) rootView.findViewById(R.id.video_formatspeed_selection);
        // Applied right after lookup from formatSpeedDisabled, whichever branch below binds the
        // model.
        videoFormatSelection.setEnabled(!formatSpeedDisabled);
        stabilizationSwitch = (VideoStabilizationSwitch) rootView.findViewById(R.id.video_stabilization_selection);
        sdCardSwitch = (SDCardSwitch) rootView.findViewById(R.id.sdcard_switch);
        geolocationSwitch = (GeolocationSwitch) rootView.findViewById(R.id.geolocation_switch);
        soundSwitch = (SoundSettingSwitch) rootView.findViewById(R.id.sound_switch);
        focusBeforeCaptureSwitch = (FocusBeforeCaptureSwitch) rootView.findViewById(R.id.focus_before_capture_switch);
        faceDetectionSwitch = (FaceDetectionToggleSwitch) rootView.findViewById(R.id.face_detection_toggle_switch);
        waterMaskSwitch = (WaterMaskToggleSwitch) rootView.findViewById(R.id.water_mask_toggle_switch);
        if (!DeviceCapabilities.isWaterMaskSupported()) { //hide water mask switch from settings menu
            waterMaskSwitch.setVisibility(View.GONE);
        }
        startUpModeSelection = (UserFavoriteStartUpModePresenter) rootView.findViewById(R.id.user_favorite_mode);

        resetToDefaultText = rootView.findViewById(R.id.reset_to_default_settings_text);
        View separator = rootView.findViewById(R.id.reset_to_default_separator);

        // With help-and-feedback enabled, the reset separator is hidden; the null check allows
        // layouts that lack it.
        if (DeviceCapabilities.isHelpAndFeedbackEnabled() && separator != null) {
            separator.setVisibility(View.GONE);
        }

        //Removed SoundSetting for Basic Mode Camera
        if (DeviceUtils.isBasicCamera() && !DeviceUtils.isAdvancedCamera()) {
            // On devices that are basic but not advanced, the switch is hidden and the sound
            // setting is forced to OFF; the switch still receives the sound model further down.
            soundSwitch.setVisibility(View.GONE);
            SoundSettingModel soundSettingModel = coordinator.getSoundSetting();
            if (soundSettingModel != null) {
                soundSettingModel.setSelectedValue(ToggleMode.OFF);
            }
        }

        histogramSwitch = (LiveHistogramToggleSwitch) rootView.findViewById(R.id.live_histogram_toggle_switch);

        // All model binding and the guide setup below run only when a coordinator is present.
        if (coordinator != null) {
            settingsDataSource = new SettingsValueRouter(coordinator);

            // startUpModeSelection keeps no model when the pro-mode setting is absent.
            AdvancedModeSetting proModeSetting = coordinator.getProModeSetting();
            if (proModeSetting != null) {
                startUpModeSelection.setModel(proModeSetting);
            }

            // A missing advanced-mode model counts as non-Simple: null or any mode other than
            // CameraMode.Simple binds quality, focus, face detection, water mask, video format,
            // stabilization and histogram, while Simple hides those widgets and both capture
            // separators.
            AdvancedModeModel simpleProMode = coordinator.getAdvancedModeSetting();
            if (simpleProMode == null
                    || simpleProMode.getCurrentValue() != CameraMode.Simple) {
                pictureQualitySelection.setModel(coordinator.getJpegQualitySetting());
                pictureQualitySelection.setItemSelectedListener(settingsDataSource);

                focusBeforeCaptureSwitch.setModel(coordinator.getFocusBeforeCaptureSetting());
                focusBeforeCaptureSwitch.setSelectionListener(settingsDataSource);
                faceDetectionSwitch.setModel(coordinator.getFaceDetectionSetting());
                faceDetectionSwitch.setSelectionListener(settingsDataSource);
                waterMaskSwitch.setModel(coordinator.getWaterMaskSetting());
                waterMaskSwitch.setSelectionListener(settingsDataSource);

                videoFormatSelection.setModel(coordinator.getVideoFormatSpeedSetting());

                VideoFormatSpeedModel videoFormatSpeedModel = coordinator.getVideoFormatSpeedSetting();
                if (videoFormatSpeedModel != null) {
                    // Registering the selector for value and capability changes lets the model
                    // push later updates to it.
                    videoFormatSpeedModel.addListener((SettingModel.ValueListener) videoFormatSelection);
                    videoFormatSpeedModel.addCapabilitiesListener(videoFormatSelection);
                }
                videoFormatSelection.setItemSelectedListener(settingsDataSource);

                VideoStabilizationModel stabilizationSetting = coordinator.getStabilizationSetting();
                stabilizationSwitch.setModel(stabilizationSetting);
                stabilizationSwitch.setSelectionListener(settingsDataSource);
                // The stabilization switch is subscribed to the model's capability changes in the
                // same way as the format selector.
                stabilizationSetting.addCapabilitiesListener(stabilizationSwitch);

                // The histogram switch is bound only on devices that report support for it;
                // otherwise it is hidden.
                if (DeviceCapabilities.isLiveHistogramSupported()) {
                    histogramSwitch.setModel(coordinator.getLiveHistogramSetting());
                    histogramSwitch.setSelectionListener(settingsDataSource);
                } else {
                    histogramSwitch.setVisibility(View.GONE);
                }
            } else {
                pictureQualitySelection.setVisibility(View.GONE);
                focusBeforeCaptureSwitch.setVisibility(View.GONE);
                faceDetectionSwitch.setVisibility(View.GONE);
                waterMaskSwitch.setVisibility(View.GONE);
                videoFormatSelection.setVisibility(View.GONE);
                stabilizationSwitch.setVisibility(View.GONE);
                histogramSwitch.setVisibility(View.GONE);
                rootView.findViewById(R.id.photo_capture_settings_separator).setVisibility(View.GONE);
                rootView.findViewById(R.id.video_capture_settings_separator).setVisibility(View.GONE);
            }

            // These bindings run in every mode, so in Simple mode the hidden widgets still receive
            // their models.
            sdCardSwitch.setModel(coordinator.getSdcardSetting());
            geolocationSwitch.setModel(coordinator.getGeolocationSetting());
            soundSwitch.setModel(coordinator.getSoundSetting());

            sdCardSwitch.setModel(coordinator.getSdcardSetting());
            geolocationSwitch.setModel(coordinator.getGeolocationSetting());
            focusBeforeCaptureSwitch.setModel(coordinator.getFocusBeforeCaptureSetting());
            faceDetectionSwitch.setModel(coordinator.getFaceDetectionSetting());
            waterMaskSwitch.setModel(coordinator.getWaterMaskSetting());
            soundSwitch.setModel(coordinator.getSoundSetting());
            videoFormatSelection.setModel(coordinator.getVideoFormatSpeedSetting());

            VideoFormatSpeedModel videoFormatSpeedModel = coordinator.getVideoFormatSpeedSetting();
            // Registers the format selector only in Simple mode, the opposite of the condition in
            // the non-Simple branch, so with a non-null model the selector is registered exactly
            // once in either mode.
            if (videoFormatSpeedModel != null && simpleProMode != null
                    && simpleProMode.getCurrentValue() == CameraMode.Simple) {
                videoFormatSpeedModel.addListener((SettingModel.ValueListener) videoFormatSelection);
                videoFormatSpeedModel.addCapabilitiesListener(videoFormatSelection);
            }

            settingsDataSource = new SettingsValueRouter(coordinator);
            pictureQualitySelection.setItemSelectedListener(settingsDataSource);
            videoFormatSelection.setItemSelectedListener(settingsDataSource);

            VideoStabilizationModel stabilizationSetting = coordinator.getStabilizationSetting();
            stabilizationSwitch.setModel(stabilizationSetting);
            stabilizationSwitch.setSelectionListener(settingsDataSource);
            // Same split as for the format model: this subscription covers only Simple mode, and
            // the non-Simple branch covers the rest.
            if (simpleProMode != null && simpleProMode.getCurrentValue() == CameraMode.Simple) {
                stabilizationSetting.addCapabilitiesListener(stabilizationSwitch);
            }

            // The storage, location and sound switches report through the router in every mode.
            sdCardSwitch.setSelectionListener(settingsDataSource);
            geolocationSwitch.setSelectionListener(settingsDataSource);
            soundSwitch.setSelectionListener(settingsDataSource);

            // Tapping the reset text only opens a confirmation dialog; nothing is reset until the
            // user confirms.
            resetToDefaultText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRestoreDefaultsDialog();
                }
            });

            // Debug settings decide the guide UI: getModeC ON sets the static
            // DeviceCapabilities.guideSelectionEnabled flag, and without debug settings the flag
            // keeps its current value.
            ModeSnapshot debugSettings = coordinator.getDebugSettings();

            if (debugSettings != null) {
                DeviceCapabilities.guideSelectionEnabled = ToggleMode.isOn(debugSettings.getModeC());
            }

            gridlinesSwitch = (GridlinesSwitch) rootView.findViewById(R.id.gridlines_switch);

            guideSelection = (GuideSelection) rootView.findViewById(R.id.guide_type_selection);
            calibrateButton = (Button)rootView.findViewById(R.id.calibrate_button);
            levelingGuideInfoButton = (CameraButtonSmall)rootView.findViewById(R.id.leveling_guide_info_button);
            levelingGuideInfoButton.setContentDescription(i().getString(R.string.calibration_info_title));
            levelingGuideInfoButton.setButtonImage(g().getResources().getDrawable(R.drawable.ic_help_outline_black_48dp));

            // Guide mode: the multi-choice guide selector replaces the gridlines switch, and the
            // calibrate and info buttons are shown only while ARTIFICIAL_HORIZON is the selected
            // guide.
            if (DeviceCapabilities.guideSelectionEnabled) {
                gridlinesSwitch.setVisibility(View.GONE);
                guideSelection.setVisibility(View.VISIBLE);
                guideSelection.setModel((SettingModel)coordinator.getGridLinesSetting());

                if (coordinator.getGridLinesSetting().getSelectedGuide() == GuideMode.ARTIFICIAL_HORIZON) {
                    showCalibrationButton();
                }
                else {
                    calibrateButton.setVisibility(View.GONE);
                    levelingGuideInfoButton.setVisibility(View.GONE);
                }

                // Handles guide choices here instead of through the router; for the setting name
                // GRID_LINES it stores GuideMode.fromValue(selectedIndex) and shows or hides the
                // calibration buttons to match, and it ignores any other setting name.
                guideSelection.setItemSelectedListener(new SelectList.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(String settingName, int selectedIndex) {
                        if (settingName.equals("GRID_LINES")) {
                            GridLinesSetting gridLinesSetting = coordinator.getGridLinesSetting();
                            if (gridLinesSetting != null) {

                                gridLinesSetting.setSelectedValue(GuideMode.fromValue(selectedIndex));

                                if (GuideMode.fromValue(selectedIndex) == GuideMode.ARTIFICIAL_HORIZON) {
                                    showCalibrationButton();
                                }
                                else {
                                    calibrateButton.setVisibility(View.GONE);
                                    levelingGuideInfoButton.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
            else {
                // Without guide selection, the plain gridlines switch is bound to the same
                // grid-lines model and reports through the router.
                guideSelection.setVisibility(View.GONE);
                gridlinesSwitch.setVisibility(View.VISIBLE);
                calibrateButton.setVisibility(View.GONE);
                levelingGuideInfoButton.setVisibility(View.GONE);
                gridlinesSwitch.setModel(coordinator.getGridLinesSetting());
                gridlinesSwitch.setSelectionListener(settingsDataSource);
            }
        }

        // A click on the back button asks the host to pause the settings screen; it does nothing
        // when there is no listener.
        backButton = (CameraButtonLarge) rootView.findViewById(R.id.title_bar_back_button);
        backButton.setContentDescription(g().getResources().getString(R.string.accessibility_exit_settings));

        backButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.shouldPause();
                }
            }
        });

        i().getConfiguration();
        backButton.setButtonImage(g().getResources().getDrawable(R.drawable.ic_backspace_24px));

        // The volume-key selector is bound after the coordinator block, using the coordinator's
        // volume action model.
        VolumeActionModel volumeActionModel = coordinator.getVolumeActionSetting();
        volumeKeySelection = (VolumeSelectionButton) rootView.findViewById(R.id.volume_key_selection);
        volumeKeySelection.setModel(volumeActionModel);

        HelpAndFeedbackText helpAndFeedbackText = (HelpAndFeedbackText) rootView.findViewById(R.id.help_and_feedback_text);

        // The help-and-feedback text, layout and separator follow one rule: they are visible only
        // when secureMode is false and the capability is enabled, so secureMode true hides all
        // three.
        if (helpAndFeedbackText != null) {
            Logger.noOpLog("COF", "onCreateView mSecureMode = " + secureMode);
            helpAndFeedbackText.setVisibility(!secureMode && DeviceCapabilities.isHelpAndFeedbackEnabled() ? View.VISIBLE : View.GONE);
        }

        FrameLayout helpAndFeedbackLayout = (FrameLayout) rootView.findViewById(R.id.help_and_feedback_layout);
        if (helpAndFeedbackLayout != null) {
            helpAndFeedbackLayout.setVisibility(!secureMode && DeviceCapabilities.isHelpAndFeedbackEnabled() ? View.VISIBLE : View.GONE);
        }

        View helpAndFeedbackSeparator = rootView.findViewById(R.id.help_and_feedback_separator);
        if (helpAndFeedbackSeparator != null) {
            // The same rule in negated form: GONE when secureMode is set or the capability is
            // disabled.
            visibility = secureMode || !DeviceCapabilities.isHelpAndFeedbackEnabled()  ? View.GONE : View.VISIBLE;
            helpAndFeedbackSeparator.setVisibility(visibility);
        }

        // onViewReady is called only after all the binding above is done.
        if (listener != null) {
            listener.onViewReady();
        }
        return rootView;
    }


    /**
     * Does nothing when no dialog has been created yet.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Returns true for android.R.id.home without doing anything else; all other items go to the
     * superclass.
     */
    @Override
    public boolean a(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                return true;
        }

        return super.a(item);
    }

    /**
     * Shows the calibrate and info buttons and sets their click handlers again; it runs each time
     * ARTIFICIAL_HORIZON becomes the guide, and setOnClickListener replaces the calibrate handler
     * instead of adding a second one.
     */
    private void showCalibrationButton() {
        calibrateButton.setVisibility(View.VISIBLE);
        calibrateButton.setClickable(true);

        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent calibrationIntent = new Intent(g(),
                        CalibrationGuideActivity.class);
                // The coordinator is passed through a static setter before the activity starts, so
                // the calibration screen works on the same coordinator.
                CalibrationGuideActivity.setCoordinator(coordinator);
                a(calibrationIntent, 123);
            }
        });

        levelingGuideInfoButton.setVisibility(View.VISIBLE);
        levelingGuideInfoButton.setDarkPressedBackground(true);
        levelingGuideInfoButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new info dialog and stores it in alertDialog so r() can
                // close it; its OK button dismisses it.
                AlertDialog.Builder mAlertDialogBuilder =
                        new AlertDialog.Builder(g(),
                                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                mAlertDialogBuilder.setMessage(i().getString(R.string.calibration_info_desc));
                mAlertDialogBuilder.setPositiveButton(i().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissAlertDialog();
                            }
                        });

                alertDialog = mAlertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Confirming resets the coordinator, calls commitSelection on each listed widget, hides the
     * calibration buttons and asks the host to pause; Cancel only dismisses the dialog.
     */
    private void showRestoreDefaultsDialog() {
        AlertDialog.Builder mAlertDialogBuilder =
                new AlertDialog.Builder(g(),
                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        mAlertDialogBuilder.setMessage(i().getString(R.string.restore_settings_dialog_msg));

        mAlertDialogBuilder.setPositiveButton(i().getString(R.string.restore_settings_dialog_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        coordinator.resetSettings();

                        startUpModeSelection.commitSelection();
                        pictureQualitySelection.commitSelection();

                        focusBeforeCaptureSwitch.commitSelection();
                        faceDetectionSwitch.commitSelection();
                        waterMaskSwitch.commitSelection();

                        videoFormatSelection.commitSelection();

                        stabilizationSwitch.commitSelection();
                        gridlinesSwitch.commitSelection();
                        guideSelection.commitSelection();

                        // The calibration buttons are hidden directly because no commit call
                        // covers them.
                        calibrateButton.setVisibility(View.GONE);
                        levelingGuideInfoButton.setVisibility(View.GONE);
                        histogramSwitch.commitSelection();
                        geolocationSwitch.commitSelection();
                        soundSwitch.commitSelection();
                        sdCardSwitch.commitSelection();

                        volumeKeySelection.commitSelection();

                        if (listener != null) {
                            listener.shouldPause();
                        }
                    }
                });
        mAlertDialogBuilder.setNegativeButton(i().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissAlertDialog();
                    }
                });

        alertDialog = mAlertDialogBuilder.create();
        alertDialog.show();
    }
}

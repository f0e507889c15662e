/*
 * Keeps capture settings consistent with one another: flash against HDR, flash and HDR against
 * manual ISO or shutter, and zoom, aspect ratio, guide, live histogram, video light and watermark
 * against the selected shooting mode. The constructor takes every setting object once from a
 * CameraSettingsCoordinator, and each public method then reads and writes those objects directly.
 * Boolean fields carry state between calls, such as the last computed ISO/shutter priority and
 * whether guides and the histogram are allowed in the current mode.
 */
package com.garrobex.camera.ui.coordination;

import com.garrobex.camera.application.option.SettingsStore;
import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.FlashMode2;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.processing.FilterChain;
import com.garrobex.camera.ui.control.IsoSlider;
import com.garrobex.camera.ui.control.ShutterSpeedControl;
import com.garrobex.camera.ui.control.ZoomControl;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.AspectRatioSetting;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.FlashModeSetting;
import com.garrobex.camera.ui.settings.GridLinesSetting;
import com.garrobex.camera.ui.settings.HdrModeSetting;
import com.garrobex.camera.ui.settings.LiveHistogramSetting;
import com.garrobex.camera.ui.settings.ViewfinderEffectModel;
import com.garrobex.camera.ui.settings.VideoLightModel;
import com.garrobex.camera.ui.settings.WaterMaskModel;
import com.garrobex.camera.util.Logger;

import java.util.Arrays;
import java.util.List;

public class CaptureSettingsCoordinator
{
	/**
	 * Advanced-mode setting; when its current value is CameraMode.Simple, the flash/HDR rules
	 * below are not applied.
	 */
	private final AdvancedModeModel settings;
	private final SettingsStore preferences;
	private final HdrModeSetting hdrSetting;
	private final FlashModeSetting flashSetting;
	private final CaptureModeModel cameraModeSetting;
	/**
	 * Supplies the list of filters for a shooting mode, which onModeChanged hands to modeAdapter.
	 */
	private final FilterChain modeMapper;
	private final ViewfinderEffectModel modeAdapter;
	private final ZoomControl zoomControl;
	private final AspectRatioSetting aspectRatioControl;
	/**
	 * Video-light setting, held under this name; onModeChanged and resetTimer switch its
	 * FlashMode2 value off.
	 */
	private final VideoLightModel timerControl;
	private final GridLinesSetting guideControl;
	private final WaterMaskModel waterMaskControl;
	private final IsoSlider isoControl;
	private final ShutterSpeedControl shutterControl;
	/**
	 * Live-histogram setting, held under this name; onModeChanged and clearPanoramaWaterMask
	 * toggle it.
	 */
	private final LiveHistogramSetting waterMaskSetting;
	/**
	 * Whether guides may stay on in the current mode; onModeChanged sets it and then forces
	 * NO_GUIDE when it is false.
	 */
	private boolean guideAllowed = true;
	/**
	 * Last computed ISO/shutter priority state; onIsoOrShutterPriorityChanged compares against it
	 * so flash and HDR are forced off only when priority is entered.
	 */
	private boolean isoShutterPriority = false;
	private boolean waterMaskAllowed = true;
	private boolean panoramaActive = false;
	
	/**
	 * Copies references to every setting it coordinates from the given coordinator; nothing is
	 * read from them until a method is called.
	 */
	public CaptureSettingsCoordinator(final CameraSettingsCoordinator settings)
	{
		this.settings = settings.getAdvancedModeSetting();
		this.preferences = settings.getSettingsStore();
		this.hdrSetting = settings.getHdrSetting();
		this.flashSetting = settings.getFlashModeSetting();
		this.cameraModeSetting = settings.getCaptureModeSetting();
		this.modeAdapter = settings.getViewfinderEffectSetting();
		this.modeMapper = settings.getEffectProvider();
		this.zoomControl = settings.getZoomController();
		this.aspectRatioControl = settings.getAspectRatioSetting();
		this.timerControl = settings.getVideoLightSetting();
		this.guideControl = settings.getGridLinesSetting();
		this.waterMaskControl = settings.getWaterMaskSetting();
		this.isoControl = settings.getIsoControl();
		this.shutterControl = settings.getShutterSpeedControl();
		this.waterMaskSetting = settings.getLiveHistogramSetting();
	}
	
	/**
	 * Turns flash OFF when HDR would conflict with it: HDR ON, or HDR AUTO while flash is ON or
	 * TORCH. Applies only when a flash exists (not NO_FLASH), the advanced mode is not Simple and
	 * PHOTO is the selected shooting mode. For example, flash AUTO with HDR AUTO leaves both
	 * unchanged.
	 */
	public void enforceFlashOffForHdr()
	{
		FlashMode flashMode = flashSetting.getCurrentFlashMode();
		if (flashMode != FlashMode.NO_FLASH &&
			settings.getCurrentValue() != CameraMode.Simple
			&& cameraModeSetting.getSelectedValue() == ShootingMode.PHOTO) {
			HdrMode hdrMode = hdrSetting.getCurrentHdrMode();
			if (hdrMode == HdrMode.ON || (hdrMode == HdrMode.AUTO &&
				(flashMode == FlashMode.ON || flashMode == FlashMode.TORCH))) {
				Logger.verbose("CSD", "HDR is ON so turning flash OFF");
				flashSetting.setCurrentValue(FlashMode.OFF);
			}
		}
	}
	
	/**
	 * Counterpart of enforceFlashOffForHdr that turns HDR OFF instead: when flash is ON or TORCH,
	 * or when flash is AUTO while HDR is ON. It has the same preconditions (flash present, not
	 * Simple, PHOTO selected). With flash AUTO and HDR AUTO nothing changes.
	 */
	public void enforceHdrOffForFlash()
	{
		FlashMode flashMode = flashSetting.getCurrentFlashMode();
		if (flashMode != FlashMode.NO_FLASH &&
			settings.getCurrentValue() != CameraMode.Simple
			&& cameraModeSetting.getSelectedValue() == ShootingMode.PHOTO) {
			HdrMode hdrMode = hdrSetting.getCurrentHdrMode();
			if (flashMode == FlashMode.ON || flashMode == FlashMode.TORCH ||
				(flashMode == FlashMode.AUTO && hdrMode == HdrMode.ON)) {
				Logger.verbose("CSD", "Flash is ON or Torch so disabling HDR to OFF");
				hdrSetting.setCurrentValue(HdrMode.OFF);
			}
		}
	}
	
	/**
	 * Priority counts as active when the ISO or the shutter control is off its default. Only a
	 * false-to-true change forces flash and HDR OFF, and leaving priority restores neither. E.g.
	 * moving ISO off its default switches both off once; moving the shutter afterwards changes
	 * nothing because the state is already true.
	 */
	public void onIsoOrShutterPriorityChanged()
	{
		boolean newValue = !isIsoOrShutterPriority();
		if (isoShutterPriority != newValue) {
			isoShutterPriority = newValue;
			
			// once, going into shutter priority mode, switch flash and HDR off
			if (isoShutterPriority) {
				Logger.verbose("CSD", "ISO or Shutter Priority, so turning flash/hdr to OFF");
				flashSetting.setCurrentValue(FlashMode.OFF);
				hdrSetting.setCurrentValue(HdrMode.OFF);
			}
		}
	}
	
	/**
	 * Re-applies mode-dependent settings after a shooting-mode change in this order: viewfinder
	 * effects for the mode, video light off, flash restored from preferences, per-mode
	 * zoom/aspect/flash/guide rules, then guide, histogram and watermark settings derived from the
	 * allowed flags.
	 */
	public void onModeChanged()
	{
		final ShootingMode mode = cameraModeSetting.getCurrentCaptureMode();
		// The viewfinder effects on offer are replaced by the filters FilterChain lists for the
		// new mode.
		modeAdapter.setSupportedValues(modeMapper.getFiltersFor(mode));
		
		// if flash was on for video mode, switch it off
		if (timerControl.getLightValue() == FlashMode2.ON) {
			timerControl.setSelectedFlashMode(FlashMode2.OFF);
		}
		
		// unset flash torch if changing mode
		final FlashMode flashMode = FlashMode.fromValue(preferences.getInt(
			"FLASH_MODE", FlashMode.getDefault().getValue()));
		// The stored FLASH_MODE preference (falling back to FlashMode's default) becomes the
		// selected mode when torch was selected or the setting's default differs from it, so torch
		// does not carry over into the new mode.
		if (flashSetting.getSelectedFlashMode() == FlashMode.TORCH ||
			flashSetting.getDefaultValue() != flashMode) {
			flashSetting.setSelectedValue(flashMode);
		}
		
		// disable zoom if panorama or slo-mo mode is selected
		switch (mode) {
		// Panorama forces zoom off, 4:3 and flash OFF, and disallows the histogram; the guide is
		// disallowed only when artificial horizon is selected, otherwise guideAllowed keeps its
		// previous value.
		case PANORAMA:
			Logger.verbose("CSD", "Mode is PANORAMA so disabling Zoom");
			zoomControl.setEnabled(false);
			
			Logger.verbose("CSD", "Mode is PANORAMA forcing 4:3 Aspect Ratio");
			aspectRatioControl.setAspectRatio(AspectRatio.ASPECT_RATIO_4_3);
			
			flashSetting.setSelectedValue(FlashMode.OFF);
			
			// disable artificial horizon guide if selected
			if (guideControl.getSelectedGuide() == GuideMode.ARTIFICIAL_HORIZON) {
				guideAllowed = false;
			}
			
			waterMaskAllowed = false;
			panoramaActive = true;
			
			break;
		// Slow motion disables zoom but leaves the aspect ratio untouched, unlike the default
		// path.
		case SLOW_MOTION_RECORDING:
			Logger.verbose("CSD", "Mode is SLOW_MOTION_RECORDING so disabling Zoom");
			zoomControl.setEnabled(false);
			
			guideAllowed = true;
			waterMaskAllowed = true;
			
			break;
		// PHOTO has no break and falls through into default, so it also re-enables zoom and
		// restores the aspect ratio.
		case PHOTO:
			guideAllowed = true;
			waterMaskAllowed = true;
			panoramaActive = true;
		default:
			// re-enable zoom for other modes
			Logger.verbose("CSD",
				"Mode is neither PANORAMA nor SLOW_MOTION_RECORDING so re-enabling Zoom");
			zoomControl.setEnabled(true);
			
			// re-activate previously chosen aspect ratio
			Logger.verbose("CSD", "Mode is not PANORAMA so re-enabling user selected Aspect " +
				"Ratio");
			AspectRatio aspectRatio = aspectRatioControl.getCurrentAspectRatio();
			// The saved ratio is kept only if the setting supports it. Otherwise DEFAULT_VALUE
			// is selected.
			if (aspectRatioControl.isSupported(aspectRatio)) {
				aspectRatioControl.setAspectRatio(aspectRatio);
			} else {
				aspectRatioControl.setAspectRatio(AspectRatioSetting.DEFAULT_VALUE);
			}
			
			guideAllowed = true;
			waterMaskAllowed = true;
			
			break;
		}
		
		// force off guide if not allowed
		if (!guideAllowed) {
			guideControl.setSelectedValue(GuideMode.NO_GUIDE);
		} else {
			// When allowed, the selected guide is re-applied as the current value.
			guideControl.setCurrentValue(guideControl.getSelectedGuide());
			
		}
		
		// force off waterMask display if not allowed
		if (!waterMaskAllowed && waterMaskSetting != null) {
			waterMaskSetting.setSelectedValue(ToggleMode.OFF);
		} else {
			waterMaskSetting.setCurrentValue(waterMaskSetting.getCurrentMode());
		}
		
		// disable / enable photo watermark feature based on CaptureMode
		if (mode == ShootingMode.PHOTO || mode == ShootingMode.PANORAMA) {
			// photo watermarks enabled
			final ToggleMode state = ToggleMode.fromValue(preferences.getInt(
				"WATER_MASK_ENABLE", WaterMaskModel.defaultWaterMaskSetting().getValue()));
			
			// set the list of supported values
			List<ToggleMode> values = Arrays.asList(new ToggleMode[]{ToggleMode.OFF, ToggleMode.ON});
			waterMaskControl.setSupportedValues(values);
			// apply watermark state based on the stored setting
			waterMaskControl.setCurrentValue(state);
		} else {
			// disable watermark option since we're in the incorrect mode
			List<ToggleMode> values = Arrays.asList(new ToggleMode[]{ToggleMode.OFF});
			// Other modes offer only OFF and select it, so the stored WATER_MASK_ENABLE preference
			// is not read.
			waterMaskControl.setSupportedValues(values);
			waterMaskControl.setSelectedValue(ToggleMode.OFF);
		}
	}
	
	/**
	 * True when both the ISO and shutter controls are at their defaults, that is when neither
	 * priority is active; the caller negates it.
	 */
	private boolean isIsoOrShutterPriority()
	{
		return isoControl.isAtDefault() && shutterControl.isAtDefault();
	}
	
	/**
	 * Switches the video-light setting OFF, whatever the mode.
	 */
	public void resetTimer()
	{
		timerControl.setSelectedFlashMode(FlashMode2.OFF);
	}
	
	/**
	 * Clears the artificial-horizon guide only while PANORAMA is the current capture mode; any
	 * other guide or mode is left alone.
	 */
	public void clearHorizonGuide()
	{
		if (guideControl.getSelectedGuide() == GuideMode.ARTIFICIAL_HORIZON &&
			cameraModeSetting.getCurrentCaptureMode() == ShootingMode.PANORAMA) {
			guideControl.setSelectedValue(GuideMode.NO_GUIDE);
		}
	}
	
	/**
	 * Sets the live histogram OFF only when it is ON and PANORAMA is the current capture mode.
	 */
	public void clearPanoramaWaterMask()
	{
		if (waterMaskSetting.getSelectedMode() == ToggleMode.ON &&
			cameraModeSetting.getCurrentCaptureMode() == ShootingMode.PANORAMA) {
			waterMaskSetting.setSelectedValue(ToggleMode.OFF);
		}
	}
}

/*
 * Switches the capture UI between photo, video, panorama and slow-motion shooting modes and the
 * Auto, Simple and Pro camera modes, driving two models given through setters and closing the
 * extra bar after most changes. Video and slow motion need recording permission. Without it,
 * requestMode stores the wanted mode and listens for the permission result, and
 * onPermissionChanged replays the matching start method once it is granted. As a RecordListener it
 * also moves to video when a recording is requested and back to photo when one stops.
 */
package com.garrobex.camera.ui.controllers;

import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.processing.PermissionController.Category;
import com.garrobex.camera.application.processing.PermissionController.PermissionListener;
import com.garrobex.camera.system.control.PermissionController;
import com.garrobex.camera.ui.control.MainUiManager;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.util.DeviceCapabilities;

public class ModeController implements PermissionListener, CameraUnitListener, RecordController.RecordListener {

	private final PermissionController permissionController;
	/**
	 * Both models are set after construction and may still be null, so each method checks them
	 * before use.
	 */
	private AdvancedModeModel settingsView;
	private CaptureModeModel modeView;
	private final MainUiManager uiController;

	/**
	 * Mode to enter once recording permission is granted. It is set only when the extra bar is not
	 * enabled, and cleared just before the matching start method is replayed.
	 */
	private ShootingMode pendingMode = null;

	public ModeController(MainUiManager uiController,  PermissionController permissionController) {
		this.uiController = uiController;
		this.permissionController = permissionController;

	}

	public void setModeView(CaptureModeModel modeView) {
		this.modeView = modeView;
	}

	public void setSettingsView(AdvancedModeModel settingsView) {
		this.settingsView = settingsView;
	}

	@Override
	public void switchToPhotoAuto() {
		// Both models are needed. If either is missing, only the extra bar is closed, and the
		// other two photo variants work the same way.
		if (modeView != null && settingsView != null) {
			if (modeView.getCurrentCaptureMode() != ShootingMode.PHOTO) {
				modeView.setCaptureMode(ShootingMode.PHOTO);
			}
			settingsView.selectMode(CameraMode.Auto);
		}
		refreshUi();
	}

	@Override
	public void switchToPhotoSimple() {
		if (modeView != null && settingsView != null) {
			if (modeView.getCurrentCaptureMode() != ShootingMode.PHOTO) {
				modeView.setCaptureMode(ShootingMode.PHOTO);
			}
			settingsView.selectMode(CameraMode.Simple);
		}
		refreshUi();
	}

	@Override
	public void switchToPhotoPro() {
		if (modeView != null && settingsView != null) {
			if (modeView.getCurrentCaptureMode() != ShootingMode.PHOTO) {
				modeView.setCaptureMode(ShootingMode.PHOTO);
			}
			settingsView.selectMode(CameraMode.Pro);
		}
		refreshUi();
	}

	@Override
	public void resetToPhoto() {
		if (modeView != null && modeView.getCurrentCaptureMode() != ShootingMode.PHOTO) {
			modeView.setCaptureMode(ShootingMode.PHOTO);
		}
		if (settingsView != null) {
			// Keeps whichever camera mode is already chosen and selects it again instead of
			// forcing one. The cast assumes getCurrentValue holds a CameraMode.
			settingsView.selectMode((CameraMode) settingsView.getCurrentValue());
		}
		refreshUi();
	}

	@Override
	public void startVideoMode() {
		// Without permission the capture mode is left alone and requestMode asks for it. With no
		// permission controller, requestMode does nothing either.
		if (permissionController != null && permissionController.hasRecordingPermission()) {
			if (modeView != null) {
				modeView.setCaptureMode(ShootingMode.VIDEO_RECORD);
			}
			refreshUi();
			if (settingsView != null) {
				// Limited devices always drop to Auto. Elsewhere Pro becomes Auto and any other
				// current mode is selected again, so Simple stays Simple.
				if (DeviceCapabilities.isLimitedDevice()) {
					settingsView.selectMode(CameraMode.Auto);
				}
				else {
					if (settingsView.getCurrentValue() == CameraMode.Pro) {
						settingsView.selectMode(CameraMode.Auto);
					}
					else {
						settingsView.selectMode((CameraMode) settingsView.getCurrentValue());
					}
				}
			}
		}
		else {
			requestMode(ShootingMode.VIDEO_RECORD);
		}
	}

	@Override
	public void startPanoramaMode() {
		// Panorama needs no permission check here. The camera-mode rule that follows matches
		// startVideoMode.
		if (modeView != null) {
			modeView.setCaptureMode(ShootingMode.PANORAMA);
		}
		refreshUi();
		if (settingsView != null) {
			if (DeviceCapabilities.isLimitedDevice()) {
				settingsView.selectMode(CameraMode.Auto);
			}
			else {
				if (settingsView.getCurrentValue() == CameraMode.Pro) {
					settingsView.selectMode(CameraMode.Auto);
				}
				else {
					settingsView.selectMode((CameraMode) settingsView.getCurrentValue());
				}
			}
		}
	}

	@Override
	public void startSlowMotionMode() {
		if (permissionController != null && permissionController.hasRecordingPermission()) {
			if (modeView != null) {
				modeView.setCaptureMode(ShootingMode.SLOW_MOTION_RECORDING);
			}
			refreshUi();
			if (settingsView != null) {
				if (DeviceCapabilities.isLimitedDevice()) {
					settingsView.selectMode(CameraMode.Auto);
				}
				else {
					if (settingsView.getCurrentValue() == CameraMode.Pro) {
						settingsView.selectMode(CameraMode.Auto);
					}
					else {
						settingsView.selectMode((CameraMode) settingsView.getCurrentValue());
					}
				}
			}
		}
		else {
			requestMode(ShootingMode.SLOW_MOTION_RECORDING);
		}
	}

	private void requestMode(ShootingMode mode) {
		if (permissionController != null) {
			// With the extra bar enabled, permission is still requested, but no mode is stored and
			// no listener is added, so a grant does not switch modes here.
			if (!uiController.getExtraBarEnabled()) {
				pendingMode = mode;
				permissionController.addPermissionListener(this);
			}
			permissionController.requestRecordingPermission();
		}
	}

	private void refreshUi() {
		uiController.closeExtraBar();
	}

	// Listening for permission to record video
	@Override
	public void onPermissionChanged(Category category, boolean granted) {
		// Any RECORD result, granted or not, unregisters this listener, so one request replays at
		// most once. A grant with no pending mode only unregisters.
		if (category == Category.RECORD) {
			if (granted) {
				if (pendingMode == ShootingMode.VIDEO_RECORD) {
					pendingMode = null;
					startVideoMode();
				}
				else if (pendingMode == ShootingMode.SLOW_MOTION_RECORDING) {
					pendingMode = null;
					startSlowMotionMode();
				}
			}
			permissionController.removePermissionListener(this);
		}
	}

	@Override
	public void onEssentialDenied() {
	}

	@Override
	public void onRecordingAboutToStart() {
	}

	@Override
	public void onRecordingRequested() {
		// RecordController.startRecording calls this on its listener. It switches to video capture
		// and, unlike startVideoMode, leaves the camera mode untouched.
		if (permissionController != null && permissionController.hasRecordingPermission()) {
			if (modeView != null) {
				modeView.setCaptureMode(ShootingMode.VIDEO_RECORD);
			}
			refreshUi();
		}
		else {
			requestMode(ShootingMode.VIDEO_RECORD);
		}
	}

	@Override
	public void onRecordingStopping() {
		// Returns to photo capture without closing the extra bar or touching the camera mode.
		if (modeView != null) {
			modeView.setCaptureMode(ShootingMode.PHOTO);
		}
	}

	@Override
	public void onRecordingFinished() {
	}
}

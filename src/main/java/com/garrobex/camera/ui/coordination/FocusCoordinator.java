package com.garrobex.camera.ui.coordination;

import android.graphics.Rect;

import com.garrobex.camera.application.capture.CaptureController;
import com.garrobex.camera.system.camera.CameraListeners.FocusCallback;
import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.system.camera.CameraCapabilities.FocusMode;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.control.CameraFacade;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.ui.control.FocusDistanceSlider;
import com.garrobex.camera.ui.control.FocusManager;
import com.garrobex.camera.util.Logger;

/**
 * Links touch focus, the manual focus slider and camera focus states. A slider holding a value
 * locks focus: the camera is muted and the centre indicator is suppressed.
 */
public class FocusCoordinator
		implements FocusCallback, FocusManager.FocusRectListener, FocusManager.FocusStateCallback
{
	private final CameraSettingsCoordinator host;
	private final CaptureController focusListener;
    private final CameraFacade cameraEvents;
	private final CameraController camera;
	private final FocusManager focusView;
	private final FocusDistanceSlider focusController;
	private boolean focusInProgress = false;
	private AbstractSlider.SliderListener manualFocusListener;
	
	public FocusCoordinator(final CameraSettingsCoordinator host,
	                        final CaptureController changeListener,
	                        final CameraFacade cameraEvents,
	                        final CameraController camera,
	                        final FocusManager focusView
	)
	{
		this.host = host;
		this.focusListener = changeListener;
        this.cameraEvents = cameraEvents;
		this.camera = camera;
		this.focusView = focusView;
		// The cast selects which of the two FocusManager interfaces this object is passed as.
		this.focusView.setFocusController((FocusManager.FocusRectListener)this);
		this.focusController = host.getFocusControl();
		// Starts locked when the slider already holds a value.
		setFocusLocked(focusController.isValueSet());
		
		initManualFocusListener();
	}
	
	@Override public void onFocusRect(final Rect result)
	{
		// Ignored unless face detection is allowed. An empty rect clears touch focus and restarts
		// cameraEvents. A non-empty rect starts motion detection, reports focus and stops
		// cameraEvents.
		if (camera != null && cameraEvents != null && camera.isFaceDetectionAllowed()) {
			if (result.isEmpty()) {
				host.stopMotionDetection();
                camera.startFaceDetection();
                cameraEvents.start();
			} else {
				host.startMotionDetection();
				host.onFocusStateChanged(true);
				camera.stopFaceDetection();
                cameraEvents.stop();
			}
		}
	}
	
	private void initManualFocusListener()
	{
		manualFocusListener = new AbstractSlider.SliderListener() {
			@Override public void onAutoModeChanged(final int sliderNum, final boolean isAuto,
			                                        final boolean hasAutoSetting)
			{
				focusInProgress = false;
				if (isAuto) {
					setFocusLocked(false);
					
					// Camera work is undone only while the camera is ready. Starting face detection also
					// requires face detection to be allowed.
					if (camera.isReady() && camera.isFaceDetectionAllowed()) {
						camera.startFaceDetection();
                        cameraEvents.start();
						host.allowMotionDetection();
					}
					
				} else {
					// if slider is set to manual, then lock AF and turn off touch-to-focus
					setFocusLocked(true);
					
					if (camera.isReady()) {
                        cameraEvents.stop();
						camera.stopFaceDetection();
						host.disallowMotionDetection();
					}
				}
			}
			
			@Override public void onPositionChanged(final int sliderNum, final double sliderValue)
			{
				if (camera != null) {
					Logger.noOpLog("FOC", "ManualFocusValueChanged:" + sliderValue);
					// A value of -1.0 returns the camera to continuous autofocus and releases the
					// lock.
					if (sliderValue == -1.0) {
						setFocusLocked(false);
						camera.applySettings(FocusMode.CONTINUOUS_PICTURE, false, false);
						
						// use entire view for focus
						Rect rect = new Rect(0, 0, 0, 0);
						camera.setMeteringAreas(rect, rect, true, false);
					} else {
						setFocusLocked(true);
						// focusInProgress is set when onFocusStateChanged moves the slider itself.
						// That move is therefore not applied again as a manual focus.
						if (!focusInProgress) {
							double position = focusController.getPosition();
							double value = focusController.getValueFor(position);
							
							// Preview is not kept continuous when the camera already reports
							// MANUAL or touch focus is active.
							boolean continuousPreview = (camera.getFocusMode() == FocusMode.MANUAL ||
								focusView.isFocusActive()) ? false : true;
							
							// modify focus mode
							camera.applySettings(FocusMode.MANUAL, continuousPreview, false);
							
							// modify focus position
							camera.setFocusPosition(value);
						}
					}
				}
				// Cleared on every callback, so only one position change is skipped.
				focusInProgress = false;
			}
			
			@Override
			public void onScaleChanged(final int sliderNum, final float timeToChange)
			{
			}
			
			@Override public void onActiveChanged(final int sliderNum, final boolean isActive)
			{
			}
		};
		focusController.addListener(manualFocusListener);
	}
	
	/**
	 * The camera mute and the centre suppression always change together.
	 */
	private void setFocusLocked(final boolean locked)
	{
		camera.setMuted(locked);
		focusView.setCenterSuppressed(locked);
	}
	
	public boolean isManualFocusSet()
	{
		return focusController.isValueSet();
	}
	
	@Override public void onFocusStateChanged(final FocusState newState)
	{
		// Only CAF_FOCUSED and SAF_FOCUSED count as focused for the host.
		final boolean val = newState == FocusState.CAF_FOCUSED ||
																																					newState == FocusState.SAF_FOCUSED;
		focusView.onCameraFocusStateChanged(newState);
		host.onFocusStateChanged(val);
		focusInProgress = false;
		
		if (focusListener != null) {
			focusListener.onFocusStateChanged(newState);
		}
		
		// After a single-shot result, a set slider is moved to match the current focus position.
		// An unset slider takes the focus position as its auto value, and a negative one is skipped. The
		// burst flag is cleared even when the camera is not ready.
		if (newState == FocusState.SAF_FOCUSED || newState == FocusState.SAF_UNFOCUSED) {
			// ONLY ONE SHOT FOCUSING
			if (host.isCameraReady()) {
				final double focusPosition = camera.getFocusPosition();
				
				if (isManualFocusSet()) {
					focusInProgress = true;
					final double position = focusController.getPositionFor(focusPosition);
					focusController.setPosition(position);
				} else {
					if (focusPosition >= 0) {
						focusController.setAutoValue(focusPosition, false);
					}
				}
			}
			focusView.setBurstRunning(false);
		}
	}
	
	/**
	 * Forced states reach only focusListener. The focus view and host are not told.
	 */
	@Override public void onFocusStateUpdate(final FocusState newState)
	{
		Logger.verbose("FOC", "onFocusStateForced: " + newState);
		if (focusListener != null) {
			focusListener.onFocusStateChanged(newState);
		}
	}
	
	public void refreshFocusLock()
	{
		setFocusLocked(focusController.isValueSet());
	}
}

/*
 * Drives one recording at a time. toggleRecording starts it, first asking for permission if
 * needed, and startRecording subscribes to camera focus events and notifies the listener right
 * away. Each onFocusShown then advances the state, posting listener calls through the Handler.
 * completeRecording marks the end, and the next focus event unsubscribes and returns to IDLE. A
 * listener must be set first; without one nothing starts and focus events are ignored.
 */
package com.garrobex.camera.ui.controllers;

import android.os.Handler;

import com.garrobex.camera.application.processing.PermissionController.Category;
import com.garrobex.camera.application.processing.PermissionController.PermissionListener;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.control.PermissionController;
import com.garrobex.camera.ui.control.MainUiManager;
import com.garrobex.camera.ui.control.RecordingStatePresenter;

/**
 * Tracks one recording through IDLE, RECORDING_ABOUT_TO_START, RECORDING_STARTED,
 * RECORDING_COMPLETED and back to IDLE. Transitions advance when the focus indicator is shown.
 */
public class RecordController implements PermissionListener, CameraController.FocusListener {

	private final PermissionController permissionController;
	private final CameraController cameraController;
	private final RecordingStatePresenter recordingTimer;
	private final MainUiManager uiController;

	private RecordingState state = RecordingState.IDLE;

	private RecordListener listener;
	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that constructs
	 * this controller, and that thread must have one.
	 */
	private Handler handler = new Handler();

	public RecordController(PermissionController permissionController, CameraController cameraController,
			RecordingStatePresenter recordingTimer, MainUiManager uiController) {
		this.permissionController = permissionController;
		this.cameraController = cameraController;
		this.recordingTimer = recordingTimer;
		this.uiController = uiController;
	}

	public void setListener(RecordListener listener) {
		// A null argument is ignored, so a listener, once set, cannot be cleared.
		if (listener != null) {
			this.listener = listener;
		}
	}

	@Override
	public void onFocusShown() {
		if (listener != null) {
			if (state == RecordingState.RECORDING_ABOUT_TO_START) {
				// The state advances at once, but the listener call runs later on the handler
				// thread.
				state = RecordingState.RECORDING_STARTED;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onRecordingAboutToStart();
					}
				});
			}
			else if (state == RecordingState.RECORDING_COMPLETED) {
				// IDLE is set only inside the posted task, so isRecording stays true until then
				// and toggleRecording cannot start a second recording in between.
				cameraController.removeFocusListener(this);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onRecordingFinished();
						state = RecordingState.IDLE;
					}
				});
			}
		}
	}

	@Override
	public void onFocusHidden() {
	}

	public void completeRecording() {
		if (isRecording() && listener != null) {
			// The state changes inside the posted task, so a focus event handled before it runs
			// still sees the earlier state.
			handler.post(new Runnable() {
				@Override
				public void run() {
					state = RecordingState.RECORDING_COMPLETED;
					listener.onRecordingStopping();
				}
			});
		}
	}

	public void toggleRecording() {
		// Only starts a recording. While one is active this does nothing, and stopping goes
		// through completeRecording.
		if (canStartRecording()) {
			if (permissionController != null && permissionController.hasRecordingPermission()) {
				startRecording();
			}
			else {
				if (!uiController.getExtraBarEnabled()) {
					permissionController.addPermissionListener(this);
				}
				permissionController.requestRecordingPermission();

			}
		}
	}

	private void startRecording() {
		recordingTimer.notifyAllReset();
		state = RecordingState.RECORDING_ABOUT_TO_START;
		cameraController.setFocusListener(this);
		// Unlike the other listener calls, this one runs synchronously on the calling thread.
		listener.onRecordingRequested();
	}

	private boolean canStartRecording() {
		return state == RecordingState.IDLE && listener != null;
	}

	public boolean isRecording() {
		return state != RecordingState.IDLE;
	}

	// Listening for permission to record video
	@Override
	public void onPermissionChanged(Category category, boolean granted) {
		if (category == Category.RECORD) {
			if (granted) {
				startRecording();
			}
			permissionController.removePermissionListener(this);
		}
	}

	@Override
	public void onEssentialDenied() {
	}


	/**
	 * IDLE is the only state in which isRecording returns false.
	 */
	private enum RecordingState {
		IDLE, RECORDING_ABOUT_TO_START, RECORDING_STARTED, RECORDING_COMPLETED
	}

	public interface RecordListener {
		void onRecordingAboutToStart();

		void onRecordingRequested();

		void onRecordingStopping();

		void onRecordingFinished();
	}
}

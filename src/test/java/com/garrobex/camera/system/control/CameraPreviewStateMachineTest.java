/*
 * Drives CameraPreviewStateMachine by calling its request and event methods directly, then checks
 * the state reached and the listener calls it made. The listener appends each call's name to
 * calls, and applySettings returns settingsApply, so a test can have a settings step refused and
 * watch it run again. openToReady walks the whole start path to READY, turning settingsApply on
 * along the way. Later tests begin from that point.
 */
package com.garrobex.camera.system.control;

import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.APPLYING_SETTINGS;
import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.CAPTURING;
import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.CLOSED;
import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.OPENING;
import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.PREPARING_PREVIEW;
import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.READY;
import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.RESTARTING_PREVIEW;
import static com.garrobex.camera.system.control.CameraPreviewStateMachine.CameraPreviewState.RESTART_PREVIEW_AFTER_CAPTURE;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The camera's open, settings, preview and capture steps, and requests held during them. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreviewStateMachineTest {
    /**
     * Listener call names in order; tests compare its toString, so order and repeats both count.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * What applySettings returns; false until a test or openToReady sets it.
     */
    private boolean settingsApply;
    private final CameraPreviewStateMachine machine = new CameraPreviewStateMachine(
            new CameraPreviewStateMachine.CameraStateListener() {
                public void closeCamera() {
                    calls.add("close");
                }

                public void openCamera() {
                    calls.add("open");
                }

                public boolean applySettings() {
                    calls.add("apply");
                    return settingsApply;
                }

                public void restartPreview() {
                    calls.add("restartPreview");
                }
            });

    /**
     * From a fresh machine this adds open and apply to calls; if the machine is already OPENING,
     * the requestStart adds no open.
     */
    private void openToReady() {
        machine.requestStart();
        machine.onCameraOpened();
        settingsApply = true;
        machine.onSettingsApplied();
        machine.onPreviewStarting();
        machine.onPreviewStarted();
    }

    @Test
    public void startRunsOpenSettingsAndPreviewRetryingRefusedSettings() {
        machine.requestStart();
        assertEquals(OPENING, machine.getState());
        // A second requestStart while OPENING adds no second open, as the final list shows.
        machine.requestStart();
        machine.onCameraOpened();
        assertEquals(APPLYING_SETTINGS, machine.getState());
        machine.onSettingsApplied();
        // With settingsApply false the machine stays in APPLYING_SETTINGS; the final list holds
        // two applies where openToReady makes one, so the refused step is run again.
        assertEquals(APPLYING_SETTINGS, machine.getState());
        settingsApply = true;
        machine.onSettingsApplied();
        assertEquals(PREPARING_PREVIEW, machine.getState());
        machine.onPreviewStarting();
        machine.onPreviewStarted();
        assertEquals(READY, machine.getState());
        assertEquals("[open, apply, apply]", calls.toString());
    }

    @Test
    public void stopOrRestartDuringAStepWaitsForItsEnd() {
        machine.requestStart();
        machine.requestStop();
        // requestStop during OPENING does not close yet; close appears only once the open has
        // finished.
        assertEquals("[open]", calls.toString());
        machine.onCameraOpened();
        machine.onCameraStopped(false);
        assertEquals(CLOSED, machine.getState());
        assertEquals("[open, close]", calls.toString());

        calls.clear();
        openToReady();
        machine.onCaptureStarted();
        assertEquals(CAPTURING, machine.getState());
        machine.requestRestartPreview();
        // A preview restart requested during a capture is held in this state, and onCaptureDone
        // carries it out.
        assertEquals(RESTART_PREVIEW_AFTER_CAPTURE, machine.getState());
        machine.onCaptureDone();
        assertEquals(RESTARTING_PREVIEW, machine.getState());
        machine.onPreviewStopped();
        assertEquals(PREPARING_PREVIEW, machine.getState());

        machine.onPreviewStarting();
        machine.onPreviewStarted();
        machine.requestRestart();
        // requestRestart closes the camera, and onCameraStopped(false) reopens it, leaving
        // OPENING.
        machine.onCameraStopped(false);
        assertEquals(OPENING, machine.getState());
        // Between the preview restart and the reopen, settings are applied once more.
        assertEquals("[open, apply, restartPreview, apply, close, open]", calls.toString());
    }

    @Test
    public void startOrRestartAfterAStopDuringCaptureReopensOnceTheCaptureIsDone() {
        openToReady();
        machine.onCaptureStarted();
        machine.requestStop();
        machine.requestStart();
        // Stop, then start, during a capture: once the capture is done the camera closes and then
        // opens, ending in OPENING rather than CLOSED.
        machine.onCaptureDone();
        machine.onCameraStopped(false);
        assertEquals(OPENING, machine.getState());
        assertEquals("[open, apply, close, open]", calls.toString());

        calls.clear();
        openToReady();
        machine.onCaptureStarted();
        machine.requestStop();
        machine.requestRestart();
        machine.onCaptureDone();
        machine.onCameraStopped(false);
        assertEquals(OPENING, machine.getState());
        // The machine was left OPENING above, so openToReady's requestStart adds no open; the list
        // starts with apply, and then close and open come from the restart.
        assertEquals("[apply, close, open]", calls.toString());
    }

    @Test
    public void failedOpenOrTimedOutCloseEndsClosed() {
        machine.requestStart();
        machine.requestRestart();
        machine.onCameraStartFailed();
        assertEquals(CLOSED, machine.getState());
        openToReady();
        machine.requestRestart();
        // Unlike onCameraStopped(false) after requestRestart in the other tests, true ends CLOSED
        // with no reopen.
        machine.onCameraStopped(true);
        assertEquals(CLOSED, machine.getState());
    }
}

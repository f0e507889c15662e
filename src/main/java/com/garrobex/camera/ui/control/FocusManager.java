/*
 * Drives the focus indicator and focus sounds from camera focus states, touch and detected-region
 * events, capture state, camera and mode switches, and slider moves. It picks the focus target
 * (centre, touch point or tracked object), forwards areas and states to the view listener, and
 * hides the indicator 2.1 s after the last activity unless focus is active or blocked. A
 * suppression flag gates which camera focus states reach the view: a new focus area lifts it and a
 * focused state sets it again. setFocusRegionController must be called before any event that uses
 * the region controller.
 */
package com.garrobex.camera.ui.control;

import android.graphics.Rect;
import android.os.Handler;

import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.system.CaptureSounds;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.util.Logger;

public class FocusManager implements CameraController.FocusListener, AbstractSlider.SliderListener, CaptureStateTracker.CaptureStateListener, CaptureUiManager.StateChangeListener,
                                     FocusRegionController.FocusRegionListener, CameraUnitModel.CameraUnitListener, CaptureModeModel.CaptureModeListener
{
    private final CameraController cameraSettings;
    private FocusStateCallback focusListener;
    private FocusViewListener focusViewListener;
    private FocusTargetListener focusTargetListener;
    private FocusRegionController focusController;
    private FocusRectListener rectListener;
    private FocusAutoListener focusCallback;
    private AutoFocusListener autoFocusListener;
    private boolean focusLocked = false;

    private boolean focusVisible = false;
    /**
     * While true, camera focus states are not forwarded to the view; it starts true, so nothing is
     * forwarded until a focus area is set.
     */
    private boolean focusSuppressed = true;

    /**
     * Bound to the Looper of the constructing thread, so the manager must be built on a thread
     * that has one; every delayed hide and restore runs there.
     */
    private Handler handler = new Handler();
    private boolean touchMode = false;
    /**
     * Gates onFocusAreaChanged; turned on when focus is shown or capture returns to idle, and off
     * when focus is hidden or a capture is pending.
     */
    private boolean motionDetectionEnabled;
    /**
     * Set when the region controller reports a change and consumed by releaseShutter, so the
     * locked sound plays once.
     */
    private boolean shutterPressed;
    private boolean centerSuppressed = false;
    private CaptureSounds camera;
    private FocusTarget focusTarget;
    private boolean focusActive = false;
    /**
     * While true, moves of slider type 3 are ignored.
     */
    private boolean burstRunning = false;
    private RecordingStatePresenter motionSensor;


    public FocusManager(CameraController cameraSettings, CaptureSounds pCamera, RecordingStatePresenter motionSensor)
    {
        this.cameraSettings = cameraSettings;
        this.camera = pCamera;
        motionDetectionEnabled = false;
        focusTarget = FocusTarget.CENTER;
        this.motionSensor = motionSensor;

    }

    public void setFocusController(FocusRectListener controller)
    {
        this.rectListener = controller;
    }

    public FocusTarget getFocusTarget()
    {
        return focusTarget;
    }



    private void setFocusTarget(FocusTarget newTarget)
    {
        if(focusTarget != newTarget)
        {
            focusTarget = newTarget;

            if (focusViewListener !=null)
            {
                focusViewListener.onFocusTargetChanged(focusTarget);
            }

            if (focusTargetListener !=null)
            {
                focusTargetListener.onFocusTargetChanged(focusTarget);
            }
        }
    }

    public void setFocusCallback(FocusAutoListener pCallback)
    {
        focusCallback = pCallback;
    }

    public void setFocusTargetListener(FocusTargetListener pListener)
    {
        focusTargetListener = pListener;
    }


    private void setSuppressed(boolean pSuppressed)
    {
        focusSuppressed = pSuppressed;
    }

    public void setTouchMode(boolean pTouchMode)
    {
        touchMode = pTouchMode;
    }

    @Override
    public void onFocusShown()
    {
        if (focusCallback != null)
        {
            focusCallback.onFocusReset();
        }

        cancelHideFocus();

        focusController.restoreFocus(false);
        // Touch focus is only offered when the camera reports the AUTO focus mode.
        setTouchMode(updateAutoFocusMode());
        motionDetectionEnabled = true;
    }

    private void clearFocus()
    {
        cancelHideFocus();
        setFocusVisibility(false);
        notifyFocusVisibility();
    }

    @Override
    public void onFocusHidden()
    {
        clearFocus();
        motionDetectionEnabled = false;
        setBurstRunning(false);
        // Runs 200 ms later unless a later cancelHideFocus clears it, since that removes every
        // pending callback on the handler.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                focusController.restoreFocus(false);
                setTouchMode(false);
                if(focusListener !=null)
                {
                    // Forced, so the state also reaches focusListener, which is checked here
                    // first.
                    handleFocusState(CameraListeners.FocusState.SAF_UNFOCUSED, true);
                }
            }
        }, 200);
    }

    private void setFocusVisibility(boolean show)
    {
        Logger.noOpLog("FUM:", "setFocusVisibility: " + show);
        if(focusVisible != show)
        {
            focusVisible = show;

            if (focusViewListener !=null)
            {
                focusViewListener.onFocusLockChanged(show);
            }
        }
    }


    private void notifyFocusVisibility()
    {
        // A visible indicator reports the current target; a hidden one reports that focusing
        // finished.
        if(focusVisible)
        {
            if(focusCallback != null)
            {
                focusCallback.onFocusTargetSet(focusTarget);
            }
        }
        else
        {
            if(focusCallback != null)
            {
                focusCallback.onFocusFinished();
            }
        }
    }

    public void setFocusListener(FocusStateCallback listener)
    {
        this.focusListener = listener;
    }
    public void setFocusViewListener(FocusViewListener listener)
    {
        this.focusViewListener = listener;
    }


    public void setFocusRegionController(FocusRegionController controller)
    {
        this.focusController = controller;
        this.focusController.setListener(this);
    }



    public void onCameraFocusStateChanged(CameraListeners.FocusState newState)
    {
        handleFocusState(newState, false);
    }

    private void handleFocusState(CameraListeners.FocusState newState, boolean forced)
    {
        Logger.noOpLog("FUM:", "focusStateChanged: " + newState + " mFocusSuppressed: " + focusSuppressed + " forced: " + forced);


        // Checked before suppression, so a tap gets its locked sound once focus lands even while
        // states are suppressed.
        if(focusTarget == FocusTarget.TOUCH && newState == CameraListeners.FocusState.SAF_FOCUSED)
        {
            releaseShutter();
        }
        if (!focusSuppressed)
        {
            if (newState == CameraListeners.FocusState.CAF_FOCUSED || newState == CameraListeners.FocusState.SAF_FOCUSED)
            {
                // Sets suppression, so later states are not forwarded until a new area is set; the
                // view still receives this state because the check above already passed.
                onFocusLocked();
            }
            if (focusViewListener !=null)
            {
                focusViewListener.onFocusStateChanged(newState);
            }
        }
        // Only forced states reach focusListener; ordinary camera callbacks pass false.
        if(forced && focusListener != null)
        {
            focusListener.onFocusStateUpdate(newState);
        }
    }

    public void onTouchDown()
    {
        if (focusCallback != null)
        {
            focusCallback.onFocusTargetSet(FocusTarget.TOUCH);
        }

        focusController.cancelExpiryTimer();
        focusController.clearFocusRegion();
    }

    public void onFocusAreaChanged(Rect bounds)
    {
        // Detected-region updates are ignored while motion detection is off.
        if(motionDetectionEnabled)
        {
            scheduleHideFocus();

            // An empty region means nothing is tracked: focus falls back to the centre unless that
            // fallback is suppressed.
            if (bounds.isEmpty())
            {
                setSuppressed(false);

                if (!centerSuppressed)
                {
                    centerFocus();
                }
            }
            else
            {
                applyFocusArea(bounds, FocusTarget.OBJECT);
            }

            // Shows the indicator without notifying focusCallback, unlike setFocusArea with
            // isFrozen.
            setFocusVisibility(true);
        }
    }



    public void setFocusArea(Rect bounds, boolean isFrozen)
    {
        cancelHideFocus();

        setSuppressed(false);

        if (bounds.isEmpty())
        {
            centerFocus();
        }
        else
        {
            applyFocusArea(bounds, FocusTarget.TOUCH);
        }

        if (isFrozen)
        {
            setFocusVisibility(true);
            notifyFocusVisibility();
        }

        if (rectListener != null)
        {
            rectListener.onFocusRect(bounds);
        }

        // In touch mode the indicator stays until something else hides it.
        if (!touchMode)
        {
            scheduleHideFocus();
        }
    }

    private void applyFocusArea(Rect bounds, FocusTarget target)
    {
        setFocusTarget(target);
        if (focusViewListener !=null)
        {
            focusViewListener.onFocusAreaSet(bounds, focusActive);
        }
    }


    private void centerFocus()
    {
        shutterPressed = false;
        setFocusTarget(FocusTarget.CENTER);
        setFocusActive(false);
        Rect region = focusController.getViewfinderBounds();
        if (region != null && focusViewListener !=null)
        {
            int originX = region.centerX();
            int originY = region.centerY();
            // Shrinks the viewfinder bounds to a 2x2 box at their centre, e.g. centre (540, 960)
            // gives 539,959 to 541,961; the Rect returned by the controller is modified in place.
            region.set(originX - 1, originY - 1, originX + 1, originY + 1);

            focusViewListener.onFocusAreaSet(region, false);
            // Forced, so focusListener also learns that centre focus starts out unfocused.
            handleFocusState(CameraListeners.FocusState.SAF_UNFOCUSED, true);

        }
    }

    private boolean updateAutoFocusMode()
    {
        final boolean touchEnabled = cameraSettings.getCameraCapabilities().getFocusModes().contains(CameraCapabilities.FocusMode.AUTO);
        if (focusViewListener !=null)
        {
            focusViewListener.onFocusVisibilityChanged(touchEnabled);
        }

        return touchEnabled;
    }


    @Override
    public void onCaptureRunning()
    {
        Logger.info("FUM:", "onBurstCaptureStarted");
        // An active focus stays visible through the capture.
        if (!isFocusActive())
        {
            clearFocus();
        }

    }

    @Override
    public void onBurstProgress(int pProgress)
    {

    }

    @Override
    public void onCaptureIdle()
    {
        Logger.info("FUM:", "onBurstCaptureCompleted");
    }

    @Override
    public void onCaptureStateChanged(final CaptureUiManager.CaptureState pState)
    {
        // A pending capture stops region tracking and unlocks focus; returning to idle restores
        // both.
        if(pState == CaptureUiManager.CaptureState.CAPTURE_PENDING)
        {
            motionDetectionEnabled = false;
            clearFocus();
            Logger.info("FUM:", "stopMotionDetection for pano capture");
            focusController.unlockFocus();
        }
        else if(pState == CaptureUiManager.CaptureState.IDLE)
        {
            focusController.restoreFocus(false);
            motionDetectionEnabled = true;
        }
    }

    @Override
    public void onCameraUnitChanged(CameraFacing newValue)
    {
        // A camera switch is handled like hiding the focus view, which resets focus after 200 ms.
        onFocusHidden();
    }

    @Override
    public void onCaptureModeChanged(ShootingMode mLastValue, ShootingMode mCurrentValue)
    {
        onFocusHidden();
    }

    public void setFocusLockEnabled(boolean enabled)
    {
        if(focusController != null)
        {
            focusController.setEnabled(enabled);
        }
    }

    private void onFocusLocked()
    {
        setSuppressed(true);
        scheduleHideFocus();
    }

    private void cancelHideFocus()
    {
        if(handler != null)
        {
            Logger.noOpLog("FUM:", "stopDelayedHideFocus");
            // A null token removes every pending runnable and message on this handler, including
            // the 200 ms restore posted by onFocusHidden.
            handler.removeCallbacksAndMessages(null);
        }

    }

    private void scheduleHideFocus()
    {
        cancelHideFocus();

        // No auto-hide while focus is active or blocked by setFocusBlocked.
        if (!focusActive)
        {
            Logger.noOpLog("FUM:", "startDelayedHideFocus");
            if (!focusLocked)
            {

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setFocusVisibility(false);
                        notifyFocusVisibility();
                    }
                }, 2100L);
            }
        }
    }

    public void setFocusBlocked(boolean seek)
    {
        focusLocked = seek;
        focusController.setTouchActive(focusLocked);
        if (focusLocked)
        {
            cancelHideFocus();
        }
        else
        {
            // Hiding resumes only while suppressed, that is after a focused state or before any
            // area was set; otherwise the next focus area schedules it.
            if (focusSuppressed)
            {
                scheduleHideFocus();
            }

        }
    }

    public void setCenterSuppressed(boolean newValue)
    {
        centerSuppressed = newValue;
    }

    @Override
    public void onRegionChanged()
    {
        shutterPressed = true;
        // No focus sounds while the recording state presenter reports active.
        if (!motionSensor.isActive())
        {
            if (touchMode)
            {
                // Touch mode plays the start sound; the locked sound follows in releaseShutter
                // once SAF_FOCUSED arrives with a TOUCH target.
                camera.playFocusInitiated();
            }
            else
            {
                camera.playFocusLocked();
            }
        }
    }

    private void releaseShutter()
    {
        if(shutterPressed && !motionSensor.isActive())
        {
            camera.playFocusLocked();
        }
        // Cleared either way, so the locked sound plays at most once per region change.
        shutterPressed = false;
    }

    @Override
    public void onPositionChanged(int pSliderType, double pPosition)
    {
        boolean resetFocus = false;
        boolean hideFocus = false;
        // pPosition is the slider's value, as AbstractSlider passes it. Types 1 and 2 (2 is
        // IsoSlider) only reset focus, type 3 also hides the indicator, and other types such as
        // exposure (5) do nothing.
        switch(pSliderType)
        {
            case 1:
            case 2:
                {
                if(focusActive && pPosition > 0.0)
                {
                    resetFocus = true;
                }
                break;
            }
            case 3:
            {
                if(!burstRunning)
                {
                    if(focusActive && pPosition > 0.0)
                    {
                        resetFocus = true;
                        hideFocus = true;
                    }
                    break;
                }
                // During a burst, type 3 changes leave focus untouched.
                return;
            }

        }

        if(resetFocus)
        {
            focusController.resetFocus();
        }

        if(hideFocus)
        {
            setFocusVisibility(false);
        }
    }

    @Override
    public void onScaleChanged(int pSliderType, float pScale)
    {

    }

    @Override
    public void onAutoModeChanged(int pSliderType, boolean pAuto, boolean pChanged)
    {

    }

    public boolean isFocusActive()
    {

        return focusActive;
    }

    public void setFocusActive(boolean newValue)
    {
        if(focusActive != newValue)
        {
            focusActive = newValue;

            // The listener is told only on an actual change.
            if (autoFocusListener!=null)
            {
                autoFocusListener.onAutoFocusChanged(focusActive);
            }
        }
    }

    public void setAutoFocusListener(AutoFocusListener listener)
    {
        autoFocusListener = listener;
    }



    @Override
    public void onActiveChanged(int pSliderType, boolean pActive)
    {

    }

    public void setBurstRunning(boolean running)
    {
        burstRunning = running;
    }

    public interface AutoFocusListener
    {
        void onAutoFocusChanged(boolean pLocked);
    }

    public interface FocusViewListener extends FocusTargetListener
    {
        void onFocusAreaSet(Rect pRegion,boolean pSingleDirection);
        void onFocusVisibilityChanged(boolean pState);
        void onFocusStateChanged(CameraListeners.FocusState state);
        void onFocusLockChanged(boolean pLocked);
    }

    public interface FocusAutoListener
    {
        void onFocusReset();
        void onFocusTargetSet(FocusTarget target);
        void onFocusFinished();
    }

    public interface FocusTargetListener
    {
        void onFocusTargetChanged(FocusTarget pTarget);
    }

    public enum FocusTarget
    {
        CENTER,
        TOUCH,
        OBJECT
    }

    public interface FocusStateCallback
    {
        void onFocusStateUpdate(CameraListeners.FocusState state);
    }

    public interface FocusRectListener
    {
        void onFocusRect(Rect rect);
    }
}

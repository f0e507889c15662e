/*
 * Works out which photo-type indicator to report to the TimerCaptureController (normal, low light,
 * flash will fire or HDR). It polls the flash and HDR settings and the camera's current
 * illumination suggestion on a Handler tick every 333 ms. stopAnalysis starts a self-reposting
 * tick, and each tick runs determineNeedForFurtherAnalysis, which either settles the type from
 * settings alone or registers the FrameAnalyzer so frame data can decide HDR. Motion callbacks
 * then run determineCorrectPhotoType on the same Handler. Most results pass through a three-entry
 * vote buffer guarded by resultLock, and single camera frames go to the motion monitor or the
 * frame analyzer through one-shot pending flags.
 */
package com.garrobex.camera.application.capture;

import android.os.Handler;

import com.garrobex.camera.application.model.FlashIndicator;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.HdrMode;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.model.ImageFrame;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.motion.FrameAnalyzer;
import com.garrobex.camera.system.motion.HdrDecision;
import com.garrobex.camera.system.motion.MotionAnalyzer;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.FlashModeSetting;
import com.garrobex.camera.ui.settings.HdrModeSetting;
import com.garrobex.camera.ui.settings.ModeSnapshot;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.RingBuffer;

public class AutoFlashAnalyzer implements FrameAnalyzer.AnalysisListener,
        MotionAnalyzer.MotionListener, CameraController.FrameListener,
        CameraSettingsCoordinator.SettingsLoadedCallback {
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this object; ticks and motion runnables share it, and
     * removeCallbacksAndMessages(null) drops both kinds.
     */
    private final Handler analysisHandler = new Handler();
    private final TimerCaptureController resultListener;
    private final CameraController cameraState;
    private final CameraSettingsCoordinator uiCoordinator;
    private final FrameAnalyzer analysisEngine;
    private final MotionAnalyzer motionMonitor;
    /**
     * analysisRunning decides which branch a tick takes; analysisEnabled gates only the settings
     * check inside a tick and the motion-triggered check, so ticks can keep running while it is
     * false.
     */
    private boolean analysisRunning = false;
    private boolean analysisEnabled = true;
    /**
     * Holds recent results for the vote in setPhotoTypeAnalysisResult; a forced result or a
     * cancellation empties it so older votes cannot combine with newer ones.
     */
    private RingBuffer<FlashIndicator> photoTypeResults = new RingBuffer<>(3);
    private final Object resultLock = new Object();
    /**
     * These hold the previous tick's suggestion and flash mode, which are compared with the
     * current ones to spot a change to flash OFF; both are nulled when analysis starts.
     */
    private CameraListeners.IlluminationMode lastCaptureSuggestion;
    private FlashMode previousFlashMode;
    private boolean hdrEnabled = false;
    /**
     * Refreshed each time analysis starts; flash mode ON forces the flash result only while this
     * is true.
     */
    private boolean flashAvailable = true;
    private boolean motionAnalysisActive = false;
    /**
     * One-shot flags for the next frame delivered to onFrame: motionPending routes it to the
     * motion monitor and hdrPending to the frame analyzer, with hdrRequested choosing histogram
     * mode.
     */
    private boolean motionPending;
    private boolean hdrPending;
    private boolean hdrRequested;

    public AutoFlashAnalyzer(
            TimerCaptureController resultListener,
            CameraController cameraState,
            CameraSettingsCoordinator uiCoordinator,
            FrameAnalyzer analysisEngine,
            MotionAnalyzer motionMonitor) {
        this.resultListener = resultListener;
        this.cameraState = cameraState;
        this.uiCoordinator = uiCoordinator;
        this.analysisEngine = analysisEngine;
        this.motionMonitor = motionMonitor;
        // Settings may not be loaded yet; in that case onLoaded performs the same initialisation
        // later.
        if (uiCoordinator.isEnabled()) {
            initFromUiState();
        } else {
            uiCoordinator.addListener(this);
        }
        if (motionMonitor != null) {
            motionMonitor.addListener(this);
        }
        if (analysisEngine != null) {
            analysisEngine.addListener(this);
        }
    }

    @Override
    public void onLoaded() {
        initFromUiState();
    }

    private void initFromUiState() {
        ModeSnapshot debugSettings = uiCoordinator.getDebugSettings();
        if (debugSettings != null) {
            debugSettings.addListener(this);
            // While this flag is set, stopAnalysis does not start the tick chain.
            this.hdrEnabled = ToggleMode.isOn(debugSettings.getModeB());
        }
    }

    /**
     * Sets analysisEnabled in every case, but starts the tick chain only when it is not already
     * running and the debug mode flag read in initFromUiState is off.
     */
    public void stopAnalysis() {
        analysisEnabled = true;
        if (!analysisRunning) {
            if (!hdrEnabled) {
                // Clears any leftover tick, such as one kept alive for motion analysis, so only
                // one chain runs after this.
                analysisHandler.removeCallbacksAndMessages(null);
                analysisRunning = true;
                flashAvailable = cameraState.hasFeature(CameraListeners.IlluminationMode.FLASH);
                scheduleAnalysisTick();
                // With both values null, the first tick cannot treat the current flash mode as a
                // switch to OFF.
                previousFlashMode = null;
                lastCaptureSuggestion = null;
            }
        }
    }

    private void scheduleAnalysisTick() {
        // Each run re-posts itself 333 ms later while analysis or motion analysis is active; when
        // neither is, the chain ends after logging an error.
        analysisHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (analysisRunning) {
                    boolean motionPhotoAnalysis = false;
                    if (analysisEnabled) {
                        motionPhotoAnalysis = determineNeedForFurtherAnalysis();
                    }
                    if (motionAnalysisActive) {
                        motionMonitor.scheduleAnalysis();
                    }
                    // The histogram handler is unregistered only when this tick asked for no frame
                    // analysis and motion analysis does not need frames either.
                    if (!motionPhotoAnalysis && !motionAnalysisActive && analysisEngine.isHistogramEnabled()) {
                        analysisEngine.unregisterHandler();
                    }
                    scheduleAnalysisTick();
                } else if (motionAnalysisActive) {
                    motionMonitor.scheduleAnalysis();
                    scheduleAnalysisTick();
                } else {
                    Logger.error("AFA", "onAnalysisReady thread running, but mAutoAnalyzerRunning is false");
                }
            }
        }, 333);
    }

    public void pauseAnalysis() {
        cancelAnalysisTick();
    }

    /**
     * Removes every pending post, including queued motion runnables, and then restarts a bare tick
     * chain if motion analysis still needs one.
     */
    private void cancelAnalysisTick() {
        if (analysisRunning) {
            analysisHandler.removeCallbacksAndMessages(null);
            analysisRunning = false;
            analysisEnabled = false;
            if (motionAnalysisActive) {
                scheduleAnalysisTick();
            }
            synchronized (resultLock) {
                // Votes gathered before the pause must not count toward results after analysis
                // starts again.
                photoTypeResults.clear();
            }
        }
    }

    /**
     * Does nothing unless analysis is running. Otherwise it stops the analysis and publishes a
     * final type that ignores any analysed result: HDR only in PHOTO shooting mode with HDR set to
     * ON, else NORMAL.
     */
    public void finishAnalysis() {
        if (analysisRunning) {
            cancelAnalysisTick();
            FlashIndicator result = FlashIndicator.NORMAL;
            CaptureModeModel capModeSetting = uiCoordinator.getCaptureModeSetting();
            if (capModeSetting != null && capModeSetting.getCurrentCaptureMode() == ShootingMode.PHOTO) {
                HdrModeSetting hdrModeSetting = uiCoordinator.getHdrSetting();
                if (hdrModeSetting != null && hdrModeSetting.getCurrentHdrMode() == HdrMode.ON) {
                    result = FlashIndicator.HDR;
                }
            }
            resultListener.setPhotoType(result);
        }
    }

    public void applyNormalResult() {
        resultListener.setPhotoType(FlashIndicator.NORMAL);
    }

    public void disableAnalysis() {
        // Order matters: finishAnalysis stops analysis and publishes a final type, and
        // stopAnalysis then restarts the tick chain unless the debug flag is set. Clearing
        // analysisEnabled afterwards leaves ticks running without the settings check, so frame
        // analysis is unregistered unless motion analysis is active.
        finishAnalysis();
        stopAnalysis();
        analysisEnabled = false;
    }

    @Override
    public void onFrame(ImageFrame frame) {
        if (motionPending) {
            motionPending = false;
            motionMonitor.onFrameAvailable(frame);
        }
        if (hdrPending) {
            hdrPending = false;
            if (hdrRequested) {
                hdrRequested = false;
                // HISTOGRAM mode is used only when the pending request came from
                // requestHistogramFrame.
                analysisEngine.analyzeWithMode(frame, FrameAnalyzer.AnalysisMode.HISTOGRAM);
            } else {
                analysisEngine.analyze(frame);
            }
        }
    }

    @Override
    public void onAnalysed() {
    }

    @Override
    public void onHistogramReady() {
    }

    /**
     * Refused while an analysis or histogram frame is pending; otherwise this object is registered
     * as the camera's frame callback with the given handler.
     */
    public void requestMotionFrame(Handler handler) {
        if (!hdrPending) {
            motionPending = true;
            cameraState.setFrameCallback(this, handler);
        }
    }

    /**
     * Refused while a motion frame is pending, but it does turn a pending histogram request into a
     * plain analysis because hdrRequested is reset.
     */
    public void requestAnalysisFrame(Handler handler) {
        if (!motionPending) {
            hdrPending = true;
            hdrRequested = false;
            cameraState.setFrameCallback(this, handler);
        }
    }

    /**
     * Accepted only when no frame request of either kind is pending.
     */
    public void requestHistogramFrame(Handler handler) {
        if (!motionPending && !hdrPending) {
            hdrPending = true;
            hdrRequested = true;
            cameraState.setFrameCallback(this, handler);
        }
    }

    /**
     * Bypasses the vote: the buffer is emptied and the type is published at once.
     */
    private void applyFlashResult(FlashIndicator result) {
        synchronized (resultLock) {
            photoTypeResults.clear();
        }
        resultListener.setPhotoType(result);
    }

    /**
     * Returns true when frame analysis must decide the type, and in that case the analyzer's
     * handler is registered. Otherwise the type comes from the settings and the camera suggestion
     * through the vote. Missing HDR or flash settings count as HDR OFF and NO_FLASH.
     */
    private boolean determineNeedForFurtherAnalysis() {
        boolean furtherAnalysis = false;
        if (uiCoordinator != null) {
            HdrModeSetting hdrModeSetting = uiCoordinator.getHdrSetting();
            HdrMode hdrMode = HdrMode.OFF;
            if (hdrModeSetting != null) {
                hdrMode = hdrModeSetting.getCurrentHdrMode();
            }
            FlashModeSetting flashModeSetting = uiCoordinator.getFlashModeSetting();
            FlashMode flashMode = FlashMode.NO_FLASH;
            if (flashModeSetting != null) {
                flashMode = flashModeSetting.getCurrentFlashMode();
            }
            CameraListeners.IlluminationMode captureSuggestion = cameraState.getCurrentFeature();
            Logger.verbose("AFA", "determineNeedForFurtherAnalysis CaptureSuggestion: " + captureSuggestion);

            // Example: the previous tick had AUTO with suggestion FLASH and the mode is now OFF.
            // The suggestion becomes LOWLIGHT, LOWLIGHT is published directly, and the vote also
            // receives LOWLIGHT unless frame analysis is requested. Coming from ON or TORCH
            // instead resets the result to NORMAL.
            if (flashMode == FlashMode.OFF) {
                if (previousFlashMode == FlashMode.AUTO && lastCaptureSuggestion == CameraListeners.IlluminationMode.FLASH) {
                    captureSuggestion = CameraListeners.IlluminationMode.LOWLIGHT;
                    applyFlashResult(FlashIndicator.LOWLIGHT);
                } else if (previousFlashMode == FlashMode.ON || previousFlashMode == FlashMode.TORCH) {
                    captureSuggestion = CameraListeners.IlluminationMode.NORMAL;
                    applyFlashResult(FlashIndicator.NORMAL);
                }
            }
            // Stored before the ON and TORCH overrides below, so lastCaptureSuggestion keeps the
            // camera's suggestion, or the OFF adjustment, rather than the forced value.
            previousFlashMode = flashMode;
            lastCaptureSuggestion = captureSuggestion;

            // ON forces the flash result only when the camera reports a flash; without one, the
            // HDR checks below apply.
            if (flashMode == FlashMode.ON && flashAvailable) {
                captureSuggestion = CameraListeners.IlluminationMode.FLASH;
                applyFlashResult(FlashIndicator.FLASH_WILL_FIRE);
            } else if (flashMode == FlashMode.TORCH) {
                captureSuggestion = CameraListeners.IlluminationMode.NORMAL;
                applyFlashResult(FlashIndicator.NORMAL);
            } else {
                if (hdrMode == HdrMode.AUTO
                        && captureSuggestion == CameraListeners.IlluminationMode.NORMAL
                        && cameraState.isReady()) {
                    furtherAnalysis = true;
                } else if (hdrMode == HdrMode.ON) {
                    // HDR ON is settled immediately on the back camera; on any other camera frame
                    // analysis is requested instead.
                    if (cameraState.isBackCamera()) {
                        applyFlashResult(FlashIndicator.HDR);
                    } else {
                        furtherAnalysis = true;
                    }
                }
            }

            // Even after a direct result above, the suggestion is also fed to the vote unless
            // frame analysis was requested.
            if (furtherAnalysis) {
                analysisEngine.registerHandler();
            } else if (captureSuggestion == CameraListeners.IlluminationMode.LOWLIGHT) {
                setPhotoTypeAnalysisResult(FlashIndicator.LOWLIGHT);
            } else if (captureSuggestion == CameraListeners.IlluminationMode.FLASH) {
                setPhotoTypeAnalysisResult(FlashIndicator.FLASH_WILL_FIRE);
            } else {
                setPhotoTypeAnalysisResult(FlashIndicator.NORMAL);
            }
        }
        return furtherAnalysis;
    }

    @Override
    public void onMotionDetected() {
        if (analysisRunning) {
            // Posted so the check runs on the analysis Handler's thread; the flags are checked
            // again there because analysis may have been paused or disabled after posting.
            analysisHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (analysisRunning && analysisEnabled) {
                        determineCorrectPhotoType();
                    }
                }
            });
        }
    }

    public void setMotionAnalysisActive(boolean enable) {
        Logger.info("AFA", "Motion Analysis start: " + enable);
        motionAnalysisActive = enable;
        // While analysis is running the tick chain already exists. Otherwise, enabling starts a
        // chain for motion and disabling removes every pending post.
        if (!analysisRunning && motionAnalysisActive) {
            scheduleAnalysisTick();
        } else if (!analysisRunning && !motionAnalysisActive) {
            analysisHandler.removeCallbacksAndMessages(null);
        }
    }

    private void determineCorrectPhotoType() {
        HdrModeSetting hdrModeSetting = uiCoordinator.getHdrSetting();
        HdrMode hdrMode = HdrMode.OFF;
        if (hdrModeSetting != null) {
            hdrMode = hdrModeSetting.getCurrentHdrMode();
        }
        CameraListeners.IlluminationMode captureSuggestion = cameraState.getCurrentFeature();
        // The type is HDR whenever HDR is ON. With AUTO it also needs a NORMAL suggestion, a ready
        // camera and an analyzer result other than HDR_NOT_NEEDED or NOT_READY. Either way the
        // type goes through the vote.
        if (hdrMode == HdrMode.ON
                || (hdrMode == HdrMode.AUTO
                && captureSuggestion == CameraListeners.IlluminationMode.NORMAL
                && cameraState.isReady()
                && analysisEngine.getHdrResult() != HdrDecision.HDR_NOT_NEEDED
                && analysisEngine.getHdrResult() != HdrDecision.NOT_READY)) {
            Logger.verbose("AFA", "determineCorrectPhotoType getHdrAnalysis: "
                    + analysisEngine.getHdrResult());
            setPhotoTypeAnalysisResult(FlashIndicator.HDR);
        } else {
            setPhotoTypeAnalysisResult(FlashIndicator.NORMAL);
        }
    }

    // The result is applied only once the buffer is full and every entry matches it
    private void setPhotoTypeAnalysisResult(FlashIndicator newPhotoType) {
        // Stays -1 until the buffer holds three entries, so nothing is published before then.
        int missingResults = -1;
        synchronized (resultLock) {
            photoTypeResults.add(newPhotoType);
            if (photoTypeResults.size() == 3) {
                // Counts down from the capacity, 3 as constructed, once for each matching entry.
                // Entries NORMAL, HDR, NORMAL against a new NORMAL leave 1, so nothing is
                // published; three NORMAL entries reach 0.
                missingResults = photoTypeResults.getCapacity();
                for (FlashIndicator photoType : photoTypeResults) {
                    if (photoType == newPhotoType) {
                        missingResults--;
                    }
                }
            }
        }
        if (missingResults == 0) {
            Logger.verbose("AFA", "setPhotoTypeAnalysisResult setting result: " + newPhotoType);
            // Called outside resultLock, so the listener never runs while the lock is held.
            resultListener.setPhotoType(newPhotoType);
        }
    }
}

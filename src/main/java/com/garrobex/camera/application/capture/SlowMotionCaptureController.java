/*
 * Handles slow-motion recording as a variant of the video controller: it accepts only the
 * slow-motion shooting mode, and it swaps the base resolution handling for a fixed 720p report
 * with no duration limit.
 */
package com.garrobex.camera.application.capture;

import android.content.ContentResolver;

import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.CaptureSounds;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.system.capture.burst.VideoCaptureRequest;
import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.system.monitors.LocationMonitor;
import com.garrobex.camera.system.monitors.ThumbnailMonitor;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.util.AudioFocusHelper;
import com.garrobex.camera.util.analytics.EventLogger;

/**
 * Recording itself follows the inherited VideoCaptureController flow; only mode selection and
 * resolution handling are overridden here.
 */
public class SlowMotionCaptureController extends VideoCaptureController {

    public SlowMotionCaptureController(CameraSettingsCoordinator coordinator,
                                       CameraController cameraController,
                                       CaptureSounds captureSounds,
                                       AudioFocusHelper audioFocusHelper,
                                       ContentResolver contentResolver,
                                       LocationMonitor locationMonitor,
                                       ThumbnailMonitor thumbnailMonitor,
                                       EventLogger eventLogger) {
        super(coordinator, cameraController, captureSounds, audioFocusHelper,
                contentResolver, locationMonitor, thumbnailMonitor, eventLogger);
    }

    /**
     * videoReady is reset first, so any other mode leaves it false. Slow motion switches the
     * camera to video capture mode, but it is ready only when the coordinator has a video format
     * speed setting.
     */
    @Override
    public boolean selectCaptureMode(ShootingMode mode) {
        videoReady = false;
        if (mode == ShootingMode.SLOW_MOTION_RECORDING) {
            cameraController.setCaptureMode(CaptureMode.VIDEO);
            if (coordinator.getVideoFormatSpeedSetting() != null) {
                videoReady = true;
            }
        }
        return videoReady;
    }

    @Override
    protected void applyResolution(VideoCaptureRequest videoCaptureRequest) {
        // Does not call super: the duration limit is cleared (0, none) and every listener is told
        // 720p, whatever the request held.
        videoCaptureRequest.setDurationLimit(0);
        for (VideoCaptureListener listener : listeners) {
            if (listener != null) {
                listener.onVideoSizeChanged(VideoResolution.FORMAT_720P);
            }
        }
    }

}

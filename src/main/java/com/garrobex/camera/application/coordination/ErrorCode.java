/*
 * Lists the failure kinds that error reports carry, from camera open and capture failures to
 * storage, memory, microphone and burst-saving problems, with None for no error.
 */
package com.garrobex.camera.application.coordination;

public enum ErrorCode {
    None,
    CameraOpenFailed,
    CameraClosed,
    CaptureFailed,
    CaptureSkipped,
    MaxDurationReached,
    MaxFileSizeReached,
    NoCameraAvailable,
    CameraServerDied,
    CameraDisabled,
    RecordingFailed,
    ResourcesUnavailable,
    StorageVeryLow,
    StorageOutOfSpace,
    SDCardTooSlow,
    NotEnoughMemoryForCapture,
    NotEnoughMemoryForHdrOnCapture,
    MicrophoneIsLocked,
    BurstSavingHintForNotEnoughMemory,
    SDCardTooSlowForBurst,
    NotEnoughMemoryForLastBurst
}

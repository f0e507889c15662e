/*
 * Turns error notifications and a few fixed status messages into toasts shown through one lazily
 * created ToastPresenter. onError maps an error code to a string resource, optionally formats the
 * extra text into it, and hands the result to showMessage. showMessage picks the duration, and
 * whether to cancel the current toast, from the severity. Every toast uses the rotation last given
 * to setRotation.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;

import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.ErrorCode;
import com.garrobex.camera.application.coordination.ErrorNotifier;

public class CoordinationMessagePresenter implements ErrorNotifier.ErrorListener {

    private ToastPresenter toast;
    private Context context;
    /**
     * Degrees applied to each toast layout; ToastPresenter uses it only when the activity requests
     * portrait orientation.
     */
    private int rotation = 0;

    public CoordinationMessagePresenter(Context context) {
        this.context = context;
    }

    public void showMessage(ErrorNotifier.Severity severity, String blurb) {
        int duration;
        // MINOR gives code 0 (short) and keeps any earlier toast; every other severity gives code
        // 1 (long) and cancels the current toast first.
        if (severity == ErrorNotifier.Severity.MINOR) {
            duration = 0;
        } else {
            duration = 1;
        }
        boolean cancelPrevious = severity != ErrorNotifier.Severity.MINOR;
        showToast(blurb, duration, 0, cancelPrevious);
    }

    @Override
    public void onError(ErrorNotifier.Severity severity, ErrorCode errorCode, String extra) {
        // CameraDisabled is filtered out here even though getErrorMessageId has a string for it,
        // so it never produces a toast.
        if (errorCode != ErrorCode.CameraDisabled) {
            int blurbResource = getErrorMessageId(errorCode);

            // -1 marks codes without a message; those produce nothing.
            if (blurbResource != -1) {
                if (extra == null) {
                    String blurb = context.getResources().getString(blurbResource);
                    showMessage(severity, blurb);
                } else {
                    // The extra is passed as a format argument, so it appears only if the string
                    // resource has a placeholder for it.
                    String blurb = context.getResources().getString(blurbResource, extra);
                    showMessage(severity, blurb);
                }
            }
        }
    }

    private void showToast(String blurb, int duration,
                           int offset, boolean cancelPrevious) {
        // The first call only creates the presenter, since there is no earlier toast to cancel
        // yet.
        if (toast == null) {
            toast = new ToastPresenter(context);
        } else {
            if (cancelPrevious) {
                toast.cancelToast();
            }
        }
        // Duration codes 0 and 1 map to short and long; the stored rotation is passed as the
        // toast's rotation in degrees.
        toast.showToast(blurb, ToastPresenter.ToastDuration.fromCode(duration),
                rotation);
    }

    public void showUnlockMessage() {
        // The unlock and no-media messages are short and replace any current toast; the SD card
        // message is long.
        showToast(context.getString(R.string.unlock_device),
                0, 17, true);
    }

    public void showSdCardUnmountedMessage() {
        String message = context.getString(
                R.string.sdcard_unmounted_while_recording);
        showToast(message, 1,
                17, true);
    }

    public void showNoMediaMessage() {
        String message = context.getString(R.string.no_media);
        showToast(message, 0, 17, true);
    }

    private int getErrorMessageId(ErrorCode errorCode) {
        int blurbResource;
        switch (errorCode) {
            case CameraDisabled:
                blurbResource = R.string.camera_disabled;
                break;
            case CaptureFailed:
                blurbResource = R.string.capture_failed;
                break;
            case RecordingFailed:
                blurbResource = R.string.recording_failed;
                break;
            case MicrophoneIsLocked:
                blurbResource = R.string.recording_failed_microphone_locked;
                break;
            case ResourcesUnavailable:
                blurbResource = R.string.resources_unavailable;
                break;
            // Three different failures share one generic message.
            case NoCameraAvailable:
            case CameraOpenFailed:
            case CameraServerDied:
                blurbResource = R.string.camera_unavailable;
                break;
            case MaxFileSizeReached:
                blurbResource = R.string.max_file_size;
                break;
            case MaxDurationReached:
                blurbResource = R.string.max_duration;
                break;
            case SDCardTooSlow:
                blurbResource = R.string.sdcard_too_slow;
                break;
            case StorageVeryLow:
                blurbResource = R.string.storage_very_low;
                break;
            case StorageOutOfSpace:
                blurbResource = R.string.phone_storage_low;
                break;
            case NotEnoughMemoryForCapture:
                blurbResource = R.string.not_enough_memory;
                break;
            case NotEnoughMemoryForHdrOnCapture:
                blurbResource = R.string.not_enough_memory_hdr_on;
                break;
            case BurstSavingHintForNotEnoughMemory:
                blurbResource = R.string.burst_saving_hint;
                break;
            case SDCardTooSlowForBurst:
                blurbResource = R.string.sdcard_too_slow_for_burst;
                break;
            case NotEnoughMemoryForLastBurst:
                blurbResource = R.string.last_burst_is_processing;
                break;
            // Any code not listed maps to -1, which onError treats as having no message.
            default:
                blurbResource = -1;
                break;
        }
        return blurbResource;
    }

    /**
     * Only affects toasts shown after this call; a toast already on screen keeps its rotation.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

}

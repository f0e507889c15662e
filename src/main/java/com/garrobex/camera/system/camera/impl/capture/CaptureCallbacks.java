/*
 * Turns camera2 capture callbacks and ImageReader events into calls on the app's listeners and
 * updates to shared camera state. Preview transitions pass through a relay that can hold back
 * successful ones while a capture uses the stream. Image capture events become
 * CaptureSequenceListener calls, and each delivered Image is closed once the listener returns.
 * Every repeating result updates AE and AF state in the owner's Camera2Session, with handling done
 * at most once per frame number. A focus-trigger callback takes the first AF state it sees and
 * hands it to that same AE/AF handler, so both paths share one de-duplication state.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.CaptureResult.Key;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;

import com.garrobex.camera.system.camera.CameraListeners.FocusState;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.camera.system.camera.impl.capture.CaptureListener.CaptureSequenceListener;
import com.garrobex.camera.system.camera.impl.capture.CaptureListener.PreviewListener;

/**
 * Grouping container for the various callbacks sent by {@code CameraDevice}.
 *
 */
final class CaptureCallbacks
{

    private static final String TAG = "BAC";

    /**
     * Implements the relay between local preview related to transitions to
     * those emitted to the system interface.
     *
     */
    static class PreviewRelay
    {
        private final PreviewListener target;
        /**
         * While true, successful prepared and stopped notices are dropped. A failure notice clears
         * the flag and is passed on.
         */
        private boolean suppressed = false;

        PreviewRelay(PreviewListener target)
        {
            this.target = target;
        }

        /**
         * Clears the preview relay's internal state.
         */
        public void release()
        {
            // Resets suppression so every transition is forwarded again.
            suppressed = false;
        }

        /**
         * Suppresses preview transitions.
         *
         * @param value
         *            {@code true} to suppress preview state transitions.
         */
        public void setCaptureActive(boolean value)
        {
            // Switches on the filtering used by the notify methods below.
            suppressed = value;
        }

        /**
         * Inform of preview prepared state transitions.
         *
         * @param value
         *            {@code true} if the preview is in prepared state,
         *            otherwise {@code false}.
         */
        public void notifyPreviewPrepared(boolean value)
        {
            // A suppressed success is dropped and suppression stays on. A suppressed failure ends
            // suppression and is forwarded.
            if (suppressed)
            {
                if (value)
                {
                    CameraLog.logInfo(TAG, "RelayPreviewCallback onPreviewPrepared suppressed");
                    return;
                }
                else
                {
                    suppressed = false;
                }
            }

            target.onPreviewPrepared(value);
        }

        /**
         * Inform of preview started state transitions.
         *
         * @param value
         *            {@code true} if the preview is in started state.
         */
        public void notifyPreviewStarted(boolean value)
        {
            // A suppressed start is dropped but also ends suppression, unlike prepared and
            // stopped, so the next transition is forwarded.
            if (suppressed)
            {
                if (value)
                {
                    CameraLog.logInfo(TAG, "RelayPreviewCallback onPreviewStarted suppressed");
                    suppressed = false;
                    return;
                }
                else
                {
                    suppressed = false;
                }
            }

            target.onPreviewStarted(value);
        }

        /**
         * Inform of preview aborted state.
         */
        public void notifyStreaming()
        {
            // Forwarded whether or not suppression is on.
            target.onAborted();
        }

        /**
         * Inform of preview stop state transitions.
         *
         * @param value
         *            {@code true} if preview is in stopped state.
         */
        public void notifyPreviewStopped(boolean value)
        {
            // Follows the same rule as notifyPreviewPrepared.
            if (suppressed)
            {
                if (value)
                {
                    CameraLog.logInfo(TAG, "RelayPreviewCallback onPreviewStopped suppressed");
                    return;
                }
                else
                {
                    suppressed = false;
                }
            }

            target.onPreviewStopped(value);
        }
    }

    /**
     * Base implementation of the image capture callback.
     *
     */
    static class ImageCaptureCallback extends CaptureCallback implements OnImageAvailableListener
    {
        /**
         * May be null. Every callback checks it before forwarding.
         */
        protected final CaptureSequenceListener listener;

        ImageCaptureCallback(CaptureSequenceListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
        {
            if (listener != null)
            {
                listener.onCaptureStarted();
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
        {
            // A failed request is reported as an unacquired result with no image.
            CameraLog.logError(TAG, "ICaptureCallback image capture failed, reason:" + failure.getReason());
            if (listener != null)
            {
                listener.onImageCaptureResult(false, null);
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            // The whole result is dumped key by key only when debug logging is on.
            if (CameraLog.isDebug())

            {
                CameraLog.logDebug(TAG, "ImageCaptureCallback.onCaptureCompleted dump CaptureResult *****");
                for (Key<?> key : result.getKeys())
                {
                    CameraLog.logInfo("", key.getName() + " : " + result.get(key));
                }

                CameraLog.logDebug(TAG, "dump completed *****************************");
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result)
        {
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber)
        {
            // A completed sequence maps to onSequenceDone(true), and an aborted one to
            // onSequenceDone(false).
            if (listener != null)
            {
                listener.onSequenceDone(true);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId)
        {
            CameraLog.logVerbose(TAG, "ICaptureCallback capture sequence aborted");
            if (listener != null)
            {
                listener.onSequenceDone(false);
            }
        }

        @Override
        public void onImageAvailable(ImageReader imageReader)
        {
            // try-with-resources closes the Image after the listener returns, so the listener must
            // copy any data it needs before returning. acquireNextImage can return null when
            // nothing is queued, and that null is passed on as an acquired result.
            try (Image image = imageReader.acquireNextImage())
            {
                CameraLog.logDebug(TAG, "ICaptureCallback " + CameraMappings.formatName(imageReader.getImageFormat()) + " received");
                if (listener != null)
                {
                    listener.onImageCaptureResult(true, image);
                }
            } catch (IllegalStateException ex)
            {
                CameraLog.logErrorThrowable(TAG, "ICaptureCallback failed to acquire an image", ex);
                if (listener != null)
                {
                    listener.onImageCaptureResult(false, null);
                }
            }
        }
    }

    /**
     * AutoFocus callbacks.
     *
     */
    static class FocusCallback extends CaptureCallback
    {
        private final Camera2Session settings;
        private final CommandHandler owner;
        private final FaceDetectionTracker stats;
        /**
         * AF mode from the last handled result. After reset it is -100, so the first result that
         * carries a mode counts as a change.
         */
        private int lastAfMode;
        /**
         * Frame numbers of the last handled AF and AE results. After reset they are -1, so frame 0
         * is accepted, while repeated or older frames are skipped.
         */
        private long lastAfFrame;
        private long lastAeFrame;
        private CaptureResult lastResult;
        /**
         * Fixed at construction. Each flag switches off one part of processResult.
         */
        private final boolean aeEnabled;
        private final boolean focusEnabled;

        FocusCallback(CommandHandler owner, boolean focusEnabled, boolean aeEnabled)
        {
            this.owner = owner;
            // The owner's state tracker and metadata handler are looked up once and kept.
            settings = owner.getStateTracker();
            stats = owner.getMetadataHandler();
            this.focusEnabled = focusEnabled;
            this.aeEnabled = aeEnabled;
            resetState();
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result)
        {
            // Partial results go through the same handling as complete ones. Because of the
            // frame-number checks, whichever result for a frame arrives first is handled and the
            // other is skipped.
            processResult(result);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            lastResult = result;
            processResult(result);
        }

        private void processResult(CaptureResult result)
        {
            if (aeEnabled)
            {
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

                if (aeState != null)
                {
                    handleAeState(aeState, result);
                }
            }

            if (focusEnabled)
            {
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

                if (afState != null)
                {
                    handleAfState(afState, result);
                }
            }

            // Check for face detection statistics
            if (settings.isLocked() && !settings.isHdrActive() && !settings.isLowLightActive())
            {

                // Faces are forwarded only while the settings report locked and neither HDR nor
                // low light is active.
                Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                if (faces != null)
                {
                    stats.onFacesDetected(faces);
                }
            }
        }

        public void handleAeState(int aeState, CaptureResult result)
        {
            // Each result is handled at most once per frame, and only in increasing frame order.
            long frame = result.getFrameNumber();
            if (frame > lastAeFrame)
            {
                lastAeFrame = frame;

                if (aeState != settings.getAeState())
                {
                    settings.setAeState(aeState);
                }

                switch (aeState)
                {
                // Any of these three states counts as AE settled. If the settings' cancelled flag
                // is set, the photo capture is triggered and the flag cleared, so it fires once.
                case CaptureResult.CONTROL_AE_STATE_CONVERGED:
                case CaptureResult.CONTROL_AE_STATE_LOCKED:
                case CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED:

                    if (settings.isCancelled())
                    {
                        CameraLog.logInfo(TAG, "handleAeState triggering capture since ae has been converged : " + aeState);

                        owner.triggerPhotoCapture();
                        settings.setCancelled(false);
                    }
                    break;

                }
            }

        }

        public void handleAfState(int afState, CaptureResult result)
        {
            // AfScanCallback also calls this, so its trigger result is skipped if this callback
            // has already handled that frame.
            long frame = result.getFrameNumber();

            if (frame > lastAfFrame)
            {
                lastAfFrame = frame;
                // A result without an AF mode falls back to the last mode, so only the AF state
                // can signal a change.
                Integer autoFocusMode = result.get(CaptureResult.CONTROL_AF_MODE);
                if (autoFocusMode == null)
                {
                    autoFocusMode = lastAfMode;
                }

                // Posts when the AF state differs from the stored focus position or the mode
                // changed. For example, an unchanged FOCUSED_LOCKED after a mode switch still
                // posts.
                boolean notify = afState != settings.getFocusPosition() || autoFocusMode != lastAfMode;

                if (notify)
                {
                    settings.setFocusPosition(afState);

                    lastAfMode = autoFocusMode;
                    switch (afState)
                    {
                    case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:

                        // Each listed camera2 AF state is mapped and posted. An unknown value is
                        // logged, but it has already been stored as the focus position.
                        owner.postFocusState(CameraMappings.toAfState(afState));
                        break;
                    default:
                        CameraLog.logWarning(TAG, "handleAfState: unknown state : " + afState);
                    }
                }
            }
        }

        /**
         * Returns the de-duplication state to its starting values, so the next result of every
         * kind is handled.
         */
        public void resetState()
        {
            lastAfMode = -100;
            lastAfFrame = -1;
            lastAeFrame = -1;
            lastResult = null;
        }
    }

    /**
     * Auto focus trigger callbacks.
     *
     */
    static class AfScanCallback extends CaptureCallback
    {
        private final FocusCallback focusState;
        private final CommandHandler owner;
        /**
         * Set by the first result that carries an AF state, or by a failure. After that, further
         * results are ignored.
         */
        private boolean afDone = false;

        AfScanCallback(CommandHandler owner, FocusCallback focusState)
        {
            this.owner = owner;
            this.focusState = focusState;
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
        {
            CameraLog.logError(TAG, "AutoFocusCallback failed, reason:" + failure.getReason());

            afDone = true;
            // A failed trigger request is reported as SAF_FAILED.
            owner.postFocusState(FocusState.SAF_FAILED);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {
            processAfResult(result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result)
        {
            processAfResult(result);
        }

        private void processAfResult(CaptureResult result)
        {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

            // Results without an AF state do not count, so the first result that carries one is
            // the one handled.
            if (afState == null || afDone)
                return;

            CameraLog.logInfo(TAG, "AutoFocusCallback afState: " + afState);
            afDone = true;

            // Handed to the shared FocusCallback, which applies its own per-frame check and may
            // skip it.
            focusState.handleAfState(afState, result);
        }
    }
}

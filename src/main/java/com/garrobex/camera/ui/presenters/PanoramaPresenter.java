/*
 * Drives the panorama overlay: it fades in or out as the capture mode setting changes, moves the
 * alignment marker from the frame positions reported during capture, shows the latest captured
 * image turned to match the capture, and forwards sweep, warning and capture tips to a
 * HelpTipListener. Capture callbacks move a small state (IDLE, CAPTURE_STARTED, STITCHING), and
 * updateHelpTip uses it to pick which tip to send. Settings arrive through the coordinator once it
 * is bound, and mirrored is recomputed from camera unit and capture mode after each setting change
 * or reset. Delayed tips are posted on one Handler, so cancelPendingCallbacks drops all of them at
 * once.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.capture.PanoramaCaptureController.PanoramaProgressListener;
import com.garrobex.camera.application.capture.PanoramaCaptureController.PhotoCallback;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.GuidanceState;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.model.SwipeDirection;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.system.capture.burst.PanoramaCapture;
import com.garrobex.camera.system.monitors.OrientationMonitor.Rotation;
import com.garrobex.camera.ui.control.CaptureUiManager.CaptureEventListener;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator.SettingsLoadedCallback;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

/**
 * View that shows the panorama alignment markers, the capture progress image and the help tips
 * while a panorama is captured.
 * <p/>
 * It processes the panorama capture events, the capture UI events and the speed warnings, and
 * follows the capture mode and camera unit settings of the {@link CameraSettingsCoordinator}.
 */

public class PanoramaPresenter extends FrameLayout implements PanoramaProgressListener, PhotoCallback, CaptureEventListener,SettingsLoadedCallback, SettingModel.ValueListener<ValueId>, SpeedTracker.SpeedListener {

    private static final String TAG = "PnPr";

    private FrameLayout previewFrame;
    private PanoramaCenterAlignmentPresenter centerAlignmentMarker;
    private ImageView progressImage;

    private final Animation fadeInAnimation;
    private final Animation fadeOutAnimation;

    /**
     * Scales a frame-position delta into a marker offset in computeOffsetX and computeOffsetY.
     */
    private final float alignRingFactor;
    /**
     * Pixel limits for warnings in checkAlignmentWarnings: the same-direction limit applies along
     * the sweep axis and the opposite-direction limit across it; the dimensions are truncated to
     * int.
     */
    private final int sameDirectionThreshold;
    private final int oppositeDirectionThreshold;

    private HelpTipListener helpTipListener;

    /**
     * Counts intermediate captures since the last reset; onIntermediateCaptureStart and
     * onIntermediateCapture key off its value.
     */
    private int captureCount;
    private Rect previewBounds;
    private SwipeDirection sweepDirection = SwipeDirection.NONE;
    private Rotation captureOrientation = Rotation.Rotation0;
    private CameraSettingsCoordinator coordinator;
    /**
     * Created on the constructing thread's looper; only the delayed tip and warning runnables go
     * through it, so cancelPendingCallbacks does not touch runnables posted with View.postDelayed.
     */
    private Handler handler = new Handler();
    /**
     * True only for the front camera in panorama mode; it is set by refreshPanoramaMode and
     * cleared by resetPanoramaState.
     */
    private boolean mirrored = false;
    private boolean captureInProgress = false;
    /**
     * Blocks repeated too-fast warnings in onFastMovement until the delayed tip runs or pending
     * callbacks are cancelled.
     */
    private boolean warningPending = false;
    private PanoramaCaptureState captureState = PanoramaCaptureState.IDLE;
    private SpeedTracker progressTracker;
    private CameraFacing cameraUnit = CameraFacing.BACK;
    private ShootingMode captureMode = ShootingMode.PHOTO;
    /**
     * Static and not final, so the delay is shared by every instance.
     */
    private static int warningDelayMillis = 1000;

    public PanoramaPresenter(Context context) {
        this(context, null);
    }

    public PanoramaPresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanoramaPresenter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panorama_ui, this);

        alignRingFactor = getResources().getDimension(R.dimen.panorama_align_ring_placement_factor);

        sameDirectionThreshold = (int) getResources().getDimension(R.dimen.panorama_alignment_threshold_same_direction);
        oppositeDirectionThreshold = (int) getResources().getDimension(R.dimen.panorama_alignment_threshold_opposite_direction);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);

        centerAlignmentMarker = (PanoramaCenterAlignmentPresenter) findViewById(R.id.panorama_main_alignment_marker);
        progressImage = (ImageView) findViewById(R.id.panorama_progress_image);
        previewFrame = (FrameLayout) findViewById(R.id.panorama_progress_frame);

        progressImage.setContentDescription(context.getResources().getString(R.string.panorama_progress_image));

        // The tracker calls back onFastMovement; tracking only starts after a sweep direction is
        // reported.
        progressTracker = new SpeedTracker(this);
    }

    public FrameLayout getPreviewFrame() {
        return previewFrame;
    }

    public void setPanoramaHelpTipListener(HelpTipListener helpTipListener) {
        this.helpTipListener = helpTipListener;
        // Sends the tip for the current state right away, so a newly set listener does not wait
        // for the next capture event.
        updateHelpTip();
    }

    private void hidePanorama() {
        // Only a visible overlay is faded out; the view stays VISIBLE until hideRunnable runs
        // after the fade duration.
        if (getVisibility() == View.VISIBLE) {
            startAnimation(fadeOutAnimation);
            centerAlignmentMarker.hide();
            postDelayed(hideRunnable, fadeOutAnimation.getDuration());
        }
    }

    /**
     * Posted by hidePanorama and removed by showPanorama, so a fade-out still pending when panorama
     * mode returns cannot hide the view.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
            clearAnimation();
        }
    };

    private void showPanorama() {
        removeCallbacks(hideRunnable);
        // Also restarts the fade-in when a fade-out is still playing, because hideRunnable has not
        // yet cleared the animation and the view is still VISIBLE.
        if (getVisibility() != View.VISIBLE || getAnimation() == fadeOutAnimation) {
            setVisibility(View.VISIBLE);
            centerAlignmentMarker.show();
            startAnimation(fadeInAnimation);
        }
    }

    public void setPreviewBounds(Rect previewBounds) {
        // Compares references, not contents, so an equal but new Rect still updates the marker;
        // null is ignored and the previous bounds are kept.
        if (previewBounds != null && this.previewBounds != previewBounds) {
            this.previewBounds = previewBounds;
            centerAlignmentMarker.setCenterYPosition(previewBounds.centerY());
        }
    }

    @Override
    public void onCaptureInfoReady(Rotation orientation) {
        // This orientation is later read by showDirectionTip, mirrorAndRotate and
        // updateAlignmentMarker.
        this.captureOrientation = orientation;
        captureCount = 0;
        centerAlignmentMarker.setCenterAlignmentCircleVisible(true);
        setPanoramaCaptureState(PanoramaCaptureState.CAPTURE_STARTED);
        cancelPendingCallbacks();
        // With the state now CAPTURE_STARTED, this requests the capture tip if the overlay is
        // visible.
        updateHelpTip();
    }

    private boolean isReversedOrientation(Rotation orientation) {
        // Only Rotation180 and Rotation270 count as reversed; every other value falls through to
        // false.
        switch (orientation) {
            case Rotation180:
            case Rotation270:
                return true;
        }
        return false;
    }


    private void showDirectionTip() {
        if (helpTipListener == null) {
            return;
        }

        // Outside live capture there is no arrow, and the state-based tip is sent instead.
        if (captureInProgress) {
            boolean reversed = isReversedOrientation(captureOrientation);

            // Without reversal, horizontal arrows point opposite to the sweep and vertical arrows
            // point with it; reversal flips both, so a LEFT sweep at Rotation180 shows a LEFT
            // arrow. NONE shows nothing.
            switch (sweepDirection) {
                case LEFT:
                    centerAlignmentMarker.showArrowForDirection(reversed ? SwipeDirection.LEFT : SwipeDirection.RIGHT);
                    helpTipListener.onSweepLeft();
                    break;
                case RIGHT:
                    centerAlignmentMarker.showArrowForDirection(reversed ? SwipeDirection.RIGHT : SwipeDirection.LEFT);
                    helpTipListener.onSweepRight();
                    break;
                case UP:
                    centerAlignmentMarker.showArrowForDirection(reversed ? SwipeDirection.DOWN : SwipeDirection.UP);
                    helpTipListener.onSweepUp();
                    break;
                case DOWN:
                    centerAlignmentMarker.showArrowForDirection(reversed ? SwipeDirection.UP : SwipeDirection.DOWN);
                    helpTipListener.onSweepDown();
                    break;
            }
        } else {
            updateHelpTip();
        }
    }

    @Override
    public void onLivePreviewChanged(boolean started) {
        // Repeated reports of the same state are ignored; a real change starts the count over and
        // clears markers and the progress image.
        if (captureInProgress != started) {
            captureInProgress = started;
            captureCount = 0;
            centerAlignmentMarker.hideAlignmentMarkers();
            progressImage.setImageBitmap(null);
        }
    }

    @Override
    public void onCaptureReset() {
        showDirectionTip();
    }

    @Override
    public void onIntermediateCaptureStart() {
        Logger.noOpLog(TAG, "onPanoramaSingleImageCaptureStart START");
        captureCount++;

        // The hidden frame index depends on live preview: the second capture when it has not
        // started, the third when it has.
        if (mirrored) {
            if ((!captureInProgress && captureCount == 2) || (captureInProgress && captureCount == 3)) {
                //hide the alignment circle for the first selfie frame
                centerAlignmentMarker.hideExpectedAlignmentMarker();
            }
        }
    }

    @Override
    public void onIntermediateCapture() {
        // The first intermediate capture leaves pending tips in place; from the second on, each
        // one cancels them and requests the capture tip.
        if (captureCount > 1) {
            cancelPendingCallbacks();
            notifyHelpTip();
        }
    }

    private void notifyHelpTip() {
        if (helpTipListener != null) {
            helpTipListener.onCaptureTipRequested();
        }
    }

    private void setPanoramaCaptureState(PanoramaCaptureState state) {
        if (captureState != state) {
            captureState = state;
        }
    }

    private void updateHelpTip() {
        if (helpTipListener == null || getVisibility() != View.VISIBLE) {
            return;
        }

        // STITCHING has no case, so no tip is sent while stitching.
        switch (captureState) {
            case IDLE:
                // In IDLE the tip is chosen by mirrored: onPanoramaShown for the front camera in
                // panorama mode, onPanoramaHidden otherwise.
                if (mirrored) {
                    helpTipListener.onPanoramaShown();
                } else {
                    helpTipListener.onPanoramaHidden();
                }
                break;

            case CAPTURE_STARTED:
                notifyHelpTip();

                break;
        }
    }

    @Override
    public void onStitchingProgress(PanoramaCapture stitchContext) {
        Logger.noOpLog(TAG, "onPanoramaStitching");
        centerAlignmentMarker.hideAlignmentMarkers();
        centerAlignmentMarker.setCenterAlignmentCircleVisible(false);
        // Tracking and pending tips are stopped before the state changes, so no speed warning or
        // delayed tip fires during stitching.
        progressTracker.stopTracking();
        cancelPendingCallbacks();
        setPanoramaCaptureState(PanoramaCaptureState.STITCHING);
        updateHelpTip();
    }

    @Override
    public void onStitchingCompleted(PanoramaCapture panoramaCaptureContext) {
        Logger.noOpLog(TAG, "onPanoramaCaptureCompleted");
        // Reset clears mirrored, so refreshPanoramaMode must run afterwards to restore it for the
        // front camera; the reset also sets state IDLE, so the refresh sends the IDLE tip.
        resetPanoramaState();
        progressTracker.stopTracking();
        refreshPanoramaMode();
    }

    // For callers who want to update the Panorama warnings
    @Override
    public void onPanoramaFrame(GuidanceState warning) {
        Logger.noOpLog(TAG, "onPanoramaWarning " + warning);
        switch (warning) {
            case WARNING_TOO_FAR:
                if (helpTipListener != null) {
                    helpTipListener.onWarningTooFar();
                }
                break;
            case WARNING_TOO_FAST:
                // Only the too-fast warning schedules a follow-up tip; too-far warnings are
                // reported with no follow-up.
                if (helpTipListener != null) {
                    helpTipListener.onWarningTooFast();
                    scheduleHelpTip();
                }
                break;
        }
    }

    @Override
    public void onPanoramaDirection(SwipeDirection swipeDirection, int previewWidth, int previewHeight) {
        Logger.noOpLog(TAG, "onPanoramaDirection " + swipeDirection + " maxW: " + previewWidth + " maxH: " + previewHeight);

        sweepDirection = swipeDirection;
        centerAlignmentMarker.hideArrows();
        centerAlignmentMarker.setPanoramaSweepDirection(sweepDirection);

        // Posted on the view, not the handler, so cancelPendingCallbacks does not remove this
        // start of tracking.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                progressTracker.startTracking();
            }
        }, 300);
    }

    @Override
    public void onPanoramaProgress(Point lastFramePosition, Point currentFramePosition) {
        // The marker moves by the scaled difference between the two frame positions on each axis.
        updateAlignmentMarker(computeOffsetX(lastFramePosition.x, currentFramePosition.x), computeOffsetY(lastFramePosition.y, currentFramePosition.y));

        // The tracker follows the last frame's coordinate on the sweep axis only; with no
        // direction yet it is not updated.
        if (sweepDirection == SwipeDirection.LEFT || sweepDirection == SwipeDirection.RIGHT) {
            progressTracker.setCurrentPosition(lastFramePosition.x);
        } else if (sweepDirection == SwipeDirection.UP || sweepDirection == SwipeDirection.DOWN) {
            progressTracker.setCurrentPosition(lastFramePosition.y);
        }

        if (sweepDirection != SwipeDirection.NONE) {
            checkAlignmentWarnings(lastFramePosition.x, currentFramePosition.x, lastFramePosition.y, currentFramePosition.y);
        }
    }

    @Override
    public void onPhotoReady(Bitmap photo) {
        progressImage.setImageBitmap(mirrorAndRotate(photo));
    }

    private Bitmap mirrorAndRotate(Bitmap photo) {
        // A null photo is returned unchanged; without mirroring or a non-zero rotation the same
        // bitmap comes back with no copy.
        if (photo != null) {
            Matrix matrix = new Matrix();
            boolean editPhoto = false;
            if (mirrored) {
                // Here whe have mirror frame so we do a mirror transformation
                matrix.postScale(-1, 1);
                editPhoto = true;
            }

            switch (captureOrientation) {
                case Rotation90:
                case Rotation180:
                case Rotation270:
                    // Rotates opposite to the capture orientation, after any mirror; for a
                    // front-camera capture at Rotation90 the image is flipped horizontally and
                    // then turned -90 degrees.
                    matrix.postRotate(captureOrientation.getDegrees() * -1);
                    editPhoto = true;
                    break;
            }

            if (editPhoto) {
                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            }
        }
        return photo;
    }

    private void checkAlignmentWarnings(int lastFrameX, int currentFrameX, int lastFrameY, int currentFrameY) {
        // Both axes are checked separately, so one frame that is off on both axes reports the
        // too-far warning twice.
        if (sweepDirection == SwipeDirection.LEFT || sweepDirection == SwipeDirection.RIGHT) {
            if (Math.abs(lastFrameX - currentFrameX) > sameDirectionThreshold) {
                onPanoramaFrame(GuidanceState.WARNING_TOO_FAR);
            }
            if (Math.abs(lastFrameY - currentFrameY) > oppositeDirectionThreshold) {
                onPanoramaFrame(GuidanceState.WARNING_TOO_FAR);
            }
        } else if (sweepDirection == SwipeDirection.UP || sweepDirection == SwipeDirection.DOWN) {
            if (Math.abs(lastFrameX - currentFrameX) > oppositeDirectionThreshold) {
                onPanoramaFrame(GuidanceState.WARNING_TOO_FAR);
            }
            if (Math.abs(lastFrameY - currentFrameY) > sameDirectionThreshold) {
                onPanoramaFrame(GuidanceState.WARNING_TOO_FAR);
            }
        }
    }

    private void resetPanoramaState() {
        Logger.noOpLog(TAG, "resetInitialPanoramaState");
        setPanoramaCaptureState(PanoramaCaptureState.IDLE);
        captureCount = 0;
        sweepDirection = SwipeDirection.NONE;
        mirrored = false;
        warningPending = false;

        progressImage.setImageBitmap(null);
        centerAlignmentMarker.hideAlignmentMarkers();
        centerAlignmentMarker.setCenterAlignmentCircleVisible(false);
        centerAlignmentMarker.resetSweepDirection();
        centerAlignmentMarker.showArrows();
        centerAlignmentMarker.show();
    }

    private float computeOffsetX(int lastFramePosition, int currentFramePosition) {
        // Example: last x 100 and current x 110 give 10 * alignRingFactor; computeOffsetY uses the
        // same formula.
        return (currentFramePosition - lastFramePosition) * alignRingFactor;
    }

    private float computeOffsetY(int lastFramePosition, int currentFramePosition) {
        return (currentFramePosition - lastFramePosition) * alignRingFactor;
    }

    private void updateAlignmentMarker(float offsetX, float offsetY) {
        Logger.noOpLog(TAG, "setCurrentAlignmentMarkerPosition mPanoramaCaptureOrientation:" + captureOrientation + " mPanoramaSweepDirection: " + sweepDirection);

        float markerPositionX = 0.0f;
        float markerPositionY = 0.0f;
        int offsetDirectionX = 1;
        int offsetDirectionY = 1;

        // Signs map preview axes to screen axes; Rotation270 without mirroring keeps both at 1.
        switch (captureOrientation) {
            case Rotation0:
                offsetDirectionX = mirrored ? -1 : 1;
                break;
            case Rotation90:
                offsetDirectionX = -1;
                offsetDirectionY = mirrored ? 1 : -1;
                break;
            case Rotation180:
                offsetDirectionX = mirrored ? 1 : -1;
                offsetDirectionY = -1;
                break;
            case Rotation270:
                offsetDirectionY = mirrored ? -1 : 1;
                break;
        }


        // Horizontal sweeps keep the axes; vertical sweeps swap them. For Rotation90 without
        // mirroring and an UP sweep, offsets (4, 2) give marker (2, -4): X = -2 * -1 and Y = 4 *
        // -1.
        switch (sweepDirection) {
            case LEFT:
                markerPositionX = offsetX * offsetDirectionX;
                markerPositionY = offsetY * offsetDirectionY;
                break;

            case RIGHT:
                markerPositionX = offsetX * offsetDirectionX;
                markerPositionY = offsetY * offsetDirectionY;
                break;

            case UP:
                markerPositionX = -offsetY * offsetDirectionX;
                markerPositionY = offsetX * offsetDirectionY;
                break;

            case DOWN:
                markerPositionX = -offsetY * offsetDirectionX;
                markerPositionY = offsetX * offsetDirectionY;
                break;

            // NONE lands here and leaves the marker at (0, 0).
            default:
                Logger.error(TAG, "setTargetAlignmentMarkerPosition unexpected direction ");
                break;
        }

        centerAlignmentMarker.setMarkerOffset(markerPositionX, markerPositionY);
    }

    private void scheduleHelpTip() {
        // Clears any earlier tip or warning callback first, so only this tip remains; that also
        // clears warningPending.
        cancelPendingCallbacks();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyHelpTip();
            }
        }, 1500);
    }

    private void cancelPendingCallbacks() {
        // A null token removes every callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        warningPending = false;
    }

    @Override
    public void onFastMovement() {
        // Reports a too-fast warning, then requests the capture tip warningDelayMillis later,
        // which is 1000 ms unless changed. warningPending is set after the warning, whose
        // scheduleHelpTip clears it, so further fast movement waits for the tip.
        if (!warningPending) {
            onPanoramaFrame(GuidanceState.WARNING_TOO_FAST);

            warningPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    warningPending = false;
                    notifyHelpTip();
                }
            }, warningDelayMillis);
        }
    }

    public void setCoordinator(CameraSettingsCoordinator coordinator) {
        // A null coordinator is ignored and any earlier one is kept; if settings are not loaded
        // yet, onLoaded binds later.
        if (coordinator != null) {
            this.coordinator = coordinator;
            this.coordinator.addListener(this);
            if (this.coordinator.isEnabled()) {
                bindCoordinator();
            }
        }
    }

    @Override
    public void onLoaded() {
        bindCoordinator();
    }

    private void bindCoordinator() {
        // Bind to capture mode setting
        CaptureModeModel captureModeModel = this.coordinator.getCaptureModeSetting();
        // Registers for later changes and applies the current value now; both setters end in
        // refreshPanoramaMode.
        captureModeModel.addListener(this);
        setCaptureMode(captureModeModel.getCurrentValue());

        // Bind to camera unit setting
        CameraUnitModel cameraUnitModel = this.coordinator.getCameraUnitSetting();
        cameraUnitModel.addListener(this);
        setCameraUnit(cameraUnitModel.getCurrentCameraUnit());
    }

    @Override
    public void onCurrentValueChanged(String settingsKey, ValueId newValue) {
        // Only these two keys are handled; the value is cast to the matching type, and other keys
        // are ignored.
        switch (settingsKey) {
            case "CAPTURE_MODE":
                setCaptureMode((ShootingMode) newValue);
                break;
            case "CAMERA_UNIT":
                setCameraUnit((CameraFacing) newValue);
                break;
        }
    }

    @Override
    public void onSelectedValueChanged(String settingsKey, ValueId newValue) {
        // nothing to do
    }

    private void setCameraUnit(CameraFacing cameraUnit) {
        // Unlike setCaptureMode, a camera switch only recomputes mirrored and the tip; the overlay
        // is not reset.
        if (this.cameraUnit != cameraUnit) {
            this.cameraUnit = cameraUnit;
        }
        refreshPanoramaMode();
    }

    private void setCaptureMode(ShootingMode captureMode) {
        // Resets and shows the overlay only on a real change into panorama mode; any other change
        // hides it, and an unchanged mode just refreshes.
        if (this.captureMode != captureMode) {
            this.captureMode = captureMode;

            if (this.captureMode == ShootingMode.PANORAMA) {
                resetPanoramaState();
                showPanorama();
            } else {
                hidePanorama();
            }
        }

        refreshPanoramaMode();
    }

    private void refreshPanoramaMode() {
        // Example: front camera in PHOTO mode leaves mirrored false; switching to PANORAMA makes
        // it true.
        mirrored = (cameraUnit == CameraFacing.FRONT && captureMode == ShootingMode.PANORAMA);
        updateHelpTip();
    }

    private enum PanoramaCaptureState {
        IDLE,
        CAPTURE_STARTED,
        STITCHING
    }

    /**
     * Receives the tips chosen by this presenter; each callback is made only while a listener is
     * set.
     */
    public interface HelpTipListener {
        void onPanoramaShown();

        void onPanoramaHidden();

        void onCaptureTipRequested();

        void onSweepRight();

        void onSweepLeft();

        void onSweepDown();

        void onSweepUp();

        void onWarningTooFast();

        void onWarningTooFar();
    }
}

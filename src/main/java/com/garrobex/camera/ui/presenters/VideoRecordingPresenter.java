/*
 * Shows a recording timer overlay over the camera view while video is being captured. It stays
 * hidden until a recording starts, then fades in, turned and placed to match the last reported
 * device rotation. It counts from the moment recording actually starts, and fades out and hides
 * when recording completes. Rotation updates are only stored and take effect at the next recording
 * start. A 4K resolution message switches the timer format so the elapsed time is followed by a
 * limit text.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.ui.control.RecordingStatePresenter;
import com.garrobex.camera.util.LatencyLogger;

public class VideoRecordingPresenter extends FrameLayout implements OrientationMonitor.RotationListener, RecordingStatePresenter.RecordingListener {
    private final Chronometer chronometer;

    /**
     * Set true on start and false on completion; the fade-out end callback reads it so that a
     * recording begun during the fade-out keeps the overlay visible.
     */
    private boolean isRecording;
    /**
     * Last rotation from onRotationChanged, Rotation0 until the first report; read only when a
     * recording starts.
     */
    private OrientationMonitor.Rotation rotation = OrientationMonitor.Rotation.Rotation0;

    public VideoRecordingPresenter(final Context context) {
        this(context, null);
    }

    public VideoRecordingPresenter(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoRecordingPresenter(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_recording_ui, this);
        chronometer = (Chronometer) findViewById(R.id.record_chronometer);
        // Hidden from creation; only fadeIn makes it visible.
        setVisibility(View.GONE);
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onRecordingStarting(final Capture cameraId) {
        isRecording = true;
        applyRotation(rotation);
        fadeIn(rotation);
        // Resetting the base here makes the timer read zero while waiting; onRecordingStarted
        // resets it again so the count runs from the actual start, not from the request.
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    private void fadeIn(final OrientationMonitor.Rotation targetRotation) {
        setVisibility(View.VISIBLE);
        animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                setAlpha(1f);
            }
        });
        // Kept transparent so the timer is not seen at its previous placement before
        // layoutForRotation runs; the 350 ms delay outlasts the 300 ms fade.
        chronometer.setAlpha(0f);
        // position the chronometer once it has been measured
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the rotation captured when the recording started, so rotation reports
                // arriving in the delay do not move it.
                layoutForRotation(targetRotation);
                chronometer.setAlpha(1f);
            }
        }, 350);
    }

    @Override
    public void onRecordingStarted(final Capture camera) {
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        LatencyLogger.logVideoRecordingStarted();
    }

    @Override
    public void onRecordingCompleted(final Capture camera) {
        isRecording = false;
        LatencyLogger.logVideoRecordingStopped();
        chronometer.stop();
        fadeOut();
    }

    @Override
    public void onFrameCaptured(final Capture cameraId) {

    }

    @Override
    public void onSnapshotCaptured(final Capture cameraId) {

    }

    private void fadeOut() {
        animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                // Only hides if no new recording has started since the fade began.
                if(!isRecording) setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onMessage(VideoResolution resolution) {
        if (resolution == VideoResolution.FORMAT_4K) {
            // The "%s" slot holds the elapsed time, followed by the separator and limit strings;
            // any other resolution passes null to restore the default format.
            chronometer.setFormat("%s" + getResources().getString(R.string.video_recording_limit_separator) + getResources().getString(R.string.video_recording_4k_limit));
        } else {
            chronometer.setFormat(null);
        }
    }

    @Override
    public void onRotationChanged(final OrientationMonitor.Rotation rotation, final OrientationMonitor.Rotation prevRotation) {
        // Only stored; the previous rotation is ignored and nothing is redrawn until the next
        // recording start.
        this.rotation = rotation;
    }

    private void applyRotation(final OrientationMonitor.Rotation rotation) {
        // Negated so the timer counter-rotates against the device, e.g. 90 degrees becomes -90.
        final int rotationAngle = rotation.getDegrees() * -1;
        chronometer.setRotation(rotationAngle);
    }

    private void layoutForRotation(final OrientationMonitor.Rotation rotation) {
        final FrameLayout.LayoutParams layoutParams = (LayoutParams) chronometer.getLayoutParams();
        switch (rotation) {
            case Rotation90:
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                layoutParams.topMargin = 0;
                // Integer pixel math; e.g. measured width 200, height 40 and an offset of 16 give
                // -100 + 40 + 16 = -44 px.
                chronometer.setTranslationX(((-1 * chronometer.getMeasuredWidth()) / 2) + chronometer.getMeasuredHeight() +
                        ((int) getContext().getResources().getDimension(R.dimen.video_recording_duration_offset)));
                break;
            case Rotation270:
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                layoutParams.topMargin = 0;
                // Mirror of the Rotation90 case: with the same numbers 100 - 40 - 16 = 44 px.
                chronometer.setTranslationX((chronometer.getMeasuredWidth() / 2) - chronometer.getMeasuredHeight() -
                        ((int) getContext().getResources().getDimension(R.dimen.video_recording_duration_offset)));
                break;
            case Rotation0:
            // Any other rotation shares the top-centre placement; the translation is reset to undo
            // a sideways shift from a previous recording.
            default:
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                layoutParams.topMargin = (int) getContext().getResources().getDimension(R.dimen.video_recording_duration_offset);
                chronometer.setTranslationX(0);
                break;
        }
        // Reassigning the params makes the gravity and margin changes take effect in a new layout
        // pass.
        chronometer.setLayoutParams(layoutParams);
    }
}

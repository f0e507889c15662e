/*
 * Filters camera2 face detections by score, maps the bounds of each kept face into preview
 * coordinates through the owning CommandHandler's current settings, and posts the resulting
 * FocusArea list to a listener on its Handler. Reports flow only between onReady and onReleased,
 * and only after setListener has supplied both handler and listener. lastCount remembers how many
 * faces were last reported, so one empty list goes out when faces disappear and later empty frames
 * are skipped.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.os.Handler;

import com.garrobex.camera.system.camera.CameraListeners.FaceDetectionCallback;
import com.garrobex.camera.system.camera.CameraListeners.FocusArea;
import com.garrobex.camera.system.camera.impl.LifecycleListeners.StateListener;

import java.util.ArrayList;

class FaceDetectionTracker implements StateListener {

    private final CommandHandler owner;

    private Handler handler;
    private FaceDetectionCallback listener;
    private int lastCount;
    private boolean enabled;
    private int minScore;

    FaceDetectionTracker(CommandHandler handler) {
        this.owner = handler;
        reset();
    }

    void reset() {
        // Face scores run from 1 to 100, so 101 drops every face until setMinScore lowers the
        // threshold.
        this.minScore = 101;
        this.handler = null;
        this.listener = null;
        this.lastCount = 0;
        this.enabled = false;
    }

    @Override
    public void onReady() {
        this.enabled = true;
    }

    @Override
    public void onReleased() {
        this.lastCount = 0;
        this.enabled = false;
    }

    void setListener(Handler handler, FaceDetectionCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void setMinScore(int minimumScore) {
        this.minScore = minimumScore;
    }

    void onFacesDetected(Face[] faces) {
        // Null input is skipped, and so is an empty array when the last report was already empty;
        // an empty array after a non-empty report goes on, so the listener learns the faces are
        // gone.
        if (faces == null || (faces.length == 0 && lastCount == 0)) {
            return; // invalid or absent data
        }

        if (this.enabled && this.handler != null && this.listener != null) {
            final CaptureSettings settings = owner.getCurrentSettings();
            final ArrayList<FocusArea> areas = new ArrayList<>();
            for (Face face : faces) {
                int score = face.getScore();
                if (score >= minScore) {
                    Rect bounds = face.getBounds();
                    Rect previewBounds = settings.mapToPreview(bounds);
                    areas.add(new FocusArea(score, previewBounds));
                }
            }

            // Example: after two faces are reported, a frame whose faces all score below minScore
            // gives count 0 with lastCount 2, so an empty list is posted and lastCount becomes 0;
            // the next such frame returns here.
            int count = areas.size();
            if (count == 0 && lastCount == 0) {
                return; // no faces to report
            }

            lastCount = count;
            // areas is a fresh list for each frame, so no later frame alters it; listener is read
            // again when the runnable runs and may have been replaced by setListener.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onFacesDetected(areas);
                }
            });
        }
    }
}

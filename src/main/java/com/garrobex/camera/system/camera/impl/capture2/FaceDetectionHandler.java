/*
 * Filters legacy camera face-detection results and posts the surviving faces to a listener on its
 * Handler, as FocusAreas mapped through the host's CameraSettings. Delivery runs only between
 * onReady and onReleased. faceCount lets one empty result go out after faces were seen, so the
 * listener can clear them, while repeated empty results are dropped.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;

import com.garrobex.camera.system.camera.CameraListeners;
import com.garrobex.camera.system.camera.impl.LifecycleListeners;

import java.util.ArrayList;

/**
 * Handles api 1 face detection
 */
class FaceDetectionHandler implements Camera.FaceDetectionListener, LifecycleListeners.StateListener {

    private final CommandHandler host;

    private boolean detecting;
    private int faceCount;
    /**
     * Faces scoring below this are skipped and equal scores are kept; 50 after reset, changed by
     * setMinScore.
     */
    private int minScore;

    private Handler handler;
    private CameraListeners.FaceDetectionCallback listener;

    FaceDetectionHandler(CommandHandler host) {
        this.host = host;
        reset();
    }

    void reset() {
        minScore = 50;
        handler = null;
        listener = null;
        faceCount = 0;
        detecting = false;
    }

    @Override
    public void onReady() {
        detecting = true;
    }

    @Override
    public void onReleased() {
        faceCount = 0;
        detecting = false;
    }

    void setListener(Handler handler,
                     CameraListeners.FaceDetectionCallback listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void setMinScore(int minScore) {
        this.minScore = minScore;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {

        // Example: two faces kept sets faceCount to 2. The next empty frame still gets through,
        // posts an empty list and sets faceCount to 0. The one after that returns here.
        if( (faces == null) || ((faces.length == 0) && (faceCount == 0)) ) {
            // nothing found, nothing to notify
            return;
        }

        // Checked after the empty-frame test; faceCount is left untouched while not detecting.
        if (!detecting) {
            return;
        }

        final Handler fcb = handler;
        if((fcb == null) || (listener == null)) {
            return;
        }

        final CameraSettings settings = host.getSettings();

        // A fresh list on each call, handed whole to the posted runnable.
        final ArrayList<CameraListeners.FocusArea> areas = new ArrayList();

        final double areaScale = settings.getAreaScale();

        for(Camera.Face face : faces) {

            int score = face.score;
            if (score < minScore) {
                continue;
            }

            // filter out small rectangle
            final Rect r = face.rect;
            // A face whose rectangle area (width times height) is at or below areaScale is
            // skipped.
            if( (r.width() * r.height()) <= areaScale ) {
                continue;
            }

            final Rect mapped = settings.mapToCamera(r);

            areas.add(new CameraListeners.FocusArea(score, mapped));
        }

        final int foundCount = areas.size();
        if( (foundCount == 0) && (faceCount == 0) ) {

            // nothing found now and nothing found before, nothing to notify
            return;
        }

        faceCount = foundCount;

        fcb.post(new Runnable() {
            public void run() {
                CameraListeners.FaceDetectionCallback cb = host.guard(listener);
                if(cb != null) {
                    cb.onFacesDetected(areas);
                }
            }
        });
    }

    public int getFaceCount() {
        return faceCount;
    }
}

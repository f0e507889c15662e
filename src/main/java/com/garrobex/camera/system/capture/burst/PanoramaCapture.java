/*
 * Models a panorama capture. It replaces the base settings with a CaptureEventBuilder, so the
 * analytics event and metadata provider come from the panorama record. Each notification method
 * passes the event only to listeners that implement PanoramaListener and skips the others.
 * onFrameCaptured also records the swipe direction, which cropForProgress later reads to decide
 * which edge of the stored bitmap to keep. addFrame counts the shot before notifying.
 */
package com.garrobex.camera.system.capture.burst;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.garrobex.camera.application.model.GuidanceState;
import com.garrobex.camera.application.model.SwipeDirection;

public class PanoramaCapture extends Capture {

    /**
     * Holds the swipe direction from the last onFrameCaptured and stays null until the first one.
     * cropForProgress switches on it, and switching on a null enum throws NullPointerException, so
     * a frame must be reported before cropping.
     */
    private SwipeDirection state2;

    public PanoramaCapture(boolean autoFinishCapture) {
        super(autoFinishCapture);
        setCaptureMode(SceneMode.PANORAMA);

        // Override the base capture settings with a bespoke set
        settings = new CaptureEventBuilder();

    }

    /**
     * The cast relies on the constructor having set settings to a CaptureEventBuilder.
     */
    public CaptureEventBuilder getPanoramaInfo() {
        return (CaptureEventBuilder) settings;
    }

    @Override
    public MetadataProvider getMetadataProvider() {
        return getPanoramaInfo();
    }

    public void onCaptureStarted2() {
        for (CaptureListener r : listeners) {
            if (r instanceof PanoramaListener) {
                ((PanoramaListener) r).onCaptureStarted(this);
            }
        }
    }

    public void onCaptureStopped() {
        for (CaptureListener r : listeners) {
            if (r instanceof PanoramaListener) {
                ((PanoramaListener) r).onCaptureStopped(this);
            }
        }
    }

    public void onStateChanged(GuidanceState state) {
        for (CaptureListener r : listeners) {
            if (r instanceof PanoramaListener) {
                ((PanoramaListener) r).onStateChanged(this, state);
            }
        }
    }

    public void onFrameCaptured(SwipeDirection state, int currentFrame, int totalFrames) {
        this.state2 = state;
        for (CaptureListener r : listeners) {
            if (r instanceof PanoramaListener) {
                ((PanoramaListener) r).onFrameCaptured(this, state, currentFrame, totalFrames);
            }
        }
    }

    public void onOverlayMoved(Point velocity, Point position) {
        for (CaptureListener r : listeners) {
            if (r instanceof PanoramaListener) {
                ((PanoramaListener) r).onOverlayChanged(this, velocity, position);
            }
        }
    }

    public void onCaptureResumed() {
        for (CaptureListener r : listeners) {
            if (r instanceof PanoramaListener) {
                ((PanoramaListener) r).onCaptureResumed(this);
            }
        }
    }

    /**
     * The shot count is incremented before listeners run, so it already includes this frame when
     * they are notified.
     */
    public void addFrame(Bitmap frame) {

        // update the shot count
        settings.incrementShotCount();

        for (CaptureListener r : listeners) {
            if (r instanceof PanoramaListener) {
                ((PanoramaListener) r).onBitmapReady(this, frame);
            }
        }
    }

    /**
     * Crops the current bitmap to the part covered so far. The long side is divided into
     * totalFrames - 1 intervals, multiplied by percentageOfTotal, extended by 100 pixels and
     * capped at the full length.
     */
    public void cropForProgress(int percentageOfTotal, int totalFrames) {
        Bitmap p = getBitmap();
        if (p != null) {
            int w = p.getWidth();
            int h = p.getHeight();
            int intervals = totalFrames - 1;
            Bitmap currentFrame;
            int cropWidth;
            int cropHeight;
            if (w >= h) { // landscape
                // For example, w = 3000, h = 1000, totalFrames = 4 and percentageOfTotal = 1 give
                // 3000 / 3 * 1 = 1000. Adding 100 gives 1100, under the 3000 cap.
                cropWidth = (int) ((double) w / intervals * percentageOfTotal);

                // Extend the frame by 100 pixels.
                cropWidth += 100;
                if (cropWidth > w) {
                    cropWidth = w;
                }
                cropHeight = h;
            } else { // Portrait
                cropWidth = w;
                cropHeight = (int) ((double) h / intervals * percentageOfTotal);
                // Extend the frame by 100 pixels.
                cropHeight += 100;
                if (cropHeight > h) {
                    cropHeight = h;
                }
            }

            // DOWN and RIGHT keep the top-left region, UP keeps the bottom edge and LEFT keeps the
            // right edge. Any other direction stores a full mutable ARGB copy.
            switch (state2) {
                case DOWN:
                    currentFrame = Bitmap.createBitmap(p, 0, 0, cropWidth, cropHeight);
                    break;
                case RIGHT:
                    currentFrame = Bitmap.createBitmap(p, 0, 0, cropWidth, cropHeight);
                    break;
                case UP:
                    currentFrame = Bitmap.createBitmap(p, 0, p.getHeight() - cropHeight, cropWidth, cropHeight);
                    break;
                case LEFT:
                    currentFrame = Bitmap.createBitmap(p, p.getWidth() - cropWidth, 0, cropWidth, cropHeight);
                    break;
                default:
                    currentFrame = p.copy(Bitmap.Config.ARGB_8888, true);
            }
            storeBitmap(currentFrame);
        }
    }

    public void finishCapture() {
        for (CaptureListener r : listeners) {
            if (r instanceof PanoramaListener) {
                ((PanoramaListener) r).onCaptureFinished(this);
            }
        }
    }

    @Override
    public int getRotation() {
        return 3;
    }

    @Override
    public String toString() {
        return "PanoramaCapture{"
                + super.toString()
                + '}';
    }

    public interface PanoramaListener extends CaptureListener {

        void onStateChanged(Capture capture, GuidanceState newState);

        void onFrameCaptured(Capture frame, SwipeDirection dir, int viewer, int size);

        void onOverlayChanged(Capture frame, Point velocity, Point duration);

        void onBitmapReady(Capture frame, Bitmap bitmap);

        void onCaptureFinished(PanoramaCapture frame);

        void onCaptureStarted(Capture frame);

        void onCaptureStopped(Capture frame);

        void onCaptureResumed(Capture frame);
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

}

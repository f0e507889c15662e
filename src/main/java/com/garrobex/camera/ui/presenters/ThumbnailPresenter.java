/*
 * Keeps the capture screen's thumbnail image and burst counter in step with capture events. New
 * thumbnails and their rotation are stored and applied on the UI thread. A completed capture shows
 * the counter over a darkened frame, burst progress updates its number and text size, and a
 * finished capture hides the counter and clears the frame. All views are found once in the
 * constructor from the given parent view.
 */
package com.garrobex.camera.ui.presenters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.capture.BurstCaptureController;
import com.garrobex.camera.application.processing.ThumbnailController;
import com.garrobex.camera.system.capture.burst.Capture;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.LatencyLogger;
import com.garrobex.camera.util.Logger;

public class ThumbnailPresenter implements BurstCaptureController.BurstProgressListener, ThumbnailController.ThumbnailListener {
    private final Activity activity;
    private final ImageView thumbnailView;
    private final TextView burstCounterView;
    private final View frameView;
    private final int overlayColor;
    private Bitmap thumbnail;
    private int rotation;

    public ThumbnailPresenter(Activity activity, View parentView) {
        this.activity = activity;
        thumbnailView = (ImageView) parentView.findViewById(R.id.imageThumb);
        // On devices flagged by DeviceCapabilities, the thumbnail gets the transparent background
        // colour resource.
        if (DeviceCapabilities.useTransparentThumbnailBackground()) {
            thumbnailView.setBackgroundColor(activity.getResources().getColor(R.color.trans));
        }
        burstCounterView = (TextView) parentView.findViewById(R.id.burstCounter);
        frameView = parentView.findViewById(R.id.image_button_frame);
        overlayColor = parentView.getResources().getColor(R.color.opacity_black_overlay);
    }

    @Override
    public void onThumbnailChanged(Bitmap thumbnail, int rotation) {
        Logger.noOpLog("ThP", "onThumbnailUpdated thumbnail updated");
        // A null bitmap is logged and leaves the current thumbnail as it is.
        if (thumbnailView != null && thumbnail != null) {
            // The bitmap and rotation are stored in fields and read when the runnable runs, so if
            // two updates arrive before the first runnable runs, both runnables show the later
            // one.
            this.thumbnail = thumbnail;
            this.rotation = rotation;
            // runOnUiThread runs the task at once on the UI thread and posts it otherwise, so this
            // method can be called from a background thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thumbnailView.setImageBitmap(ThumbnailPresenter.this.thumbnail);
                    thumbnailView.setRotation(ThumbnailPresenter.this.rotation);
                    LatencyLogger.logThumbnailUpdated();
                }
            });
        } else {
            Logger.error("ThP", "onThumbnailUpdated thumbnail was NULL");
        }
    }

    private void setBurstCount(int burstCount) {
        burstCounterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, burstTextSize(burstCount));
        burstCounterView.setText(Integer.toString(burstCount));
    }

    /**
     * Picks a text size by digit count so larger numbers still fit: 7 uses size 1, 42 size 2, 512
     * size 3, and 1500 or more size 4.
     */
    private int burstTextSize(int burstCount) {
        int textSize;
        if (burstCount >= 1000) {
            textSize = burstCounterView.getResources().getDimensionPixelSize(R.dimen.burst_counter_text_size_4);
        } else if (burstCount >= 100) {
            textSize = burstCounterView.getResources().getDimensionPixelSize(R.dimen.burst_counter_text_size_3);
        } else if (burstCount >= 10) {
            textSize = burstCounterView.getResources().getDimensionPixelSize(R.dimen.burst_counter_text_size_2);
        } else {
            textSize = burstCounterView.getResources().getDimensionPixelSize(R.dimen.burst_counter_text_size_1);
        }
        return textSize;
    }

    private void showBurstCounter() {
        // Only the first completed capture while the counter is hidden resets it; later ones leave
        // the shown count alone.
        if (burstCounterView.getVisibility() != View.VISIBLE) {
            burstCounterView.setVisibility(View.VISIBLE);
            // Starts empty at the one-digit size until the first burst progress arrives.
            burstCounterView.setText("");
            burstCounterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, burstTextSize(1));
            frameView.setBackgroundColor(overlayColor);
        }
    }

    private void hideBurstCounter() {
        burstCounterView.setVisibility(View.GONE);
        frameView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onBurstProgress(int count) {
        setBurstCount(count);
    }

    @Override
    public void onBurstEnd(int count) {

    }

    @Override
    public void onCaptureStarted(Capture capture) {

    }

    @Override
    public void onCaptureCompleted(Capture capture) {
        showBurstCounter();
    }

    @Override
    public void onCaptureFinished(Capture capture) {
        hideBurstCounter();
    }
}

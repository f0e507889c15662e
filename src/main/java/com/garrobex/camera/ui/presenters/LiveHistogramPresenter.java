/*
 * Draws a luminance histogram over the viewfinder and shows or hides itself to follow the live
 * histogram toggle setting. attach() registers with the settings coordinator and the
 * FrameAnalyzer. Once settings are available, syncWithSettings applies the current toggle value
 * and subscribes to changes. applyState sets visibility and tells the analyzer whether to compute
 * histograms. Each analysis callback posts an invalidate, and dispatchDraw pulls the latest
 * histogram and plots it.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.system.motion.FrameAnalyzer;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SettingModel;

public class LiveHistogramPresenter extends View implements
        FrameAnalyzer.AnalysisListener,
        CameraSettingsCoordinator.SettingsLoadedCallback,
        SettingModel.ValueListener<ToggleMode> {

    private ToggleMode histogramState;

    private int[] histogramData;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the view, so
     * posted redraws run there.
     */
    private final Handler handler = new Handler();

    private CameraSettingsCoordinator coordinator = null;
    private FrameAnalyzer histogramController = null;
    /**
     * Mirrors whether the state is ON. onAnalysed checks it so no redraws are queued while hidden.
     */
    private boolean visible = false;

    public LiveHistogramPresenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If the coordinator is already enabled, settings are synced now. Otherwise this waits for the
     * onLoaded callback.
     */
    public void attach(CameraSettingsCoordinator coordinator,
                       FrameAnalyzer histogramController) {
        this.histogramController = histogramController;
        this.coordinator = coordinator;
        this.coordinator.addListener(this);
        this.histogramController.addListener(this);

        if(this.coordinator.isEnabled()) {
            syncWithSettings();
        }
    }

    /**
     * Any value other than ON hides the view with INVISIBLE, which keeps its layout space. The
     * analyzer is null if this runs before attach.
     */
    public void applyState(ToggleMode state) {
        histogramState = state;
        if(histogramState == ToggleMode.ON) {
            setVisibility(View.VISIBLE);
            invalidate();
            visible = true;
        } else {
            setVisibility(View.INVISIBLE);
            visible = false;
        }

        if(histogramController != null) {
            histogramController.setHistogramEnabled(visible);
        }
    }

    /**
     * Needs attach() to have set the coordinator.
     */
    public void syncWithSettings() {
        applyState(coordinator.getLiveHistogramSetting().getCurrentValue());
        coordinator.getLiveHistogramSetting().addListener(this);
    }

    @Override
    public void onLoaded() {
        syncWithSettings();
    }

    @Override
    public void onCurrentValueChanged(String key, ToggleMode value) {
        if (key.equals("LIVE_HISTOGRAM_TOGGLE")) {
            applyState((ToggleMode)value);
        }
    }

    /**
     * Selected-value changes are treated the same as current-value changes.
     */
    @Override
    public void onSelectedValueChanged(String key, ToggleMode value) {
        onCurrentValueChanged(key, value);
    }

    /**
     * Each histogram bin becomes a vertical line one unit apart, and the canvas is stretched 1.85×
     * horizontally from the left edge. Bar height is the bin count divided by the total count,
     * times 10000 px. For example, a bin of 500 out of 100000 draws 0.005 × 10000 = 50 px tall.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        histogramData = histogramController.getHistogram();

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.luminance_histogram));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        final float canvasHeight = canvas.getHeight();

        canvas.save();

        float scale = 1.85f;
        final float x = 0.0f;  // left of screen
        final float y = 0.0f;  // top of screen
        canvas.scale(scale, 1.0f, x, y);
        // The baseline spans 256 units, which the scale stretches to about 472 px.
        canvas.drawLine(0, canvasHeight, 255, canvasHeight, paint);

        float sum = 0.0f;
        for (int dataPoint : histogramData) {
            sum += dataPoint;
        }

        float scaling = 10000.0f;
        float stepSize = 1.0f;
        float xPos = 0.0f;
        for (int i = 0; i < histogramData.length; i++) {
            canvas.drawLine(xPos, canvasHeight, xPos,  canvasHeight - histogramData[i] / sum * scaling, paint);
            xPos += stepSize;
        }

        canvas.restore();
    }

    /**
     * Redraws through the handler rather than invalidating on the calling thread.
     */
    @Override
    public void onAnalysed() {
        if (visible) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LiveHistogramPresenter.this.invalidate();
                }
            });
        }
    }

    @Override
    public void onHistogramReady() {
        onAnalysed();
    }
}
